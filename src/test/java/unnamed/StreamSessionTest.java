/*
 * Exercises StreamSession's resource handling with no screen and no network. session(dir) builds a
 * GameSession whose platform object keeps settings and cache as files in one folder. start runs
 * the event pump on a daemon thread and loads stored sources, and stop shuts down the cache worker
 * and the pump. Messages go in through handleMessage and handleCommand, with payloads built by
 * font and model. sent swaps in a handler that records outgoing messages, and body steps over
 * their header. Tests cover a model cached in one run and offered in the next, a corrupt cache
 * record, chunked uploads and cancel, the storage benchmark reply, and glyph eviction under memory
 * pressure.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamSessionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A test stand-in for the platform: no screen; settings and cache are files in one folder. */
    static GameSession session(File dir) {
        // One FileStore backs both the settings and the cache worker, so a second session over the
        // same folder reads what the first one wrote.
        final FileStore files = new FileStore(dir);
        DataBuffer platform = new DataBuffer() {
            DataBuffer logger;
            public void init(DataBuffer logger, EventPump pump) { this.logger = logger; }
            public Display getDisplay() { return null; }
            public DataBuffer createScreen(GameSession session, EventPump pump) { return this; }
            public void attach(Display2 display) { }
            // The worker receives the logger that init stored.
            public DataBuffer createCacheWorker(EventPump pump, Display2 display, StreamSession resources) {
                return new CommandThread(logger, pump, files, display, resources);
            }
            public InputStream getDefaultSettings() { return null; }
            public String getPlatformName() { return "test"; }
        };
        return new GameSession(platform, files, platform, null, null);
    }

    /** Stands in for the connection (these tests use no network): keeps what the session sends. */
    static List<DataBuffer> sent(GameSession session) throws Exception {
        final List<DataBuffer> sent = new CopyOnWriteArrayList<DataBuffer>();
        // activeHandler is set by reflection; setAccessible lets the test write it whatever its
        // declared access.
        Field field = GameSession.class.getDeclaredField("activeHandler");
        field.setAccessible(true);
        field.set(session, new DataBuffer() {
            public void send(DataBuffer message) { sent.add(message); }
            // A thread-safe list, because once start has run, the pump thread adds messages while
            // the test thread reads them.
            public boolean isConnected() { return false; }
        });
        return sent;
    }

    /** A sent message's payload, after its type is checked. */
    static DataBuffer body(DataBuffer message, int type) {
        // Wraps the message's own bytes from the start. The first 2 bytes skipped are the frame
        // length, and the 12 after the type are the long session id and int sequence that
        // GatewayStub reads as the client header.
        DataBuffer in = new ByteBuffer(((ByteBuffer) message).data);
        in.skip(2);
        assertEquals(type, in.readByte());
        in.skip(12);
        return in;
    }

    static StreamSession start(GameSession session) {
        Thread pump = new Thread(session.getTaskQueue());
        // Daemon, so a test that fails before stop does not keep the JVM running.
        pump.setDaemon(true);
        pump.start();
        StreamSession resources = (StreamSession) session.getResources();
        resources.loadSources();
        return resources;
    }

    static void stop(GameSession session) {
        ((StreamSession) session.getResources()).sink.cacheWorker.shutdown();
        session.getTaskQueue().running = false;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s). It then asserts, so a condition that
        // never holds fails the test instead of hanging it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** Message 70: font 1, height 2, 'A' to 'C' each 2 wide and fully covered. */
    static DataBuffer font() {
        DataBuffer out = new ByteBuffer();
        out.writeByte((byte) 1);
        out.writeByte((byte) 2);
        out.writeShort((short) 'A');
        out.writeShort((short) 3);
        // Widths of 2 for each of the 3 chars; with height 2 that is 3 * 2 * 2 = 12 coverage
        // bytes, all 0xFF.
        out.writeBytes(new byte[] {2, 2, 2});
        for (int i = 0; i < 12; i++) out.writeByte((byte) -1);
        out.flip();
        return out;
    }

    static void component(DataBuffer out, int id) {
        out.writeShort((short) id);
        out.writeBytes(new byte[4]);
        out.writeShort((short) 40);
        out.writeShort((short) 20);
        // These 7 zero bytes cover flags, colour and action, laid out as GatewayStub's
        // Screen.component writes them after the height.
        out.writeBytes(new byte[7]);
    }

    /** Message 71: an item holding TextWidget 5 with "A" in font 1, palette colour 1. */
    static DataBuffer model(int id, int revision) {
        DataBuffer item = new ByteBuffer();
        component(item, 0);
        item.writeBytes(new byte[] {0, 0, 0, 0, 0, 1, 1});
        component(item, 5);
        item.writeBytes(new byte[] {1, 1, 0, 0, 0, 0, 0});
        item.writeString("A");
        item.writeBytes(new byte[17]);
        item.flip();
        DataBuffer out = new ByteBuffer();
        out.writeInt(id);
        out.writeInt(revision);
        // Read after flip, so it is the item's byte count; the payload is id, revision, length,
        // then the item, as a 71 carries it.
        out.writeInt(item.remaining());
        out.copyFrom(item);
        out.flip();
        return out;
    }

    /** Run 1 over dir: model 7 revision 42 arrives and is cached; returns its blob file. */
    static File cacheModel(File dir) throws Exception {
        GameSession first = session(dir);
        final StreamSession resources = start(first);
        resources.handleMessage(71, model(7, 42));
        // The index setting appears only after the cache worker has stored the model, so stopping
        // earlier could lose the record.
        waitFor(() -> resources.sink.store.getLong(StreamSession.INDEX_KEY) != null);
        stop(first);
        return new File(dir, resources.getModel(7).key + ".blob");
    }

    @Test
    public void modelOfOneRunIsOfferedAndShownInTheNext() throws Exception {
        File dir = folder.getRoot();
        cacheModel(dir);
        GameSession second = session(dir);
        final StreamSession resources = start(second);
        // Cached models load on the worker thread, hence the polling.
        waitFor(() -> resources.getModelData(7, false) != null);
        assertEquals(42, resources.getModel(7).revision);   // what the handshake offers
        assertNotNull(resources.findItem(7, true));
        stop(second);
    }

    @Test
    public void cacheRecordThatFailsToReadIsDropped() throws Exception {
        File dir = folder.getRoot();
        final File blob = cacheModel(dir);
        Files.write(blob.toPath(), new byte[] {0, 0, 0, 7, 0, 0, 0, 42, 0, 0, 0, 99});
        GameSession second = session(dir);
        final StreamSession resources = start(second);
        // The file vanishing shows the worker deleted the record it could not read.
        waitFor(() -> !blob.exists());
        assertNull(resources.getModel(7));
        stop(second);
    }

    @Test
    public void storedDataUploadsInChunksAndIsEvictedAtItsEnd() throws Exception {
        GameSession session = session(folder.getRoot());
        StreamSession resources = (StreamSession) session.getResources();
        List<DataBuffer> sent = sent(session);
        for (int id = 9; id <= 10; id++) {
            DataBuffer data = new ByteBuffer();
            data.writeByte((byte) 1);
            data.writeInt(id);
            data.writeInt(5);
            data.writeBytes(new byte[] {1, 2, 3, 4, 5});
            data.flip();
            resources.handleMessage(72, data);
            // command 35: kind 1, the id, channel = id, one chunk now, 2 bytes a chunk
            DataBuffer upload = new ByteBuffer();
            upload.writeByte((byte) 1);
            upload.writeInt(id);
            upload.writeShort((short) id);
            upload.writeByte((byte) 1);
            upload.writeShort((short) 2);
            upload.flip();
            session.handleCommand((byte) 35, upload);
        }
        // After the loop, each id has sent a 59 header and one 2-byte chunk: four messages, with
        // id 9's header first.
        DataBuffer header = body(sent.get(0), 59);
        assertEquals(9, header.readShort());
        assertEquals(5, header.readInt());
        DataBuffer more = new ByteBuffer();
        more.writeShort((short) 9);
        more.writeByte((byte) 2);
        more.writeShort((short) 2);
        more.flip();
        // Handled synchronously (no pump runs here): two more 2-byte chunks carry the remaining 3
        // bytes of id 9 as [3,4] and [5], bringing the total to 6.
        session.getSessionHandler().handleMessage(62, more);
        assertEquals(6, sent.size());
        DataBuffer last = body(sent.get(5), 60);
        assertEquals(9, last.readShort());
        // The final chunk starts with the data's last byte, 5.
        assertEquals(5, last.readByte());
        // Id 9's data is evicted once its last chunk is sent, while id 10's is still mid-upload.
        assertNull(resources.getData(9, (byte) 1));
        DataBuffer cancel = new ByteBuffer();
        cancel.writeShort((short) 10);
        cancel.flip();
        session.handleCommand((byte) 36, cancel);
        assertEquals(10, body(sent.get(6), 61).readShort());
        // Cancelling sends a 61 for the channel but keeps the stored data.
        assertNotNull(resources.getData(10, (byte) 1));
    }

    @Test
    public void storageBenchmarkReportsRealFigures() throws Exception {
        GameSession session = session(folder.getRoot());
        List<DataBuffer> sent = sent(session);
        start(session);
        DataBuffer ask = new ByteBuffer();
        ask.writeShort((short) 1);
        ask.writeShort((short) 1);
        ask.flip();
        session.handleMessage(43, ask);
        waitFor(() -> !sent.isEmpty());
        DataBuffer figures = body(sent.get(0), 47);
        assertEquals(6000, figures.readInt());
        assertEquals(6000, figures.readInt());
        // The read time varies between runs, so it is skipped; the sizes and block counts stay
        // fixed.
        figures.readInt();
        assertEquals(3, figures.readShort());
        assertEquals(3, figures.readShort());
        stop(session);
    }

    @Test
    public void leastRecentlyUsedGlyphsGoWhenMemoryRunsShortAndComeBack() {
        GameSession session = session(folder.getRoot());
        StreamSession resources = (StreamSession) session.getResources();
        resources.handleMessage(70, font());
        // 10 bytes above the reserve: two 5-byte glyphs fit, a third evicts one
        session.consumeMemory(session.updateMemory() - StreamSession.MEMORY_RESERVE - 10);
        byte[] a = resources.getGlyph(1, 'A');
        byte[] b = resources.getGlyph(1, 'B');
        assertSame(a, resources.getGlyph(1, 'A'));
        // 'A' was just used, which leaves 'B' least recently used, so loading 'C' evicts 'B'.
        resources.getGlyph(1, 'C');
        assertSame(a, resources.getGlyph(1, 'A'));
        byte[] again = resources.getGlyph(1, 'B');
        assertNotSame(b, again);
        // 'B' is rebuilt from the font as a new array with the same content: width 2, then four
        // 0xFF coverage bytes.
        assertArrayEquals(new byte[] {2, -1, -1, -1, -1}, again);
        // 'D' lies outside the font's range 'A'..'C'.
        assertNull(resources.getGlyph(1, 'D'));
    }
}

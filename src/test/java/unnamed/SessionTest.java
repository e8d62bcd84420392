package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The session's own jobs against the gateway stand-in (one for the class, on ports of its own). */
public class SessionTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    static ChannelTest.Gateway gateway;
    static int port, httpPort;
    GameSession session;
    Display2 display;

    @BeforeClass
    public static void startGateway() throws Exception {
        try (ServerSocket one = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                ServerSocket two = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = one.getLocalPort();
            httpPort = two.getLocalPort();
        }
        gateway = new ChannelTest.Gateway(port, httpPort);
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        gateway.stop();
    }

    @After
    public void stopSession() {
        if (session != null) {
            StreamSessionTest.stop(session);
            if (session.getHandler() != null) {
                session.getHandler().discard();
            }
        }
    }

    /** A settings folder whose settings name this test's gateway; unless a first run, it holds the connection setting a first run stores. */
    File home(boolean firstRun) throws Exception {
        File home = folder.newFolder();
        Main main = new Main(home);
        DataBuffer entries = new ByteBuffer();
        entries.writeBytes(new byte[] {0, 30, 6, 0, 1});
        entries.writeInt(port);
        entries.writeBytes(new byte[] {0, 32, 6, 0, 1});
        entries.writeInt(httpPort);
        if (!firstRun) {
            entries.writeBytes(new byte[] {0, 1, 2});
            entries.writeString("application/octet-stream");
            entries.writeBytes(new byte[] {0, 2, 2, 0, 0});
        }
        entries.flip();
        new PropertyStore(new FileStore(new File(home, "settings")), main.getDefaultSettings(), null, main.getPlatformName()).loadFrom(entries);
        return home;
    }

    void start(File home) throws Exception {
        gateway.lines.clear();
        session = new Main(home).start();
        display = ((StreamSession) session.getResources()).sink;
    }

    /** The next line of a client message that holds text. */
    String await(String text) throws Exception {
        String line;
        while (!(line = gateway.await(text)).startsWith("<- ")) {
        }
        return line;
    }

    /** The next log line (4) the gateway gets: its text. */
    String log() throws Exception {
        String line = await(" 4 LOG ");
        return line.substring(line.indexOf('\'') + 1, line.length() - 1);
    }

    @Test(timeout = 60000)
    public void queriesAreAnswered() throws Exception {
        start(home(false));
        await("OPENED item 10");
        gateway.command("props installId nothing");
        await("6 APP_PROPERTIES installId='-1' nothing unset");
        gateway.command("classes unnamed.Main no.Such");
        await("5 CLASSES unnamed.Main=present no.Such=missing");
        gateway.command("times");
        await("56 TIMES sinceInput=");
        gateway.command("loglevel 5");
        assertEquals("5", log());
        gateway.command("set 77 str kept");
        assertTrue(await("54 SETTINGS").contains(" 77='kept'"));
        gateway.command("sset 9 int 20");
        gateway.command("ping");
        await("64 PONG");
        assertEquals(Integer.valueOf(20), ((PropertyStore) session.getSessionStore()).getInteger(9));
        // every socket connection sampled: the one after a pause reports itself
        gateway.command("sset 10 int 1");
        gateway.command("pause 1");
        await("68 SAMPLE kind=2 0 ");
    }

    /** The level filter, then repeats: counted up to 100, the count sent before the next other entry. */
    @Test(timeout = 60000)
    public void logsAreFilteredAndRepeatsCollapsed() throws Exception {
        start(home(false));
        await("OPENED item 10");
        EventPump pump = session.getTaskQueue();
        gateway.command("loglevel 0");
        StreamSessionTest.waitFor(() -> session.getLogLevel() == 0);
        pump.logMessage((short) 1, (short) 9, "hidden");
        gateway.command("loglevel 5");
        assertEquals("5", log());
        for (int i = 0; i < 103; i++) {
            pump.logMessage((short) 1, (short) 9, "same");
        }
        pump.logMessage((short) 1, (short) 9, "other");
        assertEquals("same", log());
        assertEquals("(100 times)same", log());
        assertEquals("same", log());
        assertEquals("(1 times)same", log());
        assertEquals("other", log());
    }

    /** Entries logged before there is a connection: the first ten go once there is one. */
    @Test(timeout = 60000)
    public void logsHeldOfflineAreSentOnceConnectedTenAtMost() throws Exception {
        start(home(false));
        for (int i = 0; i < 12; i++) {
            session.getTaskQueue().logMessage((short) 1, (short) 9, "e" + i);
        }
        for (int i = 0; i < 10; i++) {
            assertEquals("e" + i + " (OFFLINE)", log());
        }
        gateway.command("loglevel 5");
        assertEquals("5", log());
    }

    /** A first run probes and stores what worked; what it stored and the gateway set, the next run reads. Command 1 quits. */
    @Test(timeout = 60000)
    public void settingsOfOneRunAreReadInTheNext() throws Exception {
        File home = home(true);
        start(home);
        await("probe 66");
        assertTrue(await(" 1 HANDSHAKE").contains("storedTime=-1 "));
        await("OPENED item 10");
        gateway.command("set 77 str kept");
        await("54 SETTINGS");
        gateway.command("exit");
        await("10 END");
        final GameSession first = session;
        StreamSessionTest.waitFor(() -> !first.getTaskQueue().running);
        start(home);
        assertFalse(await(" 1 HANDSHAKE").contains("storedTime=-1 "));
        await("OPENED item 10");
        gateway.command("settings");
        assertTrue(await("54 SETTINGS").contains(" 77='kept'"));
    }

    void awaitFlags(long flags) throws Exception {
        StreamSessionTest.waitFor(() -> Long.valueOf(flags).equals(display.store.getLong(5)));
    }

    /**
     * 34 opens a link (onFinish: bits 0x3 of setting 5, 2 = not opened) or asks the platform
     * (onAuthDone: bits 0xC, 8 = not opened), as command 6 does; 20 ends the session, asks, and
     * the answer shows the retry screen, then quits.
     */
    @Test(timeout = 60000)
    public void linksReachThePlatformAndTheAnswerQuits() throws Exception {
        start(home(false));
        await("OPENED item 10");
        gateway.command("link x");
        awaitFlags(2);
        gateway.command("set 5 long 0");
        awaitFlags(0);
        gateway.command("link x 1");
        awaitFlags(8);
        gateway.command("set 5 long 0");
        awaitFlags(0);
        gateway.command("cmd 6 00017800");
        awaitFlags(8);
        assertTrue(session.getTaskQueue().running);
        gateway.command("url");
        await("10 END");
        StreamSessionTest.waitFor(() -> display.currentItemId() == display.retryScreen);
        StreamSessionTest.waitFor(() -> !session.getTaskQueue().running);
    }

    /** The field's text goes in a 67 that only the gateway can read. */
    @Test(timeout = 60000)
    public void encryptedSubmitIsReadByTheGateway() throws Exception {
        start(home(false));
        await("OPENED item 10");
        EventPump pump = session.getTaskQueue();
        pump.queueRunnable(() -> ((TextItem) display.currentItem().findById((short) 3)).setText("Ada"));
        // a tap on the form's "Send encrypted"
        pump.pointerPressed(120, 140);
        pump.pointerReleased(120, 140);
        assertTrue(await("67 SUBMIT (encrypted)").endsWith("values: [3]'Ada'"));
    }

    /** A stored seed serves while its stamp is under an hour old, and is stamped again. */
    @Test
    public void seedIsKeptForAnHour() throws Exception {
        Main main = new Main(folder.getRoot());
        session = new GameSession(main, new FileStore(new File(folder.getRoot(), "settings")), main, null, null);
        PropertyStore store = ((StreamSession) session.getResources()).sink.store;
        store.setSeed(123456);
        long now = System.currentTimeMillis();
        store.setLong(36, now - 3600000L);
        assertNotEquals(123456, session.getSeed());
        store.setLong(36, now - 3599000L);
        assertEquals(123456, session.getSeed());
        assertTrue(store.getLong(36) >= now);
    }

    /** Legacy keys are taken over; batched changes wait; a record that fails to read is deleted and rebuilt from the defaults. */
    @Test
    public void settingsRecordRules() throws Exception {
        Main main = new Main(folder.getRoot());
        FileStore files = new FileStore(folder.newFolder("settings"));
        DataBuffer legacy = new ByteBuffer();
        legacy.writeString("bbext");
        legacy.writeByte((byte) 2);
        legacy.writeString("k");
        legacy.writeString("flags");
        legacy.writeByte((byte) 1);
        legacy.writeLong(5L);
        legacy.flip();
        files.save("PropertiesStore_v01", legacy);
        String name = main.getPlatformName();
        PropertyStore store = new PropertyStore(files, main.getDefaultSettings(), null, name);
        assertEquals("k", store.getString(2));
        assertEquals(Long.valueOf(5L), store.getLong(4));

        store.setDeferred(true);
        store.setString(2, "batched");
        assertEquals("k", new PropertyStore(files, null, null, name).getString(2));
        store.setDeferred(false);
        assertEquals("batched", new PropertyStore(files, null, null, name).getString(2));

        // an unreadable record is dropped; the settings rebuilt from the defaults are saved
        File record = new File(folder.getRoot(), "settings/PropertiesStore_v02.rec");
        Files.write(record.toPath(), new byte[] {0, 2, 2});
        assertArrayEquals(new int[] {7700}, new PropertyStore(files, main.getDefaultSettings(), null, name).getIntArray(30));
        assertArrayEquals(new int[] {7700}, new PropertyStore(files, null, null, name).getIntArray(30));
    }
}

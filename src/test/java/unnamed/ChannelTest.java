package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChannelTest {
    @Rule
    public final TemporaryFolder temporary = new TemporaryFolder();
    /**
     * Set only by the end-to-end tests; unit tests leave it null, so stop skips it.
     */
    Gateway gateway;
    GameSession session;

    /** The gateway stand-in on the shipped settings' ports (-1: that transport off), its printout collected. */
    static final class Gateway {
        /**
         * Commands go to its standard input; its standard output and error arrive merged, because
         * of redirectErrorStream.
         */
        final Process process;
        /**
         * Filled by the reader thread and drained by await, so a line skipped by one await is gone
         * for the next.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

        Gateway(int port, int httpPort) throws Exception {
            // A relative source path like this is resolved against the test's working directory; a
            // port of -1 is passed through as given.
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GatewayStub.java",
                    "--port", "" + port, "--http-port", "" + httpPort).redirectErrorStream(true).start();
            // The thread ends when the process's output closes, as after destroy; read errors are
            // swallowed.
            new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception ignored) {
                }
            }).start();
            // the source launcher compiles the stand-in first, which a busy machine makes slow
            await("listening", 120);
        }

        String await(String text) throws Exception {
            return await(text, 30);
        }

        /** The next printed line that holds text, each line waited for up to seconds; lines before it are skipped. */
        String await(String text, int seconds) throws Exception {
            // The timeout restarts with each line, so a gateway that keeps printing other lines
            // can make the total wait longer than seconds.
            for (String line; (line = lines.poll(seconds, TimeUnit.SECONDS)) != null; ) {
                if (line.contains(text)) {
                    return line;
                }
            }
            throw new AssertionError("the gateway printed no " + text);
        }

        void command(String line) throws Exception {
            process.getOutputStream().write((line + "\n").getBytes());
            process.getOutputStream().flush();
        }

        void stop() throws Exception {
            // waitFor lets the process exit and release its ports before another Gateway, in this
            // test or the next, binds them.
            process.destroy();
            process.waitFor();
        }
    }

    /** A first run of the client, as Main starts it; the gateway's ping shows that its session works. */
    void startSession(String transport) throws Exception {
        // The handshake line names the transport the client chose, so a test can check that the
        // fallback happened.
        session = new Main(temporary.newFolder()).start();
        gateway.await("probe 66");
        gateway.await("<- S1 " + transport + " 1 HANDSHAKE");
        // A ping answered with PONG shows that messages get through in both directions.
        gateway.command("ping");
        gateway.await("<- S1 64 PONG");
    }

    @After
    public void stop() throws Exception {
        // The session is null when a test fails before startSession has finished.
        if (session != null) {
            session.getTaskQueue().running = false;
            if (session.getHandler() != null) {
                session.getHandler().discard();
            }
        }
        if (gateway != null) {
            gateway.stop();
        }
    }

    /**
     * The timeout leaves room for the Gateway constructor's 120 s compile wait plus the awaits.
     */
    @Test(timeout = 180000)
    public void fallsBackToHttpWithoutTheSocket() throws Exception {
        // With the socket port off, the client can only reach the gateway over HTTP.
        gateway = new Gateway(-1, 7780);
        startSession("http");
    }

    @Test(timeout = 330000)
    public void backsOffAndRetriesWithoutAGateway() throws Exception {
        gateway = new Gateway(7700, -1);
        startSession("socket");
        gateway.stop();
        // The private task id is read through reflection; -1 means no retry is scheduled yet, so
        // the loop polls until the back-off begins.
        Field backOff = GameSession.class.getDeclaredField("timeoutTaskId");
        backOff.setAccessible(true);
        while (backOff.getInt(session) == -1) {
            Thread.sleep(100);
        }
        // the retry would come in 30 to 59 s: here it comes at once, and the gateway wants a new handshake
        final int id = backOff.getInt(session);
        // Removal only succeeds while the retry is still queued; the test then runs it itself
        // without the 30 to 59 s wait.
        assertTrue(session.getTaskQueue().removeQueued(id));
        // The new gateway is started before the retry is queued, so the retry finds it listening.
        gateway = new Gateway(7700, -1);
        session.getTaskQueue().queueRunnable(() -> session.onTimer(id));
        gateway.await("<- S1 socket 1 HANDSHAKE");
    }

    @Test(timeout = 180000)
    public void serverSwitchMovesTheSocket() throws Exception {
        gateway = new Gateway(7700, 7780);
        startSession("socket");
        // The test checks only that the socket comes back and a ping is still answered.
        gateway.command("switch 0");
        gateway.await("-- S1 socket connected");
        gateway.command("ping");
        gateway.await("<- S1 64 PONG");
    }

    @Test(timeout = 180000)
    public void redirectStartsOverWithANewHandshake() throws Exception {
        gateway = new Gateway(7700, 7780);
        startSession("socket");
        gateway.command("redirect");
        // Session S2 shows the redirect started a new session rather than reconnecting the old
        // one.
        assertTrue(gateway.await("<- S2 socket 1 HANDSHAKE").contains("flags=2"));
    }

    @Test(timeout = 180000)
    public void pauseClosesTheSocketUntilTheWake() throws Exception {
        gateway = new Gateway(7700, 7780);
        startSession("socket");
        // The expected order is PAUSED, the socket closing, then reconnecting and sending TIMES.
        gateway.command("pause 1");
        gateway.await("<- S1 58 PAUSED");
        gateway.await("-- S1 socket closed");
        gateway.await("-- S1 socket connected");
        gateway.await("<- S1 56 TIMES");
    }

    /** Stands in for the session's roles towards a channel: it records the callbacks. */
    static final class Sink implements DataBuffer {
        /**
         * next waits 10 s per event and returns "none" instead of null, so a missing event fails
         * with a readable value.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        public void queueConnecting() { events.add("connecting"); }
        public void queueConnected() { events.add("connected"); }
        public void queueOffline() { events.add("offline"); }
        public void sendSampledReport(byte kind, int first, int second, boolean flag) { } // sampled reports: not looked at here
        public void queueCheckPeriodic() { events.add("check"); }
        public void queueNextStep(boolean drained, boolean active) { events.add("next step " + active); }
        /**
         * The recorded size is the payload's remaining bytes: the one int reply writes gives 4.
         */
        public void queueMessage(int type, DataBuffer message) { events.add("msg " + type + " " + message.remaining()); }
        public boolean hasHandler(int type) { return true; }
        /**
         * The 15-byte header: a zero length placeholder, type, session id 7, then a zero seq the
         * channel fills in with its own number.
         */
        public void writeHeader(byte type, DataBuffer buffer) {
            buffer.writeShort((short) 0);
            buffer.writeByte(type);
            buffer.writeLong(7L);
            buffer.writeInt(0);
        }
        /**
         * Every schedule gets id 1, and every removal reports success.
         */
        public int schedule(DataBuffer target, long delay) { return 1; }
        public boolean removeQueued(int id) { return true; }

        String next() throws InterruptedException {
            String event = events.poll(10, TimeUnit.SECONDS);
            return event == null ? "none" : event;
        }
    }

    /** A client message: the header as GameSession.writeHeader writes it (session id 7 here), then the payload. */
    static DataBuffer message(int type, int payload) {
        // 20 bytes is enough for the 15-byte header plus the int payload.
        DataBuffer buffer = new ByteBuffer(20);
        new Sink().writeHeader((byte) type, buffer);
        buffer.writeInt(payload);
        return buffer;
    }

    /** A gateway message: length, type, seq (ack << 16 | own), one int of payload. */
    static void reply(DataOutputStream out, int type, int seq) throws Exception {
        // The length counts the bytes after it: the type byte, the 4-byte seq and the 4-byte
        // payload make 9.
        out.writeShort(9);
        out.writeByte(type);
        out.writeInt(seq);
        // Using the type as the payload makes each reply's size predictable.
        out.writeInt(type);
        out.flush();
    }

    static ReconnectHandler socketChannel(Sink sink, int port) {
        return new ReconnectHandler(sink, sink, sink, sink, sink, null, "127.0.0.1", port, new ChannelListener(2, "k", "t"));
    }

    static ServerSocket server() throws Exception {
        // Port 0 asks the system for any free port, so parallel runs do not clash.
        return new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    @Test
    public void socketFramesAndOrdersMessages() throws Exception {
        ServerSocket server = server();
        Sink sink = new Sink();
        ReconnectHandler channel = socketChannel(sink, server.getLocalPort());
        channel.connect();
        Socket socket = server.accept();
        assertEquals("connecting", sink.next());
        assertEquals("connected", sink.next());
        assertEquals(2, channel.getState());

        channel.send(message(5, 55));
        channel.send(message(6, 66));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Each frame is 17 bytes after its length: type 5 then 6, session id 7, own seq 1 then 2,
        // payload 55 then 66 (44 + 11 * own).
        for (int own = 1; own <= 2; own++) {
            assertEquals(17, in.readShort());
            assertEquals(4 + own, in.readByte());
            assertEquals(7L, in.readLong());
            assertEquals(own, in.readInt());
            assertEquals(44 + 11 * own, in.readInt());
        }

        // 2 waits for 1, 0 goes at once, the repeat of 1 is dropped, and 3 follows
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        reply(out, 20, 2);
        reply(out, 21, 0);
        reply(out, 22, 1);
        reply(out, 22, 1);
        reply(out, 23, 3);
        // Traced: 21 (seq 0) goes first, 22 (own 1) next, then the held 20 (own 2), then 23 (own
        // 3).
        assertEquals("msg 21 4", sink.next());
        assertEquals("msg 22 4", sink.next());
        assertEquals("msg 20 4", sink.next());
        assertEquals("msg 23 4", sink.next());
        channel.discard();
        // After discard the channel reports state 6.
        assertEquals(6, channel.getState());
        server.close();
    }

    @Test
    public void lostConnectionIsReportedAndUnackedMessagesGoAgain() throws Exception {
        ServerSocket server = server();
        Sink sink = new Sink();
        ReconnectHandler channel = socketChannel(sink, server.getLocalPort());
        channel.connect();
        Socket socket = server.accept();
        channel.send(message(5, 55));
        channel.send(message(6, 66));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // This skips the two 19-byte frames the client sent.
        in.readFully(new byte[38]);
        // the gateway's message acks the client's 1; then the gateway drops the connection
        reply(new DataOutputStream(socket.getOutputStream()), 21, 1 << 16);
        // These two events are connecting and connected.
        sink.next();
        sink.next();
        assertEquals("msg 21 4", sink.next());
        socket.close();
        assertEquals("offline", sink.next());
        // The flag is true here, unlike after a refused connection, because the channel had been
        // open.
        assertEquals("next step true", sink.next());
        assertEquals(0, channel.getState());

        // Only message 2 is sent again on reconnect: message 1 was acked before the drop.
        channel.connect();
        in = new DataInputStream(server.accept().getInputStream());
        assertEquals("connecting", sink.next());
        in.readShort();
        assertEquals(6, in.readByte());
        in.readLong();
        assertEquals(2, in.readInt());
        channel.discard();
        server.close();
    }

    @Test
    public void refusedConnectionFailsWithoutOpening() throws Exception {
        ServerSocket server = server();
        int port = server.getLocalPort();
        server.close();
        Sink sink = new Sink();
        ReconnectHandler channel = socketChannel(sink, port);
        channel.connect();
        // A refused connection records no connecting event; the first event is the next step with
        // false.
        assertEquals("next step false", sink.next());
        assertEquals(0, channel.getState());
    }

    @Test
    public void httpClosesAtTheSecondFailureAfterTheDelay() throws Exception {
        ServerSocket server = server();
        int port = server.getLocalPort();
        server.close();
        Sink sink = new Sink();
        HttpChannel channel = new HttpChannel(sink, sink, sink, sink, sink, "127.0.0.1", port, null, new ChannelListener(1, "k", "t"));
        long start = System.currentTimeMillis();
        channel.connect();
        channel.send(message(5, 55));
        assertEquals("connecting", sink.next());
        assertEquals("connected", sink.next());
        assertEquals("next step false", sink.next());
        // The close must come no sooner than 5 s after connect.
        assertTrue(System.currentTimeMillis() - start >= 5000L);
        assertEquals(0, channel.getState());
    }
}

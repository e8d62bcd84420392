package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ChannelTest {
    /** Stands in for the session's roles towards a channel: it records the callbacks. */
    static final class Sink implements DataBuffer {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        boolean accept;

        public void queueInit() { events.add("init"); }
        public void queueSuspend() { events.add("suspend"); }
        public void queueEnd() { events.add("end"); }
        public void queueFlags(boolean drained, boolean active) { events.add("flags " + active); }
        public void queueCommand(int type, DataBuffer message) { events.add("msg " + type + " " + message.remaining()); }
        public boolean hasHandler(int type) { return true; }
        public boolean consumePending() { return accept; }
        public int schedule(DataBuffer target, long delay) { return 1; }
        public boolean removeQueued(int id) { return true; }

        String next() throws InterruptedException {
            String event = events.poll(10, TimeUnit.SECONDS);
            return event == null ? "none" : event;
        }
    }

    /** A client message as GameSession.writeHeader starts it: session id 7, then the payload. */
    static DataBuffer message(int type, int payload) {
        DataBuffer buffer = new ByteBuffer(20);
        buffer.writeShort((short) 0);
        buffer.writeByte((byte) type);
        buffer.writeLong(7L);
        buffer.writeInt(0);
        buffer.writeInt(payload);
        return buffer;
    }

    /** A gateway message: length, type, seq (ack << 16 | own), one int of payload. */
    static void reply(DataOutputStream out, int type, int seq) throws Exception {
        out.writeShort(9);
        out.writeByte(type);
        out.writeInt(seq);
        out.writeInt(type);
        out.flush();
    }

    static ReconnectHandler socketChannel(Sink sink, int port) {
        return new ReconnectHandler(sink, sink, sink, sink, sink, null, "127.0.0.1", port, new ChannelListener(2, "k", "t"));
    }

    static ServerSocket server() throws Exception {
        return new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    @Test
    public void socketFramesAndOrdersMessages() throws Exception {
        ServerSocket server = server();
        Sink sink = new Sink();
        ReconnectHandler channel = socketChannel(sink, server.getLocalPort());
        channel.connect();
        Socket socket = server.accept();
        assertEquals("init", sink.next());
        assertEquals("suspend", sink.next());
        assertEquals(2, channel.getState());

        channel.send(message(5, 55));
        channel.send(message(6, 66));
        DataInputStream in = new DataInputStream(socket.getInputStream());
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
        assertEquals("msg 21 4", sink.next());
        assertEquals("msg 22 4", sink.next());
        assertEquals("msg 20 4", sink.next());
        assertEquals("msg 23 4", sink.next());
        channel.discard();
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
        in.readFully(new byte[38]);
        // the gateway's message acks the client's 1; then the gateway drops the connection
        reply(new DataOutputStream(socket.getOutputStream()), 21, 1 << 16);
        sink.next();
        sink.next();
        assertEquals("msg 21 4", sink.next());
        socket.close();
        assertEquals("flags true", sink.next());
        assertEquals(0, channel.getState());

        channel.connect();
        in = new DataInputStream(server.accept().getInputStream());
        assertEquals("init", sink.next());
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
        assertEquals("flags false", sink.next());
        assertEquals(0, channel.getState());
    }

    @Test
    public void httpPostsQueuedMessagesAndDispatchesTheAnswer() throws Exception {
        final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
        server.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            int length = 0;
            while (body.read() >= 0) {
                length++;
            }
            requests.add(exchange.getRequestHeaders().getFirst("Content-Type") + " " + length);
            byte[] answer = {0, 9, 53, 0, 2, 0, 1, 0, 0, 0, 0};
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        Sink sink = new Sink();
        sink.accept = true;
        HttpChannel channel = new HttpChannel(sink, sink, sink, sink, sink, "127.0.0.1", server.getAddress().getPort(), null, new ChannelListener(1, "k", "image/gif"));
        // both queued before the threads start, so one POST carries them
        channel.send(message(5, 55));
        channel.send(message(6, 66));
        channel.connect();
        assertEquals("image/gif 38", requests.poll(10, TimeUnit.SECONDS));
        assertEquals("init", sink.next());
        assertEquals("suspend", sink.next());
        assertEquals("msg 53 4", sink.next());
        assertEquals("end", sink.next());
        channel.discard();
        server.stop(0);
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
        assertEquals("init", sink.next());
        assertEquals("suspend", sink.next());
        assertEquals("flags false", sink.next());
        assertTrue(System.currentTimeMillis() - start >= 5000L);
        assertEquals(0, channel.getState());
    }
}

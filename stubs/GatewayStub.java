/*
 * The stand-in for the gateway server: the server the client talks to cannot be had, so this small
 * JDK-only program plays it, written from the client's own code (what GameSession, PacketChannel,
 * SubscriptionManager, CommandItem and PropertyStore send and read; formats in README).
 *
 *   java stubs/GatewayStub.java [--port 7700] [--http-port 7780]      (-1 turns a transport off)
 *
 * It serves the socket and the HTTP transport on 127.0.0.1 with the framing and sequence numbers of
 * the wire, one session per handshake; answers the offline probe (66) with 64; on a handshake (1)
 * opens a session (53), sends fonts drawn from one of the machine's fonts (70), the screens the
 * client does not hold yet (71) and opens the first one (45, command 3); answers a submit (2, or 67
 * decrypted with the private key kept only here) with a screen built from the submitted values; and
 * prints every client message decoded. Standard input is an operator console ("help").
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

public class GatewayStub {
    /** The client's RsaKey modulus, and the private exponent that undoes its encryption (kept only here). */
    static final BigInteger MODULUS = new BigInteger("122669515400311743260454001828169113819391010943480866454259330333383160221034251469292335507324572767247406656674771548679681012465192158804005840769464893796694516636518894417687090461999060151033437349232271445600541904819036093084090082716356519764230057266701437536266173633824064015355181622991537045907");
    static final BigInteger PRIVATE = new BigInteger("38844629035547394721824341973846737249093209181226763836081051656449039841114543246444357214756654388188129306284564962536420953838139262884470348253485885549409664400514121395662941656409792922001835913957890153702896995545753139239104875182613817675906680301657421560926832876046822177536284637522288892273");
    /** Screen model ids: Display2's offline, connecting and retry screens, the form, the answer. */
    static final int OFFLINE = 1, CONNECTING = 2, RETRY = 3, FORM = 10, ANSWER = 11;
    /** Component flags (Component): focusable, framed. */
    static final int FOCUSABLE = 1, FRAMED = 4;

    static int socketPort = 7700, httpPort = 7780;
    static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    static volatile Session current;
    static int sessionCount, dataCount, channelCount;
    static final Random random = new Random();
    /** The two fonts' 70 payloads (0 plain, 1 bold), drawn in the background while the ports open. */
    static final CompletableFuture<byte[][]> fonts = CompletableFuture.supplyAsync(GatewayStub::drawFonts);

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) socketPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--http-port")) httpPort = Integer.parseInt(args[i + 1]);
            else throw new IllegalArgumentException("unknown option " + args[i]);
        }
        // both ports are taken before anything starts, so a port in use ends the program at once
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket server = socketPort == -1 ? null : new ServerSocket(socketPort, 50, loopback);
        HttpServer http = httpPort == -1 ? null : HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        if (server != null) {
            new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> serveSocket(socket)).start();
                    } catch (IOException e) {
                        log("accept failed: " + e);
                    }
                }
            }).start();
        }
        if (http != null) {
            http.createContext("/", GatewayStub::serveHttp);
            // several threads: a held poll must not keep the client's other exchange waiting
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }
        log("listening socket=" + socketPort + " http=" + httpPort);
        console(new BufferedReader(new InputStreamReader(System.in)));
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ---- the wire -------------------------------------------------------------------------------

    /** Where frames go: a socket connection, or the answer of one HTTP exchange. */
    interface Link {
        void write(byte[] frame) throws IOException;
    }

    /** One socket connection. */
    static final class Conn implements Link {
        final OutputStream out;

        Conn(Socket socket) throws IOException {
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        public synchronized void write(byte[] frame) throws IOException {
            this.out.write(frame);
            this.out.flush();
        }
    }

    /** A gateway frame: unsigned short length of the rest, byte type, int ack << 16 | own, payload. */
    static byte[] frame(int type, int ack, int own, byte[] payload) {
        return new W().s(5 + payload.length).b(type).i(ack << 16 | own).raw(payload).bytes();
    }

    static void serveSocket(Socket socket) {
        Session session = null;
        Conn conn = null;
        try {
            conn = new Conn(socket);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                session = received(frame, session, conn, conn);
            }
        } catch (IOException e) {
            // the client closed the connection, or it broke
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
            if (session != null) {
                synchronized (session) {
                    if (session.conn == conn) session.conn = null;
                }
                log("-- " + session + " socket closed");
            }
        }
    }

    /**
     * One POST: the client messages of its body are handled in turn; the answer holds what is
     * queued for the session. A POST with nothing but a 39 waits up to 10 s for something to send.
     * A GET is the start page the client opens in a browser when no connection works.
     */
    static void serveHttp(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (!exchange.getRequestMethod().equals("POST")) {
            answer.writeBytes(("<html><body><h1>Gateway stand-in</h1><p>" + sessions.size()
                    + " session(s). Start the client again to connect.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", "text/html");
        } else {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Session session = null;
            boolean pollOnly = true;
            for (int at = 0; at + 2 <= body.length; ) {
                int length = (body[at] & 0xFF) << 8 | body[at + 1] & 0xFF;
                byte[] frame = Arrays.copyOfRange(body, at + 2, Math.min(body.length, at + 2 + length));
                at += 2 + length;
                pollOnly &= frame.length > 0 && frame[0] == 39;
                session = received(frame, session, answer::writeBytes, null);
            }
            if (session != null) {
                synchronized (session) {
                    long until = System.currentTimeMillis() + 10000;
                    while (pollOnly && answer.size() == 0 && session.outbox.isEmpty() && !session.ended) {
                        long wait = until - System.currentTimeMillis();
                        if (wait <= 0) break;
                        try {
                            session.wait(wait);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    for (Out out; (out = session.outbox.poll()) != null; ) {
                        answer.writeBytes(frame(out.type, session.ack, out.own, out.payload));
                    }
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        }
        exchange.sendResponseHeaders(200, answer.size() == 0 ? -1 : answer.size());
        if (answer.size() > 0) {
            exchange.getResponseBody().write(answer.toByteArray());
        }
        exchange.close();
    }

    /**
     * One client frame (after its length). Type 1 opens a new session; 66 is the offline probe,
     * answered with 64; any other names its session by its id. Returns the connection's session.
     * Client header: byte type, long sessionId, int ack << 16 | own; type 1 has its own fields in
     * front of the sequence (GameSession.sendSessionInfo).
     */
    static Session received(byte[] frame, Session session, Link link, Conn conn) throws IOException {
        R m = new R(frame);
        int type = m.ub();
        if (type == 1) {
            Session fresh = new Session(conn);
            sessions.put(fresh.id, fresh);
            current = fresh;
            fresh.handshake(m);
            return fresh;
        }
        long id = m.l();
        int seq = m.i();
        int own = seq & 0xFFFF;
        if (type == 66) {
            log("<- probe 66 OFFLINE_PROBE sessionKey=" + m.i() + " (answer 64)");
            link.write(frame(64, own, 0, new byte[0]));
            return session;
        }
        Session known = sessions.get(id);
        if (known == null) {
            // a session this gateway does not know (it was restarted): 41 asks for a new handshake.
            // Id 0 names none: log entries the client held offline, sent before its handshake.
            log("<- ? " + type + " for unknown session " + id + (id == 0 ? "" : " (answer 41)"));
            if (id != 0) link.write(frame(41, 0, 0, new W().b(1).l(id).bytes()));
            return session;
        }
        if (conn != null && known.conn != conn) {
            synchronized (known) {
                known.conn = conn;
                log("-- " + known + " socket connected, sending again " + known.unacked.size() + " unacknowledged");
                for (Out out : known.unacked) known.transmit(out);
            }
        }
        known.received(type, own, seq >>> 16, m);
        return known;
    }

    /** A gateway message kept until the client acknowledges it (own 0: never kept). */
    static final class Out {
        final int type;
        final int own;
        final byte[] payload;

        Out(int type, int own, byte[] payload) {
            this.type = type;
            this.own = own;
            this.payload = payload;
        }
    }

    /** An upload the client is sending (command 35): the data sent with 72, and what came back. */
    static final class Upload {
        final byte[] data;
        final ByteArrayOutputStream got = new ByteArrayOutputStream();

        Upload(byte[] data) {
            this.data = data;
        }
    }

    /** One client session: numbering and acknowledgement both ways, its transport, its uploads. */
    static final class Session {
        final long id;
        final int number;
        final boolean http;
        /** The socket connection now carrying the session; null over HTTP or while disconnected. */
        Conn conn;
        /** The last own number sent (1 .. 62000, then 1 again), and the last client own handled. */
        int own;
        int ack;
        int expected = 1;
        /** The ack of the last 39 printed, and the client's key (the same for all its handshakes). */
        int pollAck = -1;
        int key;
        boolean answered;
        boolean ended;
        int width = 240;
        int height = 320;
        final Set<Integer> offered = new HashSet<>();
        final TreeMap<Integer, R> early = new TreeMap<>();
        final List<Out> unacked = new ArrayList<>();
        /** Over HTTP: what the next answer carries. */
        final ArrayDeque<Out> outbox = new ArrayDeque<>();
        final Map<Integer, Upload> uploads = new HashMap<>();

        Session(Conn conn) {
            this.conn = conn;
            this.http = conn == null;
            synchronized (GatewayStub.class) {
                this.number = ++sessionCount;
            }
            long id;
            do {
                id = random.nextLong();
            } while (id == 0);
            this.id = id;
        }

        public String toString() {
            return "S" + this.number;
        }

        /** A numbered message: kept until the client's ack covers it. */
        synchronized void send(int type, String note, byte[] payload) {
            this.own = this.own >= 62000 ? 1 : this.own + 1;
            Out out = new Out(type, this.own, payload);
            this.unacked.add(out);
            if (note != null) log("-> " + this + " " + type + " " + note);
            this.transmit(out);
        }

        /** Writes to the socket, or queues for the next HTTP answer; the ack goes in now or then. */
        void transmit(Out out) {
            this.answered = true;
            if (this.conn != null) {
                try {
                    this.conn.write(frame(out.type, this.ack, out.own, out.payload));
                } catch (IOException e) {
                    this.conn = null;
                }
            } else if (this.http) {
                this.outbox.add(out);
                this.notifyAll();
            }
        }

        /**
         * A client message after its header. Its ack drops what the client holds; own 0 (39) is
         * handled at once; numbered ones in order, early ones wait, repeats are dropped (over HTTP
         * a repeat means an answer was lost, so what is unacknowledged goes out again). A message
         * that got no answer is acknowledged with a 39 of our own.
         */
        synchronized void received(int type, int own, int ack, R m) {
            this.unacked.removeIf(out -> (ack - out.own + 62000) % 62000 < 31000);
            if (own == 0) {
                if (type != 39) {
                    this.handle(type, m);
                    return;
                }
                // polls repeat their ack every few seconds: only a new one is printed
                if (ack != this.pollAck) log("<- " + this + " 39 ACK up to " + ack);
                this.pollAck = ack;
                return;
            }
            int ahead = (own - this.expected + 61999) % 61999;
            if (ahead >= 2000) {
                if (this.http) {
                    this.outbox.clear();
                    this.outbox.addAll(this.unacked);
                    this.notifyAll();
                }
                return;
            }
            m.own = own;
            m.type = type;
            this.early.put(own, m);
            this.answered = false;
            for (R next; (next = this.early.remove(this.expected)) != null; ) {
                this.ack = next.own;
                this.expected = next.own >= 61999 ? 1 : next.own + 1;
                this.handle(next.type, next);
            }
            if (!this.answered) {
                this.transmit(new Out(39, 0, new byte[0]));
            }
        }

        /** Handshake (type 1, after its type byte): opens the session and its first screen. */
        void handshake(R m) {
            int version = m.i();
            long storedTime = m.l();
            String text = "HANDSHAKE version=" + version + " storedTime=" + storedTime + " installId=" + m.l() + " channelId=" + m.l()
                    + " setting11=" + m.s() + " sessionId=" + m.l();
            int own = m.i() & 0xFFFF;
            this.width = m.s();
            this.height = m.s();
            text += " screen=" + this.width + "x" + this.height + " free=" + m.l() + " peak=" + m.l() + " " + m.z()
                    + " storedFlags=" + m.b() + " sigId=" + m.b();
            int key = m.i();
            text += " sessionKey=" + key;
            // the client's key stays the same for its run: its earlier session is over
            sessions.values().removeIf(other -> other != this && other.key == key);
            this.key = key;
            for (int i = m.s(); i > 0; i--) {
                this.offered.add(m.i());
            }
            text += " models=" + this.offered + " " + m.i() + " " + m.i() + " time=" + m.l();
            int flags = m.b();
            text += " flags=" + flags;
            if ((flags & 1) != 0) text += " fallback=" + m.str() + ":" + m.s();
            text += " address='" + m.str() + "' setting33=" + m.b() + " platform='" + m.str() + "'";
            synchronized (this) {
                log("<- " + this + (this.http ? " http " : " socket ") + "1 " + text);
                this.ack = own;
                this.expected = own + 1;
                // 53: id, options (4: a stored time follows, the first contact's), timeout, server flags, seed
                W open = new W().l(this.id).b(storedTime == -1 ? 4 : 0);
                if (storedTime == -1) open.l(System.currentTimeMillis());
                this.send(53, "SESSION id=" + this.id, open.s(2000).b(0).i(random.nextInt(100000)).bytes());
                byte[][] faces = fonts.join();
                for (int i = 0; i < faces.length; i++) {
                    this.send(70, "FONT " + i + " (" + faces[i].length + " bytes)", faces[i]);
                }
                int[] ids = {OFFLINE, CONNECTING, RETRY, FORM};
                String[] texts = {"Offline\n\nNo connection to the gateway.", "Connecting...", "Closing the session..."};
                for (int id : ids) {
                    this.model(id, id == FORM ? this.form() : this.notice(texts[id - 1]));
                }
                this.send(45, "CHANGE_SCREEN " + FORM, new W().b(3).i(FORM).b(0).bytes());
            }
        }

        /** 71 MODEL, unless the client offered that revision (a CRC of id and bytes, so the same
         * model keeps its revision across runs and different ones differ). */
        void model(int id, byte[] bytes) {
            CRC32 crc = new CRC32();
            crc.update(new W().i(id).raw(bytes).bytes());
            int revision = (int) crc.getValue();
            if (this.offered.contains(revision)) {
                log("-- " + this + " client holds model " + id + " revision " + revision);
                return;
            }
            this.send(71, "MODEL " + id + " revision " + revision, new W().i(id).i(revision).i(bytes.length).raw(bytes).bytes());
        }

        /** One client message (after its header), printed decoded, with the gateway's answer. */
        void handle(int type, R m) {
            try {
                this.decode(type, m);
            } catch (RuntimeException e) {
                log("<- " + this + " " + type + " cannot be read: " + e);
            }
        }

        void decode(int type, R m) {
            String text;
            switch (type) {
                case 2:
                case 67:
                    this.submit(type == 67, m);
                    return;
                case 4:
                    text = "LOG severity=" + m.s() + " code=" + m.s() + " '" + m.str() + "'";
                    break;
                case 5:
                    text = "CLASSES";
                    for (int i = m.s(); i > 0; i--) text += " " + m.str() + (m.z() ? "=present" : "=missing");
                    break;
                case 6:
                    text = "APP_PROPERTIES";
                    for (int i = m.s(); i > 0; i--) text += " " + m.str() + (m.z() ? "='" + m.str() + "'" : " unset");
                    break;
                case 7:
                    text = "OPENED item " + m.i();
                    break;
                case 10:
                    text = "END of session (acknowledged)";
                    this.ended = true;
                    sessions.remove(this.id);
                    this.notifyAll();
                    break;
                case 26:
                    int mask = m.s();
                    text = "DIAGNOSTICS mask=" + mask;
                    if ((mask & 4) != 0) text += " decoded=" + m.z() + " platformMs=" + m.i() + " codecMs=" + m.i();
                    if ((mask & 8) != 0) text += " " + m.l() + " framesMs=" + m.l();
                    break;
                case 33:
                    text = "IMAGE " + m.i();
                    break;
                case 46:
                    text = "ANSWER to command " + m.b() + ": pointer=" + m.z();
                    break;
                case 47:
                    text = "STORAGE bytesRead=" + m.i() + " bytesWritten=" + m.i() + " readMs=" + m.i() + " blocksRead=" + m.s()
                            + " blocksWritten=" + m.s() + " writeMs=" + m.i();
                    break;
                case 54:
                    text = "SETTINGS" + entries(m);
                    break;
                case 56:
                    text = "TIMES sinceInput=" + m.l() + "ms sinceHide=" + m.l() + "ms sinceShow=" + m.l() + "ms";
                    break;
                case 58:
                    text = "PAUSED";
                    break;
                case 59:
                    text = "UPLOAD channel " + m.s() + ": " + m.i() + " bytes to come";
                    break;
                case 60: {
                    int channel = m.s();
                    byte[] part = m.rest();
                    Upload upload = this.uploads.get(channel);
                    text = "CHUNK channel " + channel + ": " + part.length + " bytes";
                    if (upload != null) {
                        upload.got.writeBytes(part);
                        text += ", " + upload.got.size() + "/" + upload.data.length;
                        if (upload.got.size() >= upload.data.length) {
                            this.uploads.remove(channel);
                            text += Arrays.equals(upload.got.toByteArray(), upload.data) ? ", complete, equal to the data sent"
                                    : ", complete, DIFFERENT from the data sent";
                        }
                    }
                    break;
                }
                case 61:
                    text = "UPLOAD channel " + m.s() + " closed";
                    break;
                case 64:
                    text = "PONG";
                    break;
                case 68:
                    text = "SAMPLE kind=" + m.b() + " " + m.i() + " " + m.i() + " " + m.z();
                    break;
                default:
                    text = "(unknown) " + hex(m.rest());
            }
            log("<- " + this + " " + type + " " + text);
        }

        /**
         * 2 SUBMIT / 67 (the values RSA-encrypted): int item, int b, int a, short focused id, short
         * count, then count x (byte type, string value), in 67 as int plain length and one block.
         * Answered with a screen showing the values.
         */
        void submit(boolean encrypted, R m) {
            int item = m.i(), b = m.i(), a = m.i(), focus = m.s(), count = m.s();
            R values = m;
            if (encrypted) {
                int length = m.i();
                values = new R(decrypt(m.rest(), length));
            }
            List<String> shown = new ArrayList<>();
            String text = (encrypted ? "SUBMIT (encrypted)" : "SUBMIT") + " item=" + item + " b=" + b + " a=" + a + " focus=" + focus + " values:";
            for (int i = 0; i < count; i++) {
                int kind = values.ub();
                String value = values.str();
                text += " [" + kind + "]'" + value + "'";
                shown.add("[" + kind + "] " + value);
            }
            log("<- " + this + " " + (encrypted ? 67 : 2) + " " + text);
            this.model(ANSWER, this.answer(encrypted, item, a, b, focus, shown));
            this.send(45, "CHANGE_SCREEN " + ANSWER, new W().b(3).i(ANSWER).b(0).bytes());
        }

        // ---- screens (component wire format: README, components) ------------------------------

        /** The first screen: a text field, the input box to fill it, and plain and encrypted submits. */
        byte[] form() {
            Screen s = new Screen(this.width, this.height, 0xFFFFFFFF);
            s.title("Gateway stand-in");
            s.label(2, 4, 30, this.width - 8, 40, 0, 0, 0, "Type your name (Enter opens the input box), then Send.");
            s.field(3, 74, 1);
            s.button(4, 104, "Send", 3);
            s.button(5, 130, "Send encrypted", 4);
            s.button(6, 190, "Exit", 5);
            s.text(7, 0, this.height - 18, this.width, 18, 0, 0xFFC0C0C0, 0, 0, 0, 2, "F1 Send    F2 Exit", 0);
            return s.item(3, new byte[][] {
                // 1 NativeInput.OPEN: title, max length, constraints, text, OK label, OK command, cancel command
                command(1, 41, true, new W().str("Your name").s(40).i(0).str("").str("OK").s(2).s(9)),
                command(2, 43, false, new W().s(3)), // the box's text into field 3
                command(3, 2, false, new W().i(1).i(0)), // SUBMIT a=1 b=0
                command(4, 40, false, new W().i(1).i(0)), // ENCRYPTED_SUBMIT
                command(5, 1, false, new W()), // EXIT
                command(6, 10, false, new W()), command(7, 11, false, new W()), command(8, 12, false, new W()),
                command(9, 25, false, new W()) // CANCEL_LOADING (the box was cancelled)
            }, 3, 5);
        }

        /** The answer to a submit: the submitted values, back to the form, exit. */
        byte[] answer(boolean encrypted, int item, int a, int b, int focus, List<String> values) {
            Screen s = new Screen(this.width, this.height, 0xFFFFFFFF);
            s.title(encrypted ? "Your encrypted submit" : "Your submit");
            String first = values.isEmpty() ? "" : values.get(0).substring(values.get(0).indexOf(' ') + 1);
            s.label(2, 4, 30, this.width - 8, 22, 0, 0, 1, escape("Hello, " + first + "!"));
            s.label(3, 4, 54, this.width - 8, 36, 0, 0, 0, "From screen " + item + ", focus " + focus + ", a=" + a + " b=" + b + ", "
                    + values.size() + " value(s):");
            int y = 92;
            for (int i = 0; i < values.size() && y < this.height - 90; i++, y += 20) {
                s.label(10 + i, 4, y, this.width - 8, 20, 0, 4, 0, escape(values.get(i)));
            }
            s.button(4, this.height - 72, "Back", 1);
            s.button(5, this.height - 46, "Exit", 2);
            return s.item(4, new byte[][] {
                command(1, 3, false, new W().i(FORM).b(0)), // CHANGE_SCREEN to the form
                command(2, 1, false, new W()),
                command(6, 10, false, new W()), command(7, 11, false, new W()), command(8, 12, false, new W())
            }, 1, 2);
        }

        /** The offline, connecting and retry screens: one text in the middle. */
        byte[] notice(String text) {
            Screen s = new Screen(this.width, this.height, 0xFF000080);
            s.text(1, 0, 0, this.width, this.height, 0, 0, 0, 15, 0, 2, text, 0);
            return s.item(0, new byte[0][], 0, 0);
        }
    }

    /** A text for a TextWidget: a backslash is written "\/". */
    static String escape(String text) {
        return text.replace("\\", "\\/");
    }

    /** A command of an item's table: short id, byte type, its data (a ubyte length first where the type's is variable). */
    static byte[] command(int id, int type, boolean variable, W data) {
        byte[] bytes = data.bytes();
        W w = new W().s(id).b(type);
        if (variable) w.b(bytes.length);
        return w.raw(bytes).bytes();
    }

    /** A screen item being built: its children, then the item (CommandItem.readFrom). */
    static final class Screen {
        final int width;
        final int height;
        final int color;
        final W children = new W();
        int count;

        Screen(int width, int height, int color) {
            this.width = width;
            this.height = height;
            this.color = color;
        }

        /** Component fields: id, x, y, width, height, flags, color, action. */
        void component(int tag, int id, int x, int y, int width, int height, int flags, int color, int action) {
            this.count++;
            this.children.b(tag).s(id).s(x).s(y).s(width).s(height).b(flags).i(color).s(action);
        }

        /** A TextWidget (tag 1), text vertically centred; highlight: text colour while focused (0 none). */
        void text(int id, int x, int y, int width, int height, int flags, int color, int action, int textColor, int font, int align,
                String text, int highlight) {
            this.component(1, id, x, y, width, height, flags, color, action);
            this.children.b(textColor).b(font).b(align).b(5).s(0).b(highlight == 0 ? 0 : 2).str(text);
            if (highlight != 0) this.children.b(highlight);
        }

        void label(int id, int x, int y, int width, int height, int color, int textColor, int font, String text) {
            this.text(id, x, y, width, height, 0, color, 0, textColor, font, 0, text, 0);
        }

        void title(String text) {
            this.text(1, 0, 0, this.width, 24, 0, 0xFF000080, 0, 15, 1, 2, text, 0);
        }

        /** A focusable button: a blue frame and blue text while focused; a tap or fire runs action. */
        void button(int id, int y, String text, int action) {
            this.text(id, 8, y, this.width - 16, 22, FOCUSABLE | FRAMED, 0xFF0000FF, action, 4, 0, 2, text, 12);
        }

        /** A TextItem (tag 3) on light grey; action opens the input box. */
        void field(int id, int y, int action) {
            this.component(3, id, 8, y, this.width - 16, 22, FOCUSABLE, 0xFFE0E0E0, action);
            this.children.b(0).b(0).str("");
        }

        /**
         * The item: component and container fields, the children, then the property block: no flags,
         * focus, keys (down, up, fire), no alt keys, the commands, no extras or swipes, layout
         * priority 660, secondary (right soft key), default (left soft key), no tertiary command.
         */
        byte[] item(int focus, byte[][] commands, int defaultCommand, int secondaryCommand) {
            W w = new W().s(0).s(0).s(0).s(this.width).s(this.height).b(0).i(this.color).s(0);
            w.s(20).b(1).b(0).s(this.count).raw(this.children.bytes());
            w.b(0).s(focus);
            if (commands.length > 0) w.b(3).s(-2).s(6).s(-1).s(7).s(-5).s(8);
            else w.b(0);
            w.b(0).s(commands.length);
            for (byte[] command : commands) w.raw(command);
            return w.b(0).b(0).s(660).s(secondaryCommand).s(defaultCommand).s(0).bytes();
        }
    }

    // ---- the operator console -------------------------------------------------------------------

    static final String HELP = String.join("\n",
            "commands (to the current session; the client's answers print as they come):",
            "  sessions | use N             list sessions / pick session S<N>",
            "  classes NAME..    (12 -> 5)  props NAME..     (13 -> 6)   times (55 -> 56)   ping (65 -> 64)",
            "  loglevel N        (17 -> 4 at level 5+)       online (64 -> 4: not probing)",
            "  storage       (43/1 -> 47)   settings (43/2 -> 54)",
            "  set KEY TYPE VAL..   (54, then 43/2 -> 54)    sset KEY TYPE VAL.. (63)",
            "                               TYPE: long str int strs ints del",
            "  jpeg [FRAMES]     (25 -> 26) a JPEG made here, decoded and timed by the client",
            "  upload [BYTES]    (72 + 45/35 -> 59, 60..)    more CH [N] [SIZE] (62 -> 60..)   cancel CH (45/36 -> 61)",
            "  pause SECONDS     (57 -> 58, reconnect, 56)   redirect (69 -> new handshake)",
            "  url [URL]         (20: the client opens it and quits)   link URL [OPTIONS] (34: opens it)",
            "  switch [I]        (63 server lists + 45/38: reconnect to server I)",
            "  open ID [FLAGS]   (45/3 -> 7)  close ID (45/7)  exit (45/1 -> 10)  handshake (41 -> 1)",
            "  cmd N [HEX]       (45 with any command N and payload bytes)",
            "  send TYPE [HEX]   (gateway message TYPE with those payload bytes)",
            "  image ID (45/17 -> 33)   pointer (45/27 -> 46)   key TARGET (45/16 -> 2)");

    static void console(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            try {
                command(w);
            } catch (Exception e) {
                log("?? " + e);
            }
        }
        log("-- console closed; still serving");
    }

    static int arg(String[] w, int index, int otherwise) {
        return w.length > index ? Integer.parseInt(w[index]) : otherwise;
    }

    static void command(String[] w) throws IOException {
        if (w[0].equals("help")) {
            log(HELP);
            return;
        }
        if (w[0].equals("sessions") || w[0].equals("use")) {
            for (Session s : sessions.values()) {
                if (w[0].equals("use") && s.number == arg(w, 1, 0)) current = s;
            }
            for (Session s : sessions.values()) {
                log(s + " id=" + s.id + (s.http ? " http" : s.conn != null ? " socket" : " socket (disconnected)") + (s == current ? " (current)" : ""));
            }
            return;
        }
        Session s = current;
        if (s == null) {
            log("no session yet");
            return;
        }
        W p = new W();
        switch (w[0]) {
            case "classes":
            case "props":
                p.s(w.length - 1);
                for (int i = 1; i < w.length; i++) p.str(w[i]);
                s.send(w[0].equals("classes") ? 12 : 13, w[0].toUpperCase(), p.bytes());
                break;
            case "times":
                s.send(55, "TIMES?", p.bytes());
                break;
            case "ping":
                s.send(65, "PING", p.bytes());
                break;
            case "loglevel":
                s.send(17, "LOG_LEVEL " + w[1], p.b(Integer.parseInt(w[1])).bytes());
                break;
            case "online":
                s.send(64, "PROBE_OK", p.bytes());
                break;
            case "storage":
            case "settings":
                s.send(43, w[0].toUpperCase() + "?", p.s(1).s(w[0].equals("storage") ? 1 : 2).bytes());
                break;
            case "set":
                s.send(54, "SETTINGS " + w[1], entry(w));
                s.send(43, "SETTINGS?", p.s(1).s(2).bytes());
                break;
            case "sset":
                s.send(63, "SESSION_SETTINGS " + w[1], entry(w));
                break;
            case "jpeg": {
                byte[] jpeg = jpeg();
                s.send(25, "DIAGNOSTICS jpeg " + jpeg.length + " bytes", p.s(12).s(jpeg.length).raw(jpeg).i(0).i(arg(w, 1, 10)).bytes());
                break;
            }
            case "upload": {
                byte[] data = new byte[arg(w, 1, 1000)];
                for (int i = 0; i < data.length; i++) data[i] = (byte) ('a' + i % 26);
                int id, channel;
                synchronized (GatewayStub.class) {
                    id = ++dataCount;
                    channel = ++channelCount;
                }
                synchronized (s) {
                    s.uploads.put(channel, new Upload(data));
                }
                s.send(72, "DATA kind 1 id " + id + ", " + data.length + " bytes", new W().b(1).i(id).i(data.length).raw(data).bytes());
                s.send(45, "UPLOAD_RESOURCE id " + id + " on channel " + channel + ", 2 chunks of 100 now", p.b(35).b(1).i(id).s(channel).b(2).s(100).bytes());
                break;
            }
            case "more":
                s.send(62, "MORE channel " + w[1], p.s(Integer.parseInt(w[1])).b(arg(w, 2, 5)).s(arg(w, 3, 100)).bytes());
                break;
            case "cancel":
                s.send(45, "CANCEL_UPLOAD channel " + w[1], p.b(36).s(Integer.parseInt(w[1])).bytes());
                break;
            case "pause":
                s.send(57, "PAUSE " + w[1] + " s", p.i(Integer.parseInt(w[1])).bytes());
                break;
            case "redirect":
                s.send(69, "REDIRECT", p.i(random.nextInt(100000)).bytes());
                break;
            case "url":
                s.send(20, "URL", p.str(w.length > 1 ? w[1] : "http://127.0.0.1:" + httpPort + "/start").bytes());
                break;
            case "link":
                s.send(34, "LINK", p.b(arg(w, 2, 0)).str(w[1]).z(false).bytes());
                break;
            case "switch": {
                int n = arg(w, 1, 0) + 1;
                W servers = new W();
                for (int key = 5; key <= 8; key++) {
                    servers.s(key).b(key % 2 == 1 ? 4 : 6).s(n);
                    for (int i = 0; i < n; i++) {
                        if (key % 2 == 1) servers.str("127.0.0.1");
                        else servers.i(key == 6 ? socketPort : httpPort);
                    }
                }
                s.send(63, "SESSION_SETTINGS servers 5-8: this gateway x" + n, servers.bytes());
                s.send(45, "SET_GATEWAY_ADDRESSES " + arg(w, 1, 0), p.b(38).b(arg(w, 1, 0)).bytes());
                break;
            }
            case "open":
                s.send(45, "CHANGE_SCREEN " + w[1], p.b(3).i(Integer.parseInt(w[1])).b(arg(w, 2, 0)).bytes());
                break;
            case "close":
                s.send(45, "CLOSE " + w[1], p.b(7).i(Integer.parseInt(w[1])).bytes());
                break;
            case "exit":
                s.send(45, "EXIT", p.b(1).bytes());
                break;
            case "handshake":
                s.send(41, "HANDSHAKE_AGAIN", p.b(1).l(s.id).bytes());
                break;
            case "image":
                s.send(45, "REMOTE_ACTION image " + w[1], p.b(17).i(Integer.parseInt(w[1])).bytes());
                break;
            case "pointer":
                s.send(45, "HAS_POINTER_EVENTS?", p.b(27).bytes());
                break;
            case "key":
                s.send(45, "SUBMIT_PRESSED_KEY_CODE target " + w[1], p.b(16).i(Integer.parseInt(w[1])).bytes());
                break;
            case "send": {
                String hex = w.length > 2 ? w[2] : "";
                s.send(Integer.parseInt(w[1]), "message " + hex, p.hex(hex).bytes());
                break;
            }
            case "cmd": {
                String hex = w.length > 2 ? w[2] : "";
                p.b(Integer.parseInt(w[1])).hex(hex);
                s.send(45, "command " + w[1] + " " + hex, p.bytes());
                break;
            }
            default:
                log("unknown command; 'help' lists them");
        }
    }

    /** One settings entry as PropertyStore reads it: short key, byte type, value; arrays last first. */
    static byte[] entry(String[] w) {
        W e = new W().s(Integer.parseInt(w[1]));
        int n = w.length - 3;
        switch (w[2]) {
            case "long":
                return e.b(1).l(Long.parseLong(w[3])).bytes();
            case "str":
                return e.b(2).str(String.join(" ", Arrays.copyOfRange(w, 3, w.length))).bytes();
            case "int":
                return e.b(3).i(Integer.parseInt(w[3])).bytes();
            case "strs":
                e.b(4).s(n);
                for (int i = w.length - 1; i >= 3; i--) e.str(w[i]);
                return e.bytes();
            case "ints":
                e.b(6).s(n);
                for (int i = w.length - 1; i >= 3; i--) e.i(Integer.parseInt(w[i]));
                return e.bytes();
            case "del":
                return e.b(5).bytes();
            default:
                throw new IllegalArgumentException("type " + w[2]);
        }
    }

    /** Settings entries as PropertyStore writes them, e.g. " 11=1 14=[application/octet-stream]". */
    static String entries(R m) {
        StringBuilder b = new StringBuilder();
        while (m.left() > 0) {
            b.append(' ').append(m.s()).append('=');
            int kind = m.b();
            if (kind == 1) b.append(m.l());
            else if (kind == 2) b.append('\'').append(m.str()).append('\'');
            else if (kind == 3) b.append(m.i());
            else if (kind == 5) b.append("(removed)");
            else if (kind == 4 || kind == 6) {
                String[] items = new String[m.s()];
                for (int i = items.length - 1; i >= 0; i--) items[i] = kind == 4 ? m.str() : String.valueOf(m.i());
                b.append(Arrays.toString(items));
            } else {
                return b.append("?type ").append(kind).toString();
            }
        }
        return b.toString();
    }

    // ---- resources ------------------------------------------------------------------------------

    static {
        System.setProperty("java.awt.headless", "true");
    }

    static byte[][] drawFonts() {
        return new byte[][] {drawFont(0, new Font(Font.SANS_SERIF, Font.PLAIN, 12)), drawFont(1, new Font(Font.SANS_SERIF, Font.BOLD, 12))};
    }

    /**
     * 70 FONT: byte index, byte height, short first char, short count, count widths, then each
     * char's width x height coverage bytes. Chars 32..255 are drawn white on black, anti-aliased,
     * one by one; the grey of each pixel is its coverage. A char the font lacks gets width 0.
     */
    static byte[] drawFont(int index, Font font) {
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).createGraphics().getFontMetrics(font);
        int height = metrics.getAscent() + metrics.getDescent(), first = 32, count = 224;
        W widths = new W(), coverage = new W();
        for (int c = first; c < first + count; c++) {
            int width = font.canDisplay(c) && !Character.isISOControl(c) ? Math.min(255, metrics.charWidth(c)) : 0;
            widths.b(width);
            if (width == 0) continue;
            BufferedImage glyph = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = glyph.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.setFont(font);
            g.drawString(String.valueOf((char) c), 0, metrics.getAscent());
            g.dispose();
            coverage.raw(((DataBufferByte) glyph.getRaster().getDataBuffer()).getData());
        }
        return new W().b(index).b(height).s(first).s(count).raw(widths.bytes()).raw(coverage.bytes()).bytes();
    }

    /** A 96 x 64 colour gradient as a baseline JPEG (javax.imageio). */
    static byte[] jpeg() throws IOException {
        BufferedImage image = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 96; x++) image.setRGB(x, y, (x * 255 / 95) << 16 | (y * 255 / 63) << 8 | 128);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Undoes GameSession.sendRequest: the client raised the plaintext, read as a signed big-endian
     * number, to the public exponent. A result longer than the plaintext was a negative number
     * (first byte >= 0x80); leading zero bytes come back from the length.
     */
    static byte[] decrypt(byte[] block, int length) {
        BigInteger plain = new BigInteger(1, block).modPow(PRIVATE, MODULUS);
        if (plain.bitLength() > 8 * length) plain = plain.subtract(MODULUS);
        byte[] bytes = plain.toByteArray(), out = new byte[length];
        Arrays.fill(out, (byte) (plain.signum() < 0 ? -1 : 0));
        int n = Math.min(length, bytes.length);
        System.arraycopy(bytes, bytes.length - n, out, length - n, n);
        return out;
    }

    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x & 0xFF));
        return b.toString();
    }

    // ---- bytes ----------------------------------------------------------------------------------

    /** Big-endian writer; a string is an unsigned short byte count and its UTF-8 bytes. */
    static final class W {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        W b(int v) {
            this.out.write(v);
            return this;
        }

        W z(boolean v) {
            return this.b(v ? 1 : 0);
        }

        W s(int v) {
            return this.b(v >> 8).b(v);
        }

        W i(int v) {
            return this.s(v >> 16).s(v);
        }

        W l(long v) {
            return this.i((int) (v >> 32)).i((int) v);
        }

        W str(String v) {
            byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
            return this.s(bytes.length).raw(bytes);
        }

        /** Bytes given as hex digits, two a byte. */
        W hex(String digits) {
            for (int i = 0; i + 1 < digits.length(); i += 2) this.b(Integer.parseInt(digits.substring(i, i + 2), 16));
            return this;
        }

        W raw(byte[] bytes) {
            this.out.writeBytes(bytes);
            return this;
        }

        byte[] bytes() {
            return this.out.toByteArray();
        }
    }

    /** Big-endian reader of one message; type and own are set while it waits for its turn. */
    static final class R {
        final java.nio.ByteBuffer in;
        int type;
        int own;

        R(byte[] bytes) {
            this.in = java.nio.ByteBuffer.wrap(bytes);
        }

        int b() {
            return this.in.get();
        }

        int ub() {
            return this.in.get() & 0xFF;
        }

        boolean z() {
            return this.in.get() != 0;
        }

        int s() {
            return this.in.getShort();
        }

        int i() {
            return this.in.getInt();
        }

        long l() {
            return this.in.getLong();
        }

        int left() {
            return this.in.remaining();
        }

        String str() {
            byte[] bytes = new byte[this.in.getShort() & 0xFFFF];
            this.in.get(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        byte[] rest() {
            byte[] bytes = new byte[this.in.remaining()];
            this.in.get(bytes);
            return bytes;
        }
    }
}

/*
 * Drives Display2 through a GameSession built over the real Main platform in a temporary folder,
 * feeding it item definitions (message 71) and gateway commands, then checking what it paints and
 * sends. model() assembles an item definition byte by byte, open() defines an item and opens it
 * with command 3, and sent() decodes the captured outgoing messages into strings of item ids or
 * item:value pairs for comparison. Tests that need the event pump start the session's thread and
 * poll with waitFor, and tearDown stops it. The other tests call the display and afterEvent
 * directly on the test thread.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Display2Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    GameSession session;
    StreamSession resources;
    Display2 display;
    List<DataBuffer> sent;

    /** The session over the real platform (headless screen), its connection a stand-in keeping what is sent. */
    @Before
    public void setUp() throws Exception {
        Main main = new Main(folder.getRoot());
        // The FileStore's settings file sits in this test's own temporary folder, so no test sees
        // settings written by another.
        session = new GameSession(main, new FileStore(new File(folder.getRoot(), "settings")), main, null, null);
        resources = (StreamSession) session.getResources();
        display = resources.sink;
        // Every message the session sends is captured here, and sent(type) reads it back.
        sent = StreamSessionTest.sent(session);
        display.setReady(true);
    }

    @After
    public void tearDown() {
        // Stops the pump thread that some tests start.
        StreamSessionTest.stop(session);
    }

    static void shorts(DataBuffer out, int... values) {
        for (int value : values) out.writeShort((short) value);
    }

    /**
     * Layout: id, x 0, y, width 240, height, flag byte 1, colour, then action 1, which is the
     * command a tap on the widget fires.
     */
    static void component(DataBuffer out, int id, int y, int height, int color) {
        shorts(out, id, 0, y, 240, height);
        out.writeByte((byte) 1);
        out.writeInt(color);
        shorts(out, 1);
    }

    /**
     * Message 71: an item 240 wide at y holding component 5 at its top (a TextWidget in childColor
     * whose tap fires command 1, or a RotatingTable through "A", "B" and palette colours 0, 9).
     * Commands 1 to 4 are SUBMIT(a = the command): key '1' fires 1, '2' held 2, a leftward swipe
     * 3, the left soft key 4 and the right one 2.
     */
    static DataBuffer model(int id, int y, int height, int color, int itemFlags, int childColor, boolean table) {
        DataBuffer out = new ByteBuffer();
        component(out, 0, y, height, color);
        // Container part: scroll distance 1, bytes 1 and 0, one child, then the child's tag (4 for
        // a table, 1 for a widget).
        shorts(out, 1);
        out.writeBytes(new byte[] {1, 0, 0, 1, (byte) (table ? 4 : 1)});
        component(out, 5, 0, 20, childColor);
        // Palette colour 15, font 1, shortcut key 0, then 8 for a widget with no text, or 0 for a
        // table followed by its text.
        out.writeBytes(new byte[] {15, 1, 0, 0, 0, 0, (byte) (table ? 0 : 8)});
        if (table) {
            out.writeString("A");
            out.writeByte((byte) 2);
            out.writeString("A");
            out.writeString("B");
            // Two colours, 0 and 9, one for each of the entries "A" and "B".
            out.writeBytes(new byte[] {2, 0, 9});
        }
        // Property block: item flags, focus id 0, then one key binding.
        out.writeByte((byte) itemFlags);
        shorts(out, 0);
        out.writeByte((byte) 1);
        shorts(out, 49, 1);
        out.writeByte((byte) 1);
        // Held key 50 fires command 2, and the 4 is the count of command definitions that follow.
        shorts(out, 50, 2, 4);
        for (int command = 1; command <= 4; command++) {
            shorts(out, command);
            out.writeByte((byte) 2);
            out.writeInt(command);
            out.writeInt(0);
        }
        // No extras, then one leftward swipe firing command 3; the four shorts after it include
        // the right (2) and left (4) soft key commands.
        out.writeBytes(new byte[] {0, 1, 1});
        shorts(out, 3, 660, 2, 4, 0);
        // Flipping the body makes remaining() its length, which is written after the item id twice
        // in the message header.
        out.flip();
        DataBuffer message = new ByteBuffer();
        message.writeInt(id);
        message.writeInt(id);
        message.writeInt(out.remaining());
        message.copyFrom(out);
        message.flip();
        return message;
    }

    /**
     * The payload is the item id and one flag byte; the tests open with flag 1 to stack an item
     * over the current one.
     */
    void command(int command, int id, int flags) {
        DataBuffer in = new ByteBuffer();
        in.writeInt(id);
        in.writeByte((byte) flags);
        in.flip();
        session.handleCommand((byte) command, in);
    }

    /** The gateway defines item id (blue, its widget childColor) and opens it with command 3. */
    void open(int id, int height, int itemFlags, int childColor, boolean table, int openFlags) {
        resources.handleMessage(71, model(id, 0, height, 0x0000FF, itemFlags, childColor, table));
        command(3, id, openFlags);
    }

    /** What was sent of type 7 (item ids) or 2 (submits as item:a), in order. */
    String sent(int type) {
        StringBuilder text = new StringBuilder();
        for (DataBuffer message : sent) {
            // Byte 2 is the message type, after the short length.
            if (((ByteBuffer) message).data[2] == type) {
                DataBuffer in = StreamSessionTest.body(message, type);
                text.append(in.readInt());
                if (type == 2) {
                    // The first int is the item id, the second is skipped and the third is the
                    // submitted value a, giving entries such as "41:1".
                    in.readInt();
                    text.append(':').append(in.readInt());
                }
                text.append(' ');
            }
        }
        return text.toString();
    }

    int pixel(int x, int y) {
        // Pixels are stored row by row.
        return display.canvas.pixels[y * display.canvas.width + x];
    }

    @Test
    public void commandThreeOpensADefinedItemAndAcknowledgesIt() {
        open(30, 320, 0, 0xFF0000, false, 0);
        assertEquals("30 ", sent(7));
        assertEquals(30, display.currentItemId());
        command(3, 30, 0);   // already the current item: no second copy, no second 7
        assertEquals("30 ", sent(7));
        assertEquals(1, display.components.size);
        display.afterEvent();
        // Widget 5 covers y 0..20 in red; below it the item's blue background shows.
        assertEquals(0xFF0000, pixel(10, 10));
        assertEquals(0x0000FF, pixel(10, 100));
    }

    @Test
    public void itemThatComesLaterOpensFromThePendingWait() {
        command(3, 31, 0);
        command(7, 99, 0);   // closing another item keeps the wait
        assertEquals(Integer.valueOf(31), display.pendingItemId);
        // A pending wait does not pause the display until the item arrives.
        assertFalse(display.isPaused());
        assertEquals("", sent(7));
        // The definition's arrival opens the waited-for item, acknowledges it and pauses the
        // display.
        resources.handleMessage(71, model(31, 0, 320, 0, 0, 0, false));
        assertEquals("31 ", sent(7));
        assertEquals(31, display.currentItemId());
        assertTrue(display.isPaused());
    }

    /**
     * Command 46 opens item 21 when the app property has the value (app.properties, or a system
     * property over it), 22 when it has another, 23 when it is not set.
     */
    @Test
    public void appPropertyChoosesTheNestedCommand() {
        for (int id = 21; id <= 23; id++) {
            resources.handleMessage(71, model(id, 0, 320, 0, 0, 0, false));
        }
        // Pairs of property name and compared value; only the last pair runs with the system
        // property sigid set to 7.
        String[] asks = {"sigid", "0", "sigid", "7", "noSuchProperty", "0", "sigid", "7"};
        for (int i = 0; i < asks.length; i += 2) {
            if (i == 6) {
                System.setProperty("sigid", "7");
            }
            DataBuffer in = new ByteBuffer();
            in.writeString(asks[i]);
            in.writeString(asks[i + 1]);
            // Three nested open commands, one for each of items 21, 22 and 23; command 46 runs
            // just one of them.
            for (int id = 21; id <= 23; id++) {
                in.writeByte((byte) 3);
                in.writeInt(5);
                in.writeInt(id);
                in.writeByte((byte) 0);
            }
            in.flip();
            try {
                session.handleCommand((byte) 46, in);
            } finally {
                // Cleared in finally so that a failing call leaves no sigid set for the next pair
                // or later tests.
                System.clearProperty("sigid");
            }
        }
        // sigid 0 matches and opens 21, 7 differs and opens 22, the unset property opens 23, and
        // the system property 7 matches and opens 21 again; each open replaces the last, so each
        // is acknowledged.
        assertEquals("21 22 23 21 ", sent(7));
    }

    @Test
    public void pendingWaitTimesOut() {
        command(3, 32, 0);
        // The pending wait's timer is fired directly, without the pump.
        display.onTimer(display.pendingTaskId.intValue());
        assertNull(display.pendingItemId);
        resources.handleMessage(71, model(32, 0, 320, 0, 0, 0, false));
        assertEquals(-1, display.currentItemId());
        assertEquals("", sent(7));
    }

    @Test
    public void keysPressedAndHeldReachTheCurrentItem() throws Exception {
        open(40, 320, 0, 0, false, 0);
        // Item 41, 100 high, is stacked over item 40, so key presses go to it.
        open(41, 100, 0, 0, false, 1);
        StreamSessionTest.start(session);
        EventPump pump = session.getTaskQueue();
        pump.keyPressed(49);
        pump.queueHold(50);
        pump.keyPressed(Display2.KEY_LEFT_SOFT);
        pump.keyPressed(Display2.KEY_RIGHT_SOFT);
        // The pump runs on its own thread, so the test polls until all four submits have been
        // sent.
        StreamSessionTest.waitFor(() -> sent(2).equals("41:1 41:2 41:4 41:2 "));
    }

    @Test
    public void pointerPressDragAndReleaseReachTheItemUnderThem() throws Exception {
        open(40, 320, 0, 0, false, 0);
        open(41, 100, 0, 0, false, 1);
        StreamSessionTest.start(session);
        EventPump pump = session.getTaskQueue();
        // a leftward swipe below the top item, then a tap on the top item's widget
        pump.pointerPressed(200, 200);
        // A 140 px leftward drag on item 40, which lies below the 100 px top item.
        pump.pointerDragged(60, 200);
        pump.pointerReleased(60, 200);
        // y 10 falls on widget 5 of item 41 (y 0..20), whose action is command 1.
        pump.pointerPressed(10, 10);
        pump.pointerReleased(10, 10);
        StreamSessionTest.waitFor(() -> sent(2).equals("40:3 41:1 "));
    }

    /** Two timers due in the same millisecond fire in the order they were scheduled. */
    @Test
    public void timersDueTogetherFireInSchedulingOrder() throws Exception {
        EventPump pump = session.getTaskQueue();
        final List<String> fired = new CopyOnWriteArrayList<String>();
        DataBuffer first = new DataBuffer() { public void onTimer(int id) { fired.add("first"); } };
        DataBuffer second = new DataBuffer() { public void onTimer(int id) { fired.add("second"); } };
        long now;
        int one, two;
        // Schedules both timers again while the clock moved between the two calls, so they end up
        // due in the same millisecond; the queued pair is removed before each retry.
        do {
            now = System.currentTimeMillis();
            one = pump.schedule(first, 0);
            two = pump.schedule(second, 0);
        } while (System.currentTimeMillis() != now && pump.removeQueued(one) && pump.removeQueued(two));
        StreamSessionTest.start(session);
        StreamSessionTest.waitFor(() -> fired.size() == 2);
        assertEquals("[first, second]", fired.toString());
    }

    @Test
    public void rotatingTableTicks() throws Exception {
        open(50, 320, 0, 0, true, 0);
        final TextWidget table = (TextWidget) display.currentItem().findById((short) 5);
        StreamSessionTest.start(session);
        // palette colour 9 is red
        StreamSessionTest.waitFor(() -> "B".equals(table.getText()) && pixel(10, 10) == 0xFF0000);
    }

    @Test
    public void closeItemShowsWhatWasUnderIt() {
        open(70, 320, 0, 0x0000FF, false, 0);
        open(71, 100, 0, 0xFF0000, false, 1);
        display.afterEvent();
        assertEquals(0xFF0000, pixel(10, 10));
        command(7, 71, 0);
        display.afterEvent();
        assertEquals(0x0000FF, pixel(10, 10));
        assertEquals(70, display.currentItemId());
    }

    @Test
    public void openingReplacesAllButPersistentItemsUnlessStacked() {
        // Item flag 0x08 keeps item 80 when the later non-stacked item 82 replaces 81.
        open(80, 320, 0x08, 0, false, 0);
        open(81, 320, 0, 0, false, 1);
        assertEquals(2, display.indexMap.size());
        open(82, 320, 0, 0, false, 0);
        assertEquals(2, display.indexMap.size());
        assertEquals(80, display.indexMap.get(0));
        assertEquals(82, display.indexMap.get(1));
    }

    @Test
    public void commandsRunOnTheItemUnderOrOnAnItemAbove() {
        open(90, 320, 0, 0, false, 0);
        open(91, 100, 0, 0, false, 1);
        CommandItem bottom = display.componentAt(0);
        CommandItem top = display.currentItem();
        // 28: SUBMIT(a = 7) on the item under the top one; 29: SUBMIT(a = 8) on item 91 above
        top.handleCommand((byte) 28, new byte[] {2, 0, 0, 0, 7, 0, 0, 0, 0});
        bottom.handleCommand((byte) 29, new byte[] {0, 0, 0, 91, 2, 0, 0, 0, 8, 0, 0, 0, 0});
        // Nothing is sent for this one, since no item lies under the bottom item.
        bottom.handleCommand((byte) 28, new byte[] {2, 0, 0, 0, 9, 0, 0, 0, 0});
        // Nothing is sent here either, since item 90 is below item 91, not above it.
        top.handleCommand((byte) 29, new byte[] {0, 0, 0, 90, 2, 0, 0, 0, 9, 0, 0, 0, 0});
        assertEquals("90:7 91:8 ", sent(2));
    }

    @Test
    public void connectingScreenShowsWhenItsModelArrivesAndAfterAReset() {
        // In state 0 no item is current until model 2 arrives, which opens it.
        display.setState(0);
        assertEquals(-1, display.currentItemId());
        resources.handleMessage(71, model(2, 0, 320, 0, 0, 0, false));
        assertEquals(2, display.currentItemId());
        display.setState(1);
        // A reset in state 1 leaves item 2 open.
        display.reset();
        assertEquals(1, display.indexMap.size());
        assertEquals(2, display.currentItemId());
        display.setState(2);
        assertTrue(display.closeScreen(display.connectingScreen));
        // Once the connecting screen is closed in state 2, a reset followed by model 2 opens
        // nothing.
        display.reset();
        resources.handleMessage(71, model(2, 0, 320, 0, 0, 0, false));
        assertEquals(-1, display.currentItemId());
    }
}

package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class ComponentTreeTest {
    /** What GameSession sends, taken at its channel. */
    final List<ByteBuffer> sent = new ArrayList<ByteBuffer>();
    Display2 display;
    String boxText;
    CommandItem item;

    /** Stand-in for the platform, the screen, the record store and the gateway channel. */
    final class Platform implements DataBuffer {
        public void init(DataBuffer logger, EventPump taskQueue) {
        }
        public Display getDisplay() {
            return null;
        }
        public DataBuffer createScreen(GameSession session, EventPump taskQueue) {
            return this;
        }
        public DataBuffer createCacheWorker(EventPump taskQueue, Display2 display, StreamSession resources) {
            return null;
        }
        public void attach(Display2 d) {
            display = d;
        }
        public int getWidth() {
            return 100;
        }
        public int getHeight() {
            return 60;
        }
        public void renderFrame() {
        }
        public byte[] load(String name) {
            return null;
        }
        public boolean save(String name, DataBuffer buffer) {
            return true;
        }
        public java.io.InputStream getDefaultSettings() {
            return null;
        }
        public String getPlatformName() {
            return "test";
        }
        public String getInputText() {
            return "c:\\d";
        }
        public void setText(String text) {
            boxText = text;
        }
        public boolean isConnected() {
            return true;
        }
        public void send(DataBuffer message) {
            sent.add((ByteBuffer)message);
        }
    }

    static void comp(ByteBuffer b, int id, int y, int h, int flags, int color, int action) {
        b.writeShort((short)id);
        b.writeShort((short)0);
        b.writeShort((short)y);
        b.writeShort((short)100);
        b.writeShort((short)h);
        b.writeByte((byte)flags);
        b.writeInt(color);
        b.writeShort((short)action);
    }

    /** A left-aligned TextWidget in palette colour 15 (white), font 1; no text when null. */
    static void widget(ByteBuffer b, int id, int y, int h, int flags, int action, int key, String text) {
        comp(b, id, y, h, flags, 0, action);
        b.writeBytes(new byte[] {15, 1, 0, 0});
        b.writeShort((short)key);
        b.writeByte((byte)(text == null ? 8 : 0));
        if (text != null) {
            b.writeString(text);
        }
    }

    static void container(ByteBuffer b, int scrollDistance, int children) {
        b.writeShort((short)scrollDistance);
        b.writeBytes(new byte[] {1, 0});
        b.writeShort((short)children);
    }

    /** Command id 100 + n: SUBMIT with ints n and 7. */
    static void submit(ByteBuffer b, int n) {
        b.writeShort((short)(100 + n));
        b.writeByte((byte)2);
        b.writeInt(n);
        b.writeInt(7);
    }

    /**
     * The screen of these tests (README components.md), 100 x 60: widget 2 (y 0, shortcut key 35
     * fires 100), rotating table 6 (y 12, a tap fires 103) and container 3 (y 30, height 30)
     * holding text item 4 (y 0..20) and widget 5 (y 25..40, so 10 of it is out of view). Key 50
     * fires 101, held key 51 fires 102, a leftward swipe fires 103.
     */
    static byte[] screen() {
        ByteBuffer b = new ByteBuffer();
        comp(b, 1, 0, 60, 0, 0x202020, 0);
        container(b, 10, 3);
        b.writeByte((byte)1);
        widget(b, 2, 0, 10, 1, 100, 35, "AB");
        b.writeByte((byte)4);
        widget(b, 6, 12, 10, 0, 103, 0, null);
        b.writeBytes(new byte[] {2, 0, 1, 'X', 0, 1, 'Y', 2, 1, 2});
        b.writeByte((byte)2);
        comp(b, 3, 30, 30, 1, 0, 0);
        container(b, 10, 2);
        b.writeByte((byte)3);
        comp(b, 4, 0, 20, 1, 0, 0);
        b.writeBytes(new byte[] {1, 15});
        b.writeString("a\\/b");
        b.writeByte((byte)1);
        widget(b, 5, 25, 15, 1, 0, 0, "C");
        // property block: flags, focusId, keys, alt keys, commands, extras, swipes, 4 shorts
        b.writeBytes(new byte[] {0, 0, 0, 1, 0, 50, 0, 101, 1, 0, 51, 0, 102, 0, 4});
        for (int n = 0; n < 4; n++) {
            submit(b, n);
        }
        b.writeBytes(new byte[] {0, 1, 1, 0, 103, 0, 0, 0, 0, 0, 0, 0, 0});
        return Arrays.copyOf(b.data, b.position);
    }

    @Before
    public void setUp() throws Exception {
        Platform platform = new Platform();
        GameSession session = new GameSession(platform, platform, platform, platform, platform);
        // connected, as a live channel leaves it: what the session sends reaches Platform.send
        set(session, "activeHandler", platform);
        set(session, "needsRefresh", false);
        font(1, 4);
        display.setReady(true);
        display.afterEvent();
        item = new CommandItem(display);
        item.readFrom(new ByteBuffer(screen()));
        display.addItem(5, item, 0);
    }

    /** Font index (message 70): 'A'..'z', 8 high, every glyph a solid block width x 8. */
    void font(int index, int width) {
        ByteBuffer font = new ByteBuffer();
        font.writeBytes(new byte[] {(byte)index, 8, 0, 65, 0, 58});
        byte[] widths = new byte[58];
        Arrays.fill(widths, (byte)width);
        font.writeBytes(widths);
        byte[] coverage = new byte[58 * 8 * width];
        Arrays.fill(coverage, (byte)-1);
        font.writeBytes(coverage);
        display.resources.handleMessage(70, new ByteBuffer(Arrays.copyOf(font.data, font.position)));
    }

    /** A focusable row: a TextWidget "A" on its background colour, red (9) while highlighted. */
    static void row(ByteBuffer b, int id, int y, int h, int color) {
        comp(b, id, y, h, 1, color, 0);
        b.writeBytes(new byte[] {15, 1, 0, 0, 0, 0, 2});
        b.writeString("A");
        b.writeByte((byte)9);
    }

    /** Opens the item whose container part and children b holds, with an empty property block. */
    CommandItem open(ByteBuffer b) {
        b.writeBytes(new byte[17]);
        CommandItem opened = new CommandItem(display);
        opened.readFrom(new ByteBuffer(Arrays.copyOf(b.data, b.position)));
        display.openItem(6, opened, (byte)0);
        display.afterEvent();
        return opened;
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = GameSession.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Message n after its header (short length, byte type, long session, int sequence). */
    DataBuffer message(int n, int type) {
        ByteBuffer m = this.sent.get(n);
        assertEquals(type, m.data[2]);
        ByteBuffer body = new ByteBuffer(Arrays.copyOf(m.data, m.position));
        body.skip(15);
        return body;
    }

    boolean command(int type) {
        return item.handleCommand((byte)type, (byte[])null);
    }

    Component find(int id) {
        return item.findById((short)id);
    }

    @Test
    public void screenIsReadAndPainted() {
        display.afterEvent();
        int[] pixels = display.canvas.pixels;
        assertEquals(0x202020, pixels[26 * 100 + 50]);   // the item's background
        assertEquals(0xFFFFFF, pixels[2]);               // "AB"
        assertEquals(0xFFFFFF, pixels[13 * 100 + 2]);    // "X"
        assertEquals(0xFFFFFF, pixels[37 * 100 + 13]);   // "a\b", 12 wide
        assertEquals(0x202020, pixels[37 * 100 + 14]);   // no cursor without focus
        command(8);
        display.afterEvent();
        assertEquals(0xFFFFFF, pixels[37 * 100 + 14]);   // the cursor after "a\b"
    }

    @Test
    public void focusCommandsMoveFocusAndScroll() {
        assertSame(find(2), item.getFocusedLeaf());
        int[] commands = {8, 8, 9, 10, 11, 23, 24};
        int[] leaves = {4, 5, 4, 5, 4, 5, 4};
        for (int i = 0; i < commands.length; i++) {
            assertTrue(command(commands[i]));
            assertSame(find(leaves[i]), item.getFocusedLeaf());
            assertTrue(find(leaves[i]).isHighlighted());
            if (i == 1) {
                // the second 8 scrolled container 3 by 10 to show widget 5 whole
                assertEquals(45, find(5).getScreenY());
            }
        }
        // back on text item 4, container 3 scrolled back to show it whole
        assertEquals(55, find(5).getScreenY());
        assertFalse(find(2).hasFocus());
    }

    @Test
    public void scrollingTheItemDrawsWhatAFullRepaintDraws() {
        ByteBuffer b = new ByteBuffer();
        comp(b, 1, 0, 60, 0, 0x202020, 0);
        container(b, 10, 8);
        for (int i = 0; i < 8; i++) {
            b.writeByte((byte)1);
            row(b, 10 + i, i * 20, 20, 0x141414 * (i + 1));
        }
        item = open(b);
        for (int i = 0; i < 6; i++) {
            assertTrue(command(10));
            display.afterEvent();
        }
        assertSame(find(15), item.getFocusedLeaf());
        int[] scrolled = display.canvas.pixels.clone();
        display.redraw();
        assertArrayEquals(display.canvas.pixels, scrolled);
    }

    /** Header 0..10, container 3 at 10..40 holding six 10 px rows, footer 40..60. */
    @Test
    public void nestedContainerScrollsToShowItsFocusedRow() {
        ByteBuffer b = new ByteBuffer();
        comp(b, 1, 0, 60, 0, 0x202020, 0);
        container(b, 10, 3);
        b.writeByte((byte)1);
        widget(b, 2, 0, 10, 0, 0, 0, "H");
        b.writeByte((byte)2);
        comp(b, 3, 10, 30, 1, 0, 0);
        container(b, 10, 6);
        for (int i = 0; i < 6; i++) {
            b.writeByte((byte)1);
            row(b, 10 + i, i * 10, 10, 0x404040);
        }
        b.writeByte((byte)1);
        widget(b, 4, 40, 20, 0, 0, 0, "F");
        item = open(b);
        for (int i = 1; i < 6; i++) {
            assertTrue(command(10));
            Component focused = item.getFocusedLeaf();
            assertSame(find(10 + i), focused);
            assertTrue(focused.getScreenY() >= 10 && focused.getScreenY() + focused.getHeight() <= 40);
        }
    }

    /** Font 0 draws 2 px glyphs, font 1 4 px ones: a widget on font 0 draws "\2A\1A" in 4 + 2 px. */
    @Test
    public void fontEscapesTakeTheGlyphsOfTheFontSwitchedTo() {
        font(0, 2);
        ByteBuffer b = new ByteBuffer();
        comp(b, 1, 0, 60, 0, 0, 0);
        container(b, 10, 1);
        b.writeByte((byte)1);
        comp(b, 2, 0, 10, 0, 0, 0);
        b.writeBytes(new byte[] {15, 0, 0, 0, 0, 0, 0});
        b.writeString("\\2A\\1A");
        item = open(b);
        int w = 0xFFFFFF;
        assertArrayEquals(new int[] {0, 0, w, w, w, w, w, w, 0, 0}, Arrays.copyOfRange(display.canvas.pixels, 300, 310));
    }

    @Test
    public void keysSwipeAndTapFireTheirCommands() {
        assertTrue(item.handleKeyPress(35));
        assertTrue(item.handleKeyPress(50));
        assertTrue(item.keyHeld(51));
        item.scroll(0, 60, 0, 1);
        item.activateAt(50, 25, false);  // a tap on nothing drops the focus
        assertFalse(find(2).hasFocus());
        item.activateAt(50, 5, true);    // the end of a drag fires nothing
        item.activateAt(50, 15, false);  // table 6, not focusable
        item.focusAt(50, 5);
        item.activateAt(50, 5, false);
        assertTrue(command(12));
        int[] fired = {0, 1, 2, 3, 3, 0, 0};
        assertEquals(fired.length, sent.size());
        for (int i = 0; i < fired.length; i++) {
            DataBuffer m = message(i, 2);
            m.skip(8);
            assertEquals(fired[i], m.readInt());
        }
    }

    @Test
    public void updateTextSetsTextAndColour() {
        ByteBuffer b = new ByteBuffer();
        b.writeBytes(new byte[] {3, 0, 2});
        b.writeString("Hi");
        b.writeInt(0x123456);
        assertTrue(item.handleCommand((byte)22, Arrays.copyOf(b.data, b.position)));
        assertEquals("Hi", ((TextWidget)find(2)).getText());
        assertEquals(0x123456, find(2).color);
        // a colour for an id that no component has is left unhandled
        assertFalse(item.handleCommand((byte)22, new byte[] {2, 0, 99, 0, 0, 0, 1}));
    }

    /** A new item whose commands come as an incremental update: 2 slots, slot 1 fired by key 50. */
    @Test
    public void incrementalCommandTableOfANewItemIsRead() {
        ByteBuffer b = new ByteBuffer();
        comp(b, 1, 0, 60, 0, 0, 0);
        container(b, 10, 1);
        b.writeByte((byte)1);
        widget(b, 2, 0, 10, 1, 0, 0, "A");
        b.writeBytes(new byte[] {0x10, 0, 0, 1, 0, 50, 0, 101, 0, 0, 2, 0, 1, 0, 1});
        submit(b, 1);
        b.writeBytes(new byte[10]);
        item = new CommandItem(display);
        item.readFrom(new ByteBuffer(Arrays.copyOf(b.data, b.position)));
        assertTrue(item.handleKeyPress(50));
        DataBuffer m = message(0, 2);
        m.skip(8);
        assertEquals(1, m.readInt());
    }

    @Test
    public void submitSendsTheFormsValues() {
        command(8);
        assertTrue(item.handleCommand((byte)2, new byte[] {0, 0, 0, 5, 0, 0, 0, 9}));
        DataBuffer m = message(0, 2);
        assertEquals(5, m.readInt());   // the id the item was opened under
        assertEquals(9, m.readInt());
        assertEquals(5, m.readInt());
        assertEquals(4, m.readShort()); // the focused text item
        assertEquals(1, m.readShort());
        assertEquals(3, m.readByte());
        assertEquals("a\\b", m.readString());
    }

    @Test
    public void unknownCommandIdIsLoggedAndRefused() {
        assertFalse(item.fireCommand((short)999));
        DataBuffer m = message(0, 4);
        assertEquals(3, m.readShort());
        assertEquals(76, m.readShort());
        assertEquals("second case - 999", m.readString());
    }

    @Test
    public void nativeInputBoxCopiesIntoAndOutOfATextItem() {
        assertTrue(item.handleCommand((byte)43, new byte[] {0, 4}));
        assertEquals("c:\\/d", ((TextItem)find(4)).text);
        assertTrue(item.handleCommand((byte)42, new byte[] {0, 4}));
        assertEquals("c:\\d", boxText);
    }

    @Test
    public void focusWrapsWhenNothingScrolls() {
        assertTrue(command(9));
        assertSame(find(5), item.getFocusedLeaf());  // entering container 3 backwards
        assertTrue(command(8));
        assertSame(find(2), item.getFocusedLeaf());
    }

    @Test
    public void scrollingStopsAtTheContainersEnds() {
        Component container = find(3);
        assertTrue(container.handleCommand((byte)20, new byte[] {0}));
        assertFalse(container.handleCommand((byte)20, new byte[] {0}));
        assertEquals(45, find(5).getScreenY());
        assertTrue(container.handleCommand((byte)21, new byte[] {0}));
        assertFalse(container.handleCommand((byte)21, new byte[] {0}));
        assertEquals(55, find(5).getScreenY());
    }

    /** 73 op 3 re-reads widget 2, which is drawn again; an index past the last child is logged. */
    @Test
    public void itemUpdateRepaintsAndStopsAtABadIndex() {
        int[] pixels = display.canvas.pixels;
        display.afterEvent();
        assertEquals(0x202020, pixels[2 * 100 + 12]);
        ByteBuffer b = new ByteBuffer();
        b.writeInt(5);
        b.writeBytes(new byte[] {3, 0, 0, 2, 0, 0, 3});
        widget(b, 2, 0, 10, 1, 100, 35, "New");
        b.writeBytes(new byte[] {0, 9, 3});
        display.handleMessage(73, new ByteBuffer(Arrays.copyOf(b.data, b.position)));
        display.afterEvent();
        assertEquals(0xFFFFFF, pixels[2 * 100 + 12]);   // "New" is 12 wide
        DataBuffer m = message(0, 4);
        assertEquals(3, m.readShort());
        assertEquals(50, m.readShort());
        assertEquals("9,3", m.readString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void readChildrenRefusesAnUnknownTag() {
        ByteBuffer b = new ByteBuffer();
        comp(b, 1, 0, 60, 0, 0, 0);
        container(b, 10, 1);
        b.writeByte((byte)9);
        new CommandItem(display).readFrom(new ByteBuffer(Arrays.copyOf(b.data, b.position)));
    }
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CanvasTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** One char per pixel: '.' 0, 'r' 0xFF0000, 'g' 0x00FF00, 'b' 0x0000FF, anything else '?'. */
    private static String rows(Canvas canvas) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < canvas.pixels.length; i++) {
            int p = canvas.pixels[i];
            out.append(p == 0 ? '.' : p == 0xFF0000 ? 'r' : p == 0x00FF00 ? 'g' : p == 0xFF ? 'b' : '?');
            if (i % canvas.width == canvas.width - 1) {
                out.append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Font 1 (message 70), height 2, ' ' to 'b': ' ' 1 wide and blank, 'a' 2 wide with a falling
     * diagonal, 'b' 1 wide and full. In a widget at (1, 1), 7x3 (text clip x 3..5, y 1..3), the
     * text wraps after "ab" and both 3-px lines are centred at x 3: "ab" red with a green shadow
     * (from \:B), then "ba" blue (\C) on row 3, its lower row and every shadow past the clip cut.
     */
    @Test
    public void drawsEscapedWrappedTextInsideTheClip() throws Exception {
        Main main = new Main(folder.getRoot());
        GameSession session = new GameSession(main, new FileStore(new File(folder.getRoot(), "settings")), main, null, null);
        StreamSession resources = (StreamSession) session.getResources();
        try {
            DataBuffer font = new ByteBuffer();
            font.writeBytes(new byte[] {1, 2, 0, ' ', 0, 'c' - ' ', 1});
            font.writeBytes(new byte['a' - ' ' - 1]);
            font.writeBytes(new byte[] {2, 1, 0, 0, -1, 0, 0, -1, -1, -1});
            font.flip();
            resources.handleMessage(70, font);
            CommandItem root = new CommandItem(10, 5, resources.sink);
            TextWidget text = new TextWidget();
            text.x = 1;
            text.y = 1;
            text.size = 7 << 16 | 3;
            text.setText("\\:Bab \\Cba");
            root.addChild(text);
            Canvas canvas = new Canvas(10, 5, 0, 0);
            root.drawOn(canvas, new int[] {0xFF0000, 0x00FF00, 0x0000FF});
            assertEquals(""
                    + "..........\n"
                    + "...r.r....\n"
                    + "....rr....\n"
                    + "...bbg....\n"
                    + "..........\n", rows(canvas));
        } finally {
            StreamSessionTest.stop(session);
        }
    }

    /**
     * Lines as start, length and width, with 4-px glyphs and a limit of 10: the space that
     * overflows after "ab" is left off, and "cdef" alone is split; "\/" is measured as the
     * backslash it draws and "\\" (a palette colour) as nothing.
     */
    @Test
    public void wrapsAndMeasuresTextAsItIsDrawn() {
        byte[] widths = new byte['z' - ' ' + 1];
        Arrays.fill(widths, (byte) 4);
        Font font = new Font(2, ' ', widths);
        TextWidget text = new TextWidget();
        text.size = 14 << 16 | 10;
        IntList lengths = new IntList(), starts = new IntList(), pixels = new IntList();
        String[] texts = {"ab cdef", "a\\/b", "a\\\\b"};
        String[] expected = {"0 2 8,3 2 8,5 2 8,", "0 4 12,", "0 4 8,"};
        for (int i = 0; i < texts.length; i++) {
            text.setText(texts[i]);
            text.wrapLines(font, font, lengths, starts, pixels, i > 0, true);
            StringBuilder lines = new StringBuilder();
            for (int line = 0; line < starts.size(); line++) {
                lines.append(starts.get(line) + " " + lengths.get(line) + " " + pixels.get(line) + ",");
            }
            assertEquals(expected[i], lines.toString());
        }
    }

    @Test
    public void clipsNestNarrowAndRestore() {
        Canvas canvas = new Canvas(8, 5, 0, 0);
        canvas.setClip(1, 1, 6, 3);
        canvas.save();
        canvas.setClip(-5, 2, 20, 20);          // narrows to x 1..6, y 2..3
        canvas.save();
        canvas.setClip(0, 0, 3, 3);             // x 1..2, y 2
        canvas.fillRect(0, 0, 8, 5, 0xFF0000);
        canvas.restore();
        canvas.saveClip();
        canvas.setClip(9, 0, 5, 5);             // empty: nothing drawn
        canvas.fillRect(0, 0, 8, 5, 0x00FF00);
        canvas.restoreClip();
        canvas.drawRect(3, 2, 5, 5, 0x00FF00);  // outline cut at the clip's right and bottom
        canvas.restore();
        assertEquals(1, canvas.clipTop);
        canvas.resetClip();
        canvas.fillRect(7, 4, 3, 3, 0xFF0000);
        assertEquals(""
                + "........\n"
                + "........\n"
                + ".rrgggg.\n"
                + "...g....\n"
                + ".......r\n", rows(canvas));
    }

    @Test
    public void copiesAreasIgnoringClipAndDrawsPixelStrips() {
        Canvas canvas = new Canvas(2, 6, 0x7F0000FF, 0);
        assertEquals(0x0000FF, canvas.pixels[0]);
        for (int i = 0; i < 12; i++) {
            canvas.pixels[i] = i / 2;           // each row holds its row number
        }
        canvas.setClip(0, 0, 1, 1);
        canvas.copyAreaDown(0, 1, 2, 3, 2);     // rows 1..3 to 3..5, overlapping
        assertArrayEquals(new int[] {0, 0, 1, 1, 2, 2, 1, 1, 2, 2, 3, 3}, canvas.pixels);
        canvas.copyAreaUp(1, 4, 5, 9, 3);       // column 1 only, rows 4..5 to 1..2
        assertArrayEquals(new int[] {0, 0, 1, 2, 2, 3, 1, 1, 2, 2, 3, 3}, canvas.pixels);

        // a strip of the off-screen buffer, from its second row on, under a clip cutting column 0
        int[] strip = {9, 9, 0x80FFFFFF, 0xFF000010, 0x80000000, 0};
        canvas.resetClip();
        canvas.setClip(1, 0, 1, 6);
        canvas.drawPixels(0, 4, strip, 2, 2, 2, false);
        assertArrayEquals(new int[] {0, 0, 1, 2, 2, 3, 1, 1, 2, 0x10, 3, 0}, canvas.pixels);
    }
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CanvasTest {

    /** One char per pixel: '.' background 0, 'r' 0xFF0000, 'g' 0x00FF00, anything else '?'. */
    private static String rows(Canvas canvas) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < canvas.pixels.length; i++) {
            int p = canvas.pixels[i];
            out.append(p == 0 ? '.' : p == 0xFF0000 ? 'r' : p == 0x00FF00 ? 'g' : '?');
            if (i % canvas.width == canvas.width - 1) {
                out.append('\n');
            }
        }
        return out.toString();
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
        canvas.drawPixels(0, 4, strip, 2, 2, 2, true);
        assertArrayEquals(new int[] {0, 0, 1, 2, 2, 3, 1, 1, 2, 0x10, 3, 0}, canvas.pixels);
        Canvas blending = new Canvas(2, 1, 0, 1);
        blending.drawPixels(0, 0, strip, 2, 2, 1, true);
        assertArrayEquals(new int[] {0x808080, 0x000010}, blending.pixels);
    }
}

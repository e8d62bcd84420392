package unnamed;

/**
 * A bitmap font sent by the gateway: a line height and one advance width per character of a
 * contiguous range. The glyphs themselves are kept apart (StreamSession.getGlyph); each is a
 * byte[] whose byte 0 is its width w (unsigned) followed by w * height coverage bytes, row-major,
 * top row first, 0 = none and 255 = full. Example: a 2x2 font's 'a' may be {2, 0, -1, -1, 0}.
 */
public final class Font {
    int height;
    final int firstChar;
    final byte[] widths;

    Font(int height, int firstChar, byte[] widths) {
        this.height = height;
        this.firstChar = firstChar;
        this.widths = widths;
    }

    /**
     * The advance of c, 0 for a character outside the table: with firstChar 32 and three widths,
     * only ' ', '!' and '"' have one.
     */
    final int charWidth(char c) {
        int index = c - this.firstChar;
        return index >= 0 && index < this.widths.length ? this.widths[index] & 0xFF : 0;
    }

    /**
     * The sum of charWidth over the text, which wrapLines relies on agreeing with its own sums.
     */
    final int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += this.charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Blends the glyph's coverage in color over the canvas at (x, y), inside the clip; when
     * sideColor is not 0 a shadow in sideColor goes first, one pixel right and down. Returns the
     * advance w, or -w when rightToLeft, where x is the glyph's right edge and it is drawn at x - w.
     */
    final int drawGlyph(Canvas canvas, int x, int y, byte[] glyph, int color, int[] colorState, int sideColor, int[] sideState, boolean rightToLeft) {
        int width = glyph[0] & 0xFF;
        int left = rightToLeft ? x - width : x;
        if (sideColor != 0) {
            this.blendGlyph(canvas, left + 1, y + 1, glyph, width, sideState);
        }
        this.blendGlyph(canvas, left, y, glyph, width, colorState);
        return rightToLeft ? -width : width;
    }

    private void blendGlyph(Canvas canvas, int x, int y, byte[] glyph, int width, int[] state) {
        int left = Math.max(x, canvas.clipLeft);
        int right = Math.min(x + width, canvas.clipRight);
        int bottom = Math.min(y + this.height, canvas.clipBottom);
        int[] pixels = canvas.pixels;
        for (int row = Math.max(y, canvas.clipTop); row < bottom; row++) {
            int from = 1 + (row - y) * width - x;
            int to = row * canvas.width;
            for (int col = left; col < right; col++) {
                int coverage = glyph[from + col] & 0xFF;
                if (coverage != 0) {
                    pixels[to + col] = Canvas.blend(pixels[to + col], state[0], state[1], state[2], coverage);
                }
            }
        }
    }
}

package unnamed;

import java.util.Arrays;

/**
 * The int[] pixel buffer every component paints into: 0xRRGGBB ints, row-major, width * height.
 * Drawing stays inside the clip (right and bottom exclusive), which setClip only ever narrows.
 * Example on a 100x50 canvas: setClip(10, 10, 50, 50) then setClip(0, 20, 30, 5) leaves the clip
 * x 10..29, y 20..24.
 */
public final class Canvas {
    int width;
    int height;
    int[] pixels;
    int clipLeft;
    int clipTop;
    int clipRight;
    int clipBottom;
    /**
     * Scratch lists that TextWidget.drawRun fills with its wrapped lines on every draw.
     */
    IntList lineLengths = new IntList();
    IntList lineStarts = new IntList();
    IntList lineWidths = new IntList();
    /**
     * The clips pushed by save, four ints each (left, top, right, bottom).
     */
    private final IntList clipStack = new IntList();
    /**
     * The one clip kept by saveClip.
     */
    private int savedLeft;
    private int savedTop;
    private int savedRight;
    private int savedBottom;

    /**
     * background is the 0xRRGGBB colour the buffer starts filled with (0 is black). mode is what the
     * callers pass (Display2.canvasMode); every copy is opaque. The clip starts as the whole canvas.
     */
    Canvas(int width, int height, int background, int mode) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
        if (background != 0) {
            Arrays.fill(this.pixels, background & 0xFFFFFF);
        }
        this.resetClip();
    }

    /**
     * Intersects the clip with the rectangle; a rectangle outside it leaves an empty clip
     * (right <= left or bottom <= top), inside which nothing is drawn.
     */
    final void setClip(int x, int y, int width, int height) {
        this.clipLeft = Math.max(this.clipLeft, x);
        this.clipTop = Math.max(this.clipTop, y);
        this.clipRight = Math.min(this.clipRight, x + width);
        this.clipBottom = Math.min(this.clipBottom, y + height);
    }

    final void resetClip() {
        this.clipLeft = 0;
        this.clipTop = 0;
        this.clipRight = this.width;
        this.clipBottom = this.height;
    }

    /**
     * Pushes the clip; each save is undone by one restore, so containers can nest them per child.
     */
    final void save() {
        this.clipStack.add(this.clipLeft);
        this.clipStack.add(this.clipTop);
        this.clipStack.add(this.clipRight);
        this.clipStack.add(this.clipBottom);
    }

    final void restore() {
        this.clipBottom = this.clipStack.removeAt(this.clipStack.size() - 1);
        this.clipRight = this.clipStack.removeAt(this.clipStack.size() - 1);
        this.clipTop = this.clipStack.removeAt(this.clipStack.size() - 1);
        this.clipLeft = this.clipStack.removeAt(this.clipStack.size() - 1);
    }

    /**
     * Keeps one clip apart from the save stack; a second saveClip overwrites the first.
     */
    final void saveClip() {
        this.savedLeft = this.clipLeft;
        this.savedTop = this.clipTop;
        this.savedRight = this.clipRight;
        this.savedBottom = this.clipBottom;
    }

    final void restoreClip() {
        this.clipLeft = this.savedLeft;
        this.clipTop = this.savedTop;
        this.clipRight = this.savedRight;
        this.clipBottom = this.savedBottom;
    }

    final void fillRect(int x, int y, int width, int height, int color) {
        int left = Math.max(x, this.clipLeft);
        int right = Math.min(x + width, this.clipRight);
        int bottom = Math.min(y + height, this.clipBottom);
        if (left >= right) {
            return;
        }
        for (int row = Math.max(y, this.clipTop); row < bottom; row++) {
            Arrays.fill(this.pixels, row * this.width + left, row * this.width + right, color & 0xFFFFFF);
        }
    }

    /**
     * A one-pixel outline along the inside of the box: drawRect(0, 0, 4, 3, c) sets the pixels of
     * columns 0 and 3 and rows 0 and 2.
     */
    final void drawRect(int x, int y, int width, int height, int color) {
        this.fillRect(x, y, width, 1, color);
        this.fillRect(x, y + height - 1, width, 1, color);
        this.fillRect(x, y + 1, 1, height - 2, color);
        this.fillRect(x + width - 1, y + 1, 1, height - 2, color);
    }

    /**
     * Moves the rows of the rectangle (x, y, width, height) up by distance, ignoring the clip
     * (scrolling calls it before it sets one) but not the canvas edges. Example: copyAreaUp(0, 10,
     * w, 30, 10) copies rows 10..39 to rows 0..29.
     */
    final void copyAreaUp(int x, int y, int width, int height, int distance) {
        int left = Math.max(x, 0);
        int count = Math.min(x + width, this.width) - left;
        int row = Math.max(Math.max(y, 0), distance);
        int end = Math.min(y + height, this.height);
        if (count > 0) {
            for (; row < end; row++) {
                System.arraycopy(this.pixels, row * this.width + left, this.pixels, (row - distance) * this.width + left, count);
            }
        }
    }

    /**
     * The same as copyAreaUp, downwards: rows y..y+height-1 go to y+distance.., bottom row first so
     * overlapping rows are read before they are overwritten.
     */
    final void copyAreaDown(int x, int y, int width, int height, int distance) {
        int left = Math.max(x, 0);
        int count = Math.min(x + width, this.width) - left;
        int row = Math.min(y + height, this.height - distance) - 1;
        int first = Math.max(y, 0);
        if (count > 0) {
            for (; row >= first; row--) {
                System.arraycopy(this.pixels, row * this.width + left, this.pixels, (row + distance) * this.width + left, count);
            }
        }
    }

    /**
     * Copies a block stride pixels wide and height rows high whose top-left pixel is
     * source[offset], inside the clip, top byte dropped. Every caller passes alpha false.
     */
    final void drawPixels(int x, int y, int[] source, int offset, int stride, int height, boolean alpha) {
        int left = Math.max(x, this.clipLeft);
        int right = Math.min(x + stride, this.clipRight);
        int bottom = Math.min(y + height, this.clipBottom);
        for (int row = Math.max(y, this.clipTop); row < bottom; row++) {
            int from = offset + (row - y) * stride - x;
            int to = row * this.width;
            for (int col = left; col < right; col++) {
                this.pixels[to + col] = source[from + col] & 0xFFFFFF;
            }
        }
    }

    /**
     * Mixes the colour r, g, b over the pixel under by coverage 0..255: 0 keeps under, 255 gives
     * the colour, 128 about halfway (0x000000 under 255, 0, 0 gives 0x800000).
     */
    static int blend(int under, int r, int g, int b, int coverage) {
        int red = under >> 16 & 0xFF;
        int green = under >> 8 & 0xFF;
        int blue = under & 0xFF;
        red += (r - red) * coverage / 255;
        green += (g - green) * coverage / 255;
        blue += (b - blue) * coverage / 255;
        return red << 16 | green << 8 | blue;
    }

    /**
     * Splits the text colour into state {r, g, b} for Font.drawGlyph: 0x102030 gives {16, 32, 48}.
     */
    static void prepareColor(int[] state, int color) {
        state[0] = color >> 16 & 0xFF;
        state[1] = color >> 8 & 0xFF;
        state[2] = color & 0xFF;
    }

    /**
     * The side (shadow) colour's state, split the same way; colour 0 means no shadow.
     */
    static void prepareSideColor(int[] state, int color) {
        prepareColor(state, color);
    }
}

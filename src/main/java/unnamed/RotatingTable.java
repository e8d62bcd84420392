/*
 * A text widget that cycles through texts and through style indices, rotating both lists by one
 * place every 800 time units. readFrom reads, after the base fields, a count byte and that many
 * strings, then a count byte and that many index bytes. tick does the rotation, applies the new
 * front entries and resets the widget.
 */
package unnamed;

public final class RotatingTable extends TextWidget {
    public int[] rotationOrder = null;
    private String[] texts = null;
    private int lastRotation = 0;

    public RotatingTable() {
    }

    public RotatingTable(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public final void readFrom(DataBuffer buffer) {
        super.readFrom(buffer);
        short count;
        // A zero count leaves texts null, so no text rotation happens; otherwise the first text is
        // shown at once.
        if ((count = buffer.readUnsignedByte()) > 0) {
            texts = new String[count];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = buffer.readString();
            }
            setText(texts[0]);
        }
        short orderCount;
        if ((orderCount = buffer.readUnsignedByte()) > 0) {
            rotationOrder = new int[orderCount];
            for (int i = 0; i < rotationOrder.length; i++) {
                rotationOrder[i] = buffer.readUnsignedByte();
            }
        }
    }

    final void tick(int now) {
        if (rotationOrder != null || texts != null) {
            // lastRotation starts at 0, so the first rotation comes once now exceeds 800.
            if (now - lastRotation > 800) {
                lastRotation = now;
                if (rotationOrder != null) {
                    final int first = rotationOrder[0];
                    // Rotates left by one: [3, 5, 7] becomes [5, 7, 3], and index 5 then selects
                    // both the font and the color.
                    System.arraycopy(rotationOrder, 1, rotationOrder, 0, rotationOrder.length - 1);
                    rotationOrder[rotationOrder.length - 1] = first;
                    selectFont(rotationOrder[0]);
                    selectColor(rotationOrder[0]);
                }
                if (texts != null) {
                    final String firstText = texts[0];
                    System.arraycopy(texts, 1, texts, 0, texts.length - 1);
                    texts[texts.length - 1] = firstText;
                    setText(texts[0]);
                }
                // Runs after every rotation, whichever lists are present.
                reset();
            }
        }
    }
}

package unnamed;

/**
 * An editable text field (type tag 3): one line the gateway fills and the native input box copies
 * into (command 43) and out of (command 42). The text is kept escaped as TextWidget's is: "\/"
 * stands for a backslash, and other escapes are not shown.
 */
public final class TextItem extends Component {
    /**
     * Shared scratch state of the text color, as TextWidget's.
     */
    private static final int[] colorState = new int[3];

    String text = "";
    private int fontIndex;
    /**
     * Palette index of the text and the cursor.
     */
    private int textColor;
    /**
     * Index into text before which the cursor stands.
     */
    private int cursor;
    /**
     * Pixels the line is moved left so that the cursor stays in the box.
     */
    private int scroll;

    /**
     * After the Component fields: the font index and the text color (unsigned bytes), then the
     * text. The cursor goes to the end.
     */
    public final void readFrom(DataBuffer buffer) {
        super.readFrom(buffer);
        this.fontIndex = buffer.readUnsignedByte();
        this.textColor = buffer.readUnsignedByte();
        this.setText(buffer.readString());
        this.cursor = this.text.length();
    }

    /**
     * The cursor never stands past the end of the new text.
     */
    public final void setText(String text) {
        this.text = text;
        this.cursor = Math.min(this.cursor, text.length());
    }

    final void setCursor(int position) {
        this.cursor = position;
    }

    /**
     * Moves the line so that the cursor is in the box, 2px in from each side: with width 60 and
     * 80px of text before the cursor the line starts 24px to the left.
     */
    final void refresh() {
        Font font = this.getSource().getFont(this.fontIndex);
        int before = font == null ? 0 : font.stringWidth(plainText(this.text.substring(0, this.cursor)));
        this.scroll = Math.max(before - ((this.size >> 16) - 4), 0);
    }

    /**
     * Text from the native input box, escaped for keeping: a backslash becomes "\/", the inverse
     * of command 42. "a\b" gives "a\/b".
     */
    static String selectionText(String selection) {
        StringBuffer escaped = new StringBuffer(selection.length());
        for (int i = 0; i < selection.length(); i++) {
            char c = selection.charAt(i);
            escaped.append(c);
            if (c == '\\') {
                escaped.append('/');
            }
        }
        return escaped.toString();
    }

    /**
     * The text as shown, by command 42's rule: "\/" is a backslash, "\:" drops itself and the next
     * character, any other escape drops both of its characters. "a\/b\2c\:Bd" gives "a\bcd".
     */
    private static String plainText(String text) {
        StringBuffer shown = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i < text.length() - 1) {
                char next = text.charAt(++i);
                if (next == '/') {
                    shown.append('\\');
                } else if (next == ':') {
                    i++;
                }
            } else {
                shown.append(c);
            }
        }
        return shown.toString();
    }

    /**
     * A form's value: the text as shown, type 3.
     */
    public final void collectValues(ObjectList values, IntList types, boolean encrypted) {
        values.add(plainText(this.text));
        types.add(3);
    }

    /**
     * 13 CLEAR empties the field; other commands go to the base.
     */
    public final boolean handleCommand(byte command, byte[] data) {
        if (command == 13) {
            this.setText("");
            this.scroll = 0;
            this.repaint();
            return true;
        }
        return super.handleCommand(command, data);
    }

    /**
     * One line, vertically centred, inside the box's clip; the cursor is a 1px bar of the text's
     * height while highlighted.
     */
    final void paint(Canvas canvas, int offsetX, int offsetY, int[] palette) {
        int left = this.x + offsetX;
        int top = this.y + offsetY;
        canvas.setClip(left, top, this.size >> 16, (short)this.size);
        this.paintBackground(canvas, offsetX, offsetY, palette);
        this.paintBorder(canvas, offsetX, offsetY);
        DataBuffer source = this.getSource();
        Font font = source.getFont(this.fontIndex);
        if (font == null) {
            return;
        }
        int color = palette[this.textColor];
        Canvas.prepareColor(TextItem.colorState, color);
        int start = left + 2 - this.scroll;
        int penX = start;
        int penY = top + ((short)this.size - font.height) / 2;
        String shown = plainText(this.text);
        for (int i = 0; i < shown.length(); i++) {
            byte[] glyph = source.getGlyph(this.fontIndex, shown.charAt(i));
            if (glyph != null) {
                penX += font.drawGlyph(canvas, penX, penY, glyph, color, TextItem.colorState, 0, TextItem.colorState, false);
            }
        }
        if (this.isHighlighted()) {
            canvas.fillRect(start + font.stringWidth(plainText(this.text.substring(0, this.cursor))), penY, 1, font.height, color);
        }
    }
}

/*
 * Displays a text string inside a component's rectangle, wrapping it into lines that fit a pixel
 * width and drawing each glyph with inline backslash escapes that switch font, text color and side
 * color. readFrom loads the color index, font, alignment and text from a DataBuffer into
 * fontIndex, packedStyle and text. paint picks the text color from the palette and calls drawText,
 * which clips, paints background and border, then calls drawRun. drawRun fills the canvas's three
 * line lists through wrapLines, positions each line with alignOffset and alignedY and draws its
 * glyphs. The inherited size field holds the width in its upper 16 bits and the height in its
 * lower 16, which every layout step here unpacks.
 */
package unnamed;

public class TextWidget
    extends Component
{
    /**
     * Shared by all instances: drawRun fills it through Canvas.prepareSideColor and passes it to
     * every drawGlyph call, so it holds whatever side color any widget prepared last.
     */
    private static final int[] sideColorState = new int[3];
    /**
     * Shared scratch array for the text color; it has the same sharing rule as sideColorState.
     */
    private static final int[] colorState = new int[3];

    public short extra = (short)0;
    /**
     * Index into the source's fonts; drawRun also tries fontIndex + 1 as the alternate font.
     */
    int fontIndex = 1;
    // Four packed bytes: horizontal alignment, vertical alignment, two color indices
    private int packedStyle = 0;
    /**
     * Empty by default; drawText draws no text when it is null or empty.
     */
    private String text = "";

    /**
     * Low byte 2 centers lines in alignOffset. The second byte is 4, which is neither 3 nor 5, so
     * alignedY starts the text at the top.
     */
    public TextWidget() {
        this.setFlagsLow((short)2);
        this.setFlagsMid((short)4);
    }
    public TextWidget(int widgetID, int x, int y, int width) {
        // Starts with font 0 and no text, so drawText paints only background and border until
        // setText is called.
        super(widgetID, x, y, width);
        this.fontIndex = 0;
        this.text = null;
    }
    public void readFrom(DataBuffer buffer) {
        super.readFrom(buffer);

        // Fields are read in a fixed order that must match the stream: color index, font index,
        // horizontal and vertical alignment bytes, a short, a flags byte, then the optional text
        // and highlight index.
        short colorIndex = buffer.readUnsignedByte();
        // Stored in bits 16-23, which getColorIndex returns and paint uses as a palette index.
        this.packedStyle = packBytes(this.packedStyle, colorIndex, 16);
        this.fontIndex = buffer.readUnsignedByte();
        this.setFlagsLow(buffer.readByte());
        this.setFlagsMid(buffer.readByte());
        this.extra = buffer.readShort();
        byte flags = buffer.readByte();
        // Flag bit 8 clear means a string follows; when it is set the text keeps its current
        // value.
        if ((flags & 8) != 8) {
            this.text = buffer.readString();
        }
        // Bit 2 says whether a highlight color index follows; otherwise the index becomes 0, so
        // flags 0x08 read nothing more and clear the highlight.
        if ((flags & 2) == 2) {
            this.setFlagsTop(buffer.readUnsignedByte());
        } else {
            this.setFlagsTop(0);
        }
    }

    /**
     * Palette index for the highlighted color; 0 means paint falls back to getColorIndex.
     */
    public final short getHighlightColorIndex() {
        return extractByte(this.packedStyle, 24);
    }
    public final int getFontIndex() {
        return this.fontIndex;
    }
    public final String getText() {
        return this.text;
    }
    public final short getColorIndex() {
        return extractByte(this.packedStyle, 16);
    }

    /**
     * Bits 24-31, read back by getHighlightColorIndex.
     */
    private void setFlagsTop(int value) {
        this.packedStyle = packBytes(this.packedStyle, value, 24);
    }
    /**
     * Bits 0-7, the horizontal alignment that alignOffset reads.
     */
    private void setFlagsLow(short value) {
        this.packedStyle = packBytes(this.packedStyle, (int)value, 0);
    }
    /**
     * Bits 8-15, the vertical alignment that alignedY reads.
     */
    private void setFlagsMid(short value) {
        this.packedStyle = packBytes(this.packedStyle, (int)value, 8);
    }
    public final void setText(String value) {
        this.text = value;
    }
    final void selectFont(int index) {
        this.fontIndex = index;
    }

    /**
     * Fills three parallel lists with one entry per line: start index into text, length in chars
     * and pixel width. Lengths include escape characters, which add no width, so drawRun can walk
     * the raw text with them. Earlier contents of the lists are discarded.
     */
    protected final void wrapLines(Font normal, Font alternate, IntList lineLength, IntList linePos, IntList lineWidth, boolean noWrap, boolean trimSpaces) {
        String content = this.text;
        // Four pixels are reserved to match the 2-pixel inset drawText clips the text to on each
        // side; noWrap makes the limit unreachable, so only newlines split lines.
        int limit = noWrap ? Integer.MAX_VALUE : (this.size >> 16) - 4;
        linePos.clear();
        lineLength.clear();
        lineWidth.clear();
        // Font changes from escapes carry from one line into the next, as they do when drawing.
        Font currentFont = normal;
        if (content != null) {
            int totalLength = content.length();
            int width = 0;
            int lineStart = 0;
            int breakIdx = -1;
            int breakWidth = 0;
            int breakValue = 0;
            int breakWidth2 = 0;
            for (int idx = 0; idx < totalLength; idx++) {
                char c = content.charAt(idx);
                boolean escaped = false;
                // "\/" draws as a literal backslash. A backslash in the last position is measured
                // as a plain character.
                if (c == '\\' && idx + 1 < totalLength) {
                    idx++;
                    escaped = content.charAt(idx) != '/';
                    c = escaped ? content.charAt(idx) : '\\';
                }
                if (escaped) {
                    switch (c) {
                        case '1':	// Normal font
                            currentFont = normal;
                            break;
                        case '2':
                            currentFont = alternate;
                            break;
                        case ':':	// Side color escape takes one more character
                            if (idx + 1 < totalLength) {
                                idx++;
                            }
                            break;
                    }
                } else if (c == '\n') {	// Line break
                    // Record line size
                    linePos.add(lineStart);
                    lineWidth.add(width);
                    lineLength.add(idx - lineStart);
                    // Reset width calculation
                    width = 0;
                    // Index where next line would begin
                    lineStart = idx + 1;
                    // Reset text chunk boundary
                    breakIdx = -1;
                } else {
                    int glyphWidth;
                    // A single glyph wider than the line can never be placed, so wrapping is
                    // abandoned and the whole text becomes one line measured with stringWidth.
                    if ((glyphWidth = currentFont.charWidth(c)) > limit) {
                        linePos.clear();
                        lineLength.clear();
                        lineWidth.clear();
                        linePos.add(0);
                        lineLength.add(content.length());
                        lineWidth.add(currentFont.stringWidth(content));
                        return;
                    }
                    width += glyphWidth;
                    boolean isBreakChar = false;
                    boolean spaceOnWrap = false;
                    boolean deferBreak = false;
                    // Spaces, tabs, ';' and '/' always allow a break. ',', '.', ':' and '-' allow
                    // one only when not between two digits, so "3.14" and "10-20" stay together;
                    // the first three fall through into the '-' digit test.
                    switch (c) {
                        case ' ':
                        case '\t':
                            isBreakChar = true;
                            if (trimSpaces) {
                                spaceOnWrap = true;
                            }
                            break;
                        case ';':
                        case '/':
                            isBreakChar = true;
                            break;
                        case ',':
                        case '.':
                        case ':':
                            // A ',', '.' or ':' that itself pushes the line over the limit does
                            // not end this line; it is recorded as a break point only after the
                            // overflow below is handled.
                            if (width > limit && idx > 0) {
                                deferBreak = true;
                            }
                        case '-':
                            if (idx + 1 < totalLength) {
                                char next = content.charAt(idx + 1);
                                char prev = ' ';
                                if (idx > 0) {
                                    prev = content.charAt(idx - 1);
                                }
                                if (next < '0' || next > '9' || prev < '0' || prev > '9') {
                                    isBreakChar = true;
                                }
                            }
                            break;
                    }
                    // breakValue 1 keeps the break character at the end of the line. With trimSpaces, a
                    // space gets breakValue 0 and its width goes into breakWidth2, so it is left
                    // off both lines. Example with limit 20, 5px glyphs and "ab cd": lines "ab"
                    // (10px) and "cd" (10px), or "ab " (15px) without trimSpaces.
                    if (isBreakChar && !deferBreak) {
                        breakIdx = idx;
                        breakWidth = width;
                        if (spaceOnWrap) {
                            breakValue = 0;
                            breakWidth2 = currentFont.charWidth(c);
                        } else {
                            breakValue = 1;
                            breakWidth2 = 0;
                        }
                    }
                    // idx > 0 keeps the first character of the text from triggering a wrap that
                    // would record an empty line.
                    if (width > limit && idx > 0) {
                        // The overflowing character is itself a break, so the line ends just
                        // before it. A trimmed space (breakValue 0) is then dropped, while any
                        // other break character is stepped back to and measured again as the first
                        // character of the next line.
                        if (isBreakChar && !deferBreak) {
                            // Log the current line chunk, overflow flushes in line
                            linePos.add(lineStart);
                            lineWidth.add(width - currentFont.charWidth(c));
                            lineLength.add(idx - lineStart);
                            // Line width used for positioning reset to overflow length
                            width = 0;
                            // Line start reset to overflow position
                            lineStart = idx + 1 - breakValue;
                            idx -= breakValue;
                            breakIdx = -1;
                        } else if (breakIdx == -1) {
                            // Log the current line chunk, overflow split
                            linePos.add(lineStart);
                            lineWidth.add(width - currentFont.charWidth(c));
                            lineLength.add(idx - lineStart);
                            // Line width used for positioning reset to overflow length
                            width = 0;
                            // Line start reset to overflow position
                            lineStart = idx;
                            // Steps back so the loop measures this character again as the first of
                            // the new line. Example with limit 20, 5px glyphs and "abcdefg": 'e'
                            // reaches 25, giving "abcd" (20px) and then "efg" (15px).
                            idx--;
                        } else {
                            // Log the current line chunk, overflow split
                            linePos.add(lineStart);
                            // Falls back to the last recorded break point; the characters already
                            // measured after it move to the new line with their width, so idx goes
                            // on without stepping back.
                            lineWidth.add(breakWidth - breakWidth2);
                            lineLength.add(breakIdx - lineStart + breakValue);
                            // Line width used for positioning reset to overflow length
                            width -= breakWidth;
                            // Line start reset to potential overflow position
                            lineStart = breakIdx + 1;
                            // Reset text chunk boundary
                            breakIdx = -1;
                        }
                    }
                    if (isBreakChar && deferBreak) {
                        breakIdx = idx;
                        breakWidth = width;
                        if (spaceOnWrap) {
                            breakValue = 0;
                            breakWidth2 = currentFont.charWidth(c);
                        } else {
                            breakValue = 1;
                            breakWidth2 = 0;
                        }
                    }
                }
            }
            // If width of current line isn't empty, then push it
            if (width > 0) {
                // A final line of zero width, as after a trailing newline or with only escapes, is
                // not recorded.
                linePos.add(lineStart);
                lineWidth.add(width);
                lineLength.add(totalLength - lineStart);
            }
        }
    }

    /**
     * Horizontal alignment from the low style byte: 1 right-aligns with a 2-pixel margin, 2
     * centers, anything else starts 2 pixels in. For width 100 and a 40-pixel line the offsets are
     * 58, 30 and 2.
     */
    protected int alignOffset(int lineWidth) {
        switch (extractByte(this.packedStyle, 0)) {
            case 1:
                return (this.size >> 16) - lineWidth - 2;
            case 2:
                return ((this.size >> 16) - lineWidth) / 2;
            default:
                return 2;
        }
    }
    /**
     * Overridable; when it returns true drawRun starts each line's pen at the aligned offset plus
     * the line width.
     */
    protected boolean drawsRightToLeft() {
        return this.isRightToLeft();
    }
    /**
     * Measures the whole string with the font selected by fontIndex, without interpreting escapes.
     */
    final int widthOf(String str) {
        DataBuffer source = this.getSource();
        Font font = source.getFont(this.fontIndex);
        return font.stringWidth(str);
    }
    /**
     * Returns the wrapped line count from drawRun, or 1 when there is no text or font, or when an
     * exception, logged with code 61, stops it before drawRun returns.
     */
    final int drawText(Canvas canvas, int parentX, int parentY, int[] palette, int textColor, int sideColor, boolean noWrap, boolean trimSpaces) {
        DataBuffer source = this.getSource();
        int lineCount = 1;
        try {

            // The outer clip covers the whole widget box for background and border; the text clip
            // set below is narrowed by 2 pixels on each side, matching the wrap limit.
            canvas.setClip(this.x + parentX, this.y + parentY, this.size >> 16, (short)this.size);
            this.paintBackground(canvas, parentX, parentY, palette);
            this.paintBorder(canvas, parentX, parentY);

            if (this.text != null && !this.text.equals("")) {

                Font font;
                if ((font = source.getFont(this.fontIndex)) != null) {
                    canvas.saveClip();
                    canvas.setClip(this.x + parentX + 2, this.y + parentY, (this.size >> 16) - 4, (short)this.size);
                    lineCount = this.drawRun(canvas, parentX, parentY, font, textColor, sideColor, palette, noWrap, trimSpaces);
                    canvas.restoreClip();
                }
            }
        } catch (Exception exc) {
            getErrorSink().logException((short)61, null, exc);
        }
        return lineCount;
    }
    /**
     * Vertical alignment from the second style byte: 3 puts the text block at the bottom, 5
     * centers it, anything else starts at the top. For height 50 and 30 pixels of text the offsets
     * from the top are 20, 10 and 0.
     */
    final int alignedY(int y, int textHeight) {
        int drawStartY;
        switch (extractByte(this.packedStyle, 8)) {
            case 3: {
                drawStartY = this.y + y + (short)this.size - textHeight;
                break;
            }
            case 5: {
                drawStartY = this.y + y + ((short)this.size - textHeight) / 2;
                break;
            }
            default: {
                drawStartY = this.y + y;
            }
        }
        return drawStartY;
    }
    void paint(Canvas canvas, int x, int y, int[] palette) {
        // The highlight palette entry is used only while highlighted and when its index is
        // non-zero; wrapping and space trimming are on, and no side color is set.
        int color = palette[this.isHighlighted() && this.getHighlightColorIndex() != 0 ? this.getHighlightColorIndex() : this.getColorIndex()];
        this.drawText(canvas, x, y, palette, color, 0, false, true);
    }

    /**
     * The line lists belong to the canvas and are overwritten by each call. The alternate font is
     * fontIndex+1, falling back to the main font. style, the font getGlyph takes the glyphs from,
     * follows the escapes: fontIndex, or fontIndex+1 where that font exists.
     */
    private int drawRun(Canvas canvas, int parentX, int parentY, Font font, int textColor, int sideColor, int[] palette, boolean noWrap, boolean trimSpaces) {
        DataBuffer source;
        Font altFont = (source = this.getSource()).getFont(this.fontIndex + 1);
        if (altFont == null) {
            altFont = font;
        }
        int style = this.fontIndex;
        boolean rightToLeft = this.drawsRightToLeft();
        IntList lineLengthList = canvas.lineLengths;
        IntList linePosList = canvas.lineStarts;
        IntList lineWidthList = canvas.lineWidths;

        this.wrapLines(font, altFont, lineLengthList, linePosList, lineWidthList, noWrap, trimSpaces);

        int lineHeight = font.height;
        // Font and color changes made by escapes persist across line boundaries; the font carry
        // matches how wrapLines measured the lines.
        Font currentFont = font;
        int currentColor = textColor;
        Canvas.prepareColor(TextWidget.colorState, textColor);
        int currentSideColor = sideColor;
        Canvas.prepareSideColor(TextWidget.sideColorState, sideColor);
        int lineCount = lineLengthList.size();
        // The block height uses the main font's height for every line, even where an escape
        // switches to the alternate font.
        int drawStartY = this.alignedY(parentY, lineCount * lineHeight);
        int line = 0;
        // Drawing stops at the first line whose top reaches clipBottom; the returned count still
        // includes the undrawn lines.
        while (line < lineCount && drawStartY < canvas.clipBottom) {
            int lineLen = lineLengthList.get(line);
            int lineWidth = lineWidthList.get(line);
            // Empty lines draw nothing but still advance drawStartY.
            if (lineLen > 0) {
                try {
                    // With right-to-left drawing the pen starts at the aligned line's right end.
                    int drawStartX = this.x + parentX + this.alignOffset(lineWidth) + (rightToLeft ? lineWidth : 0);
                    int pos = linePosList.get(line);
                    int end = pos + lineLen;
                    // All but the last character go through escape parsing, so the character after
                    // a backslash, read with charAt(pos), stays inside the line; the last
                    // character is drawn by the loop below without escape handling.
                    while (pos < end - 1) {
                        char c = this.text.charAt(pos++);
                        // Escape sequences switch font, text color or side color
                        if (c == '\\') {
                            char next = this.text.charAt(pos);
                            // "\/" consumes the slash and falls through to draw a backslash. An
                            // unlisted escape such as "\0" also falls through, drawing the
                            // backslash and leaving the next character to be drawn normally.
                            if (next == '/') {
                                pos++;
                            } else if (next == '2') {
                                style = altFont == font ? this.fontIndex : this.fontIndex + 1;
                                currentFont = altFont;
                                pos++;
                                continue;
                            } else if (next == '1') {
                                style = this.fontIndex;
                                currentFont = font;
                                pos++;
                                continue;
                            } else if (next == 'A') {
                                currentColor = textColor;
                                Canvas.prepareColor(TextWidget.colorState, textColor);
                                pos++;
                                continue;
                            } else if (next > 'A') {
                                int index = next - 65;
                                if (index < palette.length) {
                                    currentColor = palette[index];
                                    Canvas.prepareColor(TextWidget.colorState, currentColor);
                                }
                                pos++;
                                continue;
                            } else if (next == ';') {
                                currentSideColor = 0;
                                Canvas.prepareSideColor(TextWidget.sideColorState, 0);
                                pos++;
                                continue;
                            } else if (next == ':' && pos < end - 1) {
                                int index = this.text.charAt(++pos) - 65;
                                if (index >= 0 && index < palette.length) {
                                    currentSideColor = palette[index];
                                    Canvas.prepareSideColor(TextWidget.sideColorState, currentSideColor);
                                }
                                pos++;
                                continue;
                            }
                        }
                        // Glyphs are skipped while the line's bottom edge lies above clipTop, so
                        // lines above the visible area draw nothing; drawGlyph's return value
                        // advances the pen.
                        int glyphY = drawStartY + currentFont.height;
                        byte[] glyph = null;
                        // A character with no glyph in the current style draws nothing and leaves
                        // the pen where it is.
                        if (glyphY >= canvas.clipTop && (glyph = source.getGlyph(style, c)) != null) {
                            drawStartX += currentFont.drawGlyph(canvas, drawStartX, drawStartY, glyph, currentColor, TextWidget.colorState, currentSideColor, TextWidget.sideColorState, rightToLeft);
                        }
                    }
                    while (pos < end) {
                        char c;
                        byte[] glyph = null;
                        if ((glyph = source.getGlyph(style, c = this.text.charAt(pos++))) != null) {
                            drawStartX += currentFont.drawGlyph(canvas, drawStartX, drawStartY, glyph, currentColor, TextWidget.colorState, currentSideColor, TextWidget.sideColorState, rightToLeft);
                        }
                    }
                } catch (Exception exc) {
                    // An exception ends only the current line; it is logged with code 94 and the
                    // following lines are still drawn.
                    getErrorSink().logException((short)94, null, exc);
                }
            }
            line++;
            drawStartY += lineHeight;
        }
        return lineCount;
    }
}

package unnamed;

/**
 * The base of a screen's component tree. x and y are relative to the parent's top-left in its
 * unscrolled content; size packs the width into the upper 16 bits and the height into the lower
 * 16, so 240 x 20 is 0x00F00014. packedId holds the id in its upper 16 bits, the wire flags in its
 * lowest byte and the focus state above them: id 7, focusable and holding focus is 0x00070101.
 */
public abstract class Component implements DataBuffer {
    /**
     * Wire flags (lowest byte of packedId).
     */
    private static final int FOCUSABLE = 0x01;
    private static final int DISABLED = 0x02;
    private static final int FRAMED = 0x04;
    private static final int RIGHT_TO_LEFT = 0x08;
    /**
     * Run-time state, never read from the wire: the component holds focus.
     */
    private static final int FOCUSED = 0x100;

    ComponentContainer parent;
    short x;
    short y;
    int size;
    int packedId;
    /**
     * 0xRRGGBB, 0 for none. The top byte is not drawn, so 0xFF000000 is black.
     */
    int color;
    /**
     * The command id fired by a tap, by CLICK and by a shortcut key; 0 for none.
     */
    int action;

    public Component() {
    }

    public Component(int x, int y, int width, int height) {
        this.x = (short)x;
        this.y = (short)y;
        this.size = width << 16 | height & 0xFFFF;
    }

    /**
     * Reads id, x, y, width, height (shorts), the flags byte, the color int and the action short.
     * A component read again keeps its focus state.
     */
    public void readFrom(DataBuffer buffer) {
        short id = buffer.readShort();
        this.x = buffer.readShort();
        this.y = buffer.readShort();
        short width = buffer.readShort();
        short height = buffer.readShort();
        this.size = width << 16 | height & 0xFFFF;
        byte flags = buffer.readByte();
        this.packedId = id << 16 | this.packedId & FOCUSED | flags & 0xFF;
        this.color = buffer.readInt();
        this.action = buffer.readShort();
    }

    boolean isFocusable() {
        return (this.packedId & FOCUSABLE) != 0;
    }

    /**
     * The root of a tree always holds its tree's focus, so ComponentContainer.requestFocus stops
     * climbing there.
     */
    final boolean hasFocus() {
        return (this.packedId & FOCUSED) != 0 || this.parent == null;
    }

    /**
     * Focus moving onto or off this component; it is drawn again to show the change.
     */
    void setFocusState(boolean focused, boolean forward) {
        this.packedId = focused ? this.packedId | FOCUSED : this.packedId & ~FOCUSED;
        this.repaint();
    }

    final boolean isDisabled() {
        return (this.packedId & DISABLED) != 0;
    }

    /**
     * Focus colors, frame and cursor are shown while the component holds focus and is not
     * disabled.
     */
    final boolean isHighlighted() {
        return (this.packedId & (FOCUSED | DISABLED)) == FOCUSED;
    }

    /**
     * How an item's activity reaches its focus chain (ComponentContainer passes it to the focused
     * child). Whoever activates the item repaints it.
     */
    public void setActive(boolean active) {
        this.packedId = active ? this.packedId | FOCUSED : this.packedId & ~FOCUSED;
    }

    /**
     * A leaf takes no keys of its own; its shortcut is handled by its container.
     */
    public boolean handleKeyPress(int keyCode) {
        return false;
    }

    public boolean keyHeld(int keyCode) {
        return false;
    }

    public boolean acceptsRepeat(int keyCode) {
        return false;
    }

    /**
     * The focused component sees a command first (ComponentContainer). Only 12 CLICK is taken
     * here: it fires this component's action.
     */
    public boolean handleCommand(byte command, byte[] data) {
        if (command == 12) {
            return this.activate(false);
        }
        return false;
    }

    /**
     * A tap, not the end of a drag, fires the action of an enabled component that has one.
     */
    boolean activate(boolean dragged) {
        return !dragged && this.action != 0 && !this.isDisabled() && this.getRoot().fireCommand((short)this.action);
    }

    /**
     * The action of an enabled component for a point inside it (in the parent's coordinates), 0
     * elsewhere.
     */
    short getActionAt(int pointX, int pointY) {
        if (this.isDisabled() || pointX < this.x || pointY < this.y || pointX >= this.x + (this.size >> 16) || pointY >= this.y + (short)this.size) {
            return 0;
        }
        return (short)this.action;
    }

    Component getChildAt(int pointX, int pointY) {
        return this;
    }

    public Component findById(short id) {
        return this.packedId >> 16 == id ? this : null;
    }

    /**
     * Collects a form's values and their type bytes in tree order; a component without a value
     * adds nothing (TextItem adds its text).
     */
    public void collectValues(ObjectList values, IntList types, boolean encrypted) {
    }

    /**
     * Nothing in a plain component moves with time (RotatingTable's does).
     */
    void tick(int now) {
    }

    /**
     * A leaf's state update: mode 3 reads its whole wire form again (as readFrom); any other mode
     * carries nothing for a leaf.
     */
    void readState(DataBuffer buffer, byte mode) {
        if (mode == 3) {
            this.readFrom(buffer);
        }
    }

    /**
     * A leaf has nothing to scroll; ComponentContainer passes the value on to its children in view.
     */
    public void scrollTo(int value) {
    }

    /**
     * The focused component of an item shown again (CommandItem.restoreView) is scrolled into
     * view in its container.
     */
    void scrollIntoView() {
        this.parent.scrollToChildForward(this);
    }

    final int getScreenY() {
        return this.parent == null ? this.y : this.parent.toParentY(this.y);
    }

    /**
     * The visible band of the screen where this component's children show: for the root item its
     * part not covered by the items above it, for any other its bounds on screen cut by its
     * parent's band.
     */
    final int getClipTop() {
        return this.parent == null ? this.getRoot().getPreviousBoundaryY() : Math.max(this.getScreenY(), this.parent.getClipTop());
    }

    final int getClipBottom() {
        return this.parent == null ? this.getRoot().getNextBoundaryY() : Math.min(this.getScreenY() + this.getHeight(), this.parent.getClipBottom());
    }

    /**
     * Repaints a rectangle given relative to this component: it is passed up in the parent's
     * coordinates to the root item, which repaints it on the screen.
     */
    void repaintArea(int left, int top, int width, int height) {
        this.parent.repaintArea(this.x + left, this.y + top, width, height);
    }

    public final int getLeft() {
        return this.x;
    }

    public final int getTop() {
        return this.y;
    }

    public final int getWidth() {
        return this.size >> 16;
    }

    public final int getHeight() {
        return (short)this.size;
    }

    abstract void paint(Canvas canvas, int offsetX, int offsetY, int[] palette);

    /**
     * Fills the box with color unless it is 0 or the component is framed.
     */
    final void paintBackground(Canvas canvas, int offsetX, int offsetY, int[] palette) {
        if (this.color != 0 && (this.packedId & FRAMED) == 0) {
            canvas.fillRect(this.x + offsetX, this.y + offsetY, this.size >> 16, (short)this.size, this.color & 0xFFFFFF);
        }
    }

    /**
     * A framed component shows its color as a one-pixel frame while highlighted.
     */
    final void paintBorder(Canvas canvas, int offsetX, int offsetY) {
        if (this.color != 0 && (this.packedId & FRAMED) != 0 && this.isHighlighted()) {
            canvas.drawRect(this.x + offsetX, this.y + offsetY, this.size >> 16, (short)this.size, this.color & 0xFFFFFF);
        }
    }

    /**
     * Repaints the whole box. It is given to the parent in the parent's content coordinates, so a
     * scrolled container repaints what shows of it.
     */
    final void repaint() {
        if (this.parent == null) {
            this.getRoot().repaintBounds();
        } else {
            this.parent.repaintArea(this.x, this.y, this.size >> 16, (short)this.size);
        }
    }

    /**
     * After a change of text, font or color (RotatingTable's rotation) the component is drawn
     * again.
     */
    public final void reset() {
        this.repaint();
    }

    /**
     * The focus leaves the tree's focused components (a tap that hit nothing); the next focus move
     * gives it back.
     */
    final void resetFocus() {
        this.setFocusState(false, true);
    }

    /**
     * Takes palette color index as the background, made opaque so that a black entry still fills:
     * palette[0] = 0x000000 gives 0xFF000000.
     */
    final void selectColor(int index) {
        this.color = 0xFF000000 | this.getDisplay().palette[index];
    }

    final boolean isRightToLeft() {
        return (this.packedId & RIGHT_TO_LEFT) != 0;
    }

    CommandItem getRoot() {
        return this.parent.getRoot();
    }

    public final Display2 getDisplay() {
        return this.getRoot().getOwner();
    }

    DataBuffer getErrorSink() {
        return this.getRoot().getErrorSink();
    }

    DataBuffer getStateSink() {
        return this.getRoot().getStateSink();
    }

    /**
     * The fonts and glyphs.
     */
    final DataBuffer getSource() {
        return this.getDisplay().resources;
    }

    /**
     * Replaces the byte at shift: packBytes(0x11223344, 0x55, 8) is 0x11225544.
     */
    static int packBytes(int packed, int value, int shift) {
        return packed & ~(0xFF << shift) | (value & 0xFF) << shift;
    }

    /**
     * The unsigned byte at shift: extractByte(0x11225544, 16) is 0x22.
     */
    static short extractByte(int packed, int shift) {
        return (short)(packed >> shift & 0xFF);
    }
}

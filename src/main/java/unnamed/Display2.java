package unnamed;

/**
 * The screen manager: the items on screen, the screens, painting and input.
 *
 * The items form a stack, bottom to top: components holds the CommandItems and indexMap, at the
 * same positions, the id each was opened under (the model id the gateway knows it by). The top
 * item is the current one and takes the keys. The screens (offline, connecting, retry) are items
 * too, built from the models of those ids and put on top like any other.
 *
 * Painting is deferred: repaint, repaintArea, setLayer and the items' own repaints grow one dirty
 * rectangle, and afterEvent (after every event of the pump) paints the items inside it into canvas
 * and hands the pixels to the platform screen. Nothing is painted before the screen is ready.
 */
public final class Display2 extends Display implements DataBuffer {
    /**
     * Soft keys as a phone reports them: left soft key, right soft key and the centre (fire) key.
     * A key the current item does not take fires its default, secondary or tertiary command.
     */
    static final int KEY_LEFT_SOFT = -6;
    static final int KEY_RIGHT_SOFT = -7;
    static final int KEY_FIRE = -5;
    /**
     * The busy mark, a small square in the top right corner.
     */
    private static final int MARK_SIZE = 6;

    final DataBuffer log;
    final StreamSession resources;
    final DataBuffer screen;
    final DataBuffer timer;
    final GameSession memory;
    final PropertyStore store;
    final DataBuffer errorSink;
    final GameSession stateSink;
    final DataBuffer eventSink;
    final DataBuffer windowSink;
    DataBuffer cacheWorker;
    Canvas canvas;
    /**
     * The colour canvases start filled with (and the screen's background), and the mode they are
     * made with.
     */
    final int backgroundColor = 0;
    final int canvasMode = 0;
    /**
     * The palette the components index: 256 colours.
     */
    final int[] palette = defaultPalette();
    int screenHeight;
    final ObjectList components = new ObjectList();
    final IntList indexMap = new IntList();
    int offlineScreen = 1;
    int connectingScreen = 2;
    int retryScreen = 3;
    /**
     * The item command 3 asked for before its model arrived, and since when; the wait ends when
     * the model comes (onModel) or after 20 s (onTimer).
     */
    volatile Integer pendingItemId;
    byte pendingItemFlags;
    Long pendingSince;
    Integer pendingTaskId;
    /**
     * When a submit went to the gateway and no answer has changed the screen yet. Both waits are
     * read by the cache worker's thread (isPaused).
     */
    volatile Long pendingRequest;
    /**
     * The last key code pressed (command 16 sends it).
     */
    int lastKeyCode;
    boolean ready;
    byte serverFlags;
    private int status;
    private int phase;
    private boolean muted;
    boolean tickEnabled = true;
    private final long startTime = System.currentTimeMillis();
    private int dirtyLeft;
    private int dirtyTop;
    private int dirtyRight;
    private int dirtyBottom;
    long pressTime;
    int startX;
    int startY;
    int lastY;
    boolean dragging;
    int dragSteps;
    int dragThreshold;
    CommandItem pressedItem;

    Display2(DataBuffer log, StreamSession resources, DataBuffer screen, GameSession stateSink, DataBuffer timer,
             GameSession memory, PropertyStore store, GameSession errorSink) {
        this.log = log;
        this.resources = resources;
        this.screen = screen;
        this.stateSink = stateSink;
        this.timer = timer;
        this.memory = memory;
        this.store = store;
        this.errorSink = errorSink;
        this.eventSink = screen;
        this.windowSink = screen;
    }

    /**
     * The xterm colours: 0-15 the basic ones (bit 0 red, bit 1 green, bit 2 blue, at 0x80 below 8
     * and 0xFF from 9; 7 is 0xC0C0C0, 8 is 0x808080, 15 white), 16-231 a 6x6x6 cube (16 + 36r + 6g
     * + b, levels 0, 95, 135, 175, 215, 255), 232-255 greys 8 to 238 in steps of 10.
     */
    private static int[] defaultPalette() {
        final int[] palette = new int[256];
        final int[] levels = {0, 95, 135, 175, 215, 255};
        for (int i = 0; i < 16; ++i) {
            final int level = i < 8 ? 0x80 : 0xFF;
            palette[i] = ((i & 1) != 0 ? level << 16 : 0) | ((i & 2) != 0 ? level << 8 : 0) | ((i & 4) != 0 ? level : 0);
        }
        palette[7] = 0xC0C0C0;
        palette[8] = 0x808080;
        for (int i = 0; i < 216; ++i) {
            palette[16 + i] = levels[i / 36] << 16 | levels[i / 6 % 6] << 8 | levels[i % 6];
        }
        for (int i = 0; i < 24; ++i) {
            final int grey = 8 + 10 * i;
            palette[232 + i] = grey << 16 | grey << 8 | grey;
        }
        return palette;
    }

    /**
     * Puts the item into the stack at position (0 the bottom, components.size the top) under id.
     */
    final void addItem(int id, CommandItem item, int position) {
        final ObjectList components = this.components;
        components.add(item);
        this.indexMap.add(id);
        for (int i = components.size - 1; i > position; --i) {
            components.items[i] = components.items[i - 1];
            this.indexMap.set(i, this.indexMap.get(i - 1));
        }
        components.items[position] = item;
        this.indexMap.set(position, id);
        item.restoreView();
        item.repaintBounds();
    }

    /**
     * Opens the item on top (GameSession command 3). flags bit 0x1 opens it over the items on
     * screen, as a dialog; without it the item replaces them: every item that is not persistent
     * is closed first. Opening ends any wait for the gateway.
     */
    final void openItem(int id, CommandItem item, byte flags) {
        this.endWait();
        if ((flags & 0x1) == 0) {
            int position = this.components.size;
            while (--position >= 0) {
                if (!this.componentAt(position).isPersistent()) {
                    this.removeAt(position);
                }
            }
        }
        // an item already on screen moves to the top
        final int position = this.indexOf(item);
        if (position >= 0) {
            this.removeAt(position);
        }
        this.addItem(id, item, this.components.size);
    }

    /**
     * Closes the topmost item with that id (GameSession command 7); what was under it shows again.
     */
    final void closeItem(int id) {
        this.answered();
        if (!this.closeScreen(id)) {
            this.log.logValue((short)3, (short)136, "close", id);
        }
    }

    /**
     * The item closes itself (its CLOSE_DIALOG command, or a submit that exits).
     */
    final void exitItem(CommandItem item) {
        final int position = this.indexOf(item);
        if (position >= 0) {
            this.removeAt(position);
        }
    }

    private void removeAt(int position) {
        this.componentAt(position).repaintBounds();
        this.components.removeAt(position);
        this.indexMap.removeAt(position);
    }

    final CommandItem currentItem() {
        return this.components.isEmpty() ? null : this.componentAt(this.components.size - 1);
    }

    /**
     * The id of the current item, -1 with none.
     */
    final int currentItemId() {
        return this.components.isEmpty() ? -1 : this.indexMap.get(this.components.size - 1);
    }

    final CommandItem componentAt(int index) {
        return (CommandItem)this.components.get(index);
    }

    final int indexOf(CommandItem item) {
        return this.components.indexOf(item);
    }

    /**
     * The topmost position of an item with that id, -1 with none.
     */
    final int positionOf(int id) {
        int position = this.indexMap.size();
        while (--position >= 0 && this.indexMap.get(position) != id) {
        }
        return position;
    }

    /**
     * The item right under this one (the target of its command 28), or null.
     */
    final CommandItem findLinked(CommandItem item) {
        final int position = this.indexOf(item);
        return position > 0 ? this.componentAt(position - 1) : null;
    }

    /**
     * An item is visible while it is on screen and no item above it covers the whole screen.
     */
    final boolean isVisible(CommandItem item) {
        final int position = this.indexOf(item);
        return position >= 0 && position >= this.firstTicker();
    }

    /**
     * Command 29 of the item: runs command on the item with that id above it (one opened over it).
     */
    final void dispatchCommand(CommandItem item, int id, byte command, byte[] data) {
        final int position = this.indexOf(item);
        for (int i = this.components.size - 1; i > position; --i) {
            if (this.indexMap.get(i) == id) {
                this.componentAt(i).handleCommand(command, data);
                return;
            }
        }
        this.log.logValue((short)3, (short)137, "29", id);
    }

    /**
     * Shows the screen with that model id on top, unless it shows already; without its model
     * nothing shows.
     */
    final void showScreen(int id) {
        if (this.positionOf(id) < 0) {
            final CommandItem item = this.resources.findItem(id, true);
            if (item != null) {
                this.addItem(id, item, this.components.size);
            }
        }
    }

    /**
     * Closes the topmost item with that id; false when none was showing.
     */
    final boolean closeScreen(int id) {
        final int position = this.positionOf(id);
        if (position < 0) {
            return false;
        }
        this.removeAt(position);
        return true;
    }

    /**
     * A model arrived (StreamSession). When command 3 waits for it, its item opens now and the
     * gateway gets the acknowledgement 7 with the item id, as for an item opened at once. The
     * connecting screen's model shows it while connecting.
     */
    final void onModel(int id) {
        if (id == this.connectingScreen) {
            this.setState(this.phase);
        }
        final Integer pending = this.pendingItemId;
        if (pending == null || pending.intValue() != id) {
            return;
        }
        final CommandItem item = this.resources.findItem(id, true);
        if (item != null) {
            final long waited = System.currentTimeMillis() - this.pendingSince.longValue();
            this.openItem(id, item, this.pendingItemFlags);
            final DataBuffer message = new ByteBuffer(40);
            this.stateSink.writeHeader((byte)7, message);
            message.writeInt(id);
            this.stateSink.getHandler().send(message);
            this.log.logValue((short)5, (short)138, Integer.toString(id), waited);
        }
    }

    /**
     * Ends any wait: the pending item (and its timer) and the outstanding request.
     */
    private void endWait() {
        if (this.pendingTaskId != null) {
            this.timer.removeQueued(this.pendingTaskId.intValue());
        }
        this.pendingItemId = null;
        this.pendingItemFlags = 0;
        this.pendingSince = null;
        this.pendingTaskId = null;
        this.answered();
    }

    /**
     * The gateway changed the screen: the outstanding request is answered (a pending item is still
     * awaited), and the cache worker may run its lookups again (isPaused).
     */
    private void answered() {
        this.pendingRequest = null;
        this.invalidate();
        if (this.cacheWorker != null) {
            this.cacheWorker.wakeUp();
        }
    }

    /**
     * Marks the whole screen to be painted again.
     */
    final void repaint() {
        this.repaintArea(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);
    }

    /**
     * Adds the rectangle to the area painted at the end of the event.
     */
    final void repaintArea(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (this.dirtyRight <= this.dirtyLeft) {
            this.dirtyLeft = x;
            this.dirtyTop = y;
            this.dirtyRight = x + width;
            this.dirtyBottom = y + height;
        }
        else {
            this.dirtyLeft = Math.min(this.dirtyLeft, x);
            this.dirtyTop = Math.min(this.dirtyTop, y);
            this.dirtyRight = Math.max(this.dirtyRight, x + width);
            this.dirtyBottom = Math.max(this.dirtyBottom, y + height);
        }
    }

    /**
     * Marks the items from stack position index upward to be painted again; from 0, the whole
     * screen, background included.
     */
    final void setLayer(int index) {
        if (index <= 0) {
            this.repaint();
            return;
        }
        for (int i = index; i < this.components.size; ++i) {
            this.componentAt(i).repaintBounds();
        }
    }

    /**
     * Paints the whole screen now and shows it.
     */
    final void redraw() {
        this.repaint();
        if (this.paint()) {
            this.flush();
        }
    }

    /**
     * The busy mark changed: it shows while an item is pending or a request is outstanding, and
     * once after setStatus.
     */
    final void invalidate() {
        if (this.canvas != null) {
            this.repaintArea(this.canvas.width - MARK_SIZE - 2, 2, MARK_SIZE, MARK_SIZE);
        }
    }

    /**
     * Hands the pixels to the platform screen (not while it is hidden).
     */
    final void flush() {
        if (this.canvas != null && !this.muted) {
            this.screen.renderFrame();
        }
    }

    /**
     * After a submit that keeps its item: the screen now waits for the gateway's answer, and what
     * the submit changed shows at once.
     */
    final void flushUpdates() {
        this.setActive(false);
        this.afterEvent();
    }

    /**
     * Paints what the event invalidated, then shows it.
     */
    final void afterEvent() {
        if (!this.muted && this.paint()) {
            this.flush();
        }
    }

    /**
     * Paints the dirty rectangle: the background, then the visible items bottom to top, then the
     * busy mark. The canvas is made at the first paint once the screen is ready, at its size.
     * Returns false when nothing was painted.
     */
    private boolean paint() {
        if (!this.ready) {
            return false;
        }
        Canvas canvas = this.canvas;
        if (canvas == null) {
            this.canvas = canvas = new Canvas(this.screen.getWidth(), this.screen.getHeight(), this.backgroundColor, this.canvasMode);
            this.screenHeight = canvas.height;
            this.repaint();
        }
        if (this.dirtyRight <= this.dirtyLeft) {
            return false;
        }
        canvas.resetClip();
        canvas.setClip(this.dirtyLeft, this.dirtyTop, this.dirtyRight - this.dirtyLeft, this.dirtyBottom - this.dirtyTop);
        this.dirtyRight = this.dirtyLeft;
        canvas.fillRect(0, 0, canvas.width, canvas.height, this.backgroundColor);
        for (int i = this.firstTicker(); i < this.components.size; ++i) {
            canvas.save();
            this.componentAt(i).drawOn(canvas, this.palette);
            canvas.restore();
        }
        if (this.status != 0 || this.pendingItemId != null || this.pendingRequest != null) {
            canvas.fillRect(canvas.width - MARK_SIZE - 2, 2, MARK_SIZE, MARK_SIZE, 0xFFFFFF);
            this.status = 0;
        }
        canvas.resetClip();
        return true;
    }

    /**
     * A key press (EventPump): the current item takes it first; a soft key it leaves fires the
     * item's default (left), secondary (right) or tertiary (fire) command.
     */
    final void handleKey(int keyCode) {
        this.lastKeyCode = keyCode;
        final CommandItem item = this.currentItem();
        if (item == null || item.handleKeyPress(keyCode)) {
            return;
        }
        switch (keyCode) {
            case KEY_LEFT_SOFT:
                item.fireDefaultCommand();
                break;
            case KEY_RIGHT_SOFT:
                item.fireSecondaryCommand();
                break;
            case KEY_FIRE:
                item.fireTertiaryCommand();
                break;
            default:
                break;
        }
    }

    /**
     * The topmost item whose rows hold y (pointer events), or null.
     */
    final CommandItem itemAt(int y) {
        int position = this.components.size;
        while (--position >= 0) {
            final CommandItem item = this.componentAt(position);
            if (y >= item.getY() && y < item.getY() + item.getHeight()) {
                return item;
            }
        }
        return null;
    }

    /**
     * The lowest visible position: that of the topmost item covering the whole screen, else 0.
     * Items under it neither paint nor tick.
     */
    final int firstTicker() {
        int position = this.components.size;
        while (--position > 0) {
            final CommandItem item = this.componentAt(position);
            if (this.canvas != null && item.getLeft() <= 0 && item.getY() <= 0 && item.getLeft() + item.getWidth() >= this.canvas.width && item.getY() + item.getHeight() >= this.screenHeight) {
                return position;
            }
        }
        return 0;
    }

    /**
     * Milliseconds since the display was made: the time the rotating tables tick by.
     */
    final int currentTick() {
        return (int)(System.currentTimeMillis() - this.startTime);
    }

    /**
     * Muted while the application is hidden: nothing is shown and nothing ticks. Shown again, the
     * whole screen is painted.
     */
    final void setMuted(boolean muted) {
        this.muted = muted;
        this.tickEnabled = !muted;
        if (!muted) {
            this.repaint();
        }
    }

    /**
     * Paused while the screen waits for nothing from the gateway: the cache worker (CommandThread)
     * then runs its lookups, which it leaves alone while an item or an answer is awaited.
     */
    final boolean isPaused() {
        return this.pendingItemId == null && this.pendingRequest == null;
    }

    /**
     * false: the screen waits for the gateway's answer to a request; true (command 25,
     * CANCEL_LOADING): it waits no longer, for a pending item either.
     */
    final void setActive(boolean active) {
        if (active) {
            this.endWait();
        }
        else {
            this.pendingRequest = Long.valueOf(System.currentTimeMillis());
            this.invalidate();
        }
    }

    /**
     * Ready once the platform screen is active and has its size: painting starts.
     */
    final void setReady(boolean ready) {
        this.ready = ready;
        this.repaint();
    }

    /**
     * The session's phase: 0 looking for a connection, 1 setting up a session, 2 in a session.
     * While connecting, the connecting screen shows (the session's start closes it), also when
     * its model arrives later (onModel) or after a reset.
     */
    final void setState(int state) {
        this.phase = state;
        if (state < 2) {
            this.showScreen(this.connectingScreen);
        }
    }

    /**
     * Diagnostics (3) or a storage test (4) starts: the busy mark shows at the next paint.
     */
    final void setStatus(int status) {
        this.status = status;
        this.invalidate();
    }

    /**
     * The session restarts: every item closes and nothing is waited for; while connecting, the
     * connecting screen shows again.
     */
    public final void reset() {
        this.endWait();
        while (!this.components.isEmpty()) {
            this.removeAt(this.components.size - 1);
        }
        this.repaint();
        this.setState(this.phase);
    }

    /**
     * The pending item's 20 s are up: it is no longer waited for.
     */
    public final void onTimer(int id) {
        if (this.pendingTaskId != null && this.pendingTaskId.intValue() == id) {
            this.log.logValue((short)3, (short)139, "timeout", this.pendingItemId.intValue());
            this.endWait();
        }
    }

    public final void registerHandlers(IntList list) {
        list.add(73);
    }

    /**
     * 73 ITEM: int item id, byte op, then op 1 a CommandItem.readCommandUpdate payload, op 2 a
     * handleChildMessage payload, op 3 a byte mode and a readState payload, applied to the
     * topmost item with that id, which is then painted again.
     */
    public final void handleMessage(int type, DataBuffer buffer) {
        final int id = buffer.readInt();
        final byte op = buffer.readByte();
        final int position = this.positionOf(id);
        if (position < 0) {
            this.log.logValue((short)3, (short)136, "73", id);
            return;
        }
        final CommandItem item = this.componentAt(position);
        switch (op) {
            case 1:
                item.readCommandUpdate(buffer);
                break;
            case 2:
                item.handleChildMessage(buffer);
                break;
            case 3:
                // As in CommandItem.readCommandUpdate, the state is read over gaps, not positions.
                item.arrangeBackward();
                item.readState(buffer, buffer.readByte());
                item.arrangeForward();
                break;
            default:
                this.log.logValue((short)3, (short)137, "73", op);
                return;
        }
        this.answered();
        item.repaintBounds();
    }
}

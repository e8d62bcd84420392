/*
 * Reads a container item's settings from a DataBuffer stream and turns user input into command ids
 * that are looked up and run. Properties, key bindings, direction bindings, extra entries and the
 * default, secondary and tertiary commands all come from readProperties. A command table of three
 * parallel arrays holds each slot's id, type and payload. Key presses, held keys, swipes, taps and
 * the fire methods all resolve to an id, which fireCommand looks up in the table and handleCommand
 * runs by type. Most commands act through the owning Display2 and its sinks. readFrom or
 * readCommandUpdate must fill the table before any command can fire.
 */
package unnamed;

/**
 * A focus container tied to one Display2 owner, whose sinks and repaint methods it reaches through
 * that owner; getRoot returns the item itself, so the walk up from its children stops here.
 */
public final class CommandItem extends ComponentContainer {
    /**
     * Set from flag bit 0x2; together with interactive it decides whether a submit exits the item
     * or flushes updates.
     */
    private boolean dynamicLayout = false;
    /**
     * Set from flag bit 0x1 in readProperties.
     */
    private boolean interactive = false;
    /**
     * Command ids read at the end of readProperties; 0 means unbound, and the matching fire method
     * then does nothing.
     */
    private short defaultCommand = 0;
    private short secondaryCommand = 0;
    private short tertiaryCommand = 0;
    /**
     * Parallel to keyCodes: pressing keyCodes[i] fires the command id keyTargets[i].
     */
    private short[] keyTargets;
    private short[] keyCodes;
    /**
     * Parallel to altKeyCodes; used by keyHeld and acceptsRepeat rather than by key presses.
     */
    private short[] altKeyTargets;
    private short[] altKeyCodes;
    /**
     * Parallel to directionCommands; in scroll, type 1 matches a positive horizontal distance and
     * type 2 a negative one.
     */
    private byte[] directionTypes;
    private short[] directionCommands;
    /**
     * itemCommandTypes, itemCommandIds and itemCommandData always have equal length because
     * allocate creates them together; slot i holds one command's type, id and payload.
     */
    private byte[] itemCommandTypes = null;
    private short[] itemCommandIds = null;
    private byte[][] itemCommandData = null;
    /**
     * Starting value only; readProperties always overwrites it.
     */
    private short layoutPriority = 660;
    /**
     * Set from flag bit 0x8.
     */
    private boolean persistent = false;
    /**
     * Child id to focus after readFrom; 0 means none.
     */
    private short focusId = 0;
    /**
     * extraIds, extraTypes and extraStrings are parallel; fireExtraCommand fires extraIds[n].
     */
    private short[] extraIds = null;
    private byte[] extraTypes = null;
    private String[] extraStrings = null;
    /**
     * Set from flag bit 0x4.
     */
    private boolean clipped = false;
    private Display2 owner;

    // Payload length of each command type; -1 means the length is read from the stream.
    private static final byte[] payloadLengths = new byte[]{
        (byte) 0,
        (byte) 0,
        (byte) 8,
        (byte) 5,
        (byte) 0,
        (byte) -1,
        (byte) -1,
        (byte) 4,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) -1,
        (byte) 4,
        (byte) 4,
        (byte) 4,
        (byte) 2,
        (byte) 0,
        (byte) 0,
        (byte) -1,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) -1,
        (byte) 0,
        (byte) -1,
        (byte) -1,
        (byte) 0,
        (byte) 12,
        (byte) 0,
        (byte) 1,
        (byte) -1,
        (byte) 10,
        (byte) 2,
        (byte) 5,
        (byte) 1,
        (byte) -1,
        (byte) 8,
        (byte) -1,
        (byte) 2,
        (byte) 2,
        (byte) 9,
        (byte) -1,
        (byte) -1
    };

    static {
        final String[] commandNames = {"NONE", "EXIT", "SUBMIT", "CHANGE_SCREEN", "CLOSE_DIALOG", "UNUSED", "OPEN_URL", "SELECT",
                "PAGE_DOWN", "PAGE_UP", "FOCUS_NEXT", "FOCUS_PREV", "CLICK", "CLEAR", "RECONNECT", "PERFORM_ACTION",
                "SUBMIT_PRESSED_KEY_CODE", "REMOTE_ACTION", "SUBMIT_PARENT", "PARENT_ACTION", "SCROLL_DOWN",
                "SCROLL_UP", "UPDATE_TEXT", "REPEAT_DOWN", "REPEAT_UP", "CANCEL_LOADING", "PERFORM_COMPONENT_COMMAND",
                "HAS_POINTER_EVENTS_CMD_CODE", "PERFORM_COMMAND_ON_PARENT", "PERFORM_CHILD_COMMAND",
                "GATEWAY_REDIRECTION", "SHOW_VIEW_FINDER", "TOP_VIEW_FINDER", "CLOSE_VIEW_FINDER", "CAPTURE_IMAGE",
                "UPLOAD_RESOURCE", "CANCEL_UPLOAD", "FLUSH_RESOURCE", "SET_GATEWAY_ADDRESSES", "GET_CONTACTS",
                "ENCRYPTED_SUBMIT", "NativeInput.OPEN", "NativeInput.OPEN", "NativeInput.COPY_FROM_INPUT_BOX",
                "NativeInput.COPY_TO_INPUT_BOX", "NativeInput.SUBMIT", "NativeInput.SET_TEXT"};
    }

    public CommandItem(final Display2 owner) {
        this.owner = owner;
    }

    public CommandItem(final int width, final int height, final Display2 owner) {
        super(width, height);
        this.owner = owner;
    }

    /**
     * Replaces all three command arrays with fresh ones of length n, so every slot has id 0, type
     * 0 and null data. Old entries are lost unless the caller copies them first, as the
     * incremental path in readProperties does.
     */
    private void allocate(final int n) {
        this.itemCommandTypes = new byte[n];
        this.itemCommandIds = new short[n];
        this.itemCommandData = new byte[n][];
    }

    /**
     * A nonzero focusId is looked up as a child id and focused. The item becomes active
     * whenever some child holds focus, including focus kept from before.
     */
    public final void readFrom(final DataBuffer buffer) {
        // The superclass reads the children first, so findById below can resolve focusId.
        super.readFrom(buffer);
        this.readProperties(buffer);
        if (this.focusId != 0) {
            final Component child = this.findById(this.focusId);
            if (child != null) {
                ComponentContainer.linkFocusChain(child);
            }
        }
        if (this.getFocusedChild() != null) {
            this.setActive(true);
        }
    }

    /**
     * Applies a single command entry between arrangeBackward and arrangeForward. The byte read is
     * the table slot given to readItemCommand, and when it equals 3 a full properties block
     * follows as well.
     */
    public final void readCommandUpdate(final DataBuffer buffer) {
        this.arrangeBackward();
        final int read = buffer.readByte();
        this.readItemCommand(buffer, read);
        if (read == 3) {
            this.readProperties(buffer);
        }
        this.arrangeForward();
        this.setActive(true);
    }

    public final int getY() {
        return this.y;
    }

    /**
     * Counts slots, including ones no entry has written yet; 0 when no table has been allocated.
     */
    private int commandCount() {
        return (this.itemCommandIds == null) ? 0 : this.itemCommandIds.length;
    }

    public final short getLayoutPriority() {
        return this.layoutPriority;
    }

    public final byte[] getExtraTypes() {
        return this.extraTypes;
    }

    public final String[] getExtraStrings() {
        return this.extraStrings;
    }

    public final Display2 getOwner() {
        return this.owner;
    }

    public final boolean handleKeyPress(final int keyCode) {
        boolean b = false;
        try {
            // A binding for key code 0 is tried first on every press, before the superclass and
            // before the binding for keyCode. An exception is logged and leaves b at its last value.
            if (this.handleIndexedKey(0)) {
                b = true;
            }
			if (!b) {
				b = super.handleKeyPress(keyCode);
			}
			if (!b) {
				b = this.handleIndexedKey(keyCode);
			}
        }
        catch (Exception ex) {
            this.owner.errorSink.logException((short)52, null, ex);
        }
        return b;
    }

    public final boolean keyHeld(final int keyCode) {
        boolean b;
        // Every alt entry matching keyCode fires its command. The value returned comes from the
        // lowest-index match.
        if ((b = super.keyHeld(keyCode)) || this.altKeyCodes == null) {
            return b;
        }
        // The loop does not stop at the first match, so every matching alt entry fires.
        int i = this.altKeyCodes.length;
        while (--i >= 0) {
            if (this.altKeyCodes[i] == keyCode) {
                b = this.fireCommand(this.altKeyTargets[i]);
            }
        }
        return b;
    }

    /**
     * Passes zero horizontal distance, so the swipe branch in scroll can never trigger; n2 is the
     * repeat count.
     */
    public final void scrollVertically(final int n, final int n2) {
        this.scroll(n, 0, 0, n2);
    }

    /**
     * n is the vertical step, n2 and n3 are the horizontal and cross distances, and n4 is the
     * repeat count.
     */
    public final void scroll(final int n, final int n2, int n3, final int n4) {
        final int abs;
        // A swipe counts only when the horizontal distance beats the cross distance and a quarter
        // of the width. Example: width 240, n2 = -80, n3 = 10: 80 > 10 and 80 > 60, so direction
        // type 2 is looked up.
        if ((abs = Math.abs(n2)) > Math.abs(n3) && abs > this.getWidth() / 4) {
            final int n5 = (n2 > 0) ? 1 : 2;
			short n6 = 0;
			if (this.directionTypes != null) {
				int i = this.directionTypes.length;
				// Searches from the end, so the highest-index entry for a direction wins.
				while (--i >= 0) {
					if (this.directionTypes[i] == n5) {
						n6 = this.directionCommands[i];
						break;
					}
				}
			}
            // A bound swipe fires and returns, skipping the vertical scroll; an unbound one falls
            // through to it.
            if (n6 != 0) {
                this.fireCommand(n6);
                return;
            }
        }
        // n equal to 0 means there is no vertical movement to repeat.
        if (n != 0) {
            final ComponentContainer focusedContainer = this.getFocusedContainer();
            int j = n4;
            // The vertical step is repeated n4 times. Positive n scrolls down and negative n up.
            while (--j >= 0) {
                if (n > 0) {
                    focusedContainer.scrollDown(n, false);
                }
                else {
                    focusedContainer.scrollUp(-n, false);
                }
            }
        }
    }

    public final void focusAt(final int n, final int n2) {
        final Component child;
        // When the point hits no child and getChildAt returns the item itself, focus is left
        // unchanged; otherwise the child's parent is asked to focus it.
        if ((child = this.getChildAt(n, n2)) != this) {
            child.parent.requestFocus(child);
        }
    }

    public final void activateAt(final int pointX, final int pointY, final boolean dragged) {
        final Component childAt = this.getChildAt(pointX, pointY);
        // The child under the point gets the first chance. Dragged activations end here whatever
        // the result.
        boolean handled = childAt.activate(dragged);
        if (!dragged && !handled) {
            short action;
			if ((action = this.getActionAt(pointX, pointY)) != 0) {
				handled = this.fireCommand(action);
			}
			// Focus is reset when neither the child nor an action at the point handled the tap.
			if (!handled) {
				this.resetFocus();
			}
        }
    }

    public final boolean isInteractive() {
        return this.interactive;
    }

    public final boolean isOnScreen() {
        return this.owner.isVisible(this);
    }

    public final boolean isPersistent() {
        return this.persistent;
    }

    public final boolean isClipped() {
        return this.clipped;
    }

    /**
     * Repeats are accepted for the superclass's keys and the alt key codes; plain keyCodes
     * bindings are not checked here.
     */
    public final boolean acceptsRepeat(final int n) {
        if (super.acceptsRepeat(n)) {
            return true;
        }
        if (this.altKeyCodes != null) {
            int i = this.altKeyCodes.length;
            while (--i >= 0) {
                if (n == this.altKeyCodes[i]) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final void fireDefaultCommand() {
        if (this.defaultCommand != 0) {
            this.fireCommand(this.defaultCommand);
        }
    }

    public final void fireSecondaryCommand() {
        if (this.secondaryCommand != 0) {
            this.fireCommand(this.secondaryCommand);
        }
    }

    /**
     * When a tertiary command is bound, the default command (if any) fires first, then the
     * tertiary one; an unbound tertiary fires neither.
     */
    public final void fireTertiaryCommand() {
        if (this.tertiaryCommand != 0) {
            this.fireDefaultCommand();
            this.fireCommand(this.tertiaryCommand);
        }
    }

    public final void restoreView() {
        // The scroll is adjusted before the focused leaf scrolls into view, so its position is
        // measured against the updated offset.
        this.adjustScroll();
        this.getFocusedLeaf().scrollIntoView();
    }

    /**
     * Returns false, after logging, when the table is empty or the id is absent; otherwise it
     * returns handleCommand's result for the matching slot.
     */
    public final boolean fireCommand(final short command) {
        if (this.commandCount() == 0) {
            this.owner.errorSink.logMessage((short)3, (short)76, Integer.toString(command));
            return false;
        }
        int n2;
        int commandCount;
        // Searches from the last slot down, so a duplicate id resolves to the highest slot.
        for (n2 = -1, commandCount = this.commandCount(); --commandCount >= 0; ) {
            if (command == this.itemCommandIds[commandCount]) {
                n2 = commandCount;
                break;
            }
        }
        final int n3 = n2;
        if (n2 == -1) {
            this.owner.errorSink.logMessage((short)3, (short)76, "second case - " + command);
            return false;
        }
        return this.handleCommand(this.itemCommandTypes[n3], this.itemCommandData[n3]);
    }

    /**
     * Runs one command of type b with payload array and returns whether it was handled; types
     * without a case here go to the superclass.
     */
    public final boolean handleCommand(final byte b, final byte[] array) {
        boolean b2 = false;
        switch (b) {
            case 2:
			case 40: {
				final ByteBuffer byteBuffer = new ByteBuffer(array);
				// The payload holds two ints, read in order; type 40 is the same request with
				// encrypted set.
				final int int1 = byteBuffer.readInt();
				final int int2 = byteBuffer.readInt();
				final boolean b3 = b == 40;
				final ObjectList list = new ObjectList();
				final IntList list2 = new IntList();
				this.collectValues(list, list2, b3);
				boolean b5;
				boolean b6;
				// Interactive plus dynamic layout means the item exits before the request and
				// nothing is flushed; any other combination keeps the item and flushes after
				// sending.
				if (this.interactive && this.dynamicLayout) {
					b5 = true;
					b6 = false;
				}
				else {
					b5 = false;
					b6 = true;
				}
				this.notifyDispatch(int1, int2, b3, list, list2, b6, b5);
				b2 = true;
				break;
			}
            case 4:
                this.owner.exitItem(this);
                b2 = true;
                break;
			case 7: {
				// Four bytes form the key code as two big-endian shorts.
				final byte b7 = array[0];
				final byte b8 = array[1];
				final byte b9 = array[2];
				final byte b10 = array[3];
				// Example: bytes 0, 1, 0, 2 give 0x00010002. The mask keeps a negative low short
				// from filling the high half with sign bits.
				this.handleKeyPress((b7 << 8 | (b8 & 0xFF)) << 16 | ((b9 << 8 | (b10 & 0xFF)) & 0xFFFF));
				b2 = true;
				break;
			}
            case 28: {
                final ByteBuffer byteBuffer3 = new ByteBuffer(array);
                // The first payload byte is a nested command type, and the remaining bytes become
                // its payload for the owner's linked item. The command reports handled even when
                // no linked item exists.
                final byte b11 = byteBuffer3.readByte();
                final CommandItem commandItem3;
                if ((commandItem3 = this.owner.findLinked(this)) != null) {
                    commandItem3.handleCommand(b11, byteBuffer3.toArray());
                }
                b2 = true;
                break;
            }
            case 29: {
                final ByteBuffer byteBuffer4 = new ByteBuffer(array);
                // An int and a byte header precede the remaining bytes, which are passed on to the
                // owner unchanged.
                final int int3 = byteBuffer4.readInt();
                final byte byte1 = byteBuffer4.readByte();
                this.owner.dispatchCommand(this, int3, byte1, byteBuffer4.toArray());
                b2 = true;
                break;
            }
            case 31: {
                final ByteBuffer dataBuffer2 = new ByteBuffer(array);
                // Two booleans and five shorts are read in this order; the last short becomes a
                // Command bound to this item through Command.commandFor.
                final boolean boolean1 = dataBuffer2.readBoolean();
                final boolean boolean2 = dataBuffer2.readBoolean();
                final short short1 = dataBuffer2.readShort();
                final short short2 = dataBuffer2.readShort();
                final short short3 = dataBuffer2.readShort();
                final short short4 = dataBuffer2.readShort();
                final short short5 = dataBuffer2.readShort();
                final DataBuffer entry = this.owner.stateSink.getViewfinder();
				entry.configure(boolean1, boolean2, short1, short2, short3, short4, Command.commandFor(this, short5));
				b2 = true;
                break;
            }
            case 32:
                this.owner.stateSink.getViewfinder().reset();
                b2 = true;
                break;
            case 33: {
                // The single boolean in the payload becomes the viewfinder flag.
                final boolean boolean3 = new ByteBuffer(array).readBoolean();
                this.owner.stateSink.getViewfinder().setFlag(boolean3);
                b2 = true;
                break;
            }
            case 34: {
				final ByteBuffer dataBuffer6 = new ByteBuffer(array);
                // Reads an int, a string, an int and three shorts; each short is turned into a
                // Command bound to this item.
                final int int4 = dataBuffer6.readInt();
                final String string = dataBuffer6.readString();
				final int int5 = dataBuffer6.readInt();
				final short short6 = dataBuffer6.readShort();
				final short short7 = dataBuffer6.readShort();
				final short short8 = dataBuffer6.readShort();
				final DataBuffer entry2 = this.owner.stateSink.getViewfinder();
				entry2.update(int4, string, int5, Command.commandFor(this, short6), Command.commandFor(this, short7), Command.commandFor(this, short8));
				b2 = true;
                break;
            }
            case 41: {
				final ByteBuffer dataBuffer8 = new ByteBuffer(array);
                final String string2 = dataBuffer8.readString();
				final int unsignedShort = dataBuffer8.readUnsignedShort();
				final int int6 = dataBuffer8.readInt();
				final String string3 = dataBuffer8.readString();
				final String string4 = dataBuffer8.readString();
				final short short9 = dataBuffer8.readShort();
				final short short10 = dataBuffer8.readShort();
                // A failing submit is logged and the command reports not handled.
                try {
                    this.owner.eventSink.submit(string2, unsignedShort, int6, string3, Command.commandFor(this, short9), string4, Command.commandFor(this, short10));
                    b2 = true;
                }
                catch (Exception ex4) {
                    this.owner.errorSink.logException((short)59, null, ex4);
                }
                break;
            }
            case 42: {
                final TextItem textItem;
                // The payload is a short child id, cast to TextItem; an unknown id breaks with
                // false.
                if ((textItem = (TextItem)this.findById(ByteBuffer.decodeShort(array))) == null) {
				    break;
				}
				final DataBuffer eventSink2 = this.owner.eventSink;
				final String text = textItem.text;
				// Unescape: "\/" becomes a backslash, "\:" drops itself and the next character,
				// any other escape drops both characters.
				final StringBuffer sb = new StringBuffer(text.length());
				int n19 = 0;
				while (n19 < text.length()) {
				    final char char1;
				    // Example: a\/b\:xc\qd becomes a\bcd. A backslash in the last position has no
				    // partner and is kept as is.
				    if ((char1 = text.charAt(n19)) == '\\' && n19 < text.length() - 1) {
				        final char char2 = text.charAt(++n19);
				        if (char2 == '/') {
				            sb.append('\\');
				        }
				        else if (char2 == ':') {
				            ++n19;
				        }
					}
					else {
						sb.append(char1);
					}
					++n19;
				}
				eventSink2.setText(sb.toString());
				b2 = true;
				break;
            }
			case 43: {
                final TextItem textItem3;
                // The payload names the target TextItem as in type 42; with no match nothing
                // changes and false is returned.
                if ((textItem3 = (TextItem)this.findById(ByteBuffer.decodeShort(array))) == null) {
				    break;
				}
				final String selectionText = TextItem.selectionText(this.owner.eventSink.getInputText());
                textItem3.setText(selectionText);
				// The cursor goes to the end of the copied text before refresh and repaint.
				textItem3.setCursor(selectionText.length());
				textItem3.refresh();
                this.owner.repaint();
                b2 = true;
                break;
			}
            case 44: {
                final ByteBuffer dataBuffer10 = new ByteBuffer(array);
				// Reads an int, a flag byte and an int type. Flag bit 0x1 sets encrypted, 0x4
				// flush and 0x2 exit; the event sink's input text is the only value sent.
				final int int7 = dataBuffer10.readInt();
                final byte byte2 = dataBuffer10.readByte();
                final int int8 = dataBuffer10.readInt();
				final ObjectList list3;
				(list3 = new ObjectList()).add(this.owner.eventSink.getInputText());
				final IntList list4;
				(list4 = new IntList()).add(int8);
                this.notifyDispatch(0, int7, (byte2 & 0x1) != 0x0, list3, list4, (byte2 & 0x4) != 0x0, (byte2 & 0x2) != 0x0);
                b2 = true;
                break;
            }
            case 45: {
                // The payload is a single string handed to the event sink.
                final String string5 = new ByteBuffer(array).readString();
	            this.owner.eventSink.setText(string5);
	            b2 = true;
	            break;
            }
            default:
                b2 = super.handleCommand(b, array);
                break;
        }
        return b2;
    }

    /**
     * Starts from screenHeight and scans the owner's components after this one. Any component
     * straddling the current limit lowers it to that component's top, never below 0. Example:
     * screenHeight 320, this item y 100 and height 300 (bottom 400), a later component y 250 and
     * height 100: the limit becomes 250, so 250 is returned.
     */
    public final int getNextBoundaryY() {
        final int n = this.y + this.getHeight();
        final Display2 owner = this.owner;
		int n3 = owner.screenHeight;
		int n4 = owner.indexOf(this) + 1;
		// A start index of 0 skips the scan, and a limit of 0 ends it.
		while (n4 > 0 && n4 < owner.components.size && n3 > 0) {
			final CommandItem commandItem;
			if ((commandItem = owner.componentAt(n4++)).y + commandItem.getHeight() >= n3 && commandItem.y < n3) {
				n3 = Math.max(commandItem.y, 0);
			}
		}
        return Math.min(n, n3);
    }

    /**
     * Scans the owner's components after this one, starting from 0; a component covering the
     * current limit raises it to its bottom, capped at screenHeight. Example: this y -50 and a
     * later component y 0 height 60 give max(-50, 60) = 60.
     */
    public final int getPreviousBoundaryY() {
        final int n = this.y;
        final Display2 owner = this.owner;
		int n4 = 0;
		int n5 = owner.indexOf(this) + 1;
		while (n5 > 0 && n5 < owner.components.size && n4 < owner.screenHeight) {
			final CommandItem commandItem;
			final int n6;
			if ((n6 = (commandItem = owner.componentAt(n5++)).y + commandItem.getHeight()) > n4 && commandItem.y <= n4) {
				n4 = Math.min(owner.screenHeight, n6);
			}
		}
        return Math.max(n, n4);
    }

    protected final int toParentX(final int n) {
        return this.getLeft() + n;
    }

    /**
     * Subtracts scrollOffset because child coordinates are in scrolled content space.
     */
    protected final int toParentY(final int n) {
        return this.y + n - this.scrollOffset;
    }

    protected final CommandItem getRoot() {
        return this;
    }

    /**
     * Intentionally empty for the item itself; restoreView scrolls the focused leaf instead.
     */
    protected final void scrollIntoView() {
    }

    final DataBuffer getErrorSink() {
        return this.owner.errorSink;
    }

    final DataBuffer getStateSink() {
        return this.owner.stateSink;
    }

    final DataBuffer getWindowSink() {
        return this.owner.windowSink;
    }

    final DataBuffer getEventSink() {
        return this.owner.eventSink;
    }

    final void repaintBounds() {
        // Skipped while there is no owner; the height is narrowed to short before being passed on.
        if (this.owner != null) {
            this.owner.repaintArea(this.getLeft(), this.getTop(), this.getWidth(), (short)this.getHeight());
        }
    }

    /**
     * Repaints a rectangle given in this item's content, which is scrolled by scrollOffset.
     */
    final void repaintArea(final int left, final int top, final int width, final int height) {
        this.owner.repaintArea(this.getLeft() + left, this.getTop() + top - this.scrollOffset, width, height);
    }

    public final void drawOn(final Canvas canvas, final int[] array) {
        // The item paints from its own origin.
        super.paint(canvas, 0, 0, array);
    }

    public final void fireExtraCommand(final int n) {
        // An index at or past the end of extraIds, or a missing list, is logged instead of fired.
        if (this.extraIds != null && n < this.extraIds.length) {
            this.fireCommand(this.extraIds[n]);
            return;
        }
        this.owner.errorSink.logValue((short)2, (short)93, null, n);
    }

    /**
     * Reads one command record (id, type, payload) and stores it in slot n.
     */
    private void readItemCommand(final DataBuffer dataBuffer, final int n) {
        final short id = dataBuffer.readShort();
        final byte byte1 = dataBuffer.readByte();
        // A type outside payloadLengths throws, because its payload size cannot be known.
        if (byte1 < 0 || byte1 >= CommandItem.payloadLengths.length) {
            throw new IllegalArgumentException("command type " + byte1);
        }
        short n2;
        if ((n2 = CommandItem.payloadLengths[byte1]) == -1) {
            // A variable-length payload gives its size as an unsigned byte, so at most 255 bytes.
            n2 = (short)dataBuffer.readUnsignedByte();
        }
        byte[] itemCommandData = null;
        // A zero-length payload stores null data.
        if (n2 > 0) {
            itemCommandData = new byte[n2];
            dataBuffer.readBytes(itemCommandData);
        }
        // The full record is consumed before this check, so a missing table or out-of-range slot
        // drops the entry without shifting later reads.
        if (this.itemCommandIds == null || n < 0 || n >= this.itemCommandIds.length) {
            return;
        }
        this.itemCommandIds[n] = id;
        this.itemCommandTypes[n] = byte1;
        this.itemCommandData[n] = itemCommandData;
    }

    /**
     * The stream order is fixed: flags, focusId, key bindings, alt bindings, command table,
     * extras, directions, then four command shorts. Each counted block left at 0 keeps the
     * previous arrays.
     */
    private void readProperties(final DataBuffer dataBuffer) {
        final int flags = dataBuffer.readByte();
        this.focusId = dataBuffer.readShort();
        this.interactive = ((flags & 0x1) == 0x1);
        this.clipped = ((flags & 0x4) == 0x4);
        this.dynamicLayout = ((flags & 0x2) == 0x2);
        this.persistent = ((flags & 0x8) == 0x8);
		int unsignedByte2;
		if ((unsignedByte2 = dataBuffer.readUnsignedByte()) > 0) {
			this.keyCodes = new short[unsignedByte2];
			this.keyTargets = new short[unsignedByte2];
			int i = 0;
			while (i < unsignedByte2) {
				this.keyCodes[i] = dataBuffer.readShort();
				this.keyTargets[i] = dataBuffer.readShort();
				++i;
			}
		}
		int unsignedByte3;
		if ((unsignedByte3 = dataBuffer.readUnsignedByte()) > 0) {
			this.altKeyCodes = new short[unsignedByte3];
			this.altKeyTargets = new short[unsignedByte3];
			int i = 0;
			while (i < unsignedByte3) {
				this.altKeyCodes[i] = dataBuffer.readShort();
				this.altKeyTargets[i] = dataBuffer.readShort();
				++i;
			}
		}
        int unsignedShort;
        if ((flags & 0x10) == 0x10) {
            // Incremental update: grow the command tables and overwrite the listed entries.
            if ((unsignedShort = dataBuffer.readUnsignedShort()) > 0) {
                final int updateCount = dataBuffer.readShort();
				// A non-positive update count leaves the table unresized.
				if (updateCount > 0) {
					final short[] itemCommandIds = this.itemCommandIds;
					final byte[] itemCommandTypes = this.itemCommandTypes;
					final byte[][] itemCommandData = this.itemCommandData;
					this.allocate(unsignedShort);
					// Only the first min(old, new) entries survive. Example: 3 old entries resized
					// to 5 keeps entries 0 to 2, while 3 and 4 stay id 0, type 0 and null data
					// until an update writes them.
					// A first table (none before) starts empty.
					if (itemCommandIds != null) {
						final int min = Math.min(unsignedShort, itemCommandIds.length);
						System.arraycopy(itemCommandIds, 0, this.itemCommandIds, 0, min);
						System.arraycopy(itemCommandTypes, 0, this.itemCommandTypes, 0, min);
						System.arraycopy(itemCommandData, 0, this.itemCommandData, 0, min);
					}
					int n2 = 0;
					while (n2 < updateCount) {
						// The slot index comes from the stream; readItemCommand ignores indexes
						// outside the new table.
						this.readItemCommand(dataBuffer, dataBuffer.readShort());
						++n2;
					}
				}
            }
        }
		else if ((unsignedShort = dataBuffer.readUnsignedShort()) > 0) {
			this.allocate(unsignedShort);
			int n3 = 0;
			while (n3 < unsignedShort) {
				this.readItemCommand(dataBuffer, n3);
				++n3;
			}
		}
        int unsignedByte4;
		if ((unsignedByte4 = dataBuffer.readUnsignedByte()) > 0) {
			this.extraIds = new short[unsignedByte4];
			this.extraStrings = new String[unsignedByte4];
			this.extraTypes = new byte[unsignedByte4];
			int i = 0;
			while (i < unsignedByte4) {
				this.extraIds[i] = dataBuffer.readShort();
				this.extraTypes[i] = dataBuffer.readByte();
				this.extraStrings[i] = dataBuffer.readString();
				++i;
			}
		}
        int unsignedByte5;
		if ((unsignedByte5 = dataBuffer.readUnsignedByte()) > 0) {
			this.directionTypes = new byte[unsignedByte5];
			this.directionCommands = new short[unsignedByte5];
			int n4 = 0;
			while (n4 < unsignedByte5) {
				this.directionTypes[n4] = dataBuffer.readByte();
				this.directionCommands[n4] = dataBuffer.readShort();
				++n4;
			}
		}
        // The four trailing shorts are read on every call, whatever the counts before them.
        this.layoutPriority = dataBuffer.readShort();
        this.secondaryCommand = dataBuffer.readShort();
        this.defaultCommand = dataBuffer.readShort();
        this.tertiaryCommand = dataBuffer.readShort();
    }

    /**
     * Searches keyCodes from the end; the first match returns fireCommand's result, and no match
     * or no bindings returns false.
     */
    private boolean handleIndexedKey(final int n) {
        if (this.keyCodes != null) {
            int i = this.keyCodes.length;
            while (--i >= 0) {
                if (this.keyCodes[i] == n) {
                    return this.fireCommand(this.keyTargets[i]);
                }
            }
            return false;
        }
        return false;
    }

    /**
     * n3 is the upper 16 bits of the focused leaf's packedId, or 0 without focus. The owner
     * position is mapped through indexMap, and -1 is sent when this item is not among the owner's
     * components. Exiting happens before dispatch and flushing after.
     */
    private void notifyDispatch(final int n, final int n2, final boolean encrypted, final ObjectList values, final IntList types, final boolean flush, final boolean exit) {
        final Component focusedLeaf;
		final int n3;
		if ((focusedLeaf = this.getFocusedLeaf()) == null) {
			n3 = 0;
		} else {
			// The shift is arithmetic, so a negative packedId gives a negative value.
			n3 = focusedLeaf.packedId >> 16;
		}
		int i = -1;
		final Display2 display2 = this.owner;
		// Searches from the end of the owner's list, so the last occurrence of this item decides
		// the mapped position.
		for (int index = display2.components.size - 1; index >= 0; index--) {
			if (display2.componentAt(index) == this) {
				i = display2.indexMap.get(index);
				break;
			}
		}
        if (exit) {
            this.owner.exitItem(this);
        }
        this.owner.stateSink.sendRequest(i, n2, n, n3, values, types, encrypted);
        if (flush) {
            this.owner.flushUpdates();
        }
    }
}

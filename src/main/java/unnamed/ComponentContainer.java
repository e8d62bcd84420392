/*
 * Holds an ordered list of child components, builds them from a DataBuffer stream, stacks them
 * vertically, paints them shifted by a scroll offset, and routes keys and commands to a focused
 * child. addChild and readState keep focusedChild, firstFocusable, lastFocusable and maxExtent up
 * to date, and the focus-moving and scrolling code relies on those fields. Focus moves search the
 * child list for a neighbour. When a container has nowhere left to go it hands the move to its
 * parent, and the top container with no parent falls back to scroll commands. Scrolling moves the
 * screen pixels and repaints only the strip that becomes visible, either at once or in animated
 * steps.
 */
package unnamed;

public class ComponentContainer extends Component {
   /**
    * These one-byte payloads go with commands 20 and 21, whose handlers read the byte with
    * readBoolean to decide whether to animate; ONE_BYTE gives an animated scroll and ZERO_BYTES a
    * plain one.
    */
   private static final byte[] ZERO_BYTES = new byte[1];
   private static final byte[] ONE_BYTE = new byte[1];
   /**
    * Upper limit on how far one scroll call moves. readProperties overwrites it from the stream,
    * and setScrollDistance can change it.
    */
   private int scrollDistance = 1;
   private short animationSteps = 1;
   /**
    * How far the content is scrolled up inside this container. Painting, toParentY and repaintArea
    * subtract it, and hit tests add it back to turn screen points into content coordinates.
    */
   int scrollOffset = 0;
   /**
    * Only bits 8 and 16 are used: 8 stops backward focus entry from landing on the last child, and
    * 16 lets getScrollExtent count overflow past the clip.
    */
   private int flags = 0;
   private final ObjectList children = new ObjectList();
   /**
    * The child that sees keys and commands first. The focus-moving methods call equals on it and
    * setFocus notifies it, so they expect it to be set.
    */
   private Component focusedChild = null;
   private Component firstFocusable = null;
   private Component lastFocusable = null;
   /**
    * How far the children reach below this container's height, which is the largest scroll offset
    * plain scrolling allows. It never goes below zero because it starts at 0 and is only raised.
    */
   private int maxExtent = 0;

   public ComponentContainer() {
   }

   public ComponentContainer(int width, int height) {
      super(0, 0, width, height);
   }

   /**
    * Adds a child at its current y position without moving it, so callers set positions first or
    * call arrangeForward afterwards.
    */
   public final void addChild(Component child) {
      short extent;
      // size packs the width into the upper 16 bits and the height into the lower 16 bits
      if((extent = (short)(child.y + (short)child.size - (short)this.size)) > this.maxExtent) {
         this.maxExtent = extent;
      }

      if(child.isFocusable()) {
         if(this.firstFocusable == null) {
            // The first focusable child becomes both the start of the focus range and the initial
            // focus. Every later focusable child only moves lastFocusable.
            this.focusedChild = this.firstFocusable = child;
         }

         this.lastFocusable = child;
      }

      // The parent link must be set because coordinate translation, repaintArea and fireCommand
      // all walk up through it.
      child.parent = this;
      this.children.add(child);
   }

   /**
    * Each child adds its own entries to the shared lists in child order, so the list positions
    * follow the tree's order.
    */
   public final void collectValues(ObjectList values, IntList types, boolean encrypted) {
      int count = this.children.size;

      for(int i = 0; i < count; ++i) {
         ((Component)this.children.get(i)).collectValues(values, types, encrypted);
      }

   }

   /**
    * Treats each child's y as a gap below the previous child's bottom and turns it into an
    * absolute position. Children at y 5 (height 10) and y 3 (height 20) end up at 5 and 18. Nested
    * containers are laid out after they are placed.
    */
   public final void arrangeForward() {
      int offset = 0;

      for(int i = 0; i < this.children.size; ++i) {
         Component child;
         int newY = (child = (Component)this.children.get(i)).y + offset;
         child.y = (short)newY;
         offset = newY + (short)child.size;
         if(child instanceof ComponentContainer) {
            ((ComponentContainer)child).arrangeForward();
         }
      }

   }

   /**
    * Reverses arrangeForward: absolute positions 5 (height 10) and 18 go back to gaps 5 and 18 -
    * 15 = 3. Nested containers are converted too.
    */
   public final void arrangeBackward() {
      int offset = 0;

      for(int i = 0; i < this.children.size; ++i) {
         Component child;
         int oldY = (child = (Component)this.children.get(i)).y;
         child.y = (short)(oldY - offset);
         offset = oldY + (short)child.size;
         if(child instanceof ComponentContainer) {
            ((ComponentContainer)child).arrangeBackward();
         }
      }

   }

   /**
    * The properties must come first because readChildren expects the stream to be positioned at
    * the child count.
    */
   public void readFrom(DataBuffer buffer) {
      this.readProperties(buffer);
      this.readChildren(buffer);
   }

   /**
    * The first byte selects a child by index, and only a container child can take the rest of the
    * message. A bad index or a non-container child is logged, and the container is still activated
    * afterwards.
    */
   public final void handleChildMessage(DataBuffer buffer) {
      short index = buffer.readUnsignedByte();
      if(this.children.size > index) {
         Object child;
         if((child = this.children.get(index)) instanceof ComponentContainer) {
            ((ComponentContainer)child).readChildren(buffer);
         } else {
            this.getErrorSink().logError((short)3, (short)49);
         }
      } else {
         this.getErrorSink().logValue((short)3, (short)50, Integer.toString(index), this.children.size);
      }

      this.setActive(true);
   }

   /**
    * An id lives in the upper 16 bits of packedId, and id 0 never matches. The search is
    * depth-first in child order and stops at the first match.
    */
   public final Component findById(short id) {
      Component found = null;
      if(id == 0) {
         return null;
      } else if(this.packedId >> 16 == id) {
         return this;
      } else {
         for(int i = 0; i < this.children.size && found == null; ++i) {
            found = ((Component)this.children.get(i)).findById(id);
         }

         return found;
      }
   }

   /**
    * Follows focusedChild down through nested containers. It stops at the first non-container
    * child, or returns the deepest container when that container has no focused child.
    */
   public final Component getFocusedLeaf() {
      ComponentContainer container;
      for(container = this; container.focusedChild instanceof ComponentContainer; container = (ComponentContainer)container.focusedChild) {
         ;
      }

      return (Component)(container.focusedChild == null?container:container.focusedChild);
   }

   /**
    * Returns the focused leaf when the leaf is itself a container, otherwise the leaf's parent.
    */
   public final ComponentContainer getFocusedContainer() {
      Component leaf;
      return (ComponentContainer)((leaf = this.getFocusedLeaf()) instanceof ComponentContainer?leaf:leaf.parent);
   }

   /**
    * The focused child sees the key first. Otherwise a TextWidget child whose extra equals the key
    * code acts as a shortcut, and its action goes to fireCommand. A zero key or zero action disables
    * the shortcut.
    */
   public boolean handleKeyPress(int keyCode) {
      boolean handled = false;
      if(this.focusedChild != null) {
         handled = this.focusedChild.handleKeyPress(keyCode);
      }

      if(!handled) {
         int count = this.children.size;

         for(int i = 0; i < count; ++i) {
            Component child;
            if((child = (Component)this.children.get(i)) instanceof TextWidget) {
               short key = ((TextWidget)child).extra;
               short action = (short)child.action;
               if(key != 0 && key == keyCode && action != 0) {
                  // The first matching shortcut wins, and whatever fireCommand returns becomes the
                  // key result.
                  return this.fireCommand(action);
               }
            }
         }

         return false;
      } else {
         return handled;
      }
   }

   /**
    * Both held-key and repeat queries go to the focused child only. With no focused child they
    * report false.
    */
   public boolean keyHeld(int value) {
      return this.focusedChild != null?this.focusedChild.keyHeld(value):false;
   }

   public boolean acceptsRepeat(int value) {
      return this.focusedChild != null?this.focusedChild.acceptsRepeat(value):false;
   }

   /**
    * Tries the focused child first, then the base class, then this switch, and any unknown command
    * goes to the state sink. Commands 8 and 9 step through the list with wrapping, 10 and 11 move
    * spatially with animation and wrapping, and 23 and 24 move spatially without either.
    */
   public boolean handleCommand(byte command, byte[] data) {
      boolean handled = false;
      if(this.focusedChild != null) {
         handled = this.focusedChild.handleCommand(command, data);
      }

      if(!handled) {
         handled = super.handleCommand(command, data);
      }

      if(!handled) {
         switch(command) {
         case 8:
            // At the top container a failed list move becomes command 10. If that spatial move
            // also fails it becomes an animated scroll (20), so the key still does something.
            if(!(handled = this.moveFocusForward()) && this.parent == null) {
               handled = this.handleCommand((byte)10, ONE_BYTE);
            }
            break;
         case 9:
            if(!(handled = this.moveFocusBackward()) && this.parent == null) {
               handled = this.handleCommand((byte)11, ONE_BYTE);
            }
            break;
         case 10:
            if(!(handled = this.advanceFocusForward(true, true)) && this.parent == null) {
               handled = this.handleCommand((byte)20, ONE_BYTE);
            }
            break;
         case 11:
            if(!(handled = this.advanceFocusBackward(true, true)) && this.parent == null) {
               handled = this.handleCommand((byte)21, ONE_BYTE);
            }
            break;
         case 15:
            DataBuffer commands;
            // The payload is a run of 16-bit command codes, each fired in order. A trailing odd
            // byte is ignored, and the command counts as handled even when the payload is empty.
            for(commands = new ByteBuffer(data); commands.remaining() >= 2; this.fireCommand(commands.readShort())) {
               ;
            }

            handled = true;
            break;
         case 20:
            DataBuffer downData = new ByteBuffer(data);
            // Scrolls by at most scrollDistance; the first payload byte selects animation.
            handled = this.scrollDownBy(this.scrollDistance, downData.readBoolean());
            break;
         case 21:
            DataBuffer upData = new ByteBuffer(data);
            handled = this.scrollUpBy(this.scrollDistance, upData.readBoolean());
            break;
         case 22:
            DataBuffer update = new ByteBuffer(data);
            handled = false;
            // The layout is a mask byte, a 16-bit target id, then a string if bit 1 is set and an
            // int colour if bit 2 is set. The string is read even when the target is not a
            // TextWidget, so the colour after it is still read from the right place.
            byte mask = update.readByte();
            short targetId = update.readShort();
            if((mask & 1) == 1) {
               String text = update.readString();
               Component target;
               boolean textSet;
               if((target = this.findById(targetId)) instanceof TextWidget) {
                  ((TextWidget)target).setText(text);
                  target.repaint();
                  textSet = true;
               } else {
                  textSet = false;
               }

               // The text result is only the starting value; a colour update that finds any target
               // can still make the command handled.
               handled = textSet;
            }

            if((mask & 2) == 2) {
               int color = update.readInt();
               Component target;
               if((target = this.findById(targetId)) != null) {
                  target.color = color;
                  target.repaint();
                  handled = true;
               }
            }
            break;
         case 23:
            // This is the non-animated, non-wrapping version of 10 and 11. Its top-level fallback
            // sends ZERO_BYTES, so that scroll is not animated either.
            if(!(handled = this.advanceFocusForward(false, false)) && this.parent == null) {
               handled = this.handleCommand((byte)20, ZERO_BYTES);
            }
            break;
         case 24:
            if(!(handled = this.advanceFocusBackward(false, false)) && this.parent == null) {
               handled = this.handleCommand((byte)21, ZERO_BYTES);
            }
            break;
         case 26:
            DataBuffer forward;
            // The payload is a 16-bit child id, then a command byte, and the buffer's toArray
            // result becomes that child's data. An unknown id is logged and the command stays
            // unhandled.
            short childId = (forward = new ByteBuffer(data)).readShort();
            Component receiver;
            if((receiver = this.findById(childId)) == null) {
               this.getErrorSink().logMessage((short)3, (short)121, String.valueOf(childId));
               break;
            }

            handled = receiver.handleCommand(forward.readByte(), forward.toArray());
            break;
         default:
            // A null payload is replaced with an empty buffer, so the sink always gets a buffer.
            handled = this.getStateSink().handleCommand(command, data == null ? new ByteBuffer(0) : new ByteBuffer(data));
         }
      }

      return handled;
   }

   /**
    * Children are adjusted first. scrollUp then pulls this container back if scrollOffset
    * exceeds its extent.
    */
   public final void adjustScroll() {
      for(int i = 0; i < this.children.size; ++i) {
         Object child;
         if((child = this.children.get(i)) instanceof ComponentContainer) {
            ((ComponentContainer)child).adjustScroll();
         }
      }

      // The amount is how far scrollOffset exceeds the scroll extent. With offset 120 and extent
      // 100 it scrolls up by 20, and a zero or negative amount leaves everything as it is.
      this.scrollUp(this.scrollOffset - this.getScrollExtent(), true);
   }

   /**
    * The distance commands 20 and 21 scroll by (scrollDistance).
    */
   final void setScrollDistance(int scrollDistance) {
      this.scrollDistance = scrollDistance;
   }

   /**
    * The steps of an animated scroll (animationSteps; below 2, none).
    */
   final void setAnimationSteps(int animationSteps) {
      this.animationSteps = (short)animationSteps;
   }

   /**
    * Aims at the next sibling whose bottom lies lower, so scrolling can also bring part of what
    * follows into view.
    */
   public final void scrollToChildForward(Component child) {
      this.scrollToChild(child, this.findNextSibling(child), true);
   }

   /**
    * Aims at the previous sibling whose top lies higher.
    */
   public final void scrollToChildBackward(Component child) {
      this.scrollToChildEnd(child, this.findPrevSibling(child), true);
   }

   /**
    * A disabled focused child keeps its current active state.
    */
   public final void setActive(boolean active) {
      super.setActive(active);
      if(this.focusedChild != null && !this.focusedChild.isDisabled()) {
         this.focusedChild.setActive(active);
      }

   }

   /**
    * Each level adds its own x and passes the value up, building a screen coordinate.
    */
   protected int toParentX(int value) {
      return this.parent.toParentX(value + this.x);
   }

   protected int toParentY(int value) {
      // Subtracting scrollOffset maps content to where it is drawn. A child edge at 50 in a
      // container at y 10 scrolled by 30 becomes 30 in the parent's space.
      return this.parent.toParentY(value + this.y - this.scrollOffset);
   }

   /**
    * Offers the whole amount to this container, then to each ancestor in turn, until one moves. It
    * returns true straight away when the amount is zero or negative, and false only when the top
    * container cannot move either.
    */
   protected final boolean scrollDown(int amount, boolean animate) {
      for(ComponentContainer container = this; amount > 0 && !container.scrollDownBy(amount, animate); container = container.parent) {
         if(container.parent == null) {
            return false;
         }
      }

      return true;
   }

   protected final boolean scrollUp(int amount, boolean animate) {
      for(ComponentContainer container = this; amount > 0 && !container.scrollUpBy(amount, animate); container = container.parent) {
         if(container.parent == null) {
            return false;
         }
      }

      return true;
   }

   /**
    * A 16-bit count is followed by that many records, each starting with a type byte: 1
    * TextWidget, 2 nested container read recursively, 3 TextItem, 4 RotatingTable. Any other type
    * throws, and the children read before it stay added.
    */
   private void readChildren(DataBuffer buffer) {
      short count = buffer.readShort();

      for(int i = 0; i < count; ++i) {
         Component child;
         byte type;
         if((type = buffer.readByte()) == 4) {
            RotatingTable table;
            (table = new RotatingTable()).readFrom(buffer);
            child = table;
         } else if(type == 1) {
            TextWidget widget;
            (widget = new TextWidget()).readFrom(buffer);
            child = widget;
         } else if(type == 3) {
            TextItem item;
            (item = new TextItem()).readFrom(buffer);
            child = item;
         } else {
            if(type != 2) {
               throw new IllegalArgumentException(String.valueOf((new StringBuffer("MContainer:addComponent:Invalid component type:")).append(type)));
            }

            ComponentContainer container;
            (container = new ComponentContainer()).readFrom(buffer);
            child = container;
         }

         // Going through addChild sets the parent link, extent and focus range for each decoded
         // child.
         this.addChild(child);
      }

   }

   /**
    * Children are ticked from last to first.
    */
   public final void tick(int value) {
      int index = this.children.size;

      while(true) {
         --index;
         if(index < 0) {
            return;
         }

         ((Component)this.children.get(index)).tick(value);
      }
   }

   /**
    * Walks up from a component and makes each ancestor's focusedChild point at the next level down
    * on this path, wherever that level is focusable. No setFocusState calls are made, so no
    * component is told that focus changed.
    */
   static void linkFocusChain(Component component) {
      Component current = component;

      for(ComponentContainer container = component.parent; container != null; container = container.parent) {
         if(current.isFocusable()) {
            container.focusedChild = current;
         }

         current = container;
      }

   }

   /**
    * Mode 3 first reads this container's properties again. Then a count of (child index, mode
    * byte) pairs updates children in place. An index out of range is logged and stops the loop, so
    * the rest of the stream is left unread.
    */
   final void readState(DataBuffer buffer, byte mode) {
      if(mode == 3) {
         this.readProperties(buffer);
      }

      int count = buffer.readUnsignedShort();

      for(int i = 0; i < count; ++i) {
         int index = buffer.readUnsignedShort();
         if(index >= this.children.size) {
            this.getErrorSink().logValue((short)3, (short)50, Integer.toString(index), this.children.size);
            break;
         }

         byte childMode = buffer.readByte();
         ((Component)this.children.get(index)).readState(buffer, childMode);
      }

      // Recomputes extent and focus range using a running offset. With height 100 and children (y
      // 10, height 50) and (y 5, height 60), the extents are -40 and 60 + 5 + 60 - 100 = 25, so
      // maxExtent becomes 25.
      this.maxExtent = 0;
      int offset = 0;
      this.firstFocusable = null;

      for(int i = 0; i < this.children.size; ++i) {
         Component child = (Component)this.children.get(i);
         short extent;
         if((extent = (short)(offset + child.y + (short)child.size - (short)this.size)) > this.maxExtent) {
            this.maxExtent = extent;
         }

         offset += child.y + (short)child.size;
         if(child.isFocusable()) {
            if(this.firstFocusable == null) {
               this.firstFocusable = child;
            }

            // An existing focus is kept; only a container with no focused child takes its first
            // focusable one.
            if(this.focusedChild == null) {
               this.focusedChild = child;
            }

            this.lastFocusable = child;
         }
      }

      // Clamps the offset so it cannot point past the new content.
      if(this.scrollOffset > this.maxExtent) {
         this.scrollOffset = this.maxExtent;
      }

   }

   /**
    * Changes the point to content coordinates, then takes the first child in list order that
    * contains it and returns a nonzero action. The width comes from the upper half of size and the
    * height from the lower half.
    */
   final short getActionAt(int pointX, int pointY) {
      int localX = pointX - this.x;
      int localY = pointY - this.y + this.scrollOffset;

      for(int i = 0; i < this.children.size; ++i) {
         Component child;
         if(localX >= (child = (Component)this.children.get(i)).x && localY >= child.y && localX < child.x + (child.size >> 16) && localY < child.y + (short)child.size) {
            short action;
            if((action = child.getActionAt(localX, localY)) != 0) {
               return action;
            }
         }
      }

      return super.getActionAt(pointX, pointY);
   }

   /**
    * Only focusable children are hit-tested, and the search goes down into the hit child. This
    * container is returned when no child matches.
    */
   final Component getChildAt(int pointX, int pointY) {
      int localX = pointX - this.x;
      int localY = pointY - this.y + this.scrollOffset;

      for(int i = 0; i < this.children.size; ++i) {
         Component child;
         if((child = (Component)this.children.get(i)).isFocusable() && localX >= child.x && localY >= child.y && localX < child.x + (child.size >> 16) && localY < child.y + (short)child.size) {
            return child.getChildAt(localX, localY);
         }
      }

      return this;
   }

   /**
    * Moves focus to the nearest focusable child below. While this container still has another
    * focusable child after the current one, it handles the move itself. Otherwise the parent tries
    * first, and this container only acts if the parent fails or does not exist.
    */
   private boolean advanceFocusForward(boolean animate, boolean wrap) {
      boolean focusChanged = false;
      boolean scrolled = false;
      if(this.lastFocusable != this.firstFocusable && !this.focusedChild.equals(this.lastFocusable) || this.parent == null || !this.parent.advanceFocusForward(animate, wrap)) {
         Component current = this.focusedChild;
         // Wrapping is only allowed when neither this container nor any ancestor has anything to
         // scroll.
         boolean wrapAround = wrap && this.isAtStart();

         // first focusable child lying below the current one
         Component candidate = this.findNextFocusable(current);
         while(candidate != null && candidate.y <= current.y) {
            candidate = this.findNextFocusable(candidate);
         }

         // among the children on that row, take the one horizontally nearest
         Component best = null;
         while(candidate != null) {
            best = pickNearer(current, candidate, best);
            if((candidate = this.findNextFocusable(candidate)) == null || candidate.y > best.y) {
               break;
            }
         }

         Component target = best;
         if(target == null && wrapAround) {
            // Wraps by scanning from the first focusable child up to the current one and taking
            // the first whose horizontal range overlaps the current one.
            for(Component first = this.firstFocusable; first != current; first = this.findNextFocusable(first)) {
               if(overlaps(first, current)) {
                  target = first;
                  break;
               }
            }
         }

         if(target != null) {
            // A target whose top is below the visible area is refused, so the caller falls back to
            // scrolling instead of jumping focus off screen.
            if(target.y - this.scrollOffset > (short)this.size) {
               return false;
            }

            if(target.y > this.focusedChild.y) {
               scrolled = this.scrollToChild(target, this.findNextSibling(target), animate);
            }

            focusChanged = this.changeFocus(target, true);
         }

         if(!scrolled && !focusChanged) {
            return false;
         }
      }

      return true;
   }

   /**
    * Steps to the next focusable child in list order. At the last one it lets the parent move
    * first. It wraps to the first focusable child only when nothing in the chain can scroll, and
    * it gives up when the next child's top lies below the visible bottom.
    */
   final boolean moveFocusForward() {
      boolean focusChanged = false;
      boolean scrolled = false;
      Component target = null;
      if((this.lastFocusable == this.firstFocusable || this.focusedChild.equals(this.lastFocusable)) && this.parent != null && this.parent.moveFocusForward()) {
         return true;
      } else {
         if(this.lastFocusable != this.firstFocusable && (!this.focusedChild.equals(this.lastFocusable) || this.isAtStart())) {
            if(this.focusedChild.equals(this.lastFocusable)) {
               target = this.firstFocusable;
            } else if((target = this.findNextFocusable(this.focusedChild)).y - this.scrollOffset > (short)this.size) {
               return false;
            }
         }

         if(target != null) {
            // Scrolling aims at the focusable child after the target, so that one can come partly
            // into view too.
            scrolled = this.scrollToChild(target, this.findNextFocusable(target), true);
            focusChanged = this.changeFocus(target, true);
         }

         if(!scrolled && !focusChanged) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Mirrors moveFocusForward. At the first focusable child it lets the parent move first, and it
    * wraps to the last child only when nothing can scroll. It gives up when the previous child
    * lies wholly above the visible top.
    */
   private boolean moveFocusBackward() {
      boolean focusChanged = false;
      boolean scrolled = false;
      Component target = null;
      if((this.lastFocusable == this.firstFocusable || this.focusedChild.equals(this.firstFocusable)) && this.parent != null && this.parent.moveFocusBackward()) {
         return true;
      } else {
         if(this.lastFocusable != this.firstFocusable && (!this.focusedChild.equals(this.firstFocusable) || this.isAtStart())) {
            if(this.focusedChild.equals(this.firstFocusable)) {
               target = this.lastFocusable;
            } else if((target = this.findPrevFocusable(this.focusedChild)).y + (short)target.size - this.scrollOffset < 0) {
               return false;
            }
         }

         if(target != null) {
            scrolled = this.scrollToChildEnd(target, this.findPrevFocusable(target), true);
            focusChanged = this.changeFocus(target, false);
         }

         if(!scrolled && !focusChanged) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Mirrors advanceFocusForward, searching upward. It scrolls with scrollToChildEnd, and its wrap
    * scan starts from lastFocusable.
    */
   private boolean advanceFocusBackward(boolean animate, boolean wrap) {
      boolean focusChanged = false;
      boolean scrolled = false;
      if(this.lastFocusable != this.firstFocusable && !this.focusedChild.equals(this.firstFocusable) || this.parent == null || !this.parent.advanceFocusBackward(animate, wrap)) {
         Component current = this.focusedChild;
         boolean wrapAround = wrap && this.isAtStart();

         // first focusable child lying above the current one
         Component candidate = this.findPrevFocusable(current);
         while(candidate != null && candidate.y >= current.y) {
            candidate = this.findPrevFocusable(candidate);
         }

         // among the children on that row, take the one horizontally nearest
         Component best = null;
         while(candidate != null) {
            best = pickNearer(current, candidate, best);
            if((candidate = this.findPrevFocusable(candidate)) == null || candidate.y < best.y) {
               break;
            }
         }

         Component target = best;
         if(target == null && wrapAround) {
            for(Component last = this.lastFocusable; last != current; last = this.findPrevFocusable(last)) {
               if(overlaps(last, current)) {
                  target = last;
                  break;
               }
            }
         }

         if(target != null) {
            if(target.y + (short)target.size - this.scrollOffset < 0) {
               return false;
            }

            if(target.y < this.focusedChild.y) {
               scrolled = this.scrollToChildEnd(target, this.findPrevSibling(target), animate);
            }

            focusChanged = this.changeFocus(target, false);
         }

         if(!scrolled && !focusChanged) {
            return false;
         }
      }

      return true;
   }

   final Component getFocusedChild() {
      return this.focusedChild;
   }

   /**
    * With flag 16 the extent also covers how far this container's bottom goes past the clip, but
    * it is never less than maxExtent. For screen y 200, height 100 and clip bottom 280 the
    * overflow is 20, so the extent is maxExtent + 20.
    */
   private int getScrollExtent() {
      if(((this.flags & 16) != 0?1:0) != 0) {
         int overflow = this.getScreenY() + (short)this.size - this.getClipBottom();
         return Math.max(this.maxExtent, this.maxExtent + overflow);
      } else {
         return this.maxExtent;
      }
   }

   /**
    * Clips the requested rows to the visible part of the container and shifts them into parent
    * coordinates. For top 50, height 40, offset 30 and container height 100, the parent gets y +
    * 20 with height 40.
    */
   void repaintArea(int left, int top, int width, int height) {
      int visibleTop = Math.max(top - this.scrollOffset, 0);
      int visibleBottom = Math.min(top - this.scrollOffset + height, (short)this.size);
      this.parent.repaintArea(this.x + left, this.y + visibleTop, width, visibleBottom - visibleTop);
   }

   /**
    * Ancestors are focused first, through recursion up the parent chain, before the child takes
    * focus here.
    */
   final void requestFocus(Component child) {
      if(!this.hasFocus()) {
         this.parent.requestFocus(this);
      }

      if(child.isFocusable()) {
         this.setFocus(child, false);
      }

   }

   /**
    * Clips to its own bounds, paints the background and border, then paints the children shifted
    * up by scrollOffset. Each child is painted between save and restore. A failure in one child is
    * logged and the remaining children are still painted.
    */
   public final void paint(Canvas canvas, int offsetX, int offsetY, int[] context) {
      try {
         int left = this.x + offsetX;
         int top = this.y + offsetY;
         canvas.setClip(left, top, this.size >> 16, (short)this.size);
         this.paintBackground(canvas, offsetX, offsetY, context);
         this.paintBorder(canvas, offsetX, offsetY);

         for(int i = 0; i < this.children.size; ++i) {
            Component child = (Component)this.children.get(i);
            int childX = offsetX + this.x + child.x;
            int childY = offsetY + this.y - this.scrollOffset + child.y;
            int childWidth = child.size >> 16;
            short childHeight = (short)child.size;
            // only children intersecting the current clip are painted
            if(childY < canvas.clipBottom && childX < canvas.clipRight && childY + childHeight > canvas.clipTop && childX + childWidth > canvas.clipLeft) {
               try {
                  canvas.save();
                  child.paint(canvas, offsetX + this.x, offsetY + this.y - this.scrollOffset, context);
                  canvas.restore();
               } catch (Exception e) {
                  this.getErrorSink().logException((short)53, (String)null, e);
               }
            }
         }

      } catch (Exception e) {
         this.getErrorSink().logException((short)54, (String)null, e);
      }
   }

   /**
    * Commands bubble up unchanged, so a container cannot handle one itself here.
    */
   boolean fireCommand(short command) {
      return this.parent.fireCommand(command);
   }

   /**
    * Only children that at least partly overlap the visible vertical window get the call, and they
    * are visited from last to first.
    */
   public final void scrollTo(int value) {
      super.scrollTo(value);
      int index = this.children.size;

      while(true) {
         --index;
         if(index < 0) {
            return;
         }

         Component child = (Component)this.children.get(index);
         if(child.y - this.scrollOffset < (short)this.size && child.y + (short)child.size > this.scrollOffset) {
            child.scrollTo(value);
         }
      }
   }

   /**
    * When focus comes in backwards and flag 8 is clear, the last focusable child gets focus and
    * the offset moves so its bottom shows. For last y 180, height 30, container height 100 and
    * offset 50, the offset becomes 110. Otherwise the first child is focused and its top is
    * brought into view. The offset is set directly, without repainting.
    */
   final void setFocusState(boolean focused, boolean forward) {
      super.setFocusState(focused, forward);
      if(this.focusedChild != null) {
         if(focused) {
            if(!forward && (this.flags & 8) == 0) {
               this.setFocus(this.lastFocusable, forward);
               short height = (short)this.size;
               short lastHeight = (short)this.lastFocusable.size;
               if(this.lastFocusable.y + lastHeight > this.scrollOffset + height) {
                  this.scrollOffset = (short)(this.lastFocusable.y + lastHeight - height);
                  return;
               }
            } else {
               this.setFocus(this.firstFocusable, forward);
               if(this.firstFocusable.y < this.scrollOffset) {
                  this.scrollOffset = this.firstFocusable.y;
               }
            }
         } else {
            this.focusedChild.setFocusState(focused, forward);
         }

      }
   }

   /**
    * Reports true only when focus actually moved to a different child.
    */
   private boolean changeFocus(Component target, boolean forward) {
      boolean changed = false;
      if(!this.focusedChild.equals(target)) {
         this.setFocus(target, forward);
         changed = true;
      }

      return changed;
   }

   /**
    * True only when this container and every ancestor have scroll extent 0.
    */
   private boolean isAtStart() {
      if(this.parent == null) {
         return this.getScrollExtent() == 0;
      } else {
         return this.getScrollExtent() == 0 && this.parent.isAtStart();
      }
   }

   /**
    * Two components overlap when either one's left edge falls inside the other's width. For x 0
    * with width 50 and x 40, the result is true.
    */
   private static boolean overlaps(Component first, Component second) {
      return first.x >= second.x && first.x < second.x + (second.size >> 16) || second.x >= first.x && second.x < first.x + (first.size >> 16);
   }

   /**
    * Returns null when animationSteps is below 2, which callers treat as no animation. Distances under
    * four times animationSteps move 4 pixels per step; longer ones use animationSteps steps of the rounded-up
    * share. Steps fill from the end, so the remainder lands in the first entry. Distance 10 with
    * animationSteps 5 gives [2, 4, 4], and distance 47 gives [7, 10, 10, 10, 10].
    */
   private int[] splitSteps(int distance) {
      if(this.animationSteps < 2) {
         return null;
      } else {
         int count;
         int step;
         if(this.animationSteps << 2 > distance) {
            step = 4;
            count = (distance + 3) / 4;
         } else {
            step = (distance + this.animationSteps - 1) / this.animationSteps;
            count = this.animationSteps;
         }

         int[] steps = new int[count];

         while(true) {
            --count;
            if(count < 0) {
               return steps;
            }

            if(distance < step) {
               steps[count] = distance;
            } else {
               steps[count] = step;
            }

            distance -= step;
         }
      }
   }

   /**
    * Runs even for the same target when it has lost focus, so focus can be reasserted. The old
    * child is told it lost focus before the new child is told it gained it.
    */
   private void setFocus(Component target, boolean forward) {
      if(target != this.focusedChild || !this.focusedChild.hasFocus()) {
         this.focusedChild.setFocusState(false, forward);
         this.focusedChild = target;
         this.focusedChild.setFocusState(true, forward);
      }

   }

   /**
    * Fields are read in order: scrollDistance (16 bits), animationSteps (8 bits), then an options byte. Only
    * bits 8 and 16 are kept, and they are only ever set here.
    */
   private void readProperties(DataBuffer buffer) {
      // Base fields come first, then this class's fields, in stream order.
      super.readFrom(buffer);
      this.scrollDistance = buffer.readUnsignedShort();
      this.animationSteps = buffer.readUnsignedByte();
      byte options;
      if(((options = buffer.readByte()) & 8) != 0) {
         this.flags |= 8;
      }

      if((options & 16) != 0) {
         this.flags |= 16;
      }

   }

   private boolean scrollDownBy(int amount, boolean animate) {
      // The new offset is capped both by scrollDistance per call and by the scroll extent.
      short newOffset = (short)Math.min(this.scrollOffset + Math.min(amount, this.scrollDistance), this.getScrollExtent());
      int distance = newOffset - this.scrollOffset;
      if(distance > 0) {
         int left = this.toParentX(0);
         int[] steps = animate?this.splitSteps(distance):null;
         // The offset is updated before toParentY, so top is the new content top on screen,
         // clamped to the clip.
         this.scrollOffset = newOffset;
         int top = Math.max(this.toParentY(this.scrollOffset), this.getClipTop());
         Display2 display = this.getDisplay();
         int width = this.size >> 16;
         int span = this.getVisibleSpan(top);
         CommandItem root = this.getRoot();
         if(steps == null) {
            // Moves the visible pixels up by distance, then repaints only the newly exposed bottom
            // strip by painting the whole tree clipped to it. For top 40, span 200 and distance
            // 30, rows 70 to 240 move to 40 and rows 210 to 240 are repainted.
            display.canvas.copyAreaUp(left, top + distance, width, span - distance, distance);
            display.canvas.resetClip();
            display.canvas.setClip(left, top + span - distance, width, distance);
            root.paint(display.canvas, 0, 0, display.palette);
            display.flush();
         } else {
            // Memory is charged for the off-screen buffer at 4 bytes per pixel, plus a fixed
            // margin.
            display.memory.consumeMemory((width * distance << 2) + 15000);
            // the newly exposed rows are rendered off screen and revealed step by step
            Canvas buffer = new Canvas(width, distance, display.backgroundColor, display.canvasMode);
            // The translation puts screen row top + span - distance at buffer row 0, so the buffer
            // holds exactly the strip that will appear.
            root.paint(buffer, -left, -top - span + distance, display.palette);
            int offset = 0;

            for(int i = 0; i < steps.length; ++i) {
               int step = steps[i];
               display.canvas.copyAreaUp(left, top + step, width, span - step, step);
               display.canvas.resetClip();
               // Each step moves the image up by that step and draws the next step rows of the
               // buffer at the bottom. offset runs through the buffer from top to bottom.
               display.canvas.drawPixels(left, top + span - step, buffer.pixels, offset, width, step, false);
               offset += width * step;
               display.flush();
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private boolean scrollUpBy(int amount, boolean animate) {
      // A call normally moves at most scrollDistance. When scrollOffset is already past maxExtent, the
      // limit grows to cover the excess: offset 300, maxExtent 100 and scrollDistance 50 allow 200.
      int maxStep = Math.max(this.scrollDistance, this.scrollOffset - this.maxExtent);
      // The offset never drops below 0.
      short newOffset = (short)Math.max(this.scrollOffset - Math.min(amount, maxStep), 0);
      int distance = this.scrollOffset - newOffset;
      if(distance > 0) {
         int[] steps = animate?this.splitSteps(distance):null;
         int left = this.toParentX(0);
         this.scrollOffset = newOffset;
         int top = Math.max(this.toParentY(this.scrollOffset), this.getClipTop());
         Display2 display = this.getDisplay();
         int width = this.size >> 16;
         int span = this.getVisibleSpan(top);
         CommandItem root = this.getRoot();
         if(steps == null) {
            // Moves the pixels down and repaints the newly exposed strip at the top of the visible
            // area.
            display.canvas.copyAreaDown(left, top, width, span - distance, distance);
            display.canvas.resetClip();
            display.canvas.setClip(left, top, width, distance);
            root.paint(display.canvas, 0, 0, display.palette);
            display.flush();
         } else {
            display.memory.consumeMemory((width * distance << 2) + 15000);
            // the newly exposed rows are rendered off screen and revealed step by step
            Canvas buffer = new Canvas(width, distance, display.backgroundColor, display.canvasMode);
            // The buffer's row 0 lines up with screen row top, the first exposed row.
            root.paint(buffer, -left, -top, display.palette);
            int offset = width * distance;
            int index = steps.length;

            // Steps are taken in reverse and the buffer is read from its end. The bottom rows of
            // the strip are revealed first, so the top row appears last at position top.
            while(--index >= 0) {
               int step = steps[index];
               display.canvas.copyAreaDown(left, top, width, span - step, step);
               offset -= width * step;
               display.canvas.resetClip();
               display.canvas.drawPixels(left, top, buffer.pixels, offset, width, step, false);
               display.flush();
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Compares left-edge distances from the origin. On a tie the earlier best is kept, so the first
    * child found on that row wins.
    */
   private static Component pickNearer(Component origin, Component candidate, Component best) {
      return (Component)(best == null || Math.abs(candidate.x - origin.x) < Math.abs(best.x - origin.x)?candidate:best);
   }

   /**
    * Finds the nearest earlier child whose top is strictly above the given child's top, whether or
    * not it is focusable.
    */
   private Component findPrevSibling(Component child) {
      Component sibling;

      for(int i = this.children.indexOf(child) - 1; i >= 0; --i) {
         if((sibling = (Component)this.children.get(i)).y < child.y) {
            return sibling;
         }
      }

      return null;
   }

   /**
    * Finds the nearest later child whose bottom lies strictly below the given child's bottom.
    */
   private Component findNextSibling(Component child) {
      Component sibling;
      int count = this.children.size;

      for(int i = this.children.indexOf(child) + 1; i < count; ++i) {
         if((sibling = (Component)this.children.get(i)).y + (short)sibling.size > child.y + (short)child.size) {
            return sibling;
         }
      }

      return null;
   }

   /**
    * Returns the nearest later focusable child in list order, or null when the given child is null
    * or none follows.
    */
   private Component findNextFocusable(Component child) {
      Component sibling;
      if(child != null) {
         int count = this.children.size;

         for(int i = this.children.indexOf(child) + 1; i < count; ++i) {
            if((sibling = (Component)this.children.get(i)).isFocusable()) {
               return sibling;
            }
         }
      }

      return null;
   }

   private Component findPrevFocusable(Component child) {
      Component sibling;
      if(child != null) {
         for(int i = this.children.indexOf(child) - 1; i >= 0; --i) {
            if((sibling = (Component)this.children.get(i)).isFocusable()) {
               return sibling;
            }
         }
      }

      return null;
   }

   /**
    * Gives the visible height from top to whichever comes first, this container's bottom or the
    * clip bottom. For top 40, height 300 and clip bottom 240 it is 200.
    */
   private int getVisibleSpan(int top) {
      return Math.min(top + (short)this.size, this.getClipBottom()) - top;
   }

   /**
    * With no next sibling it brings the target's bottom to the clip bottom. Otherwise it takes the
    * smaller of the next sibling's overflow and the target's distance below the clip top, so the
    * target's top stays visible. Next bottom 300, clip bottom 240, target at 100 and clip top 20
    * give min(60, 80) = 60.
    */
   private boolean scrollToChild(Component target, Component next, boolean animate) {
      int amount;
      if(next == null) {
         amount = this.toParentY(target.y + (short)target.size) - this.getClipBottom();
      } else {
         amount = Math.min(next.getScreenY() + (short)next.size - this.getClipBottom(), target.getScreenY() - this.getClipTop());
      }

      return this.scrollDown(amount, animate);
   }

   /**
    * Mirrors scrollToChild for upward moves. It shows the previous sibling's top but never pushes
    * the target's bottom past the clip bottom.
    */
   private boolean scrollToChildEnd(Component target, Component previous, boolean animate) {
      int amount;
      if(previous == null) {
         amount = this.getClipTop() - this.toParentY(target.y);
      } else {
         int bottom = target.getScreenY() + (short)target.size;
         amount = Math.min(this.getClipTop() - previous.getScreenY(), this.getClipBottom() - bottom);
      }

      return this.scrollUp(amount, animate);
   }

   static {
      // The payload bytes are set once when the class loads and are never changed.
      ZERO_BYTES[0] = 0;
      ONE_BYTE[0] = 1;
   }
}

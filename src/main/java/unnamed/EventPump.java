/*
 * Runs a single-threaded event loop. Callers on any thread wrap input and other notices in Command
 * objects and post them to queue, and run() takes them one at a time and dispatches each by type
 * to handler, listener, resources, hideListener or the view. Timed commands sit in timers, kept
 * sorted by due time, and a due timer is taken before any queued command. The queue monitor guards
 * queue, timers and the key-repeat fields and is the monitor run() waits on, while stateLock
 * guards the three timestamps and idLock the id counter. setView must be called before run(),
 * which uses the view without a null check.
 */
package unnamed;

public final class EventPump implements DataBuffer, Runnable {
   /**
    * run() dereferences this on every pass, in the ticker step and at afterEvent, so it has to be
    * set before the loop starts.
    */
   public Display2 view;
   /**
    * Receives the storage-related commands (types 51 to 59) on the pump thread; it is not
    * null-checked before use.
    */
   public DataBuffer resources;
   /**
    * The loop keeps going while this is true; clearing it ends the loop once the current pass
    * finishes.
    */
   public boolean running;
   /**
    * Guards only idCounter, so handing out ids never contends with the queue monitor.
    */
   private final Object idLock;
   private int idCounter;
   /**
    * Gets all log commands and supplies the log level and version that decide whether a log call
    * is queued at all.
    */
   private final DataBuffer listener;
   private final DataBuffer handler;
   private final DataBuffer hideListener;
   private final DataBuffer wakeListener;
   /**
    * Guards hideTime, lastInputTime and showTime, which are written by callers and read through
    * the getters.
    */
   private final Object stateLock;
   /**
    * Holds pending commands in arrival order. Its monitor also guards timers, heldKey, keyTime and
    * repeatStart, and it is the object run() waits on.
    */
   private final ObjectList queue;
   /**
    * Kept in ascending dueTime order by schedule, so only the head ever has to be checked for
    * being due.
    */
   private final ObjectList timers;
   /**
    * Set by command 61; the next idle wait then lasts up to the long paused timeout instead of 150
    * ms.
    */
   private boolean paused;
   /**
    * Set when a paused wait begins; the first non-log event after it clears the flag and calls
    * wakeListener.resync().
    */
   private boolean flushing;
   /**
    * Zero means no key is held; a non-zero value makes run() consider posting repeat commands
    * after each pass.
    */
   private int heldKey;
   private long hideTime;
   /**
    * Time of the latest press or repeat of heldKey; repeats stop once it is more than 1500 ms old.
    */
   private long keyTime;
   /**
    * Repeat commands are posted only after more than 500 ms have passed since this time.
    */
   private long repeatStart;
   private long lastInputTime;
   private long showTime;

   public EventPump(DataBuffer listener, DataBuffer handler, DataBuffer hideListener, DataBuffer wakeListener) {
      this.view = null;
      this.resources = null;
      this.running = false;
      this.idLock = new Object();
      this.idCounter = 0;
      this.heldKey = 0;
      this.hideTime = 0L;
      this.repeatStart = 0L;
      this.lastInputTime = 0L;
      this.showTime = 0L;
      this.stateLock = new Object();
      this.queue = new ObjectList();
      this.timers = new ObjectList();
      this.listener = listener;
      this.handler = handler;
      this.hideListener = hideListener;
      this.wakeListener = wakeListener;
      // All three timestamps start at construction time, so elapsed-time checks always have a
      // baseline.
      long now = System.currentTimeMillis();
      this.lastInputTime = now;
      this.hideTime = now;
      this.showTime = now;
   }

   /**
    * Appends the command and wakes run() if it is waiting. notifyAll is called under the same
    * monitor run() waits on, so the wake-up cannot be lost.
    */
   public final void post(Command command) {
      synchronized(this.queue) {
         this.queue.add(command);
         this.queue.notifyAll();
      }
   }

   public final void queueSynced() {
      this.post(new Command(54));
   }

   public final void queueStoreNotReady() {
      this.post(new Command(56));
   }

   public final void queueData(long value, byte[] data, int number, byte flags) {
      this.post(new Command(value, data, number, flags));
   }

   public final void queueBlobRemoved(long value, int number, byte flags) {
      this.post(new Command(57, value, number, flags));
   }

   public final void queueBlobStored(long value, int number, byte flags) {
      this.post(new Command(53, value, number, flags));
   }

   public final void queueBlobMissing(long value, int number, byte flags) {
      this.post(new Command(52, value, number, flags));
   }

   public final void queueNotStored(int number, byte flags) {
      this.post(new Command(58, number, flags));
   }

   public final void queueBenchmark(int bytesRead, int bytesWritten, int readMillis, short blocksRead, short blocksWritten, int writeMillis) {
      this.post(new Command(bytesRead, bytesWritten, readMillis, blocksRead, blocksWritten, writeMillis));
   }

   /**
    * Searches only the timers list, not queue, and removes the first timer whose id matches. An id
    * of -1 is never looked up and gives false; nextId never returns -1.
    */
   public final boolean removeQueued(int id) {
      if (id != -1) {
         synchronized (this.queue) {
            int count = this.timers.size;

            for (int index = 0; index < count; ++index) {
               if (((Command)this.timers.get(index)).id == id) {
                  this.timers.removeAt(index);
                  return true;
               }
            }
         }
      }

      return false;
   }

   public final void queueConnecting() {
      this.post(new Command(1));
   }

   public final void queueOffline() {
      this.post(new Command(2));
   }

   public final void queueConnected() {
      this.post(new Command(3));
   }

   public final void queueHandshake() {
      this.post(new Command(7));
   }

   public final void queueNextStep(boolean first, boolean second) {
      this.post(new Command(first, second));
   }

   public final void queueCheckPeriodic() {
      this.post(new Command(41));
   }

   /**
    * Passes straight through to the listener's log level.
    */
   public final int getLevel() {
      return this.listener.getLogLevel();
   }

   public final long getHideTime() {
      synchronized (this.stateLock) {
         return this.hideTime;
      }
   }

   public final long getLastInputTime() {
      synchronized (this.stateLock) {
         return this.lastInputTime;
      }
   }

   public final long getShowTime() {
      synchronized (this.stateLock) {
         return this.showTime;
      }
   }

   /**
    * Passes straight through to the listener's version.
    */
   public final int getDepth() {
      return this.listener.getVersion();
   }

   public final void queueBlobCount(int count) {
      this.post(new Command(59, count));
   }

   /**
    * The time is recorded at once under stateLock, while hideListener.hideNotify() runs later on
    * the pump thread through command 33.
    */
   public final void hideNotify() {
      long now = System.currentTimeMillis();
      synchronized (this.stateLock) {
         this.hideTime = now;
      }

      this.post(new Command(33));
   }

   public final void queueRunnable(Runnable task) {
      this.post(new Command(task));
   }

   /**
    * Marks the key as held and sets both keyTime and repeatStart to now, so repeat commands start
    * only after 500 ms of holding. The nested post re-enters the queue monitor, which Java allows
    * because monitors are reentrant.
    */
   public final void keyPressed(int key) {
      long now = System.currentTimeMillis();
      this.setLastInputTime(now);
      synchronized (this.queue) {
         this.heldKey = key;
         this.repeatStart = now;
         this.keyTime = this.repeatStart;
         this.post(new Command(10, key));
      }
   }

   /**
    * Clearing heldKey stops run() from posting any more repeat commands.
    */
   public final void resetKeyState() {
      synchronized (this.queue) {
         this.heldKey = 0;
      }
   }

   /**
    * Config.settings[2] is parsed as an int, and Integer.parseInt throws NumberFormatException for
    * a non-numeric value. When it is non-zero, key 57 calls onHotKey and is still passed to
    * onKeyPress. When it is zero, key -10 calls onHotKey only, and every other key goes to
    * onKeyPress.
    */
   public final void keyRepeated(int key) {
      if (Integer.parseInt(Config.settings[2]) != 0) {
         if (key == 57) {
            Config.controller.onHotKey();
         }

         this.onKeyPress(key);
      } else if (key == -10) {
         Config.controller.onHotKey();
      } else {
         this.onKeyPress(key);
      }

      synchronized (this.queue) {
         // With no key held, repeatStart is set 501 ms in the past. For example, keyTime t gives
         // repeatStart t-501, so now-repeatStart is already over 500 and the next pass posts a
         // repeat at once.
         if (this.heldKey == 0) {
            this.heldKey = key;
            this.keyTime = System.currentTimeMillis();
            this.repeatStart = this.keyTime - 500L - 1L;
         } else if (key == this.heldKey) {
            this.keyTime = System.currentTimeMillis();
         } else {
            this.heldKey = 0;
         }
      }
   }

   /**
    * Wraps the number and source in one command for the pump thread.
    */
   public final void queueMessage(int number, DataBuffer source) {
      this.post(new Command(number, source));
   }

   /**
    * Counts as user input. Type 9 calls keyHeld on the view's focused item, if there is one.
    */
   public final void queueHold(int key) {
      this.setLastInputTime(System.currentTimeMillis());
      this.post(new Command(9, key));
   }

   /**
    * Drags are merged so that only the latest position is handled. Because only the tail is
    * checked, a drag followed by any other event is kept. Unlike a press, a drag does not update
    * lastInputTime.
    */
   public final void pointerDragged(int x, int y) {
      Command drag = new Command(14, x, y);
      synchronized (this.queue) {
         // a pending drag at the end of the queue is replaced by this one
         if (!this.queue.isEmpty() && ((Command)this.queue.get(this.queue.size - 1)).type == drag.type) {
            this.queue.removeAt(this.queue.size - 1);
         }

         this.queue.add(drag);
         this.queue.notifyAll();
      }
   }

   /**
    * Counts as user input. Type 12 resets the view's press and drag state.
    */
   public final void pointerPressed(int x, int y) {
      this.setLastInputTime(System.currentTimeMillis());
      this.post(new Command(12, x, y));
   }

   /**
    * A release does not update lastInputTime.
    */
   public final void pointerReleased(int x, int y) {
      this.post(new Command(13, x, y));
   }

   /**
    * Nothing is queued while the loop is paused or flushing. Both flags are read here without the
    * queue monitor.
    */
   public final void queueStartPage() {
      if (!this.paused && !this.flushing) {
         this.post(new Command(32));
      }

   }

   /**
    * When the log level is above zero the stack trace is printed directly, so error must be
    * non-null in that case. The command is queued when the log level or the version is at least 1.
    */
   public final void logException(short code, String message, Throwable error) {
      if (this.listener.getLogLevel() > 0) {
         error.printStackTrace();
      }

      if (1 <= Math.max(this.listener.getLogLevel(), this.listener.getVersion())) {
         this.post(new Command(code, message, error));
      }

   }

   /**
    * Queued only when level ≤ max(logLevel, version). For example, logLevel 0 and version 2 let
    * levels 0 to 2 through and drop level 3.
    */
   public final void logError(short level, short code) {
      if (level <= Math.max(this.listener.getLogLevel(), this.listener.getVersion())) {
         this.post(new Command(21, level, code, null, 0L));
      }

   }

   /**
    * Uses the same level filter as logError and is queued as type 22.
    */
   public final void logMessage(short level, short code, String message) {
      if (level <= Math.max(this.listener.getLogLevel(), this.listener.getVersion())) {
         this.post(new Command(22, level, code, message, 0L));
      }

   }

   /**
    * Uses the same level filter and is queued as type 23 with the extra long value.
    */
   public final void logValue(short level, short code, String message, long value) {
      if (level <= Math.max(this.listener.getLogLevel(), this.listener.getVersion())) {
         this.post(new Command(23, level, code, message, value));
      }

   }

   public final void queueMute(boolean flag) {
      this.post(new Command(flag));
   }

   /**
    * Loops on the calling thread until running is cleared. Each pass waits if there is nothing to
    * do, takes at most one command, dispatches it, then calls afterEvent and handles key repeat.
    * Any Throwable from a pass is logged and the loop goes on.
    */
   public final void run() {
      this.running = true;
      this.paused = false;
      this.flushing = false;

      while (this.running) {
         try {
            synchronized (this.queue) {
               // This is captured before the paused flag can be changed below, so the idle wait
               // length reflects the state at the start of the pass.
               boolean wasPaused = this.paused;
               long timeout;
               // If commands are queued there is no wait. Otherwise the wait is the smaller of the
               // time until the head timer and the idle wait. For example, a timer due in 40 ms
               // gives a 40 ms wait, while one due in 400 ms gives 150 ms when not paused.
               if (this.queue.isEmpty()) {
                  // while paused the loop sleeps for up to 30 days
                  long idleWait = wasPaused ? 2592000000L : 150L;
                  if (this.timers.isEmpty()) {
                     timeout = idleWait;
                  } else {
                     Command next;
                     if (!(next = (Command)this.timers.get(0)).isDue()) {
                        long now = System.currentTimeMillis();
                        timeout = Math.min(next.dueTime - now, idleWait);
                     } else {
                        timeout = 0L;
                     }
                  }
               } else {
                  timeout = 0L;
               }

               if (timeout > 0L) {
                  // A pause lasts for a single wait: paused is cleared and flushing is set, so the
                  // wake-up after it can call wakeListener.resync().
                  if (this.paused) {
                     this.flushing = true;
                     this.paused = false;
                  }

                  // The wait can end early when post, pointerDragged or schedule calls notifyAll,
                  // and the pass then picks up the new work.
                  this.queue.wait(timeout);
               }
            }

            // A due timer is taken before anything in queue, so timers are not starved by a busy
            // queue.
            Command event = this.dequeue();
            // While flushing, an empty pass or a log event (types 20 to 23) leaves the flag set.
            // The first other event clears it and calls resync before that event itself is
            // dispatched.
            if (this.flushing) {
               long wake;
               if (event == null) {
                  wake = 0L;
               } else {
                  switch (event.type) {
                     case 20:
                     case 21:
                     case 22:
                     case 23:
                        wake = 0L;
                        break;
                     default:
                        wake = 1L;
                  }
               }

               if (wake != 0L) {
                  this.flushing = false;
                  this.wakeListener.resync();
               }
            }

            // With nothing to handle, the pass advances the view's tickers. view must be set
            // before the loop runs, as it is not checked here or at afterEvent.
            if (event == null) {
               Display2 view;
               // Ticking runs only when tickEnabled is set and components is non-empty. It covers
               // the components from firstTicker() to the end, each getting currentTick().
               if ((view = this.view).tickEnabled && !view.components.isEmpty()) {
                  for (int index = view.firstTicker(); index < view.components.size; ++index) {
                     view.componentAt(index).tick(view.currentTick());
                  }
               }
            } else {
               // A failure in one dispatch is logged with code 91 and the event type as text.
               // afterEvent and key repeat still run for that pass.
               try {
                  switch (event.type) {
                     case 1:
                        this.handler.onConnecting();
                        break;
                     case 2:
                        this.handler.onOffline();
                        break;
                     case 3:
                        this.handler.onConnected();
                        break;
                     case 4:
                        this.handler.dispatch(event.secondInt, event.source);
                        break;
                     case 7:
                        this.handler.sendHandshake();
                        break;
                     case 8:
                        this.handler.tryNextStep(event.firstFlag, event.secondFlag);
                        break;
                     // Passes the held key to the focused item; nothing happens when there is no
                     // view or no focused item.
                     case 9:
                        if (this.view != null) {
                           Display2 view = this.view;
                           int key = event.intValue;
                           CommandItem focused;
                           if ((focused = view.currentItem()) != null) {
                              focused.keyHeld(key);
                           }
                        }
                        break;
                     case 10:
                        if (this.view != null) {
                           this.view.handleKey(event.intValue);
                        }
                        break;
                     // Repeat commands are posted by run() itself. Failures are logged through
                     // view.log with code 111 and do not reach the code 91 handler.
                     case 11:
                        if (this.view != null) {
                           Display2 view = this.view;
                           int key = event.intValue;
                           CommandItem focused;
                           if ((focused = view.currentItem()) != null) {
                              try {
                                 focused.handleKeyPress(key);
                              } catch (Exception failure) {
                                 view.log.logMessage((short)1, (short)111, failure.getMessage());
                              }
                           }
                        }
                        break;
                     // Records the press time, the start point and lastY, and clears any drag. The
                     // pressed item is chosen by y alone and told where the press landed.
                     case 12:
                        if (this.view != null) {
                           Display2 view = this.view;
                           int x = event.intValue;
                           int y = event.secondInt;
                           view.pressTime = System.currentTimeMillis();
                           view.lastY = y;
                           view.startY = y;
                           view.startX = x;
                           view.dragging = false;
                           view.dragSteps = 0;
                           view.pressedItem = view.itemAt(y);
                           if (view.pressedItem != null) {
                              view.pressedItem.focusAt(x, y);
                           }
                        }
                        break;
                     // The release acts only if the pointer is still over the pressed item. A drag
                     // held for at least 300 ms first scrolls by the distance moved since lastY.
                     // activateAt gets wasDragging so the item can tell a tap from a drag.
                     // dragging and pressedItem are always cleared, even when the pointer has left
                     // the item.
                     case 13:
                        if (this.view != null) {
                           Display2 view = this.view;
                           int x = event.intValue;
                           int y = event.secondInt;
                           if (view.pressedItem != null && view.pressedItem == view.itemAt(y)) {
                              boolean wasDragging = view.dragging;
                              if (view.dragging && System.currentTimeMillis() - view.pressTime >= 300L) {
                                 view.pressedItem.scrollVertically(view.lastY - y, 1);
                                 // a quick flick keeps scrolling by the average step
                                 if (System.currentTimeMillis() - view.pressTime < 500L) {
                                    // dragSteps is at least 1 before the division. For example,
                                    // startY 400, y 100 and 5 earlier steps give 6 steps and a
                                    // step of 50, so the item scrolls 50 with 3 and then 25 with
                                    // 6.
                                    view.dragSteps++;
                                    int step = (view.startY - y) / view.dragSteps;
                                    view.pressedItem.scrollVertically(step, view.dragSteps >> 1);
                                    view.pressedItem.scrollVertically(step >> 1, view.dragSteps);
                                 }
                                 view.lastY = y;
                              }
                              view.pressedItem.activateAt(x, y, wasDragging);
                           }
                           view.dragging = false;
                           view.pressedItem = null;
                        }
                        break;
                     // Dragging starts once movement on either axis exceeds dragThreshold, or
                     // screenHeight/60 when the threshold is not positive. For example, a height
                     // of 320 gives 5, so a 6-pixel move starts a drag. After that, every move
                     // counts.
                     case 14:
                        if (this.view != null) {
                           Display2 view = this.view;
                           int x = event.intValue;
                           int y = event.secondInt;
                           boolean moved;
                           if (view.dragging) {
                              moved = true;
                           } else {
                              int threshold = view.dragThreshold > 0 ? view.dragThreshold : view.screenHeight / 60;
                              view.dragging = Math.abs(y - view.startY) > threshold || Math.abs(x - view.startX) > threshold;
                              moved = view.dragging;
                           }
                           if (moved && view.pressedItem != null && view.pressedItem == view.itemAt(y)) {
                              // Passes the step since the last drag, then the total x and y
                              // offsets from the press point.
                              view.pressedItem.scroll(view.lastY - y, view.startX - x, view.startY - y, 1);
                              view.lastY = y;
                              view.dragSteps++;
                           }
                        }
                        break;
                     // Types 20 to 23 are the log commands queued by the log methods above, now
                     // handed to the listener on this thread.
                     case 20:
                        this.listener.logException(event.code, event.message, event.error);
                        break;
                     case 21:
                        this.listener.logError(event.level, event.code);
                        break;
                     case 22:
                        this.listener.logMessage(event.level, event.code, event.message);
                        break;
                     case 23:
                        this.listener.logValue(event.level, event.code, event.message, event.longValue);
                        break;
                     case 31:
                        // The target gets the command's own id, which schedule took from nextId
                        // and returned to its caller.
                        event.target.onTimer(event.id);
                        break;
                     case 32:
                        this.handler.requestStartPage();
                        break;
                     case 33:
                        this.hideListener.hideNotify();
                        break;
                     case 40:
                        event.task.run();
                        break;
                     case 41:
                        this.handler.checkPeriodic();
                        break;
                     case 51:
                        this.resources.queueData(event.longValue, event.data, event.intValue, event.byteValue);
                        break;
                     // The storage queue methods on this pump post these types, so calls from
                     // other threads reach resources on the pump thread.
                     case 52:
                        this.resources.queueBlobMissing(event.longValue, event.intValue, event.byteValue);
                        break;
                     case 53:
                        this.resources.queueBlobStored(event.longValue, event.intValue, event.byteValue);
                        break;
                     case 54:
                        this.resources.queueSynced();
                        break;
                     case 55:
                        this.resources.queueBenchmark(event.intValue, event.secondInt, event.thirdInt, event.code, event.level, event.fourthInt);
                        break;
                     case 56:
                        this.resources.queueStoreNotReady();
                        break;
                     case 57:
                        this.resources.queueBlobRemoved(event.longValue, event.intValue, event.byteValue);
                        break;
                     case 58:
                        this.resources.queueNotStored(event.intValue, event.byteValue);
                        break;
                     case 59:
                        this.resources.queueBlobCount(event.intValue);
                        break;
                     case 60:
                        if (this.view != null) {
                           this.view.setMuted(event.firstFlag);
                        }
                        break;
                     case 61:
                        // Takes effect at the next idle wait, where it turns into flushing.
                        this.paused = true;
                        break;
                     case 62:
                        // A command without a receiver is logged with code 71 instead of fired.
                        if (event.receiver != null) {
                           event.receiver.fireCommand(event.code);
                           break;
                        }
                        this.listener.logMessage((short)2, (short)71, "N");
                        break;
                     default:
                        // An unknown type is logged as a value with code 70.
                        this.listener.logValue((short)2, (short)70, null, event.type);
                        break;
                  }
               } catch (Exception failure) {
                  this.listener.logException((short)91, Integer.toString(event.type), failure);
               }
            }

            // Runs after every pass, including empty passes and passes whose dispatch failed.
            this.view.afterEvent();
            synchronized (this.queue) {
               // Each pass posts at most one repeat. Because the queued repeat keeps the queue
               // non-empty, the next pass starts without waiting.
               if (this.heldKey != 0) {
                  long now = System.currentTimeMillis();
                  Display2 view = this.view;
                  int key = this.heldKey;
                  CommandItem focused;
                  if (((focused = view.currentItem()) != null ? focused.acceptsRepeat(key) : false) && now - this.keyTime <= 1500L) {
                     if (now - this.repeatStart > 500L) {
                        this.post(new Command(11, this.heldKey));
                     }
                  } else {
                     // Repeating stops when there is no focused item, the item refuses repeats, or
                     // more than 1500 ms have passed since the last key activity.
                     this.heldKey = 0;
                  }
               }
            }
         } catch (Throwable failure) {
            // Any Throwable from the pass is logged with code 71, and a failure while logging is
            // swallowed so the loop survives.
            try {
               this.listener.logException((short)71, failure.toString(), failure);
            } catch (Throwable ignored) {
               ;
            }
         }
      }

   }

   /**
    * Schedules source.onTimer to run after delay milliseconds and returns the timer id, which
    * removeQueued accepts. notifyAll lets a waiting loop shorten its wait when the new timer is
    * due sooner.
    */
   public final int schedule(DataBuffer source, long delay) {
      long dueTime = System.currentTimeMillis() + delay;
      Command timer = new Command(source, dueTime, this.nextId());
      synchronized (this.queue) {
         if (this.timers.isEmpty()) {
            this.timers.add(timer);
         } else {
            int count = this.timers.size;

            int position;
            // Stops at the first timer due strictly later, so equal due times fire in scheduling
            // order. For example, [100, 200, 200, 300] with a new 200 gives position 3.
            for (position = 0; position < count && timer.dueTime >= ((Command)this.timers.get(position)).dueTime; ++position) {
               ;
            }

            // insert at the position that keeps the timers sorted by due time
            ObjectList list = this.timers;
            if (position >= 0 && position <= list.size) {
               if (list.size >= list.items.length) {
                  list.grow();
               }

               // Shifts the tail one slot right, from the end down to position, so no element is
               // overwritten before it is moved.
               for (int index = list.size; index > position; --index) {
                  list.items[index] = list.items[index - 1];
               }

               list.items[position] = timer;
               ++list.size;
            } else {
               throw new IndexOutOfBoundsException();
            }
         }

         this.queue.notifyAll();
      }

      return timer.id;
   }

   /**
    * Takes the head timer only if it is due, otherwise the oldest queued command, otherwise null,
    * all under the queue monitor.
    */
   private Command dequeue() {
      synchronized (this.queue) {
         return !this.timers.isEmpty() && ((Command)this.timers.get(0)).isDue() ? (Command)this.timers.removeAt(0) : (!this.queue.isEmpty() ? (Command)this.queue.removeAt(0) : null);
      }
   }

   private int nextId() {
      synchronized (this.idLock) {
         // After Integer.MAX_VALUE the counter wraps to 0 instead of going negative, so ids are
         // never negative.
         if (++this.idCounter < 0) {
            this.idCounter = 0;
         }

         return this.idCounter;
      }
   }

   /**
    * Left empty here; keyRepeated calls it for keys that are not hot keys.
    */
   void onKeyPress(int key) {
   }

   private void setLastInputTime(long time) {
      synchronized (this.stateLock) {
         this.lastInputTime = time;
      }
   }

   public final void setView(Display2 view) {
      this.view = view;
   }

   /**
    * Records the show time, then queues a PumpRunner, which calls setLayer(0) on the view from the
    * pump thread if a view is set.
    */
   public final void showNotify() {
      long now = System.currentTimeMillis();
      synchronized (this.stateLock) {
         this.showTime = now;
      }

      this.queueRunnable(new PumpRunner(this));
   }

   /**
    * Same as post, but also counts as user input for getLastInputTime.
    */
   public final void submit(Command command) {
      this.setLastInputTime(System.currentTimeMillis());
      this.post(command);
   }

   public final void onTimer(int value) {
   }
}

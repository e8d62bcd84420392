package unnamed;

/**
 * Runs on the pump thread and does nothing until a canvas is set.
 */
final class PumpRunner implements Runnable {
   private final EventPump owner;

   PumpRunner(EventPump owner) {
      this.owner = owner;
   }

   public final void run() {
      if (this.owner.canvas != null) {
         this.owner.canvas.setLayer(0);
      }

   }
}

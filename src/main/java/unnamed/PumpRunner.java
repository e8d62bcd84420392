package unnamed;

/**
 * Runs on the pump thread and does nothing until a view is set.
 */
final class PumpRunner implements Runnable {
   private final EventPump owner;

   PumpRunner(EventPump owner) {
      this.owner = owner;
   }

   public final void run() {
      if (this.owner.view != null) {
         this.owner.view.setLayer(0);
      }

   }
}

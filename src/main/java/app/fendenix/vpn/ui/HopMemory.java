/*
 * Keeps one process-wide int, shown, starting at 0, and its getter and setter both act on that
 * static field.
 */
package app.fendenix.vpn.ui;

public final class HopMemory {
   public static final int $stable = 0;
   public static volatile int shown;
   public static final HopMemory INSTANCE = new HopMemory();

   private HopMemory() {
   }

   public final int getShown() {
      return shown;
   }

   public final void setShown(int shown) {
      HopMemory.shown = shown;
   }
}

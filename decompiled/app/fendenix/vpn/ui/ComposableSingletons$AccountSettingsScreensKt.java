/*
 * Holds two shared function objects, each built once in the static initializer with its own fixed
 * integer key and a body that takes a composer and change bits and draws nothing. The getters
 * return those same instances on every call, so callers share them rather than creating new ones.
 */
package app.fendenix.vpn.ui;

import e5.a0_2;

public final class ComposableSingletons$AccountSettingsScreensKt {
   public static final ComposableSingletons$AccountSettingsScreensKt INSTANCE = new ComposableSingletons$AccountSettingsScreensKt();
   private static t5.e_2 lambda1;
   private static t5.e_2 lambda2;

   static {
      lambda1 = new a1.g_2(-168387802,
            (t5.e_2) (composer, changed) -> skipEmptyContent((s0.o_2) composer, ((Number) changed).intValue()), false);
      lambda2 = new a1.g_2(1007465517,
            (t5.e_2) (composer, changed) -> skipEmptyContentAlt((s0.o_2) composer, ((Number) changed).intValue()), false);
   }

   private static final a0_2 skipEmptyContent(s0.o_2 it, int $changed) {
      // Only the two low bits of $changed decide shouldRun: 2 gives false, while 0, 1 or 3 give
      // true; bit 0 is passed on separately as forceFlag.
      boolean shouldRun = ($changed & 3) != 2;
      int forceFlag = $changed & 1;
      s0.s_2 $composer = (s0.s_2) it;
      // The only call made after the check is U, and only when R returns false.
      if (!$composer.R(forceFlag, shouldRun)) {
         $composer.U();
      }

      return a0_2.a;
   }

   /**
    * Same steps as skipEmptyContent, so the two lambdas differ only by their key.
    */
   private static final a0_2 skipEmptyContentAlt(s0.o_2 it, int $changed) {
      boolean shouldRun = ($changed & 3) != 2;
      int forceFlag = $changed & 1;
      s0.s_2 $composer = (s0.s_2) it;
      if (!$composer.R(forceFlag, shouldRun)) {
         $composer.U();
      }

      return a0_2.a;
   }

   public final t5.e_2 getLambda$_168387802$FendeNix_app_release() {
      return lambda1;
   }

   public final t5.e_2 getLambda$1007465517$FendeNix_app_release() {
      return lambda2;
   }
}

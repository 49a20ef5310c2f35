/*
 * Builds one shared three-argument function that draws a "Favorites" section label when its check
 * passes, and otherwise calls U. The getter returns that single instance.
 */
package app.fendenix.vpn.ui;

import e5.a0_2;

public final class ComposableSingletons$LocationsScreenKt {
   public static final ComposableSingletons$LocationsScreenKt INSTANCE = new ComposableSingletons$LocationsScreenKt();
   private static t5.f_2 lambda1;

   static {
      lambda1 = new a1.g_2(1126927146,
            (t5.f_2) (scope, composer, changed) -> favoritesHeader((w.c_2) scope, (s0.o_2) composer, ((Number) changed).intValue()), false);
   }

   static final a0_2 favoritesHeader(w.c_2 $this$item, s0.o_2 it, int $changed) {
      // Throws if the scope receiver is null, before any bits are read.
      u5.j_2.e($this$item, "$this$item");
      // The mask 0x11 keeps bits 0 and 4, so 16 gives shouldRun false, while 17 gives true with
      // forceFlag 1.
      boolean shouldRun = ($changed & 0x11) != 16;
      int forceFlag = $changed & 1;
      s0.s_2 $composer = (s0.s_2) it;
      if ($composer.R(forceFlag, shouldRun)) {
         // The text and the trailing 54 and 4 are fixed literals, so every call draws the same
         // label.
         ComponentsKt.SectionLabel("Favorites",
               androidx.compose.foundation.layout.a_2.l(androidx.compose.foundation.layout.a_2.k(e1.m_2.b, 8, 0.0F,
               2), 0.0F, 12, 0.0F, 4, 5), false, $composer, 54, 4);
      } else {
         $composer.U();
      }

      return a0_2.a;
   }

   public final t5.f_2 getLambda$1126927146$FendeNix_app_release() {
      return lambda1;
   }
}

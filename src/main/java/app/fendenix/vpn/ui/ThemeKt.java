package app.fendenix.vpn.ui;

import android.content.res.Configuration;

import app.fendenix.vpn.R;
import app.fendenix.vpn.data.AppTheme;
import app.fendenix.vpn.data.ProviderFactory;

import e5.a0_2;

import l1.n_2;

import o2.m0_2;

import app.ui.s2_2;
import app.ui.t_2;

import s0.q1_2;
import s0.q2_2;
import s0.s1_2;

import s2.x_2;

/**
 * Holds the two fixed palettes, the Inter font family and LocalTheme. All are built once when the
 * class loads.
 */
public final class ThemeKt {
   private static final s2.j_2 Inter;
   private static final q1_2 LocalTheme;
   private static final HopTheme DarkTheme;
   private static final HopTheme LightTheme;

   static {
      long white = l1.r_2.c;
      // Dark surfaces are white at 6%, 10% and 9% alpha over the dark background, so they follow
      // whatever that background is.
      DarkTheme = new HopTheme(true, n_2.d(4279833379L), n_2.d(4280227881L), l1.r_2.b(white, 0.06F), l1.r_2.b(white, 0.1F), l1.r_2.b(white, 0.09F), n_2.d(4294964974L), n_2.d(4290030016L), n_2.d(4285621629L), n_2.d(4294931783L), n_2.d(4294938989L), n_2.d(4280622135L), n_2.d(4294964974L), n_2.d(4294947190L), n_2.d(4285320079L), n_2.d(4294077787L), null);
      // Light theme uses full white for bg2. Its border is a colour also used for text, at 10%
      // alpha.
      LightTheme = new HopTheme(false, n_2.d(4294964974L), n_2.d(4294503647L), l1.r_2.b(white, 0.85F), white, l1.r_2.b(n_2.d(4280622135L), 0.1F), n_2.d(4280622135L), n_2.d(4285621629L), n_2.d(4289306291L), n_2.d(4294931783L), n_2.d(4294938989L), n_2.d(4280622135L), n_2.d(4294964974L), n_2.d(4294947190L), n_2.d(4281245283L), n_2.d(4291380015L), null);
      // LocalTheme is built from this factory. provideDefaultTheme returns DarkTheme.
      ProviderFactory factory = new ProviderFactory(10);
      LocalTheme = new q2_2(factory);
      // All four weights (400, 500, 600, 700) come from the same variable font resource, so adding
      // a weight needs no new file.
      x_2[] fonts = new x_2[]{new x_2(R.font.inter_variable, s2.s_2.h, new s2.r_2(v1.c_2.t0(400))), new x_2(R.font.inter_variable, s2.s_2.i, new s2.r_2(v1.c_2.t0(500))), new x_2(R.font.inter_variable, s2.s_2.j, new s2.r_2(v1.c_2.t0(600))), new x_2(R.font.inter_variable, s2.s_2.k, new s2.r_2(v1.c_2.t0(700)))};
      Inter = new s2.m_2(f5.k_2.M(fonts));
   }

   /**
    * Applies the theme chosen by mode around content.
    */
   public static final void FendeNixTheme(AppTheme mode, t5.e_2 content, s0.o_2 $composer, int $changed) {
      u5.j_2.e(mode, "mode");
      u5.j_2.e(content, "content");
      s0.s_2 composer = (s0.s_2)$composer;
      composer.a0(1073514332);
      int $dirty = $changed;
      // Bits 1-2 record whether mode changed. Its ordinal is compared, so 4 means changed and 2
      // means unchanged.
      if (($changed & 6) == 0) {
         $dirty = composer.d(mode.ordinal()) ? ($changed | 4) : ($changed | 2);
      }

      // Bits 16/32 do the same for content: 32 means changed, 16 means unchanged.
      if (($changed & 48) == 0) {
         $dirty |= composer.h(content) ? 32 : 16;
      }

      // Work is skipped only when both arguments are unchanged (bits 2 and 16 set) and bit 0 is
      // clear, since 19 masks to 18.
      if (app.fendenix.vpn.R($dirty & 1, ($dirty & 19) != 18)) {
         boolean dark;
         switch(mode) {
         case System:
            composer.Z(855125969);
            // Android reports night mode in uiMode bits 0x30 (48), and 0x20 (32) means night. So
            // System follows the device setting.
            dark = (((Configuration)composer.j(e2.u0_2.a)).uiMode & 48) == 32;
            composer.p(false);
            break;
         case Dark:
            composer.Z(739148591);
            composer.p(false);
            dark = true;
            break;
         case Light:
            composer.Z(739179380);
            composer.p(false);
            dark = false;
            break;
         // Any mode other than the three listed throws instead of falling back to a theme.
         default:
            composer.Z(855124766);
            composer.p(false);
            throw new e5.f_2(0);
         }

         HopTheme theme = dark ? DarkTheme : LightTheme;
         // The dark scheme is filled in field by field, and slots the palette lacks take r0.d_2
         // defaults. The light scheme takes the same theme colours through t_2.e.
         p0.s_2 colors = dark ? new p0.s_2(theme.getAccent_0d7_KjU(), theme.getInk_0d7_KjU(), r0.d_2.s, r0.d_2.g, r0.d_2.c, theme.getTail_0d7_KjU(), r0.d_2.j, r0.d_2.w, r0.d_2.k, r0.d_2.G, r0.d_2.n, r0.d_2.H, r0.d_2.o, theme.getBg_0d7_KjU(), theme.getText_0d7_KjU(), theme.getBg_0d7_KjU(), theme.getText_0d7_KjU(), theme.getBg2_0d7_KjU(), theme.getText2_0d7_KjU(), theme.getAccent_0d7_KjU(), r0.d_2.d, r0.d_2.b, theme.getDanger_0d7_KjU(), r0.d_2.e, r0.d_2.a, r0.d_2.f, theme.getBorder_0d7_KjU(), r0.d_2.r, r0.d_2.v, r0.d_2.z, r0.d_2.F, r0.d_2.A, r0.d_2.B, r0.d_2.C, r0.d_2.D, r0.d_2.E, r0.d_2.t, r0.d_2.u, r0.d_2.h, r0.d_2.i, r0.d_2.x, r0.d_2.y, r0.d_2.l, r0.d_2.m, r0.d_2.I, r0.d_2.J, r0.d_2.p, r0.d_2.q) : t_2.e(theme.getAccent_0d7_KjU(), theme.getInk_0d7_KjU(), theme.getTail_0d7_KjU(), theme.getBg_0d7_KjU(), theme.getText_0d7_KjU(), theme.getBg_0d7_KjU(), theme.getText_0d7_KjU(), theme.getBg2_0d7_KjU(), theme.getText2_0d7_KjU(), theme.getDanger_0d7_KjU(), theme.getBorder_0d7_KjU(), -71819300);

         // Body style carries only the text colour and Inter, and every heading below is derived
         // from it.
         m0_2 typography = new m0_2(theme.getText_0d7_KjU(), 0L, null, Inter, 0L, 0, 0L, 16777182);
         s0.b_2.a(LocalTheme.a(theme), a1.m_2.d(334027804, new ThemeContentLambda(colors, typography, content, 0), composer), composer, 56);
      } else {
         composer.U();
      }

      // Stores the original mode, content and $changed, so a later rerun calls FendeNixTheme with
      // the same arguments.
      s1_2 scope = composer.t();
      if (scope != null) {
         scope.d = new a1.c_2($changed, 4, mode, content);
      }

   }

   private static final a0_2 FendeNixTheme$lambda$0(p0.s_2 colors, m0_2 body, t5.e_2 content, s0.o_2 $composer, int $changed) {
      // $changed & 3 == 2 means nothing changed, so the body may be skipped.
      boolean shouldRun = ($changed & 3) != 2;
      s0.s_2 composer = (s0.s_2)$composer;
      if (app.fendenix.vpn.R($changed & 1, shouldRun)) {
         // Sizes run 28, 22, 16, 16, 14, 12, 14, 12, 11. Masks 16777209 and 16777213 differ by 4
         // exactly where a weight is passed rather than null.
         s2_2 typography = new s2_2(m0_2.a(body, e7.d_2.H(28), s2.s_2.k, null, 0L, 0L, null, 16777209), m0_2.a(body, e7.d_2.H(22), s2.s_2.k, null, 0L, 0L, null, 16777209), m0_2.a(body, e7.d_2.H(16), s2.s_2.j, null, 0L, 0L, null, 16777209), m0_2.a(body, e7.d_2.H(16), null, null, 0L, 0L, null, 16777213), m0_2.a(body, e7.d_2.H(14), null, null, 0L, 0L, null, 16777213), m0_2.a(body, e7.d_2.H(12), null, null, 0L, 0L, null, 16777213), m0_2.a(body, e7.d_2.H(14), s2.s_2.j, null, 0L, 0L, null, 16777209), m0_2.a(body, e7.d_2.H(12), s2.s_2.j, null, 0L, 0L, null, 16777209), m0_2.a(body, e7.d_2.H(11), s2.s_2.j, null, 0L, 0L, null, 16777209), 303);
         p0.k0_2.b(colors, null, typography, content, composer, 0);
      } else {
         composer.U();
      }

      return a0_2.a;
   }

   private static final a0_2 FendeNixTheme$lambda$1(AppTheme mode, t5.e_2 content, int $changed, s0.o_2 $composer, int $force) {
      // Bit 0 is forced on so the rerun does not skip.
      FendeNixTheme(mode, content, $composer, s0.b_2.t($changed | 1));
      return a0_2.a;
   }

   private static final HopTheme LocalTheme$lambda$0() {
      return DarkTheme;
   }

   public static HopTheme provideDefaultTheme() {
      return LocalTheme$lambda$0();
   }

   public static a0_2 restartFendeNixTheme(AppTheme mode, t5.e_2 content, int $changed, s0.o_2 $composer, int $force) {
      return FendeNixTheme$lambda$1(mode, content, $changed, $composer, $force);
   }

   public static a0_2 fendeNixThemeContent(p0.s_2 colors, m0_2 body, t5.e_2 content, s0.o_2 $composer, int $changed) {
      return FendeNixTheme$lambda$0(colors, body, content, $composer, $changed);
   }

   public static final HopTheme getDarkTheme() {
      return DarkTheme;
   }

   public static final HopTheme getLightTheme() {
      return LightTheme;
   }

   public static final s2.j_2 getInter() {
      return Inter;
   }

   public static void getInter$annotations() {
   }

   public static final q1_2 getLocalTheme() {
      return LocalTheme;
   }
}

/*
 * Holds four captured objects and an index that picks which composable call invoke makes with the
 * composer and changed arguments. Index 0 forwards all captures to deleteDialogContent and returns
 * its result. Index 1 and every other index call a function from another class with the captures,
 * then return the fixed value a0_2.a.
 */
package app.fendenix.vpn.ui;

import app.fendenix.vpn.data.AppStore;

import e1.p_2;

import e5.a0_2;

import f6.y_2;

import app.ui.c2_2;
import app.ui.s2_2;

import s0.a1_2;

import x.t_2;

/**
 * Field names fit only index 0. For index 1 they hold colors, shapes, typography and content. For
 * index 2 they hold provider, modifier, layout state and item provider.
 */
public final class ScreenLambda implements t5.e_2 {
   /**
    * The first constructor fixes this at 0, while the second stores any value, so every value
    * other than 0 or 1 runs the default branch.
    */
   public final int index;
   public final Object first;
   public final Object store;
   public final Object state;
   public final Object theme;

   public ScreenLambda(y_2 first, AppStore store, a1_2 state, HopTheme theme) {
      this.index = 0;
      this.first = first;
      this.store = store;
      this.state = state;
      this.theme = theme;
   }

   @Override
   public final Object invoke(Object rawComposer, Object rawChanged) {
      switch(this.index) {
      case 0:
         // Each cast throws ClassCastException if the captured fields do not have the types this
         // index expects.
         return AccountSettingsScreensKt.deleteDialogContent((y_2)this.first, (AppStore)this.store, (a1_2)this.state, (HopTheme)this.theme, (s0.o_2)rawComposer, (Integer)rawChanged);
      case 1: {
         p0.s_2 colors = (p0.s_2)this.first;
         c2_2 shapes = (c2_2)this.store;
         s2_2 typography = (s2_2)this.state;
         t5.e_2 content = (t5.e_2)this.theme;
         s0.o_2 composer = (s0.o_2)rawComposer;
         ((Integer)rawChanged).getClass();
         // The caller's changed value is only cast and then dropped, and the call gets s0.b_2.t(1)
         // in its place.
         p0.k0_2.b(colors, shapes, typography, content, composer, s0.b_2.t(1));
         return a0_2.a;
      }
      default: {
         t5.a_2 provider = (t5.a_2)this.first;
         p_2 modifier = (p_2)this.store;
         x.z_2 layoutState = (x.z_2)this.state;
         w.m_2 itemProvider = (w.m_2)this.theme;
         s0.o_2 composer = (s0.o_2)rawComposer;
         ((Integer)rawChanged).getClass();
         // As in case 1, the caller's changed flags are replaced by s0.b_2.t(1).
         t_2.a(provider, modifier, layoutState, itemProvider, composer, s0.b_2.t(1));
         return a0_2.a;
      }
      }
   }

   /**
    * Index is taken as given, and marker is not used.
    */
   public ScreenLambda(Object first, Object store, Object state, Object theme, int marker, int index) {
      // No range check is made here.
      this.index = index;
      this.first = first;
      this.store = store;
      this.state = state;
      this.theme = theme;
   }
}

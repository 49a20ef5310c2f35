/*
 * Maps an index to one zero-argument action on a single shared a1_2 state. Indexes 0 to 5 pass the
 * state to screen helper functions. Index 6 returns its Boolean value, and 7 to 9 return its y_2
 * value. Index 10 wraps the value in w.h_2, and any other index calls the t5.a_2 stored in it.
 */
package app.fendenix.vpn.ui;

import b2.y_2;

import s0.a1_2;

public final class ScreenValueSupplier implements t5.a_2 {
   public final int index;
   public final a1_2 state;

   /**
    * The parameter order is state first, then index.
    */
   public ScreenValueSupplier(a1_2 state, int index) {
      this.index = index;
      this.state = state;
   }

   @Override
   public final Object a() {
      switch(this.index) {
      case 0:
         return AccountSettingsScreensKt.dismissDeleteDialog(this.state);
      case 1:
         return AccountSettingsScreensKt.showDeleteDialog(this.state);
      case 2:
         return AccountSettingsScreensKt.hideDeleteDialog(this.state);
      case 3:
         return LocationsScreenKt.clearSearch(this.state);
      case 4:
         return RootScreenKt.showNumberEntry(this.state);
      case 5:
         return RootScreenKt.dismissNumberEntry(this.state);
      case 6: {
         Boolean value = (Boolean)this.state.getValue();
         // Unboxing means a null state value throws NullPointerException here instead of being
         // returned.
         value.booleanValue();
         return value;
      }
      case 7: {
         y_2 value = (y_2)this.state.getValue();
         // Cases 7, 8 and 9 run identical code. A null value passes the message to t.b_2.d and
         // then throws e5.f_2.
         if (value == null) {
            t.b_2.d("Required value was null.");
            throw new e5.f_2(0);
         }

         return value;
      }
      case 8: {
         y_2 value = (y_2)this.state.getValue();
         if (value == null) {
            t.b_2.d("Required value was null.");
            throw new e5.f_2(0);
         }

         return value;
      }
      case 9: {
         y_2 value = (y_2)this.state.getValue();
         if (value == null) {
            t.b_2.d("Required value was null.");
            throw new e5.f_2(0);
         }

         return value;
      }
      case 10:
         return new w.h_2((t5.c_2)this.state.getValue());
      // Index 11 and above, and any negative index, land here. The state must then hold a t5.a_2,
      // and the result of its a() is cast to w.j_2.
      default:
         return (w.j_2)((t5.a_2)this.state.getValue()).a();
      }
   }
}

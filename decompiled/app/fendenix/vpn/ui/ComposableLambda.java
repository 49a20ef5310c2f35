/*
 * Dispatches a three-argument call on index. Index 0 forwards to favoritesHeader. Any other value
 * measures o1 with the a field of o2, then returns scope.B built from the measured size and two
 * blocks.
 */
package app.fendenix.vpn.ui;

import b0.d2_2;

import b2.c1_2;
import b2.q0_2;
import b2.t0_2;

import o2.x_2;

public final class ComposableLambda implements t5.f_2 {
   public final int index;

   public ComposableLambda(int index) {
      this.index = index;
   }

   @Override
   public final Object b(Object o, Object o1, Object o2) {
      switch(this.index) {
      case 0:
         return ComposableSingletons$LocationsScreenKt.favoritesHeader((w.c_2)o, (s0.o_2)o1, (Integer)o2);
      default: {
         t0_2 scope = (t0_2)o;
         // measure the single child and place it via the placement block
         c1_2 placeable = ((q0_2)o1).b(((a3.a_2)o2).a);
         // The size passed to B comes straight from the measured child, so the result takes
         // exactly the child's dimensions.
         int width = placeable.d;
         int height = placeable.e;
         x_2 rulersBlock = new x_2(28);
         d2_2 placementBlock = new d2_2(placeable, 5);
         return scope.B(width, height, f5.u_2.d, rulersBlock, placementBlock);
      }
      }
   }
}

/*
 * Packs the arguments of one of two ComponentsKt functions so a later two-argument invoke can call
 * it. The Integer constructor sets index 0, and invoke then routes to pingGlyphContent. The String
 * constructor sets index 1, and invoke then routes to sectionLabelContent.
 */
package app.fendenix.vpn.ui;

import e1.p_2;

public final class ComponentLambda implements t5.e_2 {
   /**
    * Chooses the branch in invoke. It is fixed by which constructor ran and is never passed in by
    * the caller.
    */
   public final int index;
   public final Object first;
   public final boolean flag;
   public final Object second;
   public final int sizeA;
   public final int sizeB;

   public ComponentLambda(Integer first, boolean flag, l1.r_2 second, int sizeA, int sizeB) {
      this.index = 0;
      this.first = first;
      this.flag = flag;
      this.second = second;
      this.sizeA = sizeA;
      this.sizeB = sizeB;
   }

   @Override
   public final Object invoke(Object rawComposer, Object rawChanged) {
      // The casts of first and second hold only because index always matches the constructor that
      // stored them.
      switch(this.index) {
      case 0: {
         Integer value = (Integer)this.first;
         l1.r_2 color = (l1.r_2)this.second;
         s0.o_2 composer = (s0.o_2)rawComposer;
         int changed = (Integer)rawChanged;
         return ComponentsKt.pingGlyphContent(value, this.flag, color, this.sizeA, this.sizeB, composer, changed);
      }
      // Any index other than 0 ends up here. Note that flag moves to the third argument, after
      // modifier.
      default: {
         String label = (String)this.first;
         p_2 modifier = (p_2)this.second;
         s0.o_2 composer = (s0.o_2)rawComposer;
         int changed = (Integer)rawChanged;
         return ComponentsKt.sectionLabelContent(label, modifier, this.flag, this.sizeA, this.sizeB, composer, changed);
      }
      }
   }

   public ComponentLambda(String first, p_2 second, boolean flag, int sizeA, int sizeB) {
      this.index = 1;
      this.first = first;
      this.second = second;
      this.flag = flag;
      this.sizeA = sizeA;
      this.sizeB = sizeB;
   }
}

/*
 * One-argument draw callback in which p1 is always a draw scope. Kind 0 draws a sparkline from a
 * List payload at the stored offset. Any other kind calls n1.d_2.i with the offset only when the
 * a1_2 source's s or t state is true, and otherwise draws nothing.
 */
package app.fendenix.vpn.ui;

import b0.a1_2;

import e5.a0_2;

import java.util.List;

/**
 * Function adapter whose action is selected by {@code kind}.
 */
public final class ListItemCallback implements t5.c_2 {
    public final int kind;
    public final Object data;
    /**
     * This long is passed unchanged to whichever draw call the kind selects.
     */
    public final long offset;

    @Override
    public final Object invoke(Object p1) {
        switch (kind) {
            case 0:
                return ComponentsKt.sparklineCanvas((List) data, offset, (n1.d_2) p1);
            default:
                {
                    a1_2 source = (a1_2) data;
                    n1.d_2 drawScope = (n1.d_2) p1;
                    if ((Boolean) source.s.getValue() || (Boolean) source.t.getValue()) {
                        n1.d_2.i(drawScope, offset, 0L, 126);
                    }
                    return a0_2.a;
                }
        }
    }

    public ListItemCallback(Object data, long offset, int kind) {
        this.kind = kind;
        this.data = data;
        this.offset = offset;
    }

}

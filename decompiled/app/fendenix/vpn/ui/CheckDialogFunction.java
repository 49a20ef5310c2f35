/*
 * Two-argument callback that runs one of two actions chosen by kind. Kind 0 passes the stored
 * CheckRun and index to CheckDialogKt.recomposeDialog, treating p1 as the composer and p2 as the
 * change mask. Any other kind passes the stored modifier to b0.f_2.b and ignores p2. The
 * constructor used fixes kind, so each instance performs only one of the two actions.
 */
package app.fendenix.vpn.ui;

import e1.p_2;

import e5.a0_2;

/**
 * Function adapter whose action is selected by {@code kind}.
 */
public final class CheckDialogFunction implements t5.e_2 {
    public final int kind;
    public final Object target;
    public final int index;

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (kind) {
            case 0:
                {
                    CheckRun checkRun = (CheckRun) target;
                    s0.o_2 composer = (s0.o_2) p1;
                    int changed = (Integer) p2;
                    return CheckDialogKt.recomposeDialog(checkRun, index, composer, changed);
                }
            default:
                {
                    p_2 modifier = (p_2) target;
                    s0.o_2 composer = (s0.o_2) p1;
                    b0.f_2.b(modifier, composer, s0.b_2.t(1), index);
                    return a0_2.a;
                }
        }
    }

    /**
     * The middle int is not stored, and this constructor always yields kind 1.
     */
    public CheckDialogFunction(p_2 target, int unused, int index) {
        this.kind = 1;
        this.target = target;
        this.index = index;
    }

    public CheckDialogFunction(CheckRun checkRun, int index) {
        this.kind = 0;
        this.target = checkRun;
        this.index = index;
    }
}

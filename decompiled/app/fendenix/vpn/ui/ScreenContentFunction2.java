/*
 * Two-argument callback with two variants. Kind 0 renders a plan card from four strings, a flag, a
 * modifier and a callback. Kind 1 forwards three a1.g_2 contents, a fourth content function, a
 * flag and two callbacks to app.ui.a1_2.c. The untyped fields first to fourth and extra change
 * type with kind, and the constructor used fixes both kind and those types. Kind 1 always returns
 * unit, while kind 0 returns whatever renderPlanCard returns.
 */
package app.fendenix.vpn.ui;

import e1.p_2;

import e5.a0_2;

import app.ui.a1_2;

/**
 * Function adapter whose action is selected by {@code kind}.
 */
public final class ScreenContentFunction2 implements t5.e_2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final boolean flag;
    public final Object fourth;
    public final t5.a_2 callback;
    public final int flags;
    /**
     * Holds a modifier for kind 0 and a second t5.a_2 callback for kind 1.
     */
    public final Object extra;

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (kind) {
            case 0:
                {
                    String firstText = (String) first;
                    String secondText = (String) second;
                    String thirdText = (String) third;
                    String fourthText = (String) fourth;
                    p_2 modifier = (p_2) extra;
                    s0.o_2 composer = (s0.o_2) p1;
                    int changed = (Integer) p2;
                    // Kind 0 passes the stored flags and the caller's change mask as separate
                    // arguments.
                    return AccountSettingsScreensKt.renderPlanCard(firstText, secondText, thirdText, fourthText, flag, modifier, callback, flags, composer, changed);
                }
            default:
                {
                    a1.g_2 firstContent = (a1.g_2) first;
                    a1.g_2 secondContent = (a1.g_2) second;
                    a1.g_2 thirdContent = (a1.g_2) third;
                    t5.e_2 fourthContent = (t5.e_2) fourth;
                    t5.a_2 extraCallback = (t5.a_2) extra;
                    s0.o_2 composer = (s0.o_2) p1;
                    // Kind 1 ignores p2 and derives the mask from the stored flags with bit 0 set,
                    // e.g. flags 6 becomes 7 before s0.b_2.t.
                    int changed = s0.b_2.t(flags | 1);
                    a1_2.c(firstContent, secondContent, thirdContent, fourthContent, flag, callback, extraCallback, composer, changed);
                    return a0_2.a;
                }
        }
    }

    public ScreenContentFunction2(String first, String second, String third, String fourth, boolean flag, p_2 extra, t5.a_2 callback, int flags) {
        this.kind = 0;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.flag = flag;
        this.extra = extra;
        this.callback = callback;
        this.flags = flags;
    }

    public ScreenContentFunction2(a1.g_2 first, a1.g_2 second, a1.g_2 third, t5.e_2 fourth, boolean flag, t5.a_2 callback, t5.a_2 extra, int flags) {
        this.kind = 1;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.flag = flag;
        this.callback = callback;
        this.extra = extra;
        this.flags = flags;
    }
}

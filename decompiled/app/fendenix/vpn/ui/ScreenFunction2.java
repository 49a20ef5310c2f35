/*
 * Two-argument callback with five variants picked by kind. Kind 0 forwards its three captures to
 * ThemeKt.invokeFendeNixContent, and kinds 1 and 2 pass stored content to composable helpers. Kind
 * 3 tracks a node's position and reports coordinates, and the default scrolls by the gap between a
 * requested value and a running total. The meaning of p1 and p2 follows kind: composer and mask
 * for 0 to 2, coordinates and an offset for 3, a Float for the default.
 */
package app.fendenix.vpn.ui;

import b0.x0_2;

import e1.p_2;

import e5.a0_2;

import m0.w0_2;

import o2.m0_2;

import app.ui.a2_2;

import r.f1_2;
import r.k1_2;
import r.m1_2;

/**
 * Function adapter whose action is selected by {@code kind}.
 */
public final class ScreenFunction2 implements t5.e_2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (kind) {
            case 0:
                return ThemeKt.invokeFendeNixContent((p0.s_2) first, (m0_2) second, (t5.e_2) third, (s0.o_2) p1, (Integer) p2);
            case 1:
                {
                    p_2 modifier = (p_2) first;
                    w0_2 selectionState = (w0_2) second;
                    a1.g_2 content = (a1.g_2) third;
                    s0.o_2 composer = (s0.o_2) p1;
                    // Unlike kind 0, the caller's mask is ignored and a fixed 385 goes through
                    // s0.b_2.t.
                    x0_2.d(modifier, selectionState, content, composer, s0.b_2.t(385));
                    return a0_2.a;
                }
            case 2:
                {
                    t5.e_2 function = (t5.e_2) third;
                    a1.g_2 content = (a1.g_2) first;
                    u.o0_2 values = (u.o0_2) second;
                    s0.o_2 composer = (s0.o_2) p1;
                    // The caller's mask is ignored here too, and a fixed 1 goes through s0.b_2.t.
                    a2_2.b(function, content, values, composer, s0.b_2.t(1));
                    return a0_2.a;
                }
            case 3:
                {
                    f1_2 node = (f1_2) first;
                    u5.s_2 lastPosition = (u5.s_2) second;
                    u4.e_2 target = (u4.e_2) third;
                    x1.s_2 coordinates = (x1.s_2) p1;
                    k1.a_2 offset = (k1.a_2) p2;
                    long position = d2.g_2.w(node).a(0L);
                    // Shift the accumulated offset when the node has moved since the last call.
                    if (!k1.a_2.b(position, lastPosition.d)) {
                        long delta = k1.a_2.d(position, lastPosition.d);
                        node.A = k1.a_2.e(node.A, delta);
                    }
                    // lastPosition is overwritten on every call, so the next call compares against
                    // this position and not the first one.
                    lastPosition.d = position;
                    t6.p_2.d(target, coordinates, node.A);
                    h6.r_2 channel = node.x;
                    // The offset is sent only when the node has a channel, so a null x drops it
                    // silently.
                    if (channel != null) {
                        channel.m(new r.o_2(offset.a));
                    }
                    return a0_2.a;
                }
            default:
                {
                    u5.q_2 total = (u5.q_2) first;
                    m1_2 scroller = (m1_2) second;
                    k1_2 scope = (k1_2) third;
                    float value = (Float) p1;
                    // The requested step is the target value minus the total already consumed,
                    // e.g. a value of 30 with a total of 12 asks for 18.
                    long delta = scroller.h(scroller.d(value - total.d));
                    m1_2 inner = scope.a;
                    float consumed = scroller.d(scroller.g(inner.c(inner.k, delta, 1)));
                    // The total grows only by what the inner scroller reports as consumed, so a
                    // later call with the same target asks only for the remaining gap.
                    total.d += consumed;
                    return a0_2.a;
                }
        }
    }

    /**
     * Always builds kind 1, and the last int is not stored.
     */
    public ScreenFunction2(p_2 first, w0_2 second, a1.g_2 third, int unused) {
        this.kind = 1;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Always builds kind 2, and the last int is not stored.
     */
    public ScreenFunction2(t5.e_2 third, a1.g_2 first, u.o0_2 second, int unused) {
        this.kind = 2;
        this.third = third;
        this.first = first;
        this.second = second;
    }

    /**
     * Used for kind 0, kind 3 and the default, where the meaning of the three objects depends on
     * kind.
     */
    public ScreenFunction2(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}

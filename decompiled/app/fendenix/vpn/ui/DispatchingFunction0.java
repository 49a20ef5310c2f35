/*
 * Zero-argument callback that runs one of eight actions picked by kind. It holds up to three
 * captured objects in first, second and third. Kinds 0 to 3 forward settings actions to
 * AccountSettingsScreensKt. Kinds 4 to 7 and the default work on captured nodes, composers,
 * writers and state. The fields are set once by the constructors, and the casts in a() assume the
 * kind matches the objects passed in, otherwise they throw ClassCastException.
 */
package app.fendenix.vpn.ui;

import android.content.Context;

import app.fendenix.vpn.data.AppSettings;
import app.fendenix.vpn.data.AppStore;
import app.fendenix.vpn.data.AppTheme;
import app.fendenix.vpn.data.Protocol;

import d2.j1_2;

import e5.a0_2;

import f6.y_2;

import java.util.List;
import java.util.NoSuchElementException;

import k.x_2;

import r.w1_2;

import s0.a1_2;
import s0.c2_2;
import s0.g2;
import s0.p2_2;
import s0.x0_2;

/**
 * Function adapter whose action is selected by {@code kind}.
 */
public final class DispatchingFunction0 implements t5.a_2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    @Override
    public final Object a() {
        switch (kind) {
            case 0:
                // The helper takes first, third and then second, which is not the field order.
                return AccountSettingsScreensKt.confirmDeleteAccount((y_2) first, (a1_2) third, (AppStore) second);
            case 1:
                return AccountSettingsScreensKt.setTheme((AppStore) second, (AppSettings) first, (AppTheme) third);
            case 2:
                return AccountSettingsScreensKt.setProtocol((AppStore) second, (AppSettings) first, (Protocol) third);
            case 3:
                return AccountSettingsScreensKt.copyAccountNumber((Context) first, (AppStore) second, (p2_2) third);
            case 4:
                {
                    r.i_2 node = (r.i_2) first;
                    w1_2 holder = (w1_2) third;
                    r.e_2 request = (r.e_2) second;
                    r.b_2 requests = node.u;
                    a0_2 unit = a0_2.a;
                    // Resume queued requests from the end until one fails the J0 check.
                    while (true) {
                        // The vector is read again on every pass, because resuming an entry at the
                        // end of the pass acts on the same requests.a, so its size can change
                        // between passes.
                        u0.b_2 vector = requests.a;
                        int size = vector.f;
                        if (size == 0) {
                            break;
                        }
                        if (size == 0) {
                            throw new NoSuchElementException("MutableVector is empty.");
                        }
                        // After the decrement, size is the index of the last entry, e.g. a size of
                        // 3 inspects d[2].
                        size--;
                        k1.b_2 rect = (k1.b_2) ((r.h_2) vector.d[size]).a.a();
                        // A null rectangle does not stop the loop, so that entry's continuation is
                        // resumed as well.
                        if (rect != null && !node.J0(rect, node.y)) {
                            break;
                        }
                        u0.b_2 current = requests.a;
                        ((r.h_2) current.k(current.f - 1)).b.resumeWith(unit);
                    }
                    // This check runs only after the queue loop has finished, and it clears w when
                    // I0 returns a rectangle that passes J0.
                    if (node.w) {
                        k1.b_2 focused = node.I0();
                        if (focused != null && node.J0(focused, node.y)) {
                            node.w = false;
                        }
                    }
                    // H0 runs last, after both the queue and the w flag have been handled.
                    holder.e = r.i_2.H0(node, request);
                    return unit;
                }
            case 5:
                {
                    s0.s_2 composer = (s0.s_2) first;
                    t0.a_2 changes = (t0.a_2) third;
                    c2_2 scope = (c2_2) second;
                    t0.b_2 tracker = composer.M;
                    t0.a_2 previousChanges = tracker.b;
                    // Swaps in the given change list and scope; the body always throws,
                    // and the previous state is restored on the way out.
                    try {
                        tracker.b = changes;
                        c2_2 previousScope = composer.G;
                        int[] previousO = composer.o;
                        x_2 previousV = composer.v;
                        // The fields o and v are nulled only for the body, and the middle finally
                        // puts them back along with G.
                        composer.o = null;
                        composer.v = null;
                        try {
                            composer.G = scope;
                            boolean previousFlag = tracker.e;
                            try {
                                tracker.e = false;
                                throw null;
                            } finally {
                                tracker.e = previousFlag;
                            }
                        } finally {
                            composer.G = previousScope;
                            composer.o = previousO;
                            composer.v = previousV;
                        }
                    } finally {
                        tracker.b = previousChanges;
                    }
                }
            case 6:
                {
                    s0.a_2 anchor = (s0.a_2) first;
                    g2 writer = (g2) third;
                    t0.k0_2 source = (t0.k0_2) second;
                    // When an anchor is given, writer.a receives writer.c(anchor) minus t, e.g. 10
                    // and 4 give 6. This happens before t is read below.
                    if (anchor != null) {
                        writer.a(writer.c(anchor) - writer.t);
                    }
                    int current = writer.t;
                    Integer group = null;
                    List list = e7.l_2.m(writer, null, current, null);
                    // group stays null when J0 returns null, and then the source is queried with
                    // null.
                    d1.a_2 lastEntry = (d1.a_2) f5.l_2.J0(list);
                    if (lastEntry != null) {
                        group = lastEntry.a;
                    }
                    List others = source.d(group);
                    // With a non-null group and entries from the source, others is rebuilt as a
                    // new d1.a_2(null, group) followed by rest. The getClass call only makes a
                    // null first entry throw.
                    if (group != null && !others.isEmpty()) {
                        d1.a_2 firstEntry = (d1.a_2) f5.l_2.C0(others);
                        List rest = f5.l_2.z0(1, others);
                        firstEntry.getClass();
                        others = f5.l_2.K0(v1.c_2.h0(new d1.a_2(null, group)), rest);
                    }
                    // The result is list followed by others, in that order.
                    return f5.l_2.K0(list, others);
                }
            case 7:
                {
                    s0.e0_2 state = (s0.e0_2) first;
                    w.s_2 owner = (w.s_2) third;
                    w.d_2 data = (w.d_2) second;
                    // The state is read on each call, so the w.j_2 is built from the current value
                    // and not from one captured at construction.
                    w.h_2 value = (w.h_2) state.getValue();
                    b7.i_2 pair = new b7.i_2((z5.d_2) ((x.u_2) owner.e.e).getValue(), value);
                    return new w.j_2(owner, value, data, pair);
                }
            default:
                {
                    y.f_2 node = (y.f_2) first;
                    // When H0 returns null, the whole case returns null without touching the
                    // parent.
                    k1.b_2 rect = y.f_2.H0(node, (j1_2) third, (d2.k0_2) second);
                    k1.b_2 result;
                    if (rect != null) {
                        r.i_2 parent = node.r;
                        if (a3.l_2.a(parent.y, 0L)) {
                            t.b_2.c("Expected BringIntoViewRequester to not be used before parents are placed.");
                        }
                        result = rect.h(parent.L0(rect, parent.y) ^ 0x8000000080000000L);
                    } else {
                        result = null;
                    }
                    return result;
                }
        }
    }

    /**
     * Always builds kind 3, storing context in first, store in second and state in third.
     */
    public DispatchingFunction0(Context context, AppStore store, a1_2 state) {
        this.kind = 3;
        this.first = context;
        this.second = store;
        this.third = state;
    }

    /**
     * Used for kinds 1 and 2, where option is an AppTheme or a Protocol to match the cast in a().
     * Settings goes into first and store into second.
     */
    public DispatchingFunction0(AppStore store, AppSettings settings, Enum option, int kind) {
        this.kind = kind;
        this.second = store;
        this.first = settings;
        this.third = option;
    }

    /**
     * The parameter order is first, third, second, so callers must pass the middle object as
     * third.
     */
    public DispatchingFunction0(Object first, Object third, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.third = third;
        this.second = second;
    }

    /**
     * Always builds kind 5, and the fourth parameter is not stored.
     */
    public DispatchingFunction0(s0.s_2 composer, t0.a_2 changes, c2_2 scope, x0_2 unused) {
        this.kind = 5;
        this.first = composer;
        this.third = changes;
        this.second = scope;
    }

}

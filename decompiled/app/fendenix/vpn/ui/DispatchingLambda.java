/*
 * One Function2 serves twenty-one unrelated bodies: kind picks the body, and captured supplies the
 * single bound value, cast to whatever type that body needs. Cases 0 to 6, 13 and 19 forward a
 * Composer to a composable together with the captured value. The other cases check and copy a
 * saved list, merge change sets into an atomic slot, find delimiters in text, check collector
 * contexts, test rectangle overlap, launch a coroutine, track values on a node, record or forward
 * changed sets, or compute an aligned offset. Instances share no state, and a kind paired with the
 * wrong captured type fails only at invoke, with a ClassCastException.
 */
package app.fendenix.vpn.ui;

import android.graphics.RectF;

import androidx.compose.runtime.Composer;

import app.fendenix.vpn.OverlapMode;
import app.fendenix.vpn.data.AppStore;
import app.fendenix.vpn.data.AppTheme;
import app.fendenix.vpn.data.Page;
import app.fendenix.vpn.data.Protocol;

import b0.i1_2;
import b0.x0_2;

import c1.c0_2;
import c1.y_2;

import e1.p_2;

import f6.b1_2;
import f6.n_2;
import f6.v_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import k.s0_2;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import m0.w0_2;

import r.e1_2;
import r.f1_2;

import s0.s1_2;
import s0.t1_2;
import s0.t_2;
import s0.w1_2;
import s0.z1_2;

/**
 * Two-argument lambda whose body is selected by {@code kind}.
 */
public final class DispatchingLambda implements Function2 {
    /**
     * Values 0 to 19 each have their own case; any other value runs the alignment body in default.
     */
    public final int kind;
    /**
     * The one bound value, whose runtime type must match what the chosen case casts it to.
     */
    public final Object captured;

    /**
     * The first argument is not stored, so this constructor behaves exactly like the two-argument
     * one.
     */
    public DispatchingLambda(int ignored, int kind, Object captured) { this.kind = kind; this.captured = captured; }

    public DispatchingLambda(int kind, Object captured) { this.kind = kind; this.captured = captured; }

    @Override
    public Object invoke(Object arg0, Object arg1) {
        switch (kind) {
            case 0: return AccountSettingsScreensKt.deleteConfirmText((HopTheme) captured, (Composer) arg0, (Integer) arg1);
            case 1: return AccountSettingsScreensKt.supportLinks((AppStore) captured, (Composer) arg0, (Integer) arg1);
            case 2: return AccountSettingsScreensKt.themeLabel((AppTheme) captured, (Composer) arg0, (Integer) arg1);
            case 3: return AccountSettingsScreensKt.protocolLabel((Protocol) captured, (Composer) arg0, (Integer) arg1);
            case 4: return CheckDialogKt.renderBody((CheckRun) captured, (Composer) arg0, (Integer) arg1);
            case 5: return RootScreenKt.renderPageTitle((Page) captured, (Composer) arg0, (Integer) arg1);
            case 6: {
                w0_2 selectionState = (w0_2) captured;
                Composer composer = (Composer) arg0;
                // arg1 is not forwarded; a value computed from 1 by s0.b_2.t is passed instead.
                x0_2.f(selectionState, composer, s0.b_2.t(1));
                return Unit.INSTANCE;
            }
            case 7: {
                i1_2 target = (i1_2) captured;
                // Only arg1 is used: its field a goes to target.e, and arg0 is ignored.
                target.e(((k1.a_2) arg1).a);
                return Unit.INSTANCE;
            }
            case 8: {
                Function2 save = (Function2) captured;
                b1.b_2 scope = (b1.b_2) arg0;
                // The captured function builds the list from the scope and the value. Each
                // non-null item must then be accepted by the scope's registry, when the scope has
                // one.
                List list = (List) save.invoke(scope, arg1);
                int size = list.size();
                for (int index = 0; index < size; index++) {
                    Object item = list.get(index);
                    if (item != null) {
                        b1.g_2 registry = scope.e;
                        // With no registry every item passes. A rejected item aborts with its
                        // index; for example, the third element reports index 2.
                        if (registry != null && !registry.a(item)) {
                            throw new IllegalArgumentException("item at index " + index + " can't be saved: " + item);
                        }
                    }
                }
                // An empty list becomes null. A non-empty one is returned as a new ArrayList, so
                // later changes to the result leave the function's own list untouched.
                return !list.isEmpty() ? new ArrayList<>(list) : null;
            }
            case 9: {
                y_2 observer = (y_2) captured;
                Set changed = (Set) arg0;
                // pending holds null, a Set, or a List, and each notification folds the new
                // changed set into it.
                AtomicReference pending = observer.b;
                while (true) {
                    Object old = pending.get();
                    Collection updated;
                    // A null slot takes the new set as it is. An existing Set is combined with the
                    // new one by v1.c_2.i0, and an existing List with it by f5.l_2.K0.
                    if (old == null) {
                        updated = changed;
                    } else if (old instanceof Set) {
                        updated = v1.c_2.i0(new Set[]{(Set) old, changed});
                    } else {
                        if (!(old instanceof List)) {
                            // Any other stored type is reported and then aborts with an exception.
                            t_2.d("Unexpected notification");
                            throw new e5.f_2(0);
                        }
                        updated = f5.l_2.K0((Collection) old, v1.c_2.h0(changed));
                    }
                    do {
                        // If another thread replaced pending first, the inner loop exits and the
                        // outer loop rebuilds updated from the fresh value. While pending still
                        // equals old, the compare-and-set is simply retried.
                        if (pending.compareAndSet(old, updated)) {
                            // observer.b() is checked only after a successful swap; when it
                            // returns true, observer.a receives a callback built around this
                            // observer.
                            if (observer.b()) {
                                observer.a.invoke(new b0.r_2(5, observer));
                            }
                            return Unit.INSTANCE;
                        }
                    } while (pending.get() == old);
                }
            }
            case 10: {
                char[] delimiters = (char[]) captured;
                CharSequence text = (CharSequence) arg0;
                int start = (Integer) arg1;
                // A hit yields the found index paired with a fixed length of 1; a negative result
                // yields null.
                int found = c6.f_2.f0(text, delimiters, start, false);
                Pair result = null;
                if (found >= 0) {
                    result = new Pair<>(found, 1);
                }
                return result;
            }
            case 11: {
                List delimiters = (List) captured;
                CharSequence text = (CharSequence) arg0;
                int start = (Integer) arg1;
                Pair<Integer, String> match;
                search: {
                    if (delimiters.size() == 1) {
                        int size = delimiters.size();
                        if (size == 0) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        if (size != 1) {
                            throw new IllegalArgumentException("List has more than one element.");
                        }
                        String delimiter = (String) delimiters.get(0);
                        int found = c6.f_2.e0(text, delimiter, start, 4);
                        if (found >= 0) {
                            match = new Pair<>(found, delimiter);
                        } else {
                            match = null;
                        }
                    } else {
                        // With zero or several delimiters, index walks from max(start, 0) in steps
                        // of range.f until it equals range.e. At each index the delimiters are
                        // tried in list order, so the earliest position wins, and at that position
                        // the first listed delimiter wins. An empty list never matches and returns
                        // null.
                        int index = start < 0 ? 0 : start;
                        z5.b_2 range = new z5.d_2(index, text.length(), 1);
                        int step = range.f;
                        int last = range.e;
                        // A String is compared through c6.m_2.R and any other CharSequence through
                        // c6.f_2.k0; apart from that the two loops are identical.
                        if (text instanceof String) {
                            // When the start already lies beyond the range end, no index is tested
                            // and the result is null.
                            if (step > 0 && index <= last || step < 0 && last <= index) {
                                while (true) {
                                    Iterator iterator = delimiters.iterator();
                                    Object candidate;
                                    String delimiter;
                                    String string;
                                    do {
                                        if (!iterator.hasNext()) {
                                            candidate = null;
                                            break;
                                        }
                                        candidate = iterator.next();
                                        delimiter = (String) candidate;
                                        string = (String) text;
                                    } while (!c6.m_2.R(0, index, delimiter.length(), delimiter, string, false));
                                    String matched = (String) candidate;
                                    // A non-null candidate means some delimiter matched at index,
                                    // so the whole search stops with that position.
                                    if (matched != null) {
                                        match = new Pair<>(index, matched);
                                        break search;
                                    }
                                    // The loop stops exactly when index reaches last, so last
                                    // itself is tested once before giving up.
                                    if (index == last) {
                                        break;
                                    }
                                    index += step;
                                }
                                match = null;
                            } else {
                                match = null;
                            }
                        } else if (step > 0 && index <= last || step < 0 && last <= index) {
                            while (true) {
                                Iterator iterator = delimiters.iterator();
                                Object candidate;
                                String delimiter;
                                do {
                                    if (!iterator.hasNext()) {
                                        candidate = null;
                                        break;
                                    }
                                    candidate = iterator.next();
                                    delimiter = (String) candidate;
                                } while (!c6.f_2.k0(delimiter, 0, text, index, delimiter.length(), false));
                                String matched = (String) candidate;
                                if (matched != null) {
                                    match = new Pair<>(index, matched);
                                    break search;
                                }
                                if (index == last) {
                                    break;
                                }
                                index += step;
                            }
                            match = null;
                        } else {
                            match = null;
                        }
                    }
                }
                Pair result = null;
                if (match != null) {
                    // The result keeps the position but replaces the delimiter with its length;
                    // for example, "--" matched at 4 becomes (4, 2).
                    result = new Pair<>(match.getFirst(), match.getSecond().length());
                }
                return result;
            }
            case 12: {
                j6.q_2 collector = (j6.q_2) captured;
                int count = (Integer) arg0;
                i5.f_2 element = (i5.f_2) arg1;
                // Folds over each context element, looking up the collector's own element under
                // the same key for comparison.
                i5.g_2 key = element.getKey();
                i5.f_2 collectElement = collector.e.F(key);
                Object emissionParent = null;
                // For the v_2.e key, the walk goes up from the emitting job through k6.r_2 jobs
                // via their parent handles. It stops at the collecting job, at a job of another
                // type, or when no parent is left, and the job it stops on must be the collecting
                // job.
                if (key == v_2.e) {
                    b1_2 collectJob = (b1_2) collectElement;
                    b1_2 job = (b1_2) element;
                    while (job != null) {
                        if (job == collectJob || !(job instanceof k6.r_2)) {
                            emissionParent = job;
                            break;
                        }
                        k6.r_2 scopeJob = (k6.r_2) job;
                        n_2 parentHandle = (n_2) f6.i1_2.e.get(scopeJob);
                        if (parentHandle != null) {
                            job = parentHandle.getParent();
                            continue;
                        }
                        job = null;
                    }
                    // With no collecting job, this check passes only when the walk ran out of
                    // parents and left emissionParent null.
                    if (emissionParent != collectJob) {
                        throw new IllegalStateException("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of "
                                + emissionParent + ", expected child of " + collectJob
                                + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'");
                    }
                    // A matching job counts as one element; when both are null, the count is
                    // unchanged.
                    if (collectJob != null) {
                        count++;
                    }
                } else if (element != collectElement) {
                    // Any other element that differs from the collector's marks a mismatch by
                    // setting count to Integer.MIN_VALUE.
                    count = Integer.MIN_VALUE;
                } else {
                    count++;
                }
                return count;
            }
            case 13: {
                n.e0_2 call = (n.e0_2) captured;
                Composer composer = (Composer) arg0;
                // As in case 6, arg1 is ignored and a value computed from 1 by s0.b_2.t is passed
                // in its place.
                call.a(composer, s0.b_2.t(1));
                return Unit.INSTANCE;
            }
            case 14: {
                OverlapMode overlap = (OverlapMode) captured;
                RectF first = (RectF) arg0;
                RectF second = (RectF) arg1;
                // Both rectangles are converted by l1.n_2.y before they are compared.
                k1.b_2 bounds = l1.n_2.y(first);
                k1.b_2 otherBounds = l1.n_2.y(second);
                boolean result;
                // Kind 16 uses bounds.f(otherBounds). Every other kind tests only whether the
                // point packed in bounds.a() lies inside the second rectangle.
                switch (overlap.kind) {
                    case 16:
                        result = bounds.f(otherBounds);
                        break;
                    default: {
                        // Packed offset: x in the high 32 bits, y in the low 32 bits.
                        long offset = bounds.a();
                        float x = Float.intBitsToFloat((int) (offset >> 32));
                        float y = Float.intBitsToFloat((int) (offset & 0xffffffffL));
                        // The a and b edges are inclusive and c and d exclusive; for example, x =
                        // 5 with a = 0 and c = 5 fails. The non-short-circuit & gives the same
                        // result as &&.
                        result = x >= otherBounds.a & x < otherBounds.c & y >= otherBounds.b
                                & y < otherBounds.d;
                        break;
                    }
                }
                return result;
            }
            case 15: {
                f1_2 state = (f1_2) captured;
                float x = (Float) arg0;
                float y = (Float) arg1;
                // The block carrying x and y goes to f6.a0_2.t with state.v0(), and true is
                // returned at once without waiting for it.
                f6.a0_2.t(state.v0(), null, new e1_2(state, x, y, null), 3);
                return Boolean.TRUE;
            }
            case 16: {
                a1.n_2 node = (a1.n_2) captured;
                // The three type checks are independent, so a value matching several of them runs
                // every matching branch.
                if (arg1 instanceof s0.j_2) {
                    s0.j_2 value = (s0.j_2) arg1;
                    k.l0_2 values = node.h;
                    // node.h is created on the first s0.j_2 value; after that, each such value is
                    // added to it and also passed to node.f.b.
                    if (values == null) {
                        k.l0_2 empty = s0_2.a;
                        values = new k.l0_2();
                        node.h = values;
                    }
                    values.j(value);
                    node.f.b(value);
                }
                if (arg1 instanceof z1_2) {
                    node.e((z1_2) arg1);
                }
                if (arg1 instanceof s1_2) {
                    ((s1_2) arg1).d();
                }
                return Unit.INSTANCE;
            }
            case 17: {
                w1_2 recomposer = (w1_2) captured;
                Set changed = (Set) arg0;
                Object continuation = null;
                // Invalidations are recorded while holding recomposer.b, but any continuation is
                // resumed only after the lock is released.
                synchronized (recomposer.b) {
                    // Changes are recorded only when the state read from recomposer.t compares at
                    // or after Idle; otherwise nothing is recorded or resumed.
                    if (((t1_2) recomposer.t.getValue()).compareTo(t1_2.Idle) >= 0) {
                        k.l0_2 invalidations = recomposer.g;
                        // A u0.d_2 set is scanned over its backing arrays. metadata has one long
                        // per group of eight slots, and keys holds each slot's value at index
                        // group*8+slot; for example, group 2, slot 3 reads keys[19].
                        if (changed instanceof u0.d_2) {
                            k.l0_2 elements = ((u0.d_2) changed).d;
                            Object[] keys = elements.b;
                            long[] metadata = elements.a;
                            int lastGroup = metadata.length - 2;
                            if (lastGroup >= 0) {
                                int group = 0;
                                while (true) {
                                    long slots = metadata[group];
                                    if ((~slots << 7 & slots & 0x8080808080808080L) != -9187201950435737472L) {
                                        // slotCount is 8 for groups before lastGroup and 7 when
                                        // group equals lastGroup, since ~(group - lastGroup) >>>
                                        // 31 is 0 or 1 respectively.
                                        int slotCount = 8 - (~(group - lastGroup) >>> 31);
                                        for (int slot = 0; slot < slotCount; slot++) {
                                            // A slot is read only when its low byte is below 128;
                                            // shifting by 8 then exposes the next slot's byte.
                                            if ((slots & 0xffL) < 128L) {
                                                Object value = keys[(group << 3) + slot];
                                                // Values that are not c0_2, and c0_2 values whose
                                                // f(1) is true, go into recomposer.g. The plain-set
                                                // loop below applies the same filter.
                                                if (!(value instanceof c0_2) || ((c0_2) value).f(1)) {
                                                    invalidations.a(value);
                                                }
                                            }
                                            slots >>= 8;
                                        }
                                        // A group scanned with fewer than eight slots ends the
                                        // scan.
                                        if (slotCount != 8) {
                                            break;
                                        }
                                    }
                                    if (group == lastGroup) {
                                        break;
                                    }
                                    group++;
                                }
                            }
                        } else {
                            for (Object value : changed) {
                                if (value instanceof c0_2 && !((c0_2) value).f(1)) {
                                    continue;
                                }
                                invalidations.a(value);
                            }
                        }
                        // recomposer.w() runs while still locked and may return null, in which
                        // case nothing is resumed.
                        continuation = recomposer.w();
                    }
                }
                if (continuation != null) {
                    ((f6.k_2) continuation).resumeWith(Unit.INSTANCE);
                }
                return Unit.INSTANCE;
            }
            case 18: {
                h6.r_2 channel = (h6.c_2) captured;
                Set changed = (Set) arg0;
                // This is the same slot scan as case 17, but with filter f(4). The whole set is
                // sent to the channel as soon as one value qualifies, so it is sent at most once.
                if (changed instanceof u0.d_2) {
                    k.l0_2 elements = ((u0.d_2) changed).d;
                    Object[] keys = elements.b;
                    long[] metadata = elements.a;
                    int lastGroup = metadata.length - 2;
                    if (lastGroup >= 0) {
                        int group = 0;
                        while (true) {
                            long slots = metadata[group];
                            if ((~slots << 7 & slots & 0x8080808080808080L) != -9187201950435737472L) {
                                int slotCount = 8 - (~(group - lastGroup) >>> 31);
                                for (int slot = 0; slot < slotCount; slot++) {
                                    if ((slots & 0xffL) < 128L) {
                                        Object value = keys[(group << 3) + slot];
                                        if (!(value instanceof c0_2) || ((c0_2) value).f(4)) {
                                            channel.m(changed);
                                            return Unit.INSTANCE;
                                        }
                                    }
                                    slots >>= 8;
                                }
                                if (slotCount != 8) {
                                    break;
                                }
                            }
                            if (group == lastGroup) {
                                break;
                            }
                            group++;
                        }
                    }
                    return Unit.INSTANCE;
                }
                // An empty set, or one whose values all fail the filter, is dropped without being
                // sent.
                if (changed.isEmpty()) {
                    return Unit.INSTANCE;
                }
                Iterator iterator = changed.iterator();
                while (true) {
                    if (iterator.hasNext()) {
                        Object value = iterator.next();
                        // Values rejected by the filter are skipped; the first accepted one breaks
                        // out of the loop and leads to channel.m.
                        if (value instanceof c0_2 && !((c0_2) value).f(4)) {
                            continue;
                        }
                        break;
                    }
                    return Unit.INSTANCE;
                }
                channel.m(changed);
                return Unit.INSTANCE;
            }
            case 19: {
                p_2 modifier = (p_2) captured;
                Composer composer = (Composer) arg0;
                // As in case 6, arg1 is ignored and a value computed from 1 by s0.b_2.t is passed
                // in its place.
                u.m_2.a(modifier, composer, s0.b_2.t(1));
                return Unit.INSTANCE;
            }
            default: {
                // Kind 20 and every unlisted kind land here. 0L, size.a and the direction are
                // passed to alignment.a, and the resulting offset is wrapped in a3.j_2.
                e1.h_2 alignment = (e1.h_2) captured;
                a3.l_2 size = (a3.l_2) arg0;
                a3.m_2 direction = (a3.m_2) arg1;
                long offset = alignment.a(0L, size.a, direction);
                return new a3.j_2(offset);
            }
        }
    }
}

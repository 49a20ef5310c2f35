/*
 * Stores a branch number and two captured objects so that one supplier type can stand for twenty
 * different deferred actions. a() casts first and second to the types the chosen branch expects,
 * then either returns that branch's result or performs a side effect and returns a0_2.a. The
 * branches cover screen callbacks (suggestions, servers, pages, links), a slot-table search, a
 * text-classification launch, a cursor-position calculation, hash-set iteration and serializer
 * name tables. Callers must pair each kind with objects of the matching types, because a mismatch
 * shows up only as a ClassCastException when a() runs.
 */
package app.fendenix.vpn.ui;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.textclassifier.TextClassification;

import app.fendenix.vpn.data.AppStore;
import app.fendenix.vpn.data.Page;
import app.fendenix.vpn.data.Server;
import app.fendenix.vpn.data.Suggestion;

import b0.k1_2;

import b2.y_2;

import e2.f1_2;

import e5.a0_2;

import f5.t_2;
import f5.x_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.descriptors.SerialDescriptor;

import m0.w0_2;

import o2.j0_2;

import s0.a1_2;
import s0.c2_2;
import s0.d2_2;
import s0.f2;
import s0.z1_2;

import s6.s0_2;

import u3.v_2;

public final class SwitchingSupplier implements t5.a_2 {
    /**
     * Branch selector. The values 0 to 18 pick a specific case, and every other value runs the
     * default branch.
     */
    public final int kind;
    /**
     * What this holds depends on kind, for example the AppStore in kinds 0 to 2 or the Context in
     * kinds 3 and 9.
     */
    public final Object first;
    public final Object second;

    public SwitchingSupplier(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object a() {
        // The map returned as kind 18's result when no names are collected, and also passed into
        // the default branch's x.g0_2.
        Map map = f5.u_2.d;
        // Stays null unless kind 5 finds its target.
        d1.g_2 location = null;
        a0_2 unit = a0_2.a;
        switch (this.kind) {
            case 0:
                // Kinds 0 to 3 forward both captured objects to screen-level handlers and return
                // whatever those handlers return.
                return HomeScreenKt.connectSuggestion((AppStore) first,
                        (Suggestion) this.second);
            case 1:
                return LocationsScreenKt.onServerClick((AppStore) first, (Server) this.second);
            case 2:
                return RootScreenKt.selectPage((AppStore) first, (Page) this.second);
            case 3:
                return RootScreenKt.openLink((Context) first, (String) this.second);
            case 4:
                t2.u_2 value = (t2.u_2) first;
                a1_2 state = (a1_2) this.second;
                // Writes only when field b or field c of the new value fails its check against the
                // current state value, so a value that passes both checks causes no state write.
                if (!o2.l0_2.b(value.b, ((t2.u_2) state.getValue()).b) || !u5.j_2.a(value.c, ((t2.u_2) state.getValue()).c)) {
                    state.setValue(value);
                }
                return unit;
            case 5: {
                // Kind 5 looks for second in the composer's slot table and returns a path to where
                // it sits. When inspection is off or nothing matches, it returns t_2.d unchanged.
                s0.s_2 composerImpl = ((d1.b_2) first).d;
                d2_2 slotTable = composerImpl.c;
                Object target = this.second;
                boolean inspecting = composerImpl.C;
                Collection result = t_2.d;
                if (inspecting) {
                    c2_2 reader = slotTable.c();
                    int group = 0;
                    try {
                        int nextGroup;
                        // Find the first group whose node or one of whose slots holds the target
                        groups: for (; group < slotTable.e; group = nextGroup) {
                            checkNode: {
                                // A group's node is checked before its slots, so a match on the
                                // node records a location whose slot index is null.
                                if (reader.l(group)) {
                                    Object node = reader.n(group);
                                    if (node != target) {
                                        // A z1_2 wrapper also counts as a match when its field a
                                        // is the target.
                                        z1_2 holder = node instanceof z1_2 ? (z1_2) node : null;
                                        if ((holder != null ? holder.a : null) != target) {
                                            break checkNode;
                                        }
                                    }
                                    location = new d1.g_2(group, null);
                                    break;
                                }
                            }
                            int[] groups = reader.b;
                            int slotStart = f2.c(groups, group);
                            nextGroup = group + 1;
                            // The slot count is the next group's entry minus this group's start,
                            // or reader.e minus the start for the last group. For example, a start
                            // of 10 and a next entry of 14 give 4 slots.
                            int slotCount = (nextGroup < reader.c ? groups[nextGroup * 5 + 4] : reader.e) - slotStart;
                            int slot = 0;
                            while (slot < slotCount) {
                                Object slotValue = reader.h(group, slot);
                                if (slotValue != target) {
                                    z1_2 holder = slotValue instanceof z1_2 ? (z1_2) slotValue : null;
                                    if ((holder != null ? holder.a : null) != target) {
                                        slot++;
                                        continue;
                                    }
                                }
                                location = new d1.g_2(group, slot);
                                break groups;
                            }
                        }
                    } finally {
                        // Closes the reader even if the scan throws.
                        reader.c();
                    }
                    if (location != null) {
                        int groupIndex = location.a;
                        Integer slotIndex = location.b;
                        // Inspection is checked again before a second reader is opened to build
                        // the path from the found group and slot.
                        if (composerImpl.C) {
                            c2_2 pathReader = slotTable.c();
                            try {
                                result = e7.l_2.J(pathReader, groupIndex, slotIndex);
                            } finally {
                                pathReader.c();
                            }
                        }
                        // The path and composerImpl.H() are passed together to f5.l_2.K0, which
                        // gives the final result.
                        result = f5.l_2.K0(result, composerImpl.H());
                    }
                }
                return result;
            }
            // Runs the supplier held in second and stores its result in field d of first.
            case 6:
                ((u5.t_2) first).d = ((t5.a_2) this.second).a();
                return unit;
            case 7:
                ((e0.d_2) first).d.invoke((i0.b_2) this.second);
                return unit;
            case 8:
                i0.e_2 receiver = (i0.e_2) first;
                t5.a_2 provider = (t5.a_2) this.second;
                return new a3.j_2(w5.a_2.G(receiver.V((y_2) provider.a())));
            case 9:
                Context context = (Context) first;
                TextClassification textClassification = (TextClassification) this.second;
                String text = textClassification.getText();
                // The text's hash code serves as the request code, or 0 when there is no text.
                // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing intent, and
                // FLAG_IMMUTABLE stops the intent from being modified.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, text != null ? text.hashCode() : 0, textClassification.getIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // From API 34 on, the send carries an options bundle built from
                // ActivityOptions.makeBasic(), and a cancelled intent is only logged. Earlier
                // versions send without options and rethrow a cancellation unchecked through
                // sneakyThrow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    try {
                        pendingIntent.send(f1_2.f(ActivityOptions.makeBasic()).toBundle());
                    } catch (PendingIntent.CanceledException e) {
                        Log.e("TextClassification", "error sending pendingIntent: " + pendingIntent + " error: " + e);
                    }
                } else {
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        throw sneakyThrow(e);
                    }
                }
                return unit;
            case 10:
                return v1.c_2.h0(new e5.j_2((q4.a_2) first, (u5.e_2) this.second));
            case 11:
                f6.y_2 scope = (f6.y_2) first;
                k5.i_2 block = (k5.i_2) this.second;
                f6.z_2 start = f6.z_2.DEFAULT;
                // Passes scope and block, wrapped in k1_2, to f6.a0_2.t. The two-argument
                // constructor always produces this kind.
                f6.a0_2.t(scope, null, new k1_2((t5.c_2) block, null), 1);
                return unit;
            case 12: {
                w0_2 selectionState = (w0_2) first;
                // Only the upper 32 bits of this value are used, by the distance check below, and
                // a value of zero skips that check entirely.
                long size = ((a3.l_2) ((a1_2) this.second).getValue()).a;
                k1.a_2 position = selectionState.i();
                long packed;
                resolve: {
                    // Any missing piece (no position, empty or absent text, no handle, no layout
                    // state or result) skips the early exit and ends at the fallback constant
                    // after the resolve block.
                    if (position != null) {
                        long rawPosition = position.a;
                        o2.g_2 currentText = selectionState.l();
                        if (currentText != null && currentText.e.length() != 0) {
                            b0.o0_2 handle = (b0.o0_2) selectionState.q.getValue();
                            int handleIndex;
                            if (handle == null) {
                                handleIndex = -1;
                            } else {
                                // A null handle maps to -1 and is handled like a missing one.
                                handleIndex = m0.y0_2.$SwitchMap$b0$o0_2[handle.ordinal()];
                            }
                            if (handleIndex != -1) {
                                long offset;
                                // Indexes 1 and 2 take the upper 32 bits of the selection range as
                                // the text offset, index 3 takes the lower 32 bits, and any other
                                // index throws e5.f_2.
                                if (handleIndex != 1 && handleIndex != 2) {
                                    if (handleIndex != 3) {
                                        throw new e5.f_2(0);
                                    }
                                    long range = selectionState.m().b;
                                    int rangeConstant = o2.l0_2.c;
                                    offset = range & 0xffffffffL;
                                } else {
                                    long range = selectionState.m().b;
                                    int rangeConstant = o2.l0_2.c;
                                    offset = range >> 32;
                                }
                                int textOffset = (int) offset;
                                b0.a1_2 layoutState = selectionState.d;
                                if (layoutState != null) {
                                    b0.f2 layoutResult = layoutState.d();
                                    if (layoutResult != null) {
                                        b0.a1_2 currentState = selectionState.d;
                                        if (currentState != null) {
                                            o2.g_2 layoutText = currentState.a.a;
                                            if (layoutText != null) {
                                                // The offset goes through selectionState.b.a and
                                                // then through v_2.d with the bounds 0 and the
                                                // layout text's length, and the line is looked up
                                                // from that result.
                                                textOffset = selectionState.b.a(textOffset);
                                                int clampedOffset = v_2.d(textOffset, 0, layoutText.e.length());
                                                float x = Float.intBitsToFloat((int) (layoutResult.d(rawPosition) >> 32));
                                                j0_2 layout = layoutResult.a;
                                                o2.o_2 paragraphs = layout.b;
                                                int line = paragraphs.d(clampedOffset);
                                                float lineStart = layout.d(line);
                                                float lineEnd = layout.e(line);
                                                // The x coordinate comes from the upper 32 bits of
                                                // the result for the raw position, and it is limited
                                                // to the line's start and end in whichever order
                                                // they fall.
                                                float clampedX = v_2.c(x, Math.min(lineStart, lineEnd), Math.max(lineStart, lineEnd));
                                                // The point is kept when size is zero, or when x
                                                // lies no further from clampedX than half of size's
                                                // upper 32 bits. For example, with 40 in those bits
                                                // an x that is 25 away exceeds 20, so the fallback
                                                // is used.
                                                if (a3.l_2.a(size, 0L) || !(Math.abs(x - clampedX) > (int) (size >> 32) / 2)) {
                                                    float lineTop = paragraphs.f(line);
                                                    // y is midway between paragraphs.f(line) and
                                                    // paragraphs.b(line); for example, 100 and 140 give
                                                    // 120.
                                                    float centerY = (paragraphs.b(line) - lineTop) / 2 + lineTop;
                                                    // Pack x and y floats into one long
                                                    packed = (long) Float.floatToRawIntBits(clampedX) << 32
                                                            | Float.floatToRawIntBits(centerY) & 0xffffffffL;
                                                    break resolve;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached whenever the resolve block is not left early, and returned
                    // unchanged.
                    packed = 9205357640488583168L;
                }
                return new k1.a_2(packed);
            }
            case 13:
                ((h6.g_2) first).m(this.second);
                return unit;
            case 14:
                p.k_2 owner = (p.k_2) first;
                d2.n0 node = (d2.n0) this.second;
                // Recomputes owner.z from owner.u.a, using node.d.d(), the node's layout direction
                // and the node itself.
                owner.z = owner.u.a(node.d.d(), node.getLayoutDirection(), node);
                return unit;
            // Stores the result of d2.g_2.i on second and b2.a1_2.a in field d of first.
            case 15:
                ((u5.t_2) first).d = d2.g_2.i((p.y_2) this.second, b2.a1_2.a);
                return unit;
            case 16:
                k.l0_2 set = (k.l0_2) first;
                s0.y_2 consumer = (s0.y_2) this.second;
                // The two arrays run in parallel: metadata word g covers elements 8g to 8g+7, one
                // byte per slot, starting from the low byte.
                Object[] elements = set.b;
                long[] metadata = set.a;
                // lastGroup is negative when metadata has fewer than two words, and then nothing
                // is visited.
                int lastGroup = metadata.length - 2;
                // Visit every occupied slot of the hash set
                if (lastGroup >= 0) {
                    int groupIndex = 0;
                    while (true) {
                        long word = metadata[groupIndex];
                        // A word whose masked bits equal the constant is skipped whole. Otherwise
                        // each byte is examined, and a low byte under 128 marks a slot whose
                        // element is passed to consumer.A.
                        if ((((~word) << 7) & word & (-9187201950435737472L)) != -9187201950435737472L) {
                            // Gives 8 for every group before lastGroup and 7 for lastGroup itself.
                            // With groupIndex 0 and lastGroup 2, ~(-2) is 1 and shifts to 0; at
                            // groupIndex 2, ~0 is -1 and shifts to 1.
                            int slotsInGroup = 8 - ((~(groupIndex - lastGroup)) >>> 31);
                            for (int slot = 0; slot < slotsInGroup; slot++) {
                                if ((255 & word) < 128) {
                                    consumer.A(elements[(groupIndex << 3) + slot]);
                                }
                                word >>= 8;
                            }
                            // Only the final group reads fewer than 8 slots, so this ends the walk
                            // there.
                            if (slotsInGroup != 8) {
                                break;
                            }
                        }
                        if (groupIndex == lastGroup) {
                            break;
                        }
                        groupIndex++;
                    }
                }
                return unit;
            case 17:
                s6.v_2 enumSerializer = (s6.v_2) first;
                String serialName = (String) this.second;
                Enum[] values;
                // The descriptor is sized by the number of enum constants and gets one element per
                // constant, named by name() and added in the array's order.
                s0_2 enumDescriptor = new s6.u_2(serialName, (values = enumSerializer.a).length);
                for (Enum entry : values) {
                    enumDescriptor.l(entry.name(), false);
                }
                return enumDescriptor;
            case 18:
                SerialDescriptor serialDescriptor = (SerialDescriptor) first;
                t6.c_2 json = (t6.c_2) this.second;
                Map namesToIndex = new LinkedHashMap();
                t6.j_2 configuration = json.a;
                u6.h_2.j(serialDescriptor, json);
                int elementCount = serialDescriptor.d();
                for (int index = 0; index < elementCount; index++) {
                    Iterable annotations = serialDescriptor.i(index);
                    ArrayList matches = new ArrayList();
                    for (Object annotation : annotations) {
                        if (annotation instanceof t6.w_2) {
                            matches.add(annotation);
                        }
                    }
                    // An element's alternative names are used only when exactly one t6.w_2 is
                    // attached to it. With none or with several, the element gets no extra names.
                    t6.w_2 namesAnnotation = (t6.w_2) (matches.size() == 1 ? matches.get(0) : null);
                    if (namesAnnotation != null) {
                        String[] names = namesAnnotation.names();
                        if (names != null) {
                            for (String name : names) {
                                // Descriptors whose kind matches q6.h_2.h are described as enum
                                // values in the message, and all others as properties.
                                String elementKind = u5.j_2.a(serialDescriptor.c(), q6.h_2.h) ? "enum value" : "property";
                                // Any repeated name throws, including a repeat inside one element.
                                // For example, if elements 0 and 2 both list "id", the second one
                                // stops the build and the message names both elements.
                                if (namesToIndex.containsKey(name)) {
                                    String message = "The suggested name '" + name + "' for " + elementKind + ' ' + serialDescriptor.e(index) + " is already one of the names for " + elementKind + ' ' + serialDescriptor.e(((Number) x_2.P(name, namesToIndex)).intValue()) + " in " + serialDescriptor;
                                    u5.j_2.e(message, "shortMessage");
                                    throw new t6.k_2(u6.h_2.e(-1, message, null, null, null), message);
                                }
                                namesToIndex.put(name, Integer.valueOf(index));
                            }
                        }
                    }
                }
                // When no names were collected, the shared map is returned instead of the empty
                // LinkedHashMap.
                return !namesToIndex.isEmpty() ? namesToIndex : map;
            default:
                b1.g_2 group = (b1.g_2) first;
                b1.e_2 entries = (b1.e_2) this.second;
                return new x.g0_2(group, map, entries);
        }
    }

    /**
     * Always sets kind 11, with the scope as first and the block as second.
     */
    public SwitchingSupplier(f6.y_2 scope, t5.c_2 block) {
        this.kind = 11;
        this.first = scope;
        this.second = (k5.i_2) block;
    }

    // Rethrows a checked exception unchanged, since a() cannot declare it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception propagates without
        // wrapping, and the declared RuntimeException is never actually returned.
        throw (T) thrown;
    }
}

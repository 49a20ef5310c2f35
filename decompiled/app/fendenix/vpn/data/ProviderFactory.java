/*
 * Returns one value per integer selector: a() switches on the index fixed at construction and
 * hands back a serializer, a default UI action or theme, a new collection or handler, a shared
 * constant, or null. The index is the only state, so one class can serve as many zero-argument
 * suppliers, each instance answering with the branch chosen when it was built. Index 19 throws
 * instead of returning, and indices outside 0 to 28 reach the default branch.
 */
package app.fendenix.vpn.data;

import android.os.Handler;
import android.os.Looper;

import app.fendenix.vpn.ui.CheckDialogKt;
import app.fendenix.vpn.ui.HomeScreenKt;
import app.fendenix.vpn.ui.ThemeKt;

import b0.o_2;

import b1.e_2;
import b1.i_2;

import b5.c_2;

import b6.j_2;

import c1.y_2;

import f6.k0_2;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ServiceConfigurationError;

import m0.d1_2;
import m0.i0_2;

import m4.l_2;
import m4.p_2;

import p.n0;
import p.u_2;
import p.y0_2;

import s0.b0_2;
import s0.q2_2;

public final class ProviderFactory implements t5.a_2 {
    /**
     * Selector fixed at construction; it picks the branch a() takes on every call, so one instance
     * always yields the same kind of value.
     */
    public final int index;

    public ProviderFactory(int index) {
        this.index = index;
    }

    @Override
    public final Object a() {
        // Branches that call new build a fresh object on each call, while the others return
        // whatever the named method or field yields at that moment.
        switch (index) {
            case 0:
                return AppSettings.themeSerializer();
            case 1:
                return AppSettings.protocolSerializer();
            case 2:
                return Campaign.pointsSerializer();
            case 3:
                return MeResponse.deviceListSerializer();
            case 4:
                return RealityParams.stringListSerializer();
            case 5:
                return Server.childSerializer();
            case 6:
                return ServersResponse.serversSerializer();
            case 7:
                return CheckDialogKt.invokeLambda00();
            case 8:
                return HomeScreenKt.emptyPromoAction();
            case 9:
                return HomeScreenKt.emptyCampaignAction();
            case 10:
                return ThemeKt.getDefaultTheme();
            case 11:
                {
                    q2_2 compositionLocal = o_2.a;
                    return null;
                }
            case 12:
                // A new empty LinkedHashMap on each call, so callers never share entries through
                // this branch.
                return new e_2(new LinkedHashMap<>());
            case 13:
                {
                    q2_2 compositionLocal = i_2.a;
                    return null;
                }
            case 14:
                {
                    Iterator iterator;
                    try {
                        // Iteration starts from an empty array here, so the chain below receives
                        // no elements.
                        iterator = Arrays.asList(new c_2[0]).iterator();
                    } catch (Throwable e) {
                        // Any failure while building the iterator is rethrown as
                        // ServiceConfigurationError, with the original kept as its cause.
                        throw new ServiceConfigurationError(e.getMessage(), e);
                    }

                    return y4.a_2.O(j_2.P(j_2.O(iterator)));
                }
            case 15:
                {
                    Iterator iterator;
                    try {
                        // Unlike case 14, the iterator yields exactly one newly built element.
                        iterator = Arrays.asList(new y4.b_2[]{new y4.b_2()}).iterator();
                    } catch (Throwable e) {
                        throw new ServiceConfigurationError(e.getMessage(), e);
                    }

                    return y4.a_2.O(j_2.P(j_2.O(iterator)));
                }
            case 16:
                {
                    q2_2 compositionLocal = d1.c_2.a;
                    return null;
                }
            case 17:
                {
                    q2_2 compositionLocal = d1.e_2.a;
                    return null;
                }
            case 18:
                // The Handler is bound to the main thread's looper, so work posted through it runs
                // on the UI thread.
                return new Handler(Looper.getMainLooper());
            case 19:
                // Index 19 never returns a value; any caller asking for it gets this exception.
                throw new IllegalStateException("CompositionLocal LocalSavedStateRegistryOwner not present");
            case 20:
                {
                    b0_2 compositionLocal = i0.g_2.a;
                    return null;
                }
            case 21:
                {
                    m6.e_2 dispatcher = k0_2.a;
                    return m6.d_2.f;
                }
            case 22:
                {
                    b0_2 compositionLocal = i0_2.a;
                    return null;
                }
            case 23:
                return d1_2.b;
            case 24:
                {
                    q2_2 compositionLocal = p_2.a;
                    return m4.b_2.a;
                }
            case 25:
                return l_2.a;
            case 26:
                {
                    y_2 state = new y_2(new k0.o_2(7));
                    // d() runs on the new object before it is returned, so callers never see it
                    // before that call.
                    state.d();
                    return state;
                }
            case 27:
                {
                    b0_2 compositionLocal = androidx.compose.foundation.c_2.a;
                    return u_2.a;
                }
            case 28:
                return new n0();
            default:
                // Every index not listed above, including negatives and values over 28, returns a
                // new instance built with 0.
                return new y0_2(0);
        }
    }
}

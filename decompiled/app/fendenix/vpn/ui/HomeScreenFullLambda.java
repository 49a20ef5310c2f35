/*
 * Captures three states, two flags, a theme, a duration, a label and the store, then forwards all
 * of them unchanged, together with the three call-time arguments, to HomeScreenKt.homeContent.
 * Every captured value is fixed at construction, and the lambda keeps no other state.
 */
package app.fendenix.vpn.ui;

import androidx.compose.runtime.Composer;

import app.fendenix.vpn.data.AppStore;

import kotlin.jvm.functions.Function3;

import s0.a1_2;
import s0.p2_2;

import u.p_2;

public final class HomeScreenFullLambda implements Function3 {
    public final p2_2 barState;
    public final p2_2 labelState;
    public final p2_2 listState;
    public final boolean enabled;
    public final HopTheme theme;
    public final boolean flag;
    public final long durationMillis;
    public final String label;
    public final AppStore store;

    /**
     * listState is accepted as an a1_2 but stored in a p2_2 field, so a1_2 must be assignable to
     * p2_2.
     */
    public HomeScreenFullLambda(p2_2 barState, p2_2 labelState, a1_2 listState,
                                boolean enabled, HopTheme theme, boolean flag, long durationMillis,
                                String label, AppStore store) {
        this.barState = barState;
        this.labelState = labelState;
        this.listState = listState;
        this.enabled = enabled;
        this.theme = theme;
        this.flag = flag;
        this.durationMillis = durationMillis;
        this.label = label;
        this.store = store;
    }

    @Override
    public Object invoke(Object arg0, Object arg1, Object arg2) {
        // The first call-time argument must be a u.p_2, the second a Composer and the third an
        // Integer; any other type fails with a ClassCastException.
        return HomeScreenKt.homeContent(barState, labelState, listState, enabled, theme, flag, durationMillis, label, store,
                (p_2) arg0, (Composer) arg1, (Integer) arg2);
    }
}

/*
 * A two-argument composable callback over a store, a theme and a state, whose body is fixed by
 * which constructor builds it.
 */
package app.fendenix.vpn.ui;

import androidx.compose.runtime.Composer;

import app.fendenix.vpn.data.AppStore;

import kotlin.jvm.functions.Function2;

import s0.a1_2;
import s0.p2_2;

public final class ThemedScreenLambda implements Function2 {
    public final int kind;
    public final AppStore store;
    public final HopTheme theme;
    public final p2_2 state;

    /**
     * Store-first argument order selects kind 0, the aboutSection body.
     */
    public ThemedScreenLambda(AppStore store, HopTheme theme, a1_2 state) {
        this.kind = 0;
        this.store = store;
        this.theme = theme;
        this.state = state;
    }

    /**
     * Theme-first argument order selects kind 1, the RootScreenKt.MainScaffold body; both bodies
     * receive store, theme and state in the same order.
     */
    public ThemedScreenLambda(HopTheme theme, AppStore store, a1_2 state) {
        this.kind = 1;
        this.theme = theme;
        this.store = store;
        this.state = state;
    }

    @Override
    public Object invoke(Object arg0, Object arg1) {
        switch (kind) {
            case 0: return AccountSettingsScreensKt.aboutSection(store, theme, state, (Composer) arg0, (Integer) arg1);
            default: return RootScreenKt.MainScaffold(store, theme, state, (Composer) arg0, (Integer) arg1);
        }
    }
}

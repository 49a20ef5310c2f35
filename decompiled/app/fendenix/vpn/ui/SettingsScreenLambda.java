/*
 * Serves three bodies from one class: kind 0 renders protocolSegment, kind 1 renders
 * appearanceOptions, and kind 2 or any other kind renders NavigationBarItems. settings is typed
 * Object because it holds an AppSettings for the first two bodies and a p2_2 state for the last,
 * and each body casts it back.
 */
package app.fendenix.vpn.ui;

import androidx.compose.runtime.Composer;

import app.fendenix.vpn.data.AppSettings;
import app.fendenix.vpn.data.AppStore;

import kotlin.jvm.functions.Function3;

import app.ui.e2_2;

import s0.p2_2;

import u.v0_2;

public final class SettingsScreenLambda implements Function3 {
    public final int kind;
    public final Object settings;
    public final AppStore store;
    public final HopTheme theme;

    /**
     * Use this constructor only with kind 0 or 1, because any other kind reaches the default body,
     * which casts settings to p2_2.
     */
    public SettingsScreenLambda(AppSettings settings, AppStore store, HopTheme theme, int kind) {
        this.kind = kind;
        this.settings = settings;
        this.store = store;
        this.theme = theme;
    }

    /**
     * This constructor always sets kind to 2, pairing the p2_2 value with the NavigationBarItems
     * body.
     */
    public SettingsScreenLambda(HopTheme theme, AppStore store, p2_2 settings) {
        this.kind = 2;
        this.theme = theme;
        this.store = store;
        this.settings = settings;
    }

    @Override
    public Object invoke(Object arg0, Object arg1, Object arg2) {
        switch (kind) {
            case 0: return AccountSettingsScreensKt.protocolSegment((AppSettings) settings, store, theme, (e2_2) arg0, (Composer) arg1, (Integer) arg2);
            case 1: return AccountSettingsScreensKt.appearanceOptions((AppSettings) settings, store, theme, (e2_2) arg0, (Composer) arg1, (Integer) arg2);
            default: return RootScreenKt.NavigationBarItems(theme, store, (p2_2) settings, (v0_2) arg0, (Composer) arg1, (Integer) arg2);
        }
    }
}

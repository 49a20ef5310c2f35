/*
 * Binds settings, store and theme to a two-argument composable callback. invoke renders
 * connectionSection when kind is 0 and appearanceSection for every other kind, passing the
 * Composer and the Integer argument straight through.
 */
package app.fendenix.vpn.ui;

import androidx.compose.runtime.Composer;

import app.fendenix.vpn.data.AppSettings;
import app.fendenix.vpn.data.AppStore;

import kotlin.jvm.functions.Function2;

public final class AccountSettingsLambda implements Function2 {
    public final int kind;
    public final AppSettings settings;
    public final AppStore store;
    public final HopTheme theme;

    public AccountSettingsLambda(AppSettings settings, AppStore store, HopTheme theme, int kind) {
        this.kind = kind;
        this.settings = settings;
        this.store = store;
        this.theme = theme;
    }

    @Override
    public Object invoke(Object arg0, Object arg1) {
        // Any kind other than 0, including a negative one, falls through to appearanceSection.
        switch (kind) {
            case 0: return AccountSettingsScreensKt.connectionSection(settings, store, theme, (Composer) arg0, (Integer) arg1);
            default: return AccountSettingsScreensKt.appearanceSection(settings, store, theme, (Composer) arg0, (Integer) arg1);
        }
    }
}

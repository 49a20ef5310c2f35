/*
 * Routes each new Boolean from a toggle to one of five setters, chosen by kind, together with the
 * store and settings fixed at construction.
 */
package app.fendenix.vpn.ui;

import app.fendenix.vpn.data.AppSettings;
import app.fendenix.vpn.data.AppStore;

import kotlin.jvm.functions.Function1;

public final class AccountSettingsToggleLambda implements Function1 {
    public final int kind;
    public final AppStore store;
    public final AppSettings settings;

    public AccountSettingsToggleLambda(AppStore store, AppSettings settings, int kind) {
        this.kind = kind;
        this.store = store;
        this.settings = settings;
    }

    @Override
    public Object invoke(Object p) {
        // The argument is unboxed as a Boolean, so a null or non-Boolean argument fails here
        // before any setter runs.
        boolean on = (Boolean) p;
        switch (kind) {
            case 0: return AccountSettingsScreensKt.setAutoConnect(store, settings, on);
            case 1: return AccountSettingsScreensKt.setNotifications(store, settings, on);
            case 2: return AccountSettingsScreensKt.setAutoUpdate(store, settings, on);
            case 3: return AccountSettingsScreensKt.setSwitchLocation(store, settings, on);
            // Kind 4 and any kind outside 0 to 3, including a negative one, reach
            // setStrictRouting.
            default: return AccountSettingsScreensKt.setStrictRouting(store, settings, on);
        }
    }
}

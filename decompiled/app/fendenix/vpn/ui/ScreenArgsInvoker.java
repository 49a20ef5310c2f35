/*
 * Replays a screen-level composable with the AppStore and index it captured. invoke casts the
 * composer, unboxes the changed-flags integer, and then uses kind to choose one of seventeen
 * render functions in the account/settings, component, home, locations and root screen files.
 * Every target takes the same four arguments, so one class serves all of them and only the
 * selector differs.
 */
package app.fendenix.vpn.ui;

import app.fendenix.vpn.data.AppStore;

public final class ScreenArgsInvoker implements t5.e_2 {
    /**
     * Selects the target function. The values 0 to 15 each map to one function, and every other
     * value, negatives included, falls to updateOnboarding.
     */
    public final int kind;
    public final AppStore store;
    /**
     * Passed unchanged as the second argument of whichever function kind picks.
     */
    public final int index;

    /**
     * Note that kind comes last here, after the store and index that are forwarded on.
     */
    public ScreenArgsInvoker(AppStore store, int index, int kind) {
        this.kind = kind;
        this.store = store;
        this.index = index;
    }

    @Override
    public final Object invoke(Object rawComposer, Object rawChanged) {
        s0.o_2 composer = (s0.o_2) rawComposer;
        // Unboxing happens before the switch, so a non-Integer or null rawChanged fails even for
        // branches that would not otherwise touch it.
        int changed = ((Integer) rawChanged).intValue();
        switch (this.kind) {
            case 0:
                return AccountSettingsScreensKt.renderSettingsScreen(this.store, this.index, composer, changed);
            case 1:
                return AccountSettingsScreensKt.renderAccountScreen(this.store, this.index, composer, changed);
            case 2:
                return ComponentsKt.trialPillContent(this.store, this.index, composer, changed);
            case 3:
                return ComponentsKt.topBarContent(this.store, this.index, composer, changed);
            case 4:
                return HomeScreenKt.campaignGate(this.store, this.index, composer, changed);
            case 5:
                return HomeScreenKt.homeScreen(this.store, this.index, composer, changed);
            case 6:
                return HomeScreenKt.promoGate(this.store, this.index, composer, changed);
            case 7:
                return HomeScreenKt.statsStrip(this.store, this.index, composer, changed);
            case 8:
                return HomeScreenKt.freeBanner(this.store, this.index, composer, changed);
            case 9:
                return HomeScreenKt.statusCard(this.store, this.index, composer, changed);
            case 10:
                return HomeScreenKt.campaignGateRetry(this.store, this.index, composer, changed);
            case 11:
                return LocationsScreenKt.recomposeLocationsScreen(this.store, this.index, composer, changed);
            case 12:
                return LocationsScreenKt.recomposeAutoRow(this.store, this.index, composer, changed);
            case 13:
                return RootScreenKt.refreshOnboarding(this.store, this.index, composer, changed);
            case 14:
                return RootScreenKt.updateMainShell(this.store, this.index, composer, changed);
            case 15:
                return RootScreenKt.updateRootScreen(this.store, this.index, composer, changed);
            // Reached for kind 16 and for any value outside 0 to 15.
            default:
                return RootScreenKt.updateOnboarding(this.store, this.index, composer, changed);
        }
    }
}

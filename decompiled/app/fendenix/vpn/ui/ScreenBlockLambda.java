/*
 * Holds an AppStore and a kind fixed at construction, and on each call to b forwards the store,
 * the argument and the composer values to one of two screen renderers, returning that renderer's
 * result.
 */
package app.fendenix.vpn.ui;

import app.fendenix.vpn.data.AppStore;

import w.c_2;

public final class ScreenBlockLambda implements t5.f_2 {
    public final int kind;
    public final AppStore store;

    public ScreenBlockLambda(AppStore store, int kind) {
        this.kind = kind;
        this.store = store;
    }

    /**
     * Kind 0 expects arg to be a c_2; every other kind expects a Boolean and renders RootContent.
     */
    @Override
    public final Object b(Object arg, Object rawComposer, Object rawChanged) {
        s0.o_2 composer = (s0.o_2) rawComposer;
        // Both renderers receive this int unchanged, and a null rawChanged fails here.
        int changed = ((Integer) rawChanged).intValue();
        switch (this.kind) {
            case 0:
                return LocationsScreenKt.autoRowItem(this.store, (c_2) arg, composer, changed);
            default:
                return RootScreenKt.RootContent(this.store, ((Boolean) arg).booleanValue(), composer, changed);
        }
    }
}

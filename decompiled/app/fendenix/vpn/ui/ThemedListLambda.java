/*
 * Captures everything LocationsScreenKt.buildServerList needs, so that a caller can hand over a
 * one-argument callback and have the list built later against the scope it passes in. The
 * constructor stores its arguments, and invoke forwards all eight in order, followed by the scope
 * cast to p_2.
 */
package app.fendenix.vpn.ui;

import app.fendenix.vpn.data.AppStore;

import java.util.List;

import s0.a1_2;
import s0.p2_2;

import w.p_2;

public final class ThemedListLambda implements t5.c_2 {
    public final String title;
    public final List items;
    public final Object selection;
    public final List options;
    public final AppStore store;
    public final p2_2 state;
    public final int count;
    public final HopTheme theme;

    /**
     * selection is stored as Object and cast back to List in invoke. state is taken as a1_2 and
     * kept as p2_2.
     */
    public ThemedListLambda(String title, List items, List selection, List options, AppStore store, a1_2 state, int count, HopTheme theme) {
        this.title = title;
        this.items = items;
        this.selection = selection;
        this.options = options;
        this.store = store;
        this.state = state;
        this.count = count;
        this.theme = theme;
    }

    @Override
    public final Object invoke(Object scope) {
        // The cast of selection back to List cannot fail, since the constructor only accepts a
        // List.
        return LocationsScreenKt.buildServerList(this.title, this.items, (List) this.selection, this.options, this.store, this.state, this.count, this.theme, (p_2) scope);
    }
}

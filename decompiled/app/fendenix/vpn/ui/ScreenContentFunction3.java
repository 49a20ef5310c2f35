/*
 * Three-argument callback that shares one HopTheme and one state between three screens. Kind 0
 * renders toast content with p1 as an m.j_2 scope. Kind 1 builds the locations search box, and any
 * other kind builds the root screen's number field container, both with p1 as a content function.
 * p2 is always the composer and p3 the Integer change mask.
 */
package app.fendenix.vpn.ui;

import s0.a1_2;

/**
 * Function adapter whose action is selected by {@code kind}.
 */
public final class ScreenContentFunction3 implements t5.f_2 {
    public final int kind;
    public final HopTheme theme;
    public final a1_2 state;

    @Override
    public final Object b(Object p1, Object p2, Object p3) {
        switch (kind) {
            case 0:
                {
                    m.j_2 scope = (m.j_2) p1;
                    s0.o_2 composer = (s0.o_2) p2;
                    int changed = (Integer) p3;
                    return ComponentsKt.toastContent(theme, state, scope, composer, changed);
                }
            case 1:
                {
                    t5.e_2 content = (t5.e_2) p1;
                    s0.o_2 composer = (s0.o_2) p2;
                    int changed = (Integer) p3;
                    return LocationsScreenKt.SearchBox(theme, state, content, composer, changed);
                }
            default:
                {
                    t5.e_2 content = (t5.e_2) p1;
                    s0.o_2 composer = (s0.o_2) p2;
                    int changed = (Integer) p3;
                    return RootScreenKt.NumberFieldContainer(theme, state, content, composer, changed);
                }
        }
    }

    /**
     * Kind comes from the caller, and any value other than 0 or 1 selects NumberFieldContainer.
     */
    public ScreenContentFunction3(HopTheme theme, a1_2 state, int kind) {
        this.kind = kind;
        this.theme = theme;
        this.state = state;
    }

}

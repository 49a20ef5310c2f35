/*
 * Binds a theme, an enabled flag and a state to a three-argument slot callback that forwards them,
 * with the call-time u.p_2, Composer and Integer, to HomeScreenKt.slotContent.
 */
package app.fendenix.vpn.ui;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function3;

import s0.a1_2;
import s0.p2_2;

import u.p_2;

public final class HomeScreenSlotLambda implements Function3 {
    public final HopTheme theme;
    public final boolean enabled;
    public final p2_2 state;

    /**
     * state is accepted as an a1_2 but stored in a p2_2 field.
     */
    public HomeScreenSlotLambda(HopTheme theme, boolean enabled, a1_2 state) {
        this.theme = theme;
        this.enabled = enabled;
        this.state = state;
    }

    @Override
    public Object invoke(Object arg0, Object arg1, Object arg2) {
        return HomeScreenKt.slotContent(theme, enabled, state, (p_2) arg0, (Composer) arg1, (Integer) arg2);
    }
}

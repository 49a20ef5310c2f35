/*
 * Holds a mode and a compact flag and, on each call, passes them with the Composer and the Integer
 * argument to HomeScreenKt.divider.
 */
package app.fendenix.vpn.ui;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

public final class HomeScreenContentLambda implements Function2 {
    public final boolean compact;
    public final int mode;

    public HomeScreenContentLambda(int mode, boolean compact) {
        this.compact = compact;
        this.mode = mode;
    }

    @Override
    public Object invoke(Object arg0, Object arg1) {
        return HomeScreenKt.divider(compact, mode, (Composer) arg0, (Integer) arg1);
    }
}

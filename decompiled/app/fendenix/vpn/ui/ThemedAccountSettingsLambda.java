/*
 * Holds only a theme and, given a u.v0_2 scope, a Composer and an Integer, renders keepAccountText
 * when kind is 0 and deleteAccountText for any other kind.
 */
package app.fendenix.vpn.ui;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function3;

import u.v0_2;

public final class ThemedAccountSettingsLambda implements Function3 {
    public final int kind;
    public final HopTheme theme;

    public ThemedAccountSettingsLambda(HopTheme theme, int kind) {
        this.kind = kind;
        this.theme = theme;
    }

    @Override
    public Object invoke(Object arg0, Object arg1, Object arg2) {
        switch (kind) {
            case 0: return AccountSettingsScreensKt.keepAccountText(theme, (v0_2) arg0, (Composer) arg1, (Integer) arg2);
            default: return AccountSettingsScreensKt.deleteAccountText(theme, (v0_2) arg0, (Composer) arg1, (Integer) arg2);
        }
    }
}

/*
 * Holds a width, height and colour and, when invoked with a draw scope, passes them with that
 * scope to drawTrialArc and returns its result.
 */
package app.fendenix.vpn.ui;

import kotlin.jvm.functions.Function1;

import n1.d_2;

public final class AccountSettingsDrawLambda implements Function1 {
    public final float width;
    public final long color;
    public final float height;

    public AccountSettingsDrawLambda(float width, float height, long color) {
        this.width = width;
        this.color = color;
        this.height = height;
    }

    @Override
    public Object invoke(Object p) {
        // The constructor takes height before color, but drawTrialArc receives color before
        // height, so keep this order in mind when changing either signature.
        return AccountSettingsScreensKt.drawTrialArc(width, color, height, (d_2) p);
    }
}

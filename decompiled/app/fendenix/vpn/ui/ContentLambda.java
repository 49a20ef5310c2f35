/*
 * Holds the arguments of one of two composable calls so that invoke can replay them later with a
 * composer. The String-based constructor sets kind 0, which routes to
 * AccountSettingsScreensKt.renderLinkRow; the other constructor sets kind 1, which routes to
 * t_2.b.
 */
package app.fendenix.vpn.ui;

import e5.a0_2;

import x.t_2;

public final class ContentLambda implements t5.e_2 {
    public final int kind;
    public final Object label;
    public final int position;
    public final Object name;
    public final e5.e_2 source;
    public final int flags;

    public ContentLambda(Object label, int position, x.w_2 name, a1.g_2 source, int flags) {
        this.kind = 1;
        this.label = label;
        this.position = position;
        this.name = name;
        this.source = source;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object rawComposer, Object rawChanged) {
        s0.o_2 composer = (s0.o_2) rawComposer;
        // Kind 0 passes the caller's changed value on as it is. Any other kind ignores that value,
        // passes flags with bit 1 set through s0.b_2.t instead, and returns a0_2.a.
        switch (this.kind) {
            case 0:
                return AccountSettingsScreensKt.renderLinkRow((String) this.label, (String) this.name,
                        (t5.a_2) this.source, this.position, this.flags, composer, ((Integer) rawChanged).intValue());
            default:
                ((Integer) rawChanged).getClass();
                t_2.b(this.label, this.position, (x.w_2) this.name, (a1.g_2) this.source, composer, s0.b_2.t(this.flags | 1));
                return a0_2.a;
        }
    }

    public ContentLambda(String label, String name, t5.a_2 source, int position, int flags) {
        this.kind = 0;
        this.label = label;
        this.name = name;
        this.source = source;
        this.position = position;
        this.flags = flags;
    }
}

/*
 * Content callback with three variants chosen by kind: 0 calls ComponentsKt.foxSymbolContent, 1
 * calls foxHeadContent, and any other value calls flagContent with a text payload. Each branch
 * casts p1 to the composer and p2 to the Integer change mask. It then passes size, paddingStart,
 * paddingEnd and the payload through unchanged.
 */
package app.fendenix.vpn.ui;

import l1.r_2;

/**
 * Function adapter whose action is selected by {@code kind}.
 */
public final class ComponentFunction2 implements t5.e_2 {
    public final int kind;
    /**
     * Holds an r_2 color for kinds 0 and 1 and a String for kind 2, and invoke casts it by kind,
     * so a kind that does not match the payload type throws ClassCastException.
     */
    public final Object payload;
    public final float size;
    public final int paddingEnd;
    public final int paddingStart;

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (kind) {
            case 0:
                {
                    r_2 color = (r_2) payload;
                    s0.o_2 composer = (s0.o_2) p1;
                    int changed = (Integer) p2;
                    return ComponentsKt.foxSymbolContent(size, color, paddingStart, paddingEnd, composer, changed);
                }
            case 1:
                {
                    r_2 color = (r_2) payload;
                    s0.o_2 composer = (s0.o_2) p1;
                    int changed = (Integer) p2;
                    return ComponentsKt.foxHeadContent(size, color, paddingStart, paddingEnd, composer, changed);
                }
            default:
                {
                    String text = (String) payload;
                    s0.o_2 composer = (s0.o_2) p1;
                    int changed = (Integer) p2;
                    return ComponentsKt.flagContent(text, size, paddingStart, paddingEnd, composer, changed);
                }
        }
    }

    /**
     * Kind comes from the caller and should be 0 or 1, since kind 2 casts the r_2 payload to
     * String.
     */
    public ComponentFunction2(float size, r_2 payload, int paddingStart, int paddingEnd, int kind) {
        this.kind = kind;
        this.size = size;
        this.payload = payload;
        this.paddingStart = paddingStart;
        this.paddingEnd = paddingEnd;
    }

    /**
     * The parameter order differs from the other constructor, with the payload first and then
     * size, and kind is always 2.
     */
    public ComponentFunction2(String payload, float size, int paddingStart, int paddingEnd) {
        this.kind = 2;
        this.payload = payload;
        this.size = size;
        this.paddingStart = paddingStart;
        this.paddingEnd = paddingEnd;
    }
}

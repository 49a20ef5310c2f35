package app.fendenix.vpn.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Lowercase plan names trial, free and premium, with entries built once in declaration order.
 */
public enum Plan {
    trial, free, premium;

    private static final EnumEntries<Plan> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<Plan> getEntries() {
        return entries;
    }
}

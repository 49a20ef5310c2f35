/*
 * Three theme choices, with the entries list built once from values() in declaration order.
 */
package app.fendenix.vpn.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AppTheme {
    System, Dark, Light;

    private static final EnumEntries<AppTheme> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<AppTheme> getEntries() {
        return entries;
    }
}

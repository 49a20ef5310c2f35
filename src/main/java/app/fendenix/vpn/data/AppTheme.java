package app.fendenix.vpn.data;

import a.a_2;

/**
 * Constants in declaration order; entries lists them in that same order.
 */
public enum AppTheme {
    System, Dark, Light;

    /**
     * Built once at class load; reordering the constants reorders entries.
     */
    private static final l5.a_2 entries = a_2.o(values());

    public static l5.a_2 getEntries() {
        return entries;
    }
}

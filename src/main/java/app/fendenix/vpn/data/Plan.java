package app.fendenix.vpn.data;

import a.a_2;

/**
 * Plan tiers; the constants are lowercase and are used by name as they stand.
 */
public enum Plan {
    trial, free, premium;

    /**
     * Built once; order matches the declaration order above.
     */
    private static final l5.a_2 entries = a_2.o(values());

    public static l5.a_2 getEntries() {
        return entries;
    }
}

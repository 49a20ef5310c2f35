package app.fendenix.vpn.data;

import a.a_2;

/**
 * Screens with a display title; each title equals its constant name.
 */
public enum Page {
    Home("Home"),
    Locations("Locations"),
    Account("Account"),
    Settings("Settings");

    /**
     * Built once from values(), so it follows the declaration order below.
     */
    private static final l5.a_2 entries = a_2.o(values());
    private final String title;

    Page(String title) {
        this.title = title;
    }

    public static l5.a_2 getEntries() {
        return entries;
    }
    public final String getTitle() {
        return title;
    }
}

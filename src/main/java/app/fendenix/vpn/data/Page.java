package app.fendenix.vpn.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Navigation destinations, each carrying a display title; entries lists them in declaration order,
 * Home first and Settings last.
 */
public enum Page {
    Home("Home"),
    Locations("Locations"),
    Account("Account"),
    Settings("Settings");

    private static final EnumEntries<Page> entries = EnumEntriesKt.enumEntries(values());
    /**
     * Text shown for the page; each constant's title here matches its own name.
     */
    private final String title;

    Page(String title) {
        this.title = title;
    }

    public static EnumEntries<Page> getEntries() {
        return entries;
    }
    public final String getTitle() {
        return title;
    }
}

package app.fendenix.vpn.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Connection protocols, each with a display label; only Automatic has a label, "Auto", that
 * differs from its constant name.
 */
public enum Protocol {
    Automatic("Auto"),
    Reality("Reality"),
    XHTTP("XHTTP"),
    AmneziaWG("AmneziaWG");

    private static final EnumEntries<Protocol> entries = EnumEntriesKt.enumEntries(values());
    private final String label;

    Protocol(String label) {
        this.label = label;
    }

    public static EnumEntries<Protocol> getEntries() {
        return entries;
    }

    public final String getLabel() {
        return label;
    }
}

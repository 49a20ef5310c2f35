package app.fendenix.vpn.data;

import a.a_2;

/**
 * Protocol choices with a short display label; only Automatic's label differs from its name.
 */
public enum Protocol {
    Automatic("Auto"),
    Reality("Reality"),
    XHTTP("XHTTP"),
    AmneziaWG("AmneziaWG");

    /**
     * Built once from values(); reordering constants changes the order callers get.
     */
    private static final l5.a_2 entries = a_2.o(values());
    private final String label;

    Protocol(String label) {
        this.label = label;
    }

    public static l5.a_2 getEntries() {
        return entries;
    }

    public final String getLabel() {
        return label;
    }
}

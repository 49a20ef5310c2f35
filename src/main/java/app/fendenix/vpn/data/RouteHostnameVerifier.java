/*
 * The verifier is looked up on each call rather than cached, so whatever Routes returns at that
 * moment decides every TLS hostname check.
 */
package app.fendenix.vpn.data;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Delegates every host check to Routes.getVerifier().
 */
public final class RouteHostnameVerifier implements HostnameVerifier {

    @Override
    public final boolean verify(final String host, final SSLSession session) {
        return Routes.INSTANCE.getVerifier().verify(host,session);
    }
}

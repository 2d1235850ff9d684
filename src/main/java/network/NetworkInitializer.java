package network;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Process-wide HTTP set-up run first thing at start-up: a cookie store for java.net connections,
 * so cookies a server sets are sent back on later requests.
 */
public final class NetworkInitializer {

    private NetworkInitializer() {}

    public static void init() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        }
    }
}

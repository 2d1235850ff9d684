package net.daum.mf.common.net;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * The library's Apache HTTP client: a pooled connection manager, so one client can serve the
 * requests of several threads.
 */
@SuppressWarnings("deprecation")
public class DaumAppHttpClient extends DefaultHttpClient {

    public DaumAppHttpClient() {
        super(new PoolingClientConnectionManager());
    }
}

/*
 * Base for HTTP client implementations. It holds the settings that subclasses read (keep-alive
 * flag, connection and socket timeouts, user agent) and declares the request and response
 * operations that subclasses supply. newInstance chooses the concrete class that WebClient wraps.
 * HeaderItem records pair a header name and value with whether the header should be added or
 * should replace existing ones, so a subclass can queue headers and apply them to each request
 * later. A static thread pool shared by all instances runs the work passed to execute.
 */
package net.daum.mf.common.net.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;

public abstract class AbstractWebClient {

    protected enum HeaderItemMethod {
        ADD, SET
    };

    protected static class HeaderItem {
        private HeaderItemMethod method;
        private String name;
        private String value;

        public HeaderItem(final HeaderItemMethod method, final String name, final String value) {
            this.method = method;
            this.name = name;
            this.value = value;
        }

        public HeaderItemMethod getMethod() {
            return method;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

    };

    /**
     * Each subclass fixes the method in its constructor, so a header item cannot be created with a
     * kind that differs from its class.
     */
    protected static class HeaderItemAdding extends HeaderItem {
        public HeaderItemAdding(final String name, final String value) {
            super(HeaderItemMethod.ADD, name, value);
        }
    };

    protected static class HeaderItemSetting extends HeaderItem {
        public HeaderItemSetting(final String name, final String value) {
            super(HeaderItemMethod.SET, name, value);
        }
    };

    static final String HEADER_NAME_USER_AGENT = "User-Agent";

    static final String HEADER_NAME_COOKIE = "Cookie";

    /**
     * Defaults in milliseconds: 30 seconds to connect and 60 seconds to wait for socket data.
     */
    static final int DEFAULT_CONNECTION_TIMEOUT = (30 * 1000);

    static final int DEFAULT_SOCKET_TIMEOUT = (60 * 1000);

    static final String REQUEST_ENCODING = "utf-8";

    private static final int GINGERBREAD = 9;

    /**
     * Package-private so that subclasses in this package read it directly to choose the Connection
     * header.
     */
    boolean _keepAlive = true;

    private int _connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

    private int _socketTimeout = DEFAULT_SOCKET_TIMEOUT;

    /**
     * Keeps two core threads. A SynchronousQueue holds no tasks, so each submission goes to an
     * idle thread or to a new one, with no practical upper limit. Threads beyond the first two end
     * after 60 seconds idle.
     */
    protected final static ExecutorService executor =
            new ThreadPoolExecutor(2, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>());

    protected String userAgent;

    protected AbstractWebClient() {
    }

    /**
     * Accepts the 2xx range, 200 up to 299: 204 gives true, while 304 and 404 give false.
     */
    public static boolean isSuccessStatusCode(final int statusCode) {
        if (statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES) {
            return true;
        } else {
            return false;
        }
    }

    public static AbstractWebClient newInstance() {

        return new NetWebClient();
    }

    public abstract void addHeader(String name, String value);

    public abstract void cancel();

    /**
     * Every instance submits to the same static pool, so tasks from all clients share its threads.
     */
    public void execute(final Runnable action) {
        executor.execute(action);
    }

    public int getConnectionTimeout() {
        return _connectionTimeout;
    }

    public abstract long getContentLength();

    public abstract String getContentString(String encoding);

    public abstract Header[] getHeaders(String name);

    public int getSocketTimeout() {
        return _socketTimeout;
    }

    public abstract int getStatusCode();

    public String getUserAgent() {
        return userAgent;
    }

    public abstract InputStream openContentStream() throws IOException;

    public abstract boolean requestGetWithCookie(String url, String cookie);

    public abstract boolean requestHead(final String url);

    public abstract boolean requestPost(String url, ArrayList<NameValuePair> postDataList,
            String cookie);

    /**
     * Only stores the value; a subclass decides when to read it, and ApacheWebClient reads it once
     * when it builds its client.
     */
    public void setConnectionTimeout(final int timeoutInMilliseconds) {
        _connectionTimeout = timeoutInMilliseconds;
    }

    public abstract void setHeader(String name, String value);

    public void setKeepAlive(final boolean keepAlive) {
        this._keepAlive = keepAlive;
    }

    public void setSocketTimeout(final int timeoutInMilliseconds) {
        _socketTimeout = timeoutInMilliseconds;
    }

    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

}

/*
 * Performs GET, HEAD and form POST requests over HttpURLConnection and exposes the last response.
 * Each request call opens a new connection, stores it in _connection and records the status code.
 * The content and header getters then read from that connection, and cancel() disconnects it.
 * Headers given to addHeader and setHeader are kept in a list and applied to each later request of
 * the client.
 */
package net.daum.mf.common.net.impl;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.daum.mf.common.io.InputStreamUtils;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;

/**
 * The default web client, on HttpURLConnection. Like ApacheWebClient it keeps the last request, so
 * the getters and cancel() refer to the most recent call.
 */
public class NetWebClient extends AbstractWebClient {

    private HttpURLConnection _connection;

    /**
     * A value of -1 means no response: it is reset at the start of each request and set only once
     * a status line has been read.
     */
    private int _statusCode = -1;

    /**
     * Nothing here removes entries, so a header given once is sent with every following request,
     * in the order it was added.
     */
    private ArrayList<HeaderItem> headers = new ArrayList<AbstractWebClient.HeaderItem>();

    public NetWebClient() {
    }

    @Override
    public void addHeader(final String name, final String value) {
        this.headers.add(new HeaderItemAdding(name, value));
    }

    @Override
    public void setHeader(final String name, final String value) {
        // Stored as a SETTING item; at request time it replaces earlier values of that name, while
        // ADD items append another value.
        this.headers.add(new HeaderItemSetting(name, value));
    }

    @Override
    public void cancel() {
        if (_connection != null) {
            // Only the most recent connection is disconnected.
            _connection.disconnect();
        }
    }

    @Override
    public long getContentLength() {
        if (_connection == null) {
            return -1;
        }
        return _connection.getContentLength();
    }

    @Override
    public String getContentString(final String encoding) {
        if (_connection == null) {
            return null;
        }
        InputStream is;
        try {
            is = openContentStream();
        } catch (final IOException e) {
            return null;
        }
        // The length is passed on as is; getContentLength gives -1 when the server sent none.
        return InputStreamUtils.toString(is, encoding, (int) getContentLength());
    }

    @Override
    public Header[] getHeaders(final String name) {
        if (_connection == null) {
            return null;
        }
        final ArrayList<Header> found = new ArrayList<Header>();
        for (final Map.Entry<String, List<String>> entry : _connection.getHeaderFields().entrySet()) {
            // The header map holds the status line under a null key, which is skipped. Names match
            // case-insensitively, and a header with several values yields one Header per value.
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                for (final String value : entry.getValue()) {
                    found.add(new BasicHeader(entry.getKey(), value));
                }
            }
        }
        return found.toArray(new Header[found.size()]);
    }

    @Override
    public int getStatusCode() {
        return _statusCode;
    }

    @Override
    public InputStream openContentStream() throws IOException {
        if (_connection == null) {
            return null;
        }
        // For status 400 and above, HttpURLConnection's getInputStream throws, so the error stream
        // is returned and the body of an error response can still be read.
        if (_statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            return _connection.getErrorStream();
        }
        return _connection.getInputStream();
    }

    @Override
    public boolean requestGetWithCookie(final String url, final String cookie) {
        return request("GET", url, cookie, null);
    }

    @Override
    public boolean requestHead(final String url) {
        return request("HEAD", url, null, null);
    }

    @Override
    public boolean requestPost(final String url, final ArrayList<NameValuePair> postDataList, final String cookie) {
        return request("POST", url, cookie, postDataList);
    }

    private boolean request(final String method, final String url, final String cookie,
            final ArrayList<NameValuePair> postDataList) {
        _statusCode = -1;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            _connection = connection;
            connection.setRequestMethod(method);
            connection.setConnectTimeout(getConnectionTimeout());
            connection.setReadTimeout(getSocketTimeout());
            // Keep-alive comes from the base class setting and is sent as an explicit Connection
            // header.
            connection.setRequestProperty("Connection", _keepAlive ? "Keep-Alive" : "Close");

            if (TextUtils.isEmpty(cookie) == false) {
                connection.setRequestProperty(HEADER_NAME_COOKIE, cookie);
            }
            if (TextUtils.isEmpty(userAgent) == false) {
                connection.setRequestProperty(HEADER_NAME_USER_AGENT, userAgent);
            }
            // Custom headers are applied after the cookie and user agent, so a SETTING item with
            // the same name overrides them.
            for (final HeaderItem headerItem : this.headers) {
                if (headerItem.getMethod() == HeaderItemMethod.ADD) {
                    connection.addRequestProperty(headerItem.getName(), headerItem.getValue());
                } else {
                    connection.setRequestProperty(headerItem.getName(), headerItem.getValue());
                }
            }

            if (postDataList != null) {
                final byte[] body = encodeForm(postDataList).getBytes(REQUEST_ENCODING);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=" + REQUEST_ENCODING);
                // The body is encoded before connecting so its byte length can be fixed, which
                // sends a Content-Length instead of chunking.
                connection.setFixedLengthStreamingMode(body.length);
                final OutputStream os = connection.getOutputStream();
                try {
                    os.write(body);
                } finally {
                    os.close();
                }
            }

            // getResponseCode sends the request and reads the status; any IOException before this
            // point leaves _statusCode at -1 and returns false.
            _statusCode = connection.getResponseCode();
            return true;
        } catch (final IOException e) {
            return false;
        }
    }

    private static String encodeForm(final ArrayList<NameValuePair> postDataList)
            throws UnsupportedEncodingException {
        final StringBuilder sb = new StringBuilder();
        for (final NameValuePair pair : postDataList) {
            // Pairs are joined with '&', with each name and value URL-encoded and a null value
            // sent as empty: (q, "a b") and (x, null) give q=a+b&x=.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(pair.getName(), REQUEST_ENCODING));
            sb.append('=');
            sb.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), REQUEST_ENCODING));
        }
        return sb.toString();
    }
}

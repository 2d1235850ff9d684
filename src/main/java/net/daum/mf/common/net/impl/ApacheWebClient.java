/*
 * Implements the web client on the Apache HttpClient API. Each request builds an HttpGet, HttpHead
 * or HttpPost, adds the Connection, cookie, user-agent and queued headers, and executes it on a
 * client created lazily. The request and its response are kept in fields. The getters read status,
 * headers, length and body from that stored response and return -1 or null while none is stored.
 * cancel aborts the stored request. Transport errors become a false result, except SSLException,
 * which is rethrown unchecked through sneakyThrow.
 */
package net.daum.mf.common.net.impl;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import net.daum.mf.common.io.InputStreamUtils;
import net.daum.mf.common.net.DaumAppHttpClient;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApacheWebClient extends AbstractWebClient {

    /**
     * Created on the first request and reused by every later request of this instance.
     */
    private HttpClient _httpClient;

    /**
     * Holds the latest response; a failed request leaves the previous response in place.
     */
    private HttpResponse _httpResponse;

    private HttpRequestBase _httpRequest;

    /**
     * Header operations queued by addHeader and setHeader, replayed in insertion order on each
     * request. Entries stay in the list, so a header queued once is sent on every later request as
     * well.
     */
    private ArrayList<HeaderItem> headers = new ArrayList<AbstractWebClient.HeaderItem>();

    public ApacheWebClient() {

    }

    /**
     * Timeouts are copied only when the client is built, so setConnectionTimeout or
     * setSocketTimeout called after the first request does not reach this client.
     */
    private void _createHttpClientIfNeeded() {
        if (_httpClient == null) {
            _httpClient = new DaumAppHttpClient();

            final HttpParams httpParams = _httpClient.getParams();
            final int connectionTimeout = getConnectionTimeout();
            final int socketTimeout = getSocketTimeout();

            HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
            // Stale checking makes the client test a pooled connection before reusing it.
            HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
            // The connection timeout is also used as the limit for waiting on a connection from
            // the connection manager.
            ConnManagerParams.setTimeout(httpParams, connectionTimeout);
        }
    }

    @Override
    public void cancel() {
        // _httpRequest is stored before execute, so another thread can abort a request that is
        // still running. The isAborted check skips requests that are already aborted.
        if (null != _httpRequest && !_httpRequest.isAborted()) {
            _httpRequest.abort();
        }
    }

    @Override
    public long getContentLength() {
        if (_httpResponse == null) {
            // -1 means that no response or no entity is stored. The entity's own length can also
            // be negative when the server did not send one.
            return -1;
        }

        final HttpEntity httpEntity = _httpResponse.getEntity();
        if (httpEntity == null) {
            return -1;
        }
        return httpEntity.getContentLength();
    }

    @Override
    public String getContentString(final String encoding) {
        if (_httpResponse == null) {
            return null;
        }

        final HttpEntity httpEntity = _httpResponse.getEntity();
        // An unknown length of -1 stays -1 after the cast, so InputStreamUtils.toString falls back
        // to a default-sized buffer.
        final long contentLength = httpEntity.getContentLength();

        InputStream is = null;

        // If the content cannot be obtained, the stream is passed on as null and toString handles
        // the failure.
        try {
            is = httpEntity.getContent();
        } catch (final Exception e) {
            is = null;
        }

        return InputStreamUtils.toString(is, encoding, (int) contentLength);
    }

    @Override
    public Header[] getHeaders(final String name) {
        if (_httpResponse == null) {
            return null;
        }

        return _httpResponse.getHeaders(name);
    }

    @Override
    public int getStatusCode() {
        if (_httpResponse == null) {
            return -1;
        }
        return _httpResponse.getStatusLine().getStatusCode();
    }

    @Override
    public InputStream openContentStream() throws IOException {
        if (_httpResponse == null) {
            return null;
        }
        // This reads the same entity content as getContentString, so for a streamed response only
        // one of the two can obtain the body.
        final HttpEntity httpEntity = _httpResponse.getEntity();
        return httpEntity.getContent();
    }

    @Override
    public boolean requestHead(final String url) {
        boolean ret = false;

        try {
            _createHttpClientIfNeeded();

            final HttpHead httpHead = new HttpHead(url);

            // A null or empty user agent means this code sends no User-Agent header.
            if (TextUtils.isEmpty(userAgent) == false) {
                httpHead.setHeader(HEADER_NAME_USER_AGENT, userAgent);
            }

            // Queued headers are applied after the built-in ones. A queued set of User-Agent
            // therefore replaces the header above, while a queued add sends both values.
            setHeaderItems(httpHead);

            // Stored before execute so that cancel on another thread can abort this request while
            // it is running.
            _httpRequest = httpHead;
            _httpResponse = _httpClient.execute(httpHead);

            final StatusLine status = _httpResponse.getStatusLine();
            final int statusCode = status.getStatusCode();
            // For HEAD, only exactly 200 counts as success, so 204 or 301 give false. GET and POST
            // instead succeed on any response.
            ret = statusCode == HttpStatus.SC_OK;
        } catch (final SSLException ssle) {
            // SSLException extends IOException, so this catch must come before the IOException
            // branch. Handshake and certificate errors then reach the caller instead of becoming
            // false. Writing throw before sneakyThrow lets the compiler see that this branch ends.
            throw sneakyThrow(ssle);
        } catch (final IOException e) {
            ret = false;
        } catch (final NullPointerException npe) {
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean requestPost(final String url, final ArrayList<NameValuePair> postDataList,
            final String cookie) {
        boolean ret = false;

        try {
            _createHttpClientIfNeeded();

            final HttpPost httpPost = new HttpPost(url);

            // Only GET and POST send an explicit Connection header chosen by _keepAlive; HEAD
            // leaves it to the client.
            if (_keepAlive) {
                httpPost.addHeader("Connection", "Keep-Alive");
            } else {
                httpPost.addHeader("Connection", "Close");
            }

            // Unlike GET and HEAD, the request is stored before the body is built, so cancel can
            // reach it earlier.
            _httpRequest = httpPost;

            if (postDataList != null) {
                // Form-encodes the pairs as UTF-8, so [("q", "a b")] becomes "q=a+b". An
                // UnsupportedEncodingException is an IOException and leads to false.
                final HttpEntity httpEntity = new UrlEncodedFormEntity(postDataList, REQUEST_ENCODING);
                // The entity's Content-Type is copied onto the request explicitly as a header.
                httpPost.addHeader(httpEntity.getContentType());
                httpPost.setEntity(httpEntity);
            }

            if (TextUtils.isEmpty(cookie) == false) {
                // POST adds the cookie, so a queued add of Cookie sends a second Cookie header.
                // GET sets it instead.
                httpPost.addHeader(HEADER_NAME_COOKIE, cookie);
            }

            if (TextUtils.isEmpty(userAgent) == false) {
                httpPost.setHeader(HEADER_NAME_USER_AGENT, userAgent);
            }

            setHeaderItems(httpPost);

            // Any response, including an error status, counts as success; callers check
            // getStatusCode or isSuccessStatusCode.
            _httpResponse = _httpClient.execute(httpPost);

            ret = true;
        } catch (final SSLException ssle) {
            throw sneakyThrow(ssle);
        } catch (final IOException e) {
            ret = false;
        } catch (final NullPointerException npe) {
            ret = false;
        }

        return ret;
    }

    /**
     * Shared by requestGet and requestGetWithCookie; a null or empty cookie sends no Cookie
     * header.
     */
    private boolean _requestGet(final String url, final String cookie) {
        boolean ret = false;

        try {
            _createHttpClientIfNeeded();

            final HttpGet httpGet = new HttpGet(url);

            if (_keepAlive) {
                httpGet.addHeader("Connection", "Keep-Alive");
            } else {
                httpGet.addHeader("Connection", "Close");
            }

            if (TextUtils.isEmpty(cookie) == false) {
                // setHeader replaces any Cookie header already on this request, so there is at
                // most one before the queued headers are applied.
                httpGet.setHeader(HEADER_NAME_COOKIE, cookie);
            }

            if (TextUtils.isEmpty(userAgent) == false) {
                httpGet.setHeader(HEADER_NAME_USER_AGENT, userAgent);
            }

            setHeaderItems(httpGet);

            _httpRequest = httpGet;
            _httpResponse = _httpClient.execute(httpGet);

            ret = true;
        } catch (final SSLException ssle) {
            throw sneakyThrow(ssle);
        } catch (final IOException e) {
            ret = false;
        } catch (final NullPointerException npe) {
            ret = false;
        }

        return ret;
    }

    /**
     * This two-argument overload is not declared in AbstractWebClient, so it can only be reached
     * through an ApacheWebClient reference.
     */
    public boolean requestPost(final String url, final ArrayList<NameValuePair> postDataList) {
        return requestPost(url, postDataList, null);
    }

    @Override
    public boolean requestGetWithCookie(final String url, final String cookie) {
        return _requestGet(url, cookie);
    }

    /**
     * Like the two-argument requestPost, this overload is reachable only through an
     * ApacheWebClient reference.
     */
    public boolean requestGet(final String url) {
        return _requestGet(url, null);
    }

    @Override
    public void addHeader(final String name, final String value) {
        // Only queues the header; it is applied when the next request is built, and again on each
        // request after that.
        this.headers.add(new HeaderItemAdding(name, value));
    }

    @Override
    public void setHeader(final String name, final String value) {
        this.headers.add(new HeaderItemSetting(name, value));
    }

    /**
     * ADD appends another header with the same name, while SET replaces every same-named header
     * already on the request. For example, add("X","1"), add("X","2"), set("X","3") leaves only X:
     * 3.
     */
    private void setHeaderItems(final HttpRequestBase httpRequest) {
        for (final HeaderItem headerItem : this.headers) {
            if (headerItem.getMethod() == HeaderItemMethod.ADD) {
                httpRequest.addHeader(headerItem.getName(), headerItem.getValue());
            } else {
                httpRequest.setHeader(headerItem.getName(), headerItem.getValue());
            }
        }
    }

    // Rethrows a checked exception without declaring it in the caller's signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception object propagates
        // unchanged without being declared by the caller.
        throw (T) thrown;
    }
}

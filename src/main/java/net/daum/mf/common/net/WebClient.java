/*
 * Forwards each call to one AbstractWebClient that the constructor obtains from
 * AbstractWebClient.newInstance. Callers set headers, timeouts, keep-alive and user agent first,
 * then send a GET, HEAD or POST that reports success as a boolean. Afterwards they read the
 * status, headers and body through the same object, which returns whatever the wrapped client kept
 * from its latest request. The no-cookie variants of GET and POST pass a null cookie.
 */
package net.daum.mf.common.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.daum.mf.common.net.impl.AbstractWebClient;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

public class WebClient {

    /**
     * A mutable static, so changing it alters the encoding that getContentString() uses for every
     * instance, including existing ones.
     */
    public static String DEFAULT_CONTENTS_ENCODING = "utf-8";

    protected AbstractWebClient webClient;

    public WebClient() {
        webClient = AbstractWebClient.newInstance();
    }

    public void addHeader(final String name, final String value) {
        webClient.addHeader(name, value);
    }

    public void cancel() {
        webClient.cancel();
    }

    public int getConnectionTimeout() {
        return webClient.getConnectionTimeout();
    }

    public long getContentLength() {
        return webClient.getContentLength();
    }

    /**
     * Decodes the body with DEFAULT_CONTENTS_ENCODING as it stands at the time of the call.
     */
    public String getContentString() {
        return webClient.getContentString(DEFAULT_CONTENTS_ENCODING);
    }

    public String getContentString(final String encoding) {
        return webClient.getContentString(encoding);
    }

    public Header[] getHeaders(final String name) {
        return webClient.getHeaders(name);
    }

    public int getSocketTimeout() {
        return webClient.getSocketTimeout();
    }

    public int getStatusCode() {
        return webClient.getStatusCode();
    }

    public InputStream openContentStream() throws IOException {
        return webClient.openContentStream();
    }

    /**
     * Sends a GET with a null cookie through the same path as requestGetWithCookie.
     */
    public boolean requestGet(final String url) {
        return webClient.requestGetWithCookie(url, null);
    }

    public boolean requestGetWithCookie(final String url, final String cookie) {
        return webClient.requestGetWithCookie(url, cookie);
    }

    public boolean requestHead(final String url) {
        return webClient.requestHead(url);
    }

    /**
     * Posts with a null cookie through the three-argument form.
     */
    public boolean requestPost(final String url, final ArrayList<NameValuePair> postDataList) {
        return webClient.requestPost(url, postDataList, null);
    }

    public boolean requestPost(final String url, final ArrayList<NameValuePair> postDataList, final String cookie) {
        return webClient.requestPost(url, postDataList, cookie);
    }

    public void setConnectionTimeout(final int timeoutInMilliseconds) {
        webClient.setConnectionTimeout(timeoutInMilliseconds);
    }

    public void setHeader(final String name, final String value) {
        webClient.setHeader(name, value);
    }

    public void setKeepAlive(final boolean keepAlive) {
        webClient.setKeepAlive(keepAlive);
    }

    public void setSocketTimeout(final int timeoutInMilliseconds) {
        webClient.setSocketTimeout(timeoutInMilliseconds);
    }

    public void setUserAgent(final String userAgent) {
        webClient.setUserAgent(userAgent);
    }
}

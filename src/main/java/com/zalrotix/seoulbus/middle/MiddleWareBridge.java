/*
 * Receives calls from page JavaScript through its @JavascriptInterface methods: it reports
 * initialization, fetches URLs for the script, clears cookies and databases, and routes parse
 * results back to Java. Java code registers a MiddleWareCallback under a session id before the
 * page answers. onParseSuccess or onParseError then looks that callback up, runs it on the
 * background executor and drops the entry. The callback map is static, so every bridge instance
 * shares it.
 */
package com.zalrotix.seoulbus.middle;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.util.ApiResponse;
import util.Logger;
import executor.BackgroundExecutor;
import com.zalrotix.seoulbus.application.GlobalApplication;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MiddleWareBridge {
	/**
	 * Keyed by session id, and concurrent because registration and the JavaScript-invoked handlers
	 * can run on different threads.
	 */
	private static ConcurrentHashMap<String, MiddleWareCallback> pendingCallbacks = new ConcurrentHashMap<String, MiddleWareCallback>();
	private InitCallback initCallback;
	
	public MiddleWareBridge() {
	}
	
	public void setInitCallback(InitCallback callback) {
		this.initCallback = callback;
	}
	
	public void registerCallback(String sessId, MiddleWareCallback callback) {
		pendingCallbacks.put(sessId, callback);
	}
	
	@JavascriptInterface
	public void onInit(String json) {
		Logger.debug("initializeComplete new " + json);

		// If the JSON cannot be parsed, the exception is only printed and the callback still runs,
		// with null.
		if (initCallback != null) {
			JSONObject object = null;
			try {
				object = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			initCallback.onInitialized(object);
		}
	}
	
	@JavascriptInterface
	public void fetchUrl(String url, String encoding, String callbackId) {
		Logger.debug("fetchUrl: " + url + " encoding: " + encoding + " callbackId: " + callbackId);
		// The fetch runs on the thread that made the JavaScript call, and a failed status and an
		// empty body both end in the same fail message to the script.
		try {
			ApiResponse res = HttpTask.fetch(url, encoding);
			if (!res.isSuccessful()) throw new Exception("not successful response");
			if (TextUtils.isEmpty(res.getBody())) throw new Exception("empty response");
			
			JsCallbackSender.INSTANCE.respond(callbackId, res.getBody());
			
		} catch (Exception e) {
			JsCallbackSender.INSTANCE.fail(callbackId, "server request failed");
			Logger.logException(e);
		}
	}
	
	@JavascriptInterface
	public void onParseSuccess(String sessId, final String payload) {
		Logger.debug("onParseSuccess: " + sessId + " " + payload);
		final MiddleWareCallback cb = pendingCallbacks.get(sessId);
		if (cb != null) {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					cb.onSuccess(payload);
				}
			});
		}
		// The entry is removed whether or not a callback was found, so a second answer for the
		// same id finds nothing and is ignored.
		pendingCallbacks.remove(sessId);
	}
	
	@JavascriptInterface
	public void onParseError(String sessId, final String payload) {
		Logger.warn("onParseError: " + sessId + " " + payload);
		final MiddleWareCallback cb = pendingCallbacks.get(sessId);
		if (cb != null) {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					cb.onError(payload);
				}
			});
		}
		pendingCallbacks.remove(sessId);
	}
	
	/**
	 * 쿠키 삭제 요청
	 * 
	 * @param baseUrl 쿠키를 사용한 base url
	 * @param name 지울 쿠키의 이름
	 */
	@JavascriptInterface
	public void removeCookie(String baseUrl, String name) {
		Logger.debug("removeCookie " + baseUrl + " / " + name);
		CookieManager cookieManager = CookieManager.getInstance();
		// Overwrites the cookie with an empty value and an expiry in the past so the cookie
		// manager drops it, and sync then pushes the change to storage.
		cookieManager.setCookie(baseUrl, name + "=;expires=Mon, 17 Oct 2011 10:47:11 UTC;");
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * 모든 쿠키 삭제 요청
	 */
	@JavascriptInterface
	public void removeAllCookie() {
		Logger.debug("removeAllCookie");

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * Delete a database
	 * @param name Database name to delete
	 */
	@JavascriptInterface
	public void removeDatabase(String name) {
		Logger.debug("removeDatabase " + name);
		GlobalApplication.getInstance().removeDatabase(name);
	}

}

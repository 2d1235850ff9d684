/*
 * Process-wide singleton that turns on crash capture and uploads stored crash reports. init must
 * run first: it keeps the context and builds the data factory and the file persister, and the
 * enable methods do nothing until it has run. When a network is connected,
 * sendCrashReportIfCrashedBefore takes the given report, or the one persisted under
 * CRASH_INFO_FILE_NAME, and queues a CrashReportSendTask that calls sendCrashReportAsync on a
 * background thread. That method posts the report fields as a URL-encoded form to the report URL
 * plus the service name, and on any outcome other than HTTP 200 it writes the report back to the
 * file so a later call can retry.
 */
package net.daum.mf.report.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.daum.mf.report.impl.n.NativeCrashHandler;
import net.daum.mf.report.impl.n.NativeReportLibraryLoader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public final class ReportHandlerManager {

	private static final String REPORT_URL = "http://reports.example/put/";

	public static final String CRASH_INFO_FILE_NAME = "crash_info.xml";
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final ReportHandlerManager _instance = new ReportHandlerManager();

	private Context _context;
	
	private boolean _initialized = false;

	private NativeCrashHandler _nativeCrashHandler = null;

	private CrashReportDataFactory _crashReportDataFactory = null;
	
	private CrashReportFilePersister _fileManager = null;
	
	public static ReportHandlerManager getInstance() {
		return _instance;
	}

	public void init(Context context) {
		// Repeat calls and a null context are ignored, so the context and start time from the
		// first successful call are the ones kept.
		if (_initialized || context == null) {
			return;
		}

		_context = context;

		Time processStartTime = new Time();
		processStartTime.setToNow();

		_crashReportDataFactory = new CrashReportDataFactory(_context, processStartTime);
		_fileManager = new CrashReportFilePersister(_context);
		
		_initialized = true;
	}

	public void enableJavaCrashHandler() {
		if (_initialized) {
			JavaCrashHandler.getInstance().init(_context);
		}
	}

	public void enableNativeCrashHandler() {
		if (_initialized) {
			NativeReportLibraryLoader.loadLibrary();
			// The handler is registered at most once, and only if the native library actually
			// loaded; otherwise nothing happens.
			if (NativeReportLibraryLoader.isLoaded() && _nativeCrashHandler == null) {
				_nativeCrashHandler = new NativeCrashHandler();
				_nativeCrashHandler.registerHandler();
			}
		}
	}

	public void sendCrashReportIfCrashedBefore(CrashReportInfo crashInfo) {
		// Error Report를 보내려면 인터넷이 연결되어 있어야 한다.
		ConnectivityManager connManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo == null || networkInfo.isConnected() == false) {
			return;
		}

		// A null argument means the report saved by an earlier run is sent. The file is cleared as
		// soon as it is loaded so the same report is not queued twice, and a failed upload saves
		// it again.
		if (crashInfo == null) {
			crashInfo = _fileManager.load(CRASH_INFO_FILE_NAME);
			if (crashInfo == null) {
				return;
			}
			_fileManager.clear(CRASH_INFO_FILE_NAME);
		}

		String service = crashInfo.getProperty(ReportField.SERVICE);
		// Without a service name there is no endpoint path, so nothing is sent.
		if (service != null) {
			AsyncTask.execute(new CrashReportSendTask(this, crashInfo));
		}
	}

	final void sendCrashReportAsync(CrashReportInfo sendInfo) {
		// Stays -1 if an exception stops the request, and the final check treats that as a
		// failure.
		int responseCode = -1;
		String service = sendInfo.getProperty(ReportField.SERVICE);
		HttpURLConnection urlConnection = null;

		try {
			String reportUrl = REPORT_URL + service;
			// SERVICE is removed before the form is built so that it travels only in the URL path,
			// not as a form field; it is put back before the report is saved again on failure.
			sendInfo.remove(ReportField.SERVICE);

			String referer = sendInfo.getProperty(ReportField.REFERER);

			URI uri = URI.create(reportUrl);
			URL url = new URL(uri.toASCIIString());

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("connection", "Close");
			urlConnection.setConnectTimeout(10 * 1000);
			urlConnection.setReadTimeout(10 * 1000);

			urlConnection.addRequestProperty("User-Agent", getUserAgent());

			if (!TextUtils.isEmpty(referer)) {
				urlConnection.setRequestProperty("REFERER", sendInfo.getProperty(ReportField.REFERER));
			}

			ArrayList<NameValuePair> param = getParamsAsString(sendInfo);
			if (param != null) {
				HttpEntity entity = new UrlEncodedFormEntity(param, "utf-8");

				Header contentType = entity.getContentType();
				if (contentType != null) {
					urlConnection.addRequestProperty("Content-Type", contentType.getValue());
				}
				Header contentEncoding = entity.getContentEncoding();
				if (contentEncoding != null) {
					urlConnection.addRequestProperty("Content-Encoding", contentEncoding.getValue());
				}

				// A negative length means the length is unknown: no Content-Length header is sent
				// and the body goes out in chunked mode. A length of 0 writes no body at all.
				long contentLength = entity.getContentLength();
				if (contentLength >= 0) {
					urlConnection.addRequestProperty("Content-Length", Long.toString(contentLength));
				}

				if (contentLength != 0) {
					urlConnection.setDoOutput(true);

					// Fixed-length streaming needs an int, so lengths above Integer.MAX_VALUE also
					// fall back to chunked mode.
					if (contentLength >= 0 && contentLength <= Integer.MAX_VALUE) {
						urlConnection.setFixedLengthStreamingMode((int) contentLength);
					} else {
						urlConnection.setChunkedStreamingMode(0);
					}

					OutputStream os = urlConnection.getOutputStream();
					try {
						entity.writeTo(os);
					} finally {
						os.close();
					}
				}
			}

			urlConnection.connect();
			responseCode = urlConnection.getResponseCode();
		} catch (MalformedURLException e) {
			Log.e("sendCrashReportAsync(MalformedURLException)", e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Log.e("sendCrashReportAsync(UnsupportedEncodingException)", e.getMessage());
		} catch (ProtocolException e) {
			Log.e("sendCrashReportAsync(ProtocolException)", e.getMessage());
		} catch (IOException e) {
			Log.e("sendCrashReportAsync(IOException)", e.getMessage());
		} catch (NullPointerException e) {
			Log.e("sendCrashReportAsync(NullPointerException)", e.getMessage());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		// Any status other than 200 counts as a failure, including redirects and the -1 left by an
		// exception.
		if (responseCode != 200) {
			sendInfo.put(ReportField.SERVICE, service);
			// saveCrashInfo stores a report only when SERVICE is set, which is why it was restored
			// on the line above.
			getInstance().saveCrashInfo(sendInfo);
		}
	}

	private static ArrayList<NameValuePair> getParamsAsString(EnumMap<ReportField, String> reportData) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		Iterator<Map.Entry<ReportField, String>> iter = reportData.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<ReportField, String> ent = iter.next();
			// Each key is the constant's toString() in lower case, so a constant printing as
			// REFERER becomes referer. A null value is sent as an empty string rather than
			// skipped.
			String key = ent.getKey().toString().toLowerCase();

			String value = ent.getValue();
			value = value == null ? "" : value;

			params.add(new BasicNameValuePair(key, value));
		}

		return params;
	}

	private static String getUserAgent() {
		// Fills in the OS release and the default locale's language and country; for example,
		// language en and country US give en-US.
		return String.format("MobileReportLibrary (Linux; U; Android %s; %s-%s)", Build.VERSION.RELEASE, Locale.getDefault()
				.getLanguage(), Locale.getDefault().getCountry());
	}

	public void clearCrashInfo() {
		_fileManager.clear(CRASH_INFO_FILE_NAME);
	}
	
	public void saveCrashInfo(CrashReportInfo crashInfo) {
		// Reports without a service are not stored, since they could never be sent.
		if (crashInfo.get(ReportField.SERVICE) != null) {
			_fileManager.store(crashInfo, CRASH_INFO_FILE_NAME);
		}
	}
	
	public CrashReportDataFactory getCrashReportDataFactory() {
		return _crashReportDataFactory;
	}
}

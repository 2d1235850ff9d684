package network;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import api.ApiUrls;

/**
 * Arrival answers of the last few seconds, keyed by URL, so screens that ask again at once are
 * answered without a request. clear() drops them, for example when the user asks for a refresh.
 */
public final class RequestCache {

    private static final long MAX_AGE_MILLIS = 10000L;
    private static final RequestCache INSTANCE = new RequestCache();

    private final Map<String, String> bodies = new HashMap<>();
    private final Map<String, Long> times = new HashMap<>();

    private RequestCache() {
    }

    public static RequestCache getInstance() {
        return INSTANCE;
    }

    public synchronized String get(String url) {
        Long time = times.get(url);
        if (time == null || SystemClock.elapsedRealtime() - time > MAX_AGE_MILLIS) {
            return null;
        }
        return bodies.get(url);
    }

    /** Milliseconds since the answer for the URL was kept. */
    public synchronized long getAge(String url) {
        Long time = times.get(url);
        return time == null ? 0 : SystemClock.elapsedRealtime() - time;
    }

    /** Keeps only arrival answers; everything else is always asked for. */
    public synchronized void put(String url, String body) {
        if (url != null && url.startsWith(ApiUrls.ARRIVALS)) {
            bodies.put(url, body);
            times.put(url, SystemClock.elapsedRealtime());
        }
    }

    public synchronized void clear() {
        bodies.clear();
        times.clear();
    }
}

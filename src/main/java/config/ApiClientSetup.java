/*
 * Holds a single OkHttpClient in a volatile field shared across threads. If init() has not run,
 * getClient() lazily builds a plain client with double-checked locking. init() always builds a new
 * client with the User-Agent interceptor and replaces the field, so callers that fetched the
 * client before init() keep the plain one. Both clients have a 10 s connect timeout and 15 s read
 * and write timeouts.
 */
package config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The one HTTP client of the app's API calls. init() names the app and its version in the
 * User-Agent of every request; until then a client without it is used.
 */
public final class ApiClientSetup {

    private static volatile OkHttpClient client;

    private ApiClientSetup() {
    }

    public static void init(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package still yields a header, "package/0 (Android release)".
            version = "0";
        }
        final String userAgent = context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + ")";
        client = builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // header() replaces any User-Agent already on the request rather than adding a
                // second one.
                return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
            }
        }).build();
    }

    public static OkHttpClient getClient() {
        if (client == null) {
            synchronized (ApiClientSetup.class) {
                // Checked again inside the lock, so two threads racing here build only one client.
                if (client == null) {
                    client = builder().build();
                }
            }
        }
        return client;
    }

    private static OkHttpClient.Builder builder() {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS);
    }
}

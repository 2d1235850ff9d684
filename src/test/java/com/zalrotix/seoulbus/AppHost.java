package com.zalrotix.seoulbus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import stubserver.ApiServer;

/**
 * What Android does between the app's screens, for the launcher and the tests: starts the
 * activities that the app starts, hands results back to the caller, resumes the screen below when
 * the top one finishes, starts and stops the services that the app starts and stops, and runs the
 * main looper. A permission request or another app's screen
 * gets no answer.
 */
public final class AppHost {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Object[]> callers = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private Activity front;

    /** The API server replacement on a free loopback port, with the app's server setting at it. */
    public static ApiServer startServer() throws Exception {
        ApiServer server = ApiServer.start(0);
        System.setProperty("seoulbus.api.base", server.baseUrl());
        api.ApiUrls.init();
        return server;
    }

    public AppHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ManifestProviders.install();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) { front = a; }
            @Override public void onActivityPaused(Activity a) { if (front == a) front = null; }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /** A new host that sends the manifest's launcher intent and lets the app run a few seconds. */
    public static AppHost launch() throws Exception {
        AppHost host = new AppHost();
        host.start(launcherIntent());
        host.run(3);
        return host;
    }

    /** The manifest's launcher intent. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** A GPS fix at that point, as the device reports it to the app. */
    public static void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    public Activity front() {
        return front;
    }

    /** The activities that have not finished, bottom first. */
    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) list.add(c.get());
        return list;
    }

    public void start(Intent intent) throws Exception {
        start(intent, null, -1);
    }

    private void start(Intent intent, Activity caller, int requestCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            return;
        }
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
        stack.add(c);
        if (caller != null) callers.put(c.get(), new Object[] {caller, requestCode, intent});
        c.setup();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** The running service of that class, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : cls.cast(c.get());
    }

    /** Starts and stops the services that the app asked for since the last turn. */
    public void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                // Android resolves an intent that names only a package; another app's service gets no answer.
                ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) continue;
                intent.setClassName(app, info.serviceInfo.name);
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
        }
        for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
            if (shadowOf(c.get()).isStoppedBySelf()) {
                services.values().remove(c);
                c.destroy();
            }
        }
    }

    /** Lets the app run for that many seconds of its clock. */
    public void run(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            runServices();
            // Robolectric keeps one list of started screens: the top screen most likely started them.
            List<ActivityController<? extends Activity>> topFirst = new ArrayList<>(stack);
            java.util.Collections.reverse(topFirst);
            for (ActivityController<? extends Activity> c : topFirst) {
                Activity a = c.get();
                ShadowActivity.IntentForResult next;
                while ((next = shadowOf(a).getNextStartedActivityForResult()) != null) {
                    System.out.println("[host] started: " + next.intent);
                    start(next.intent, next.requestCode >= 0 ? a : null, next.requestCode);
                }
                if (a.isFinishing()) {
                    Object[] caller = callers.remove(a);
                    if (caller != null) {
                        shadowOf((Activity) caller[0]).receiveResult((Intent) caller[2],
                                shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    }
                    boolean wasTop = c == stack.get(stack.size() - 1);
                    if (wasTop) c.pause().stop();
                    c.destroy();
                    stack.remove(c);
                    if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                }
            }
        }
    }

    /** Lets the app run while the server answers on its own threads, in real time. */
    public void settle() throws Exception {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(100);
            run(1);
        }
    }

    /** Lets the app run until the condition holds (the server answers in real time); a minute of its clock at most. */
    public void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 60; i++) {
            try {
                if (done.call()) return;
            } catch (Exception | AssertionError notYet) {
                // not there yet
            }
            run(1);
            Thread.sleep(300);
        }
    }

    /** A user's tap on a view of the screen in front; false when it is not there. */
    public boolean tap(int id) throws Exception {
        View v = front == null ? null : front.findViewById(id);
        if (v == null) return false;
        v.performClick();
        run(2);
        return true;
    }
}

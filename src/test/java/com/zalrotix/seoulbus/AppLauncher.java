package com.zalrotix.seoulbus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import stubserver.ApiServer;

/**
 * Starts the app the way Android would, doing the host's part and no more: the API server
 * replacement on a free loopback port with the app's server setting pointed at it, the Application
 * from the manifest, the manifest's providers, then the launcher intent of the manifest (or, with
 * -Dlaunch.uri=..., the VIEW intent of that deep link). Prints the activity in front and its
 * texts and saves target/app-start.png. Run with
 * {@code mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ko-w360dp-h640dp-xhdpi")
public class AppLauncher {
    private static ApiServer server;
    private Activity front;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("seoulbus.api.base", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void launch() throws Exception {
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
        String uri = System.getProperty("launch.uri", "");
        Intent launch = uri.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName());
        if (!uri.isEmpty()) {
            launch.setComponent(launch.resolveActivity(app.getPackageManager()));
        }
        System.out.println("[launcher] application: " + app.getClass().getName());
        System.out.println("[launcher] server: " + server.baseUrl());
        System.out.println("[launcher] launch intent: " + launch);
        Host host = new Host();
        host.start(launch, null, -1);
        host.run(12);

        System.out.println("[launcher] activity in front: "
                + (front == null ? "none" : front.getClass().getName()));
        if (front == null) return;
        View root = front.getWindow().getDecorView();
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/app-start.png").getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("[launcher] screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + ": " + out);
    }

    /** What Android does between activities: starts what they start and hands results back. */
    static final class Host {
        final java.util.List<ActivityController<? extends Activity>> stack = new java.util.ArrayList<>();
        final java.util.Map<Activity, Object[]> callers = new java.util.HashMap<>();

        void start(Intent intent, Activity caller, int requestCode) throws Exception {
            if (intent.getComponent() == null) {
                intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
            }
            // Another app's screen or a system dialog (a permission request): nobody answers it here.
            if (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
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

        Activity top() {
            return stack.get(stack.size() - 1).get();
        }

        void run(int seconds) throws Exception {
            for (int i = 0; i < seconds; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                for (ActivityController<? extends Activity> c : new java.util.ArrayList<>(stack)) {
                    Activity a = c.get();
                    ShadowActivity.IntentForResult next;
                    while ((next = shadowOf(a).getNextStartedActivityForResult()) != null) {
                        System.out.println("[launcher] started: " + next.intent);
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
    }

    private static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("[launcher] text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}

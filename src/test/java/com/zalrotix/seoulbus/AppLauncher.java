package com.zalrotix.seoulbus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android would, doing the host's part and no more: the API server
 * replacement on a free loopback port with the app's server setting pointed at it, the Application
 * from the manifest, the manifest's providers, then the launcher intent of the manifest (or, with
 * -Dlaunch.uri=..., the VIEW intent of that deep link). With -Dlaunch.tap=id,... it then taps those
 * views as a user would. Prints the activity in front and its
 * texts and saves target/app-start.png. Run with
 * {@code mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ko-w360dp-h640dp-xhdpi")
public class AppLauncher extends AppTest {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        String uri = System.getProperty("launch.uri", "");
        Intent launch = uri.isEmpty()
                ? AppHost.launcherIntent()
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName());
        if (!uri.isEmpty()) {
            launch.setComponent(launch.resolveActivity(app.getPackageManager()));
        }
        System.out.println("[launcher] application: " + app.getClass().getName());
        System.out.println("[launcher] server: " + server.baseUrl());
        System.out.println("[launcher] launch intent: " + launch);
        host.start(launch);
        host.run(12);
        // -Dlaunch.tap=id1,id2: a user's taps on views of the screen in front, by id name, in order.
        for (String id : System.getProperty("launch.tap", "").split(",")) {
            if (id.isEmpty()) continue;
            boolean tapped = host.tap(app.getResources().getIdentifier(id, "id", app.getPackageName()));
            System.out.println("[launcher] tap " + id + (tapped ? "" : ": not on screen"));
            host.run(4);
        }

        Activity front = host.front();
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

package com.zalrotix.seoulbus.wear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Play services' part between the phone and the watch sides of the app, which cannot run here:
 * each message one side hands its sender service (path and body extras) goes to the listener that
 * the manifest registers for that path on the other side. It also starts and stops the app's
 * services as AppHost does, with a stop before a start of the same step (a restart).
 */
final class WearLink {
    /** Messages delivered, as "path body". */
    final List<String> delivered = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a message to the listener that the manifest registers for the path, outside the sender's package. */
    void deliver(String senderPackage, final String path, String body) throws Exception {
        delivered.add(path + " " + body);
        final byte[] data = body == null ? new byte[0] : body.getBytes();
        Intent intent = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED", Uri.parse("wear://node" + path));
        for (ResolveInfo r : app.getPackageManager().queryIntentServices(intent, 0)) {
            if (r.serviceInfo.name.startsWith(senderPackage + ".")) continue;
            ServiceController<? extends WearableListenerService> c = Robolectric.buildService(
                    Class.forName(r.serviceInfo.name).asSubclass(WearableListenerService.class)).create();
            c.get().onMessageReceived(new MessageEvent() {
                @Override public int getRequestId() { return 1; }
                @Override public String getPath() { return path; }
                @Override public byte[] getData() { return data; }
                @Override public String getSourceNodeId() { return "node"; }
            });
            c.destroy();
        }
    }

    /** Lets both sides run for that many seconds of their clock. */
    void run(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(100); // the server's answers come on other threads, in real time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent intent;
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
                if (c != null) c.destroy();
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(MessageSenderService.class.getName())) {
                    deliver("com.zalrotix.seoulbus.wear", intent.getStringExtra("dp"), intent.getStringExtra("mc"));
                } else if (name.equals(com.zalrotix.seoulbus.service.MessageSenderService.class.getName())) {
                    deliver("com.zalrotix.seoulbus.service", intent.getStringExtra("mp"), intent.getStringExtra("md"));
                }
                ServiceController<? extends Service> c = services.get(name);
                if (c == null) {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, c);
                }
                c.withIntent(intent).startCommand(0, 1);
            }
            for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    services.values().remove(c);
                    c.destroy();
                }
            }
        }
    }

    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : cls.cast(c.get());
    }
}

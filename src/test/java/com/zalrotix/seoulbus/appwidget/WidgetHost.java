package com.zalrotix.seoulbus.appwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.Instrumentation;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import com.zalrotix.seoulbus.AppHost;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * Test aid: the launcher's part for home-screen widgets, on Robolectric's widget host. It adds a
 * widget as a launcher does (the provider info from the manifest, a bound id, the configuration
 * screen), merges partial updates into the widget's view, loads a collection list through its
 * RemoteViewsService on a worker thread and starts the activities that the widget starts.
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static AppHost host;
    private static int lastId;

    static WidgetHost start(AppHost appHost) {
        host = appHost;
        WidgetHost widgets = Shadow.extract(AppWidgetManager.getInstance(app()));
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        return widgets;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Binds a new widget of the provider and opens its configuration screen; the widget's id. */
    int add(Class<? extends AppWidgetProvider> provider) throws Exception {
        ComponentName component = new ComponentName(app(), provider);
        ActivityInfo receiver = app().getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
        XmlResourceParser xml = app().getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = component;
        info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
        info.configure = new ComponentName(app(), xml.getAttributeValue(ANDROID, "configure"));
        int id = ++lastId;
        putWidgetInfo(id, info);
        host.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        run(3);
        return id;
    }

    /** The user's tap on a view of the widget. */
    void tap(int appWidgetId, int viewId) throws Exception {
        click(getViewFor(appWidgetId).findViewById(viewId));
    }

    /** The user's tap on a view of the screen in front. */
    void tap(int viewId) throws Exception {
        click(host.front().findViewById(viewId));
    }

    void click(View view) throws Exception {
        view.performClick();
        run(4);
    }

    /** The rows of the widget's list, laid out as on a home screen. */
    ListView list(int appWidgetId, int viewId) {
        View view = getViewFor(appWidgetId);
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 480);
        return view.findViewById(viewId);
    }

    /** Runs until the condition holds (the server's answers take real time), for at most 30 seconds. */
    void runUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
            run(1);
        }
    }

    /** Lets the app, the server and the launcher run for that many seconds. */
    void run(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            dropStopsOfIdleServices();
            host.run(1);
            Thread.sleep(100);
            startActivities();
        }
    }

    /** The activities that the widget started (AppHost starts those of the app's screens). */
    private static void startActivities() throws Exception {
        ShadowInstrumentation instrumentation = Shadow.extract(ReflectionHelpers.<Instrumentation>callInstanceMethod(
                RuntimeEnvironment.getActivityThread(), "getInstrumentation"));
        ShadowActivity.IntentForResult next;
        while ((next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null) {
            host.start(next.intent);
        }
    }

    /** Android ignores stopping a service that is not running; AppHost would apply it after the starts. */
    private static void dropStopsOfIdleServices() throws Exception {
        List<Intent> running = new ArrayList<>();
        Intent stop;
        while ((stop = shadowOf(app()).getNextStoppedService()) != null) {
            if (host.service(Class.forName(stop.getComponent().getClassName()).asSubclass(Service.class)) != null) {
                running.add(stop);
            }
        }
        for (Intent intent : running) {
            app().stopService(intent);
        }
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        MAIN.post(() -> {
            if (getViewFor(appWidgetId) != null) {
                views.reapply(app(), getViewFor(appWidgetId));
            }
        });
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
        MAIN.post(() -> load(getViewFor(appWidgetId).findViewById(viewId)));
    }

    private static void load(AbsListView list) {
        Intent intent = ReflectionHelpers.callInstanceMethod(list.getAdapter(), "getRemoteViewsServiceIntent");
        RemoteViewsService service;
        try {
            service = (RemoteViewsService) Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class), intent).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        new Thread(() -> {
            factory.onDataSetChanged();
            MAIN.post(() -> list.setAdapter(new BaseAdapter() {
                @Override public int getCount() { return factory.getCount(); }
                @Override public Object getItem(int position) { return null; }
                @Override public long getItemId(int position) { return factory.getItemId(position); }
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    RemoteViews row = factory.getViewAt(position);
                    ReflectionHelpers.callInstanceMethod(row, "addFlags", // FLAG_WIDGET_IS_COLLECTION_CHILD
                            ReflectionHelpers.ClassParameter.from(int.class, 2));
                    return row.apply(parent.getContext(), parent);
                }
            }));
        }).start();
    }
}

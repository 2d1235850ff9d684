package eventbus;

import com.zalrotix.seoulbus.event.AutoDetectedRegionChangedEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmSectionInfoResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmSpeedLinkResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmStatusRequestEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmTravelTimeResponseEvent;

import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.SubscriberMethod;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.Logger;

/**
 * The app's event bus, on greenrobot EventBus. Subscribers receive events in public one-argument
 * onEvent(X) methods (no annotations; an index finds them) on the main thread. The get-off alarm
 * service's answers stay sticky, so a screen that registers later gets the latest at once. An
 * app-wide update posted with postOrHold while nobody subscribes to it is held until flush() or a
 * matching register(); other events nobody subscribes to are dropped.
 */
public final class EventBus {

    private static final org.greenrobot.eventbus.EventBus BUS = org.greenrobot.eventbus.EventBus.builder()
            .addIndex(new OnEventIndex())
            .logNoSubscriberMessages(false)
            .sendNoSubscriberEvent(false)
            .build();

    private static final Map<Class<?>, Object> held = new LinkedHashMap<>();

    private EventBus() {}

    public static synchronized void register(Object subscriber) {
        if (!BUS.isRegistered(subscriber)) {
            try {
                BUS.register(subscriber);
            } catch (EventBusException e) {
                Logger.warn(e);
            }
        }
        flush();
    }

    public static synchronized void unregister(Object subscriber) {
        BUS.unregister(subscriber);
    }

    /** Delivers to the current subscribers; with none the event is dropped. */
    public static void post(Object event) {
        BUS.post(event);
    }

    /** An app-wide update: delivered now, or held until someone subscribes to it. */
    public static synchronized void postOrHold(Object event) {
        if (BUS.hasSubscriberForEvent(event.getClass())) {
            BUS.post(event);
        } else {
            held.put(event.getClass(), event);
        }
    }

    /** Delivers the held events that now have a subscriber. */
    public static synchronized void flush() {
        List<Object> ready = new ArrayList<>();
        for (Iterator<Object> it = held.values().iterator(); it.hasNext(); ) {
            Object event = it.next();
            if (BUS.hasSubscriberForEvent(event.getClass())) {
                it.remove();
                ready.add(event);
            }
        }
        for (Object event : ready) {
            BUS.post(event);
        }
    }

    /** Drops the held events. */
    public static synchronized void clear() {
        held.clear();
    }

    public static void clearStickyEvents() {
        BUS.removeAllStickyEvents();
    }

    /** The automatically detected region has changed. */
    public static void postRegionChanged() {
        post(new AutoDetectedRegionChangedEvent());
    }

    /** Asks the get-off alarm service for its status; the answer comes as a sticky status event. */
    public static void requestGetOffAlarmStatus() {
        post(new GetOffAlarmStatusRequestEvent());
    }

    public static void postStatus(GetOffAlarmStatusResponseEvent event) {
        BUS.postSticky(event);
    }

    public static void postTravelTime(GetOffAlarmTravelTimeResponseEvent event) {
        BUS.postSticky(event);
    }

    public static void postSpeedLinks(GetOffAlarmSpeedLinkResponseEvent event) {
        BUS.postSticky(event);
    }

    public static void postSectionInfo(GetOffAlarmSectionInfoResponseEvent event) {
        BUS.postSticky(event);
    }

    /** false: the status answer has been used, so it is no longer kept for later subscribers. */
    public static void setSticky(boolean keepStatus) {
        if (!keepStatus) {
            BUS.removeStickyEvent(GetOffAlarmStatusResponseEvent.class);
        }
    }

    public static void setGetOffAlarmStatusPending(boolean pending) {
        setSticky(pending);
    }

    public static void setBannerState(boolean pending) {
        setSticky(pending);
    }

    /** Finds the onEvent(X) methods a class declares. */
    private static final class OnEventIndex implements SubscriberInfoIndex {
        @Override
        public SubscriberInfo getSubscriberInfo(final Class<?> subscriberClass) {
            final List<SubscriberMethod> methods = new ArrayList<>();
            for (Method m : subscriberClass.getDeclaredMethods()) {
                int mod = m.getModifiers();
                if (m.getName().equals("onEvent") && m.getParameterTypes().length == 1 && Modifier.isPublic(mod)
                        && !Modifier.isStatic(mod) && !m.isBridge() && !m.isSynthetic()) {
                    m.setAccessible(true);
                    methods.add(new SubscriberMethod(m, m.getParameterTypes()[0], ThreadMode.MAIN, 0, true));
                }
            }
            return new SubscriberInfo() {
                @Override
                public Class<?> getSubscriberClass() {
                    return subscriberClass;
                }

                @Override
                public SubscriberMethod[] getSubscriberMethods() {
                    return methods.toArray(new SubscriberMethod[0]);
                }

                @Override
                public SubscriberInfo getSuperSubscriberInfo() {
                    return null;
                }

                @Override
                public boolean shouldCheckSuperclass() {
                    return true;
                }
            };
        }
    }
}

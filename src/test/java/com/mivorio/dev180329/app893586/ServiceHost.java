/*
 * Stands in for the device's part in the app's services under Robolectric. At construction it
 * reads the manifest's services. It builds each bindable one once and registers its binder so that
 * bindService with any of the page actions reaches it. run then drains the intents the app has
 * started, in order, into the same instances: IntentServices through onHandleIntent and the rest
 * through onStartCommand. Intents started along the way are picked up too. Callers construct it
 * before the activity binds, call run after the activity starts, and call destroy at the end.
 */
package com.mivorio.dev180329.app893586;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the app's services, which Robolectric leaves out: a bindService
 * reaches the real service of the manifest, and the intents the app starts (also through
 * PendingIntents) reach the real services in order. An IntentService handles its intent at once on
 * the calling thread.
 */
final class ServiceHost {

    /** Actions the pages bind with: AudioService with START (or PLAY), the cache service with none. */
    private static final String[] BIND_ACTIONS = {null, "com.mivorio.dev180329.app893586.audio.action.START",
        "com.mivorio.dev180329.app893586.audio.action.PLAY"};

    private final Application app;
    /**
     * Keyed by class name, so binding and starting a service reach the same instance. The linked
     * map makes destroy go in creation order.
     */
    private final Map<String, Service> services = new LinkedHashMap<>();
    /**
     * Counts up from 0, so each onStartCommand gets a new id: 1, 2, 3 and so on.
     */
    private int startId;

    /** Creates the bindable services of the manifest and lets bindService connect to them. */
    ServiceHost(Application app) throws Exception {
        this.app = app;
        for (ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            // IntentServices are not given a binder here. run handles them through onHandleIntent.
            if (!IntentService.class.isAssignableFrom(Class.forName(info.name))) {
                // One binder, from a single onBind call, is reused for all three bind actions.
                IBinder binder = service(info.name).onBind(new Intent().setClassName(app, info.name));
                for (String action : BIND_ACTIONS) {
                    Intent bind = new Intent(action).setClassName(app, info.name);
                    // Robolectric matches bindService on the whole intent, so each action the
                    // pages bind with needs its own entry.
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
                }
            }
        }
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T get(Class<T> type) throws Exception {
        // Goes through the same cache that binding and run use, so the caller gets the instance
        // they act on.
        return type.cast(service(type.getName()));
    }

    private Service service(String name) throws Exception {
        Service s = services.get(name);
        if (s == null) {
            // The service is created on first lookup with onCreate run, and every later lookup
            // returns it.
            s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            services.put(name, s);
        }
        return s;
    }

    /**
     * Delivers the started intents, and those they start in turn, until none is left, running the
     * main looper after each.
     *
     * @return how many intents were delivered
     */
    int run() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected in IntentService, so it is called by reflection.
        handle.setAccessible(true);
        int n = 0;
        // Running the looper first lets intents that posted work start their services before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop reads the queue again after each delivery. Intents that a handled intent
        // started in turn are delivered in the same call, and n counts every delivery.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService(), n++) {
            Service s = service(i.getComponent().getClassName());
            if (s instanceof IntentService) {
                handle.invoke(s, i);
            } else {
                s.onStartCommand(i, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return n;
    }

    /** Ends the services, which takes their receivers off the app's broadcast manager. */
    void destroy() {
        // After destroy the map is empty, and a later lookup builds fresh instances.
        for (Service s : services.values()) {
            s.onDestroy();
        }
        services.clear();
    }
}

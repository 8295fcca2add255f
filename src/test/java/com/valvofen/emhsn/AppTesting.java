/*
 * Plays Android's part for the app's services in Robolectric tests. A static map holds one
 * instance per service class. launch resets the map, creates AudioService and registers its binder
 * before the screen starts. settle then feeds the app's start requests into those instances, waits
 * for IntentService worker threads and idles the main looper so their broadcasts and posted work
 * arrive. stop and service let tests end a service or reach a running one.
 */
package com.valvofen.emhsn;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android's host does for the app under Robolectric: runs the services the app starts (one instance each,
 * AudioService also bound), lets their background threads finish and delivers what they broadcast.
 */
final class AppTesting {
    /**
     * Keyed by class name; it is static, so it outlives a test unless launch clears it.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Grows on every start, so each onStartCommand gets a new id, as it would from the host.
     */
    private static int startId;

    private AppTesting() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The running AudioService, created and bound as the screens bind it. */
    static AudioService audioService() {
        AudioService service = (AudioService) services.get(AudioService.class.getName());
        if (service == null) {
            service = Robolectric.buildService(AudioService.class).create().get();
            services.put(AudioService.class.getName(), service);
            // After this, any bindService call for AudioService connects to this instance's
            // binder.
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), AudioService.class), service.onBind(new Intent()));
        }
        return service;
    }

    /** Opens a screen from its launcher intent, as the launcher does. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) throws Exception {
        // Drops the previous test's instances, so this launch gets new ones.
        services.clear();
        // Made before the screen so the bind during setup finds the service.
        audioService();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), screen);
        // setup() runs create, start, post-create and resume, then makes the screen visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /**
     * Runs the services started so far until each IntentService has handled its intents (5 s at most: a
     * download of the endless stream stays busy), and delivers their broadcasts.
     */
    static void settle() throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        // Stops after 10 quiet rounds in a row (about 200 ms with nothing started and no worker
        // busy), or at the deadline. Any start or busy worker resets the count.
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < deadline; ) {
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                start(intent);
                quiet = 0;
            } else if (working()) {
                quiet = 0;
            } else {
                quiet++;
            }
            // The sleep gives worker threads real time to run; idling the main looper then
            // delivers what they posted.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** True while a started IntentService's worker thread has an intent to handle. */
    private static boolean working() {
        for (Service service : services.values()) {
            if (service instanceof IntentService
                    && !shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).isIdle()) {
                return true;
            }
        }
        return false;
    }

    private static void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            // A new instance is created with the start intent before onStartCommand receives that
            // intent.
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            services.put(name, service);
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    /** The running instance of a started service, as a bound client reaches it; null when none runs. */
    static <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()));
    }

    /** Stops a started service as the host does (onDestroy); its next start makes a new instance. */
    static void stop(Class<? extends Service> type) {
        Service service = services.remove(type.getName());
        if (service != null) {
            service.onDestroy();
        }
    }

    /** The titles of the list's rows. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        list.measure(0, 0);
        // A fixed size lets the list lay out its children; only the rows that fit in 2000 px are
        // returned.
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }
}

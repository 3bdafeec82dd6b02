/*
 * Stands in for Android's service handling in Robolectric tests. running holds one
 * ServiceController per service class name, and lastStartIds holds each one's latest start id;
 * reset clears both between runs. launch binds the cache service, starts the activity, then calls
 * runStartedServices. That loop delivers every recorded start and waits on IntentService workers.
 * It destroys services that stopped themselves and idles the main looper until no new start
 * appears.
 */
package com.lorvivex.murottalalquran30juz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Does Android's part under Robolectric: keeps one instance of each running service, hands it
 * the intents the app starts (an IntentService works them off on its own thread), destroys a
 * service that stopped itself for its last start, binds the audio cache service, and runs the
 * main looper.
 */
final class AppHost {
    /**
     * A LinkedHashMap, so services are idled in the order they were created.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Counts starts per service from 1. It is removed when the service is destroyed, so a
     * recreated service counts from 1 again.
     */
    private static final Map<String, Integer> lastStartIds = new LinkedHashMap<>();

    private AppHost() {
    }

    /** Does the host's part of starting the app: launches the screen and runs what it starts. */
    static ActivityController<Audioplayer_1578956896_760c47ebd5_8a47823194> launch() throws Exception {
        // The bind is set up before the activity exists, so the activity's bindService during
        // setup reaches this instance.
        bindCacheService();
        ActivityController<Audioplayer_1578956896_760c47ebd5_8a47823194> controller =
                Robolectric.buildActivity(Audioplayer_1578956896_760c47ebd5_8a47823194.class).setup();
        runStartedServices();
        return controller;
    }

    /** Forgets the services of an earlier run, and the receivers that they and its screens registered. */
    static void reset() throws Exception {
        // Clearing LocalBroadcastManager's singleton makes the next getInstance build a fresh one,
        // with no receivers left from the previous run.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        running.clear();
        lastStartIds.clear();
        // AsyncTask work runs at once on the thread that executes it, so its onPostExecute is
        // queued before the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The host's media player plays whatever file or URI it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Creates the audio cache service and lets the app's bindService reach it. */
    static AudioCacheService bindCacheService() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);
        // Going through instance() stores the service in running, so later starts with the same
        // class reuse this bound instance.
        AudioCacheService service = (AudioCacheService) instance(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Runs every service intent started so far, and those they start, until none is left. */
    static void runStartedServices() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        boolean more = true;
        // Services may start more services while being delivered or idled, so the rounds repeat
        // until a round ends with no start waiting.
        while (more) {
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                // Robolectric lists a bindService as a start too: a bind is not a start.
                if (intent.getAction() != null || !AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                    deliver(intent);
                }
            }
            for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
                // Only IntentService workers are waited on; any other service just got
                // onStartCommand during deliver.
                if (controller.get() instanceof IntentService) {
                    idleWorker((IntentService) controller.get());
                    destroyIfStopped(controller);
                }
            }
            idleMain();
            more = shadowOf(application).peekNextStartedService() != null;
        }
    }

    /** Hands the intent to its service's one instance, creating it if need be; does not wait. */
    static Service deliver(Intent intent) throws Exception {
        Service service = instance(intent);
        String name = intent.getComponent().getClassName();
        // merge increments the count, so a service's first start gets id 1 and its third gets 3.
        int startId = lastStartIds.merge(name, 1, Integer::sum);
        service.onStartCommand(intent, 0, startId);
        destroyIfStopped(running.get(name));
        return service;
    }

    static void destroy(Class<? extends Service> type) {
        lastStartIds.remove(type.getName());
        // Removing both records means the next intent for this class creates a new instance.
        ServiceController<? extends Service> controller = running.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    private static Service instance(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = running.get(component.getClassName());
        if (controller == null) {
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            // create() runs onCreate once, for the first intent of that class; later intents reuse
            // the instance.
            controller = Robolectric.buildService(type, intent).create();
            running.put(component.getClassName(), controller);
        }
        return controller.get();
    }

    /** Android stops a service that calls stopSelf() or stopSelf(id) for its latest start. */
    private static void destroyIfStopped(ServiceController<? extends Service> controller) {
        ShadowService shadow = shadowOf(controller.get());
        String name = controller.get().getClass().getName();
        // A stop id of zero or less counts as stopSelf() without an id. With starts 1 and 2
        // delivered, stopSelf(1) leaves the service running, and stopSelf(2) destroys it.
        if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() <= 0 || shadow.getStopSelfId() == lastStartIds.get(name))) {
            destroy(controller.get().getClass());
        }
    }

    /** Waits until the service's worker thread has handled what it was given. */
    static void idleWorker(IntentService service) throws Exception {
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        // IntentService keeps its worker looper in this private field, and idling that looper runs
        // the queued intents on the worker thread.
        Looper looper = (Looper) field.get(service);
        try {
            shadowOf(looper).idle();
        } catch (IllegalStateException quit) {
            // Destroyed: the worker ends with the intent it is handling.
            looper.getThread().join(10000);
        }
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

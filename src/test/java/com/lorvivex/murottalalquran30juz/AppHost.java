package com.lorvivex.murottalalquran30juz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/**
 * Does Android's part under Robolectric: runs the services that the app starts, each intent
 * through onStartCommand and, for an IntentService, its worker thread, then the main looper.
 */
final class AppHost {
    private AppHost() {
    }

    /** Runs every service intent started so far, and those they start, until none is left. */
    static void runStartedServices() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            runService(intent);
        }
        idleMain();
    }

    static void runService(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        controller.startCommand(0, 1);
        if (controller.get() instanceof IntentService) {
            idleWorker((IntentService) controller.get());
            controller.destroy();
        }
        idleMain();
    }

    /** Waits until the service's worker thread has handled what it was given. */
    static void idleWorker(IntentService service) throws Exception {
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        shadowOf((Looper) field.get(service)).idle();
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

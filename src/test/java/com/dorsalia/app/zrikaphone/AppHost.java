/*
 * Keeps one Robolectric-built instance per service class in services. It registers each bind
 * intent with the shadow application so bindService returns that instance's onBind binder, and
 * replays the registrations whenever a new instance is created. pump alternates between idling the
 * main looper and draining the shadow's started-service queue into onStartCommand with rising
 * start ids. reap runs around each delivery to destroy instances that stopped themselves. Build it
 * first, add withServer if the test needs HTTP, drive it with launch, pump and pumpUntil, and call
 * shutdown at the end.
 */
package com.dorsalia.app.zrikaphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dorsalia.app.zrikaphone.stub.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the phone for the tests and the start command: the content server on
 * localhost, one running instance per service class (created on its first start or bind, as
 * Android does), bind connections to those instances, and a pump that delivers started services
 * and main-looper work until a condition holds. As on a phone, a service that has stopped itself
 * is destroyed once no client is bound to it, and the next start or bind meets a new instance.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    /**
     * An entry is removed when reap destroys the instance, and service() creates a new one on next
     * use.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Replayed onto every new instance so that later binds reach it and not a destroyed one.
     */
    private final Map<Class<?>, List<Intent>> bindIntents = new HashMap<>();
    /**
     * A stopSelf carrying an older id than this does not stop the instance, as on Android.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Instances that stopped themselves but are kept alive while a client is still bound.
     */
    private final Set<Service> stopped = new HashSet<>();
    ContentServer server;
    /**
     * One counter for all classes, so ids rise across services; the first delivered id is 1.
     */
    private int startId;

    AppHost() {
        // The manager is a process-wide singleton: screens of earlier tests must not hear this one's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Registering a binding calls service(), so AudioService and AudioCacheService are both
        // created here.
        bindable(AudioService.class, "com.dorsalia.app.zrikaphone.audio.action.START");
        bindable(AudioService.class, "com.dorsalia.app.zrikaphone.audio.action.PLAY");
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    AppHost withServer() throws Exception {
        // Port 18230 is the one the tests' URLs name.
        server = ContentServer.start(18230, new File("stubs/server/files"));
        return this;
    }

    void shutdown() {
        for (Service service : services.values()) {
            // Every live instance is destroyed, bound or not.
            service.onDestroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate before the instance is stored.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
            for (Intent intent : bindIntents.getOrDefault(serviceClass, new ArrayList<>())) {
                register(service, intent);
            }
        }
        return (T) service;
    }

    private void bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        // service() runs before this intent is added to the list, so a newly created instance is
        // registered with it exactly once.
        register(service(serviceClass), intent);
        bindIntents.computeIfAbsent(serviceClass, c -> new ArrayList<>()).add(intent);
    }

    private void register(Service service, Intent intent) {
        // The binder is taken from this instance's onBind, which is why a re-created instance
        // needs registering again.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /**
     * Notes the services that have called stopSelf(), or stopSelf(startId) with their latest start
     * id, and destroys those that no client is bound to. A bindable one is created again at once,
     * so that a later bind reaches a live instance.
     */
    private void reap() {
        for (Service service : services.values()) {
            ShadowService shadow = shadowOf(service);
            if (shadow.isStoppedBySelf()) {
                // Whichever stopSelf variant was called sets its id; 0 means plain stopSelf().
                // With last start id 4, stopSelf(3) gives 3, which doesn't stop the instance;
                // stopSelf(4) does.
                int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
                if (id <= 0 || id == lastStartIds.getOrDefault(service, 0)) {
                    stopped.add(service);
                }
                // Clears the shadow's private flags so that the same request is not counted again
                // on the next reap. The field names must match the shadow's.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
            }
        }
        Set<String> boundClasses = new HashSet<>();
        // Reads Robolectric's private map from each connection to its bind data, to learn which
        // component each connection bound.
        Map<ServiceConnection, Object> bindings = ReflectionHelpers.getField(
                shadowOf(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
        for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
            ComponentName component = ReflectionHelpers.getField(bindings.get(connection), "componentNameForBindService");
            boundClasses.add(component.getClassName());
        }
        // Iterates over a copy because entries are removed from stopped inside the loop.
        for (Service service : new ArrayList<>(stopped)) {
            if (!boundClasses.contains(service.getClass().getName())) {
                stopped.remove(service);
                lastStartIds.remove(service);
                services.remove(service.getClass());
                service.onDestroy();
                if (bindIntents.containsKey(service.getClass())) {
                    // Re-created at once so that the shadow's bind registration points at a live
                    // instance.
                    service(service.getClass());
                }
            }
        }
    }

    ActivityController<Audio222052> launch(Intent intent) {
        // setup takes the activity through create, start and resume. pump then delivers the
        // services the screen started.
        ActivityController<Audio222052> controller = Robolectric.buildActivity(Audio222052.class, intent).setup();
        pump();
        return controller;
    }

    /** Delivers started services and main-looper work until nothing is left. */
    void pump() {
        boolean busy = true;
        while (busy) {
            // Idling first lets posted work start services. The outer loop repeats while any start
            // was delivered, since onStartCommand can post more work or start more services.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                busy = true;
                // Reaping before each delivery sends a start aimed at a stopped, unbound instance
                // to a new one.
                reap();
                try {
                    Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                    Service service = service(serviceClass.asSubclass(Service.class));
                    // A start revives a stopped instance that is still bound.
                    stopped.remove(service);
                    lastStartIds.put(service, ++startId);
                    service.onStartCommand(intent, 0, startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Catches stops made by the work delivered in this round.
            reap();
        }
    }

    /** Pumps until the condition holds, as background work (services' threads, tasks) goes on. */
    void pumpUntil(BooleanSupplier condition) {
        // A 10-second wall-clock limit. Each round sleeps 10 ms so that background threads can
        // make progress between pumps.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Sets up one host per test. The constructor mounts external storage, gives every media source a
 * fixed length, registers the audio cache map, makes the two services bindable and starts the
 * station server once per JVM. service() creates each service once and keeps its controller so
 * close() can destroy it. run() alternates between idling the main looper and delivering the next
 * started-service intent, and runFor() advances the clock between two runs. Tests call close()
 * after each case.
 */
package com.mivorio.dev936288.app1071765;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.mivorio.dev936288.station.StationServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the system gives the app in a Robolectric run: its services run when they are started
 * (IntentServices on their worker, others through onStartCommand), AudioService and
 * AudioCacheService answer bindService, every media source plays for 3 s, external storage is
 * mounted, and the station stand-in answers on localhost:8765 from the app's assets.
 */
final class AppHost {
    static final int STATION_PORT = 8765;
    /**
     * Static, so the server started by the first host serves every later test in the JVM; nothing
     * in this class stops it.
     */
    private static StationServer station;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class for this host, so binding and starting reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private final List<ServiceController<?>> controllers = new ArrayList<ServiceController<?>>();
    /**
     * Start ids passed to onStartCommand increase with each start.
     */
    private int startId;

    AppHost() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source gets a 3000 ms duration and a 50 ms preparation delay; the 3000 is
                // the seek bar maximum that the tests check.
                return new ShadowMediaPlayer.MediaInfo(3000, 50);
            }
        });
        // The map is registered under the same name that the adapter and SetRingtoneService look
        // it up by.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // AudioCacheService is made bindable first and AudioService last, so AudioService is the
        // default binding for a bind intent that matches no registered action.
        bindable(AudioCacheService.class, null, "com.mivorio.dev936288.app1071765.AudioCache.action.START");
        bindable(AudioService.class, null, "com.mivorio.dev936288.app1071765.audio.action.START",
                "com.mivorio.dev936288.app1071765.audio.action.PLAY");
        if (station == null) {
            // The asset folder is given relative to the working directory, so the tests must run
            // from the module root.
            station = new StationServer(STATION_PORT, new File("src/main/assets"), 32, 128);
            station.start();
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate once; later calls to service() return the same instance.
            ServiceController<T> controller = Robolectric.buildService(type).create();
            controllers.add(controller);
            service = controller.get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Robolectric answers a bind by the intent's action and component, else with one default
     * service: the last one made bindable.
     */
    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        ComponentName name = new ComponentName(app, type);
        // The binder comes from a plain intent, and that same binder answers every action
        // registered below.
        IBinder binder = service.onBind(new Intent(app, type));
        for (String action : actions) {
            // Each action gets its own intent-to-binder entry, with the service's component set on
            // the intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setComponent(name), name, binder);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
    }

    /** Runs the main looper and every service started meanwhile, until all is quiet. */
    void run() throws Exception {
        // The 200 rounds cap the loop, so services that keep starting one another can't hang a
        // test; the loop returns early once no start is pending.
        for (int i = 0; i < 200; i++) {
            // The looper is idled before each poll, so work posted by the last delivery can start
            // further services.
            shadowOf(getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Each IntentService gets a fresh instance per intent, and onStartCommand queues the
        // intent on that instance's worker looper.
        if (IntentService.class.isAssignableFrom(type)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            IntentService service = (IntentService) controller.get();
            service.onStartCommand(intent, 0, ++startId);
            // The worker looper is a private field, so it is read by reflection and idled, which
            // runs onHandleIntent before destroy.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(service)).idle();
            // These controllers are not added to controllers, so close() never touches them.
            controller.destroy();
        } else {
            // Other services are the shared long-lived instance, so their state carries over from
            // one start to the next.
            service(type).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Lets time pass on the main looper (the player's progress), running started services. */
    void runFor(long millis) throws Exception {
        run();
        // idleFor advances the main looper's clock and runs the delayed messages that fall due,
        // such as the player's progress updates.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    void close() {
        // Destroys only the services created through service().
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
    }
}

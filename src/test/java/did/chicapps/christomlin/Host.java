package did.chicapps.christomlin;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part: one instance per service class gets each intent started for it, and the
 * local broadcasts of the given actions are recorded.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    Host(String... actions) throws Exception {
        // LocalBroadcastManager outlives a test, with the old Application and its receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Host.this.received.add(intent);
            }
        }, filter);
    }

    /**
     * Hands the intent to its service without waiting for the work it starts.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = this.services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            this.services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++this.startId);
        return (T) controller.get();
    }

    <T extends Service> T start(Intent intent) throws Exception {
        T service = this.deliver(intent);
        this.idle();
        return service;
    }

    /**
     * Starts each service that the services started, until none is left.
     */
    void runStarted() throws Exception {
        for (Intent next; (next = shadowOf(this.app).getNextStartedService()) != null; ) {
            this.start(next);
        }
    }

    /**
     * Waits for the AsyncTasks, the services' worker threads and the main looper, twice, so that
     * work one of them hands to another is done too.
     */
    void idle() throws Exception {
        for (int round = 0; round < 2; ++round) {
            // AsyncTasks run one after another: once this one ran, the earlier ones have too.
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void stop(Class<? extends Service> serviceClass) {
        this.services.remove(serviceClass.getName()).destroy();
    }

    void stopAll() {
        for (ServiceController<? extends Service> controller : this.services.values()) {
            controller.destroy();
        }
    }

    List<Intent> received(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : this.received) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    Intent last(String action) {
        List<Intent> intents = this.received(action);
        return intents.isEmpty() ? null : intents.get(intents.size() - 1);
    }
}

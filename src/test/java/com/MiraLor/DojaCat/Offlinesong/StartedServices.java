package com.MiraLor.DojaCat.Offlinesong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does for the tests what Android does with the services the app starts (Robolectric only records
 * them): hands each start to its service, one instance per class made on its first start, and runs
 * the main looper, where the local broadcasts arrive.
 */
final class StartedServices
{
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    /**
     * Hands intent to its service, as startService would, and returns the service.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) throws ClassNotFoundException
    {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);

        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            running.put(name, controller);
        }
        lastStartIds.put(name, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
        return (T) controller.get();
    }

    /**
     * Hands every recorded start to its service and idles the main looper until done holds.
     */
    void runUntil(Callable<Boolean> done) throws Exception
    {
        run(done, false);
    }

    /**
     * Runs until nothing is left to do: no start waits, every IntentService has stopped itself
     * after its last start, and the main looper is idle.
     */
    void runUntilQuiet() throws Exception
    {
        run(() -> true, true);
    }

    private void run(Callable<Boolean> done, boolean quiet) throws Exception
    {
        long end = System.nanoTime() + 10_000_000_000L;

        while (true) {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(started);
            }
            // Read before idling: what a stopped service broadcast is then delivered by idle()
            boolean stopped = true;
            for (Map.Entry<String, ServiceController<? extends Service>> entry : running.entrySet()) {
                Service service = entry.getValue().get();
                stopped &= !(service instanceof IntentService) || shadowOf(service).getStopSelfId() == lastStartIds.get(entry.getKey());
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call() && (!quiet || stopped && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null)) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("Timed out waiting for the services");
            }
            Thread.sleep(5);
        }
    }

    /**
     * Destroys the service of this class, as when its process ends; a later start makes a new one.
     */
    void destroy(Class<? extends Service> serviceClass)
    {
        running.remove(serviceClass.getName()).destroy();
    }

    void destroyAll()
    {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }
}

/*
 * Runs LocationUpdatesService for tests the way the system would. The constructor creates the
 * service and registers its binder for every bindService call, and deliverStarts later runs the
 * starts the app asked for. Build the host before the activity so binding finds the binder, and
 * call deliverStarts after the activity's setup.
 */
package com.jalvono.anchoralarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Host helper: plays the system's part for LocationUpdatesService under Robolectric, which by
 * itself neither creates a bound service nor runs a started one.
 */
public final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<LocationUpdatesService> controller =
            Robolectric.buildService(LocationUpdatesService.class).create();

    /**
     * Creates the service and hands its binder to every bindService call of the app.
     */
    public ServiceHost() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class), controller.get().onBind(new Intent()));
    }

    public LocationUpdatesService service() {
        return controller.get();
    }

    /**
     * Runs onStartCommand for each start of the service that the app asked for since the last call.
     */
    public void deliverStarts() {
        Intent intent;
        // Drains the whole queue of started-service intents; intents for other classes are taken
        // off the queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (LocationUpdatesService.class.getName().equals(intent.getComponent().getClassName())) {
                controller.withIntent(intent).startCommand(0, 0);
            }
        }
    }
}

package su.zenlebex.client305_MVGroupTechnologics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import su.zenlebex.client305_MVGroupTechnologics.service.SkatService;

/**
 * Test helper: the phone's part in running the app's service. Robolectric only records the app's
 * startForegroundService, bindService and stopService calls, so here the service is created when
 * the app's connection first asks for its binder, and run() hands it each intent the app started it
 * with and destroys it once the app has stopped it.
 */
public class ServiceHost {
    private final Application app;
    private final Intent intent;
    private ServiceController<SkatService> controller;
    private int starts;
    private boolean destroyed;

    public ServiceHost(Application app) {
        this.app = app;
        intent = new Intent(app, SkatService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return create().onBind(intent).queryLocalInterface(descriptor);
            }
        });
    }

    private SkatService create() {
        if (controller == null) {
            controller = Robolectric.buildService(SkatService.class, intent).create();
        }
        return controller.get();
    }

    /** The service, created if the app has not yet asked for it. */
    public SkatService get() {
        return create();
    }

    /** Call it after the main looper ran: the service gets each intent the app started it with. */
    public void run() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            create().onStartCommand(started, 0, ++starts);
        }
        if (starts > 0 && shadowOf(app).getNextStoppedService() != null) {
            close();
        }
    }

    /** Destroys the service, as the phone does when the app is gone. */
    public void close() {
        if (controller != null && !destroyed) {
            destroyed = true;
            controller.destroy();
        }
    }
}

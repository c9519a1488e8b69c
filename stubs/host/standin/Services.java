package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the system's part in services, which Robolectric only records: runs each
 * startService intent of the app on its service (created on first use) and destroys the
 * services the app stops or that stop themselves. A bound service's binder is handed to whoever
 * binds it (bindable), and the service is created when it is bound.
 */
public class Services {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> bindable = new HashMap<>();

    public Services(Application app) {
        this.app = app;
    }

    public <T extends Service> void bindable(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type);
        // onBind runs here with a null intent before the service is created, whereas Android
        // creates the service first and passes the binding intent to onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), controller.get().onBind(null));
        bindable.put(type.getName(), controller);
    }

    @SuppressWarnings("unchecked")
    public void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (bindable.containsKey(name)) {
                if (!running.containsKey(name)) {
                    running.put(name, bindable.get(name).create());
                }
                continue;
            }
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, controller);
            }
            // Every start gets flags 0 and start id 1, while Android gives each start of a running
            // service a new, rising start id.
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stop(intent.getComponent().getClassName());
        }
        for (String name : running.keySet().toArray(new String[0])) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                stop(name);
            }
        }
    }

    private void stop(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }
}

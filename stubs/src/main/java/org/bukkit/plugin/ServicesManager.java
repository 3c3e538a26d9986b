// Stand-in for the Bukkit/Paper server API: registry of services that plug-ins provide.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> registrations = new ArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit, registering fires no ServiceRegisterEvent.
        registrations.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> registration : registrations) {
            if (registration.service == service
                    && (best == null || registration.priority.compareTo(best.priority) > 0)) {
                best = (RegisteredServiceProvider<T>) registration;
            }
        }
        return best;
    }

    public void unregisterAll(Plugin plugin) {
        // Unlike Bukkit, this fires no ServiceUnregisterEvent.
        registrations.removeIf(registration -> registration.plugin == plugin);
    }
}

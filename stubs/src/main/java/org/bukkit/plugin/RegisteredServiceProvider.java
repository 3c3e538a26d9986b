// Stand-in for the Bukkit/Paper server API: a service registration.
package org.bukkit.plugin;

/**
 * Unlike Bukkit, there are no getService, getPlugin or getPriority getters.
 */
public class RegisteredServiceProvider<T> {
    final Class<T> service;
    final T provider;
    final ServicePriority priority;
    final Plugin plugin;

    RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    public T getProvider() {
        return provider;
    }
}

// Stand-in for the Bukkit/Paper server API: loads plug-ins, enables/disables them and dispatches events.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type) {
    }

    private final Server server;
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads every plug-in whose plugin.yml is on the context class path and is not loaded yet. */
    public List<Plugin> loadPlugins() {
        List<Plugin> loaded = new ArrayList<>();
        for (URL url : descriptorUrls()) {
            Plugin plugin = load(url, null);
            if (plugin != null) {
                loaded.add(plugin);
            }
        }
        return loaded;
    }

    /** Loads only the plug-in with this name; the loaded instance if it already is; null if none is found. */
    public Plugin loadPlugin(String name) {
        Plugin existing = getPlugin(name);
        if (existing != null) {
            return existing;
        }
        for (URL url : descriptorUrls()) {
            Plugin plugin = load(url, name);
            if (plugin != null) {
                return plugin;
            }
        }
        return null;
    }

    private List<URL> descriptorUrls() {
        try {
            return Collections.list(Thread.currentThread().getContextClassLoader().getResources("plugin.yml"));
        } catch (IOException e) {
            server.getLogger().log(Level.SEVERE, "Could not search for plugin.yml", e);
            return List.of();
        }
    }

    private Plugin load(URL url, String onlyName) {
        PluginDescriptionFile description;
        try (InputStream in = url.openStream()) {
            description = new PluginDescriptionFile(in);
        } catch (IOException | RuntimeException e) {
            server.getLogger().log(Level.SEVERE, "Could not load " + url, e);
            return null;
        }
        if (onlyName != null && !description.getName().equals(onlyName) || getPlugin(description.getName()) != null) {
            return null;
        }
        try {
            Class<?> main = Class.forName(description.getMain(), true, Thread.currentThread().getContextClassLoader());
            Plugin plugin = (Plugin) main.getDeclaredConstructor().newInstance();
            File dataFolder = new File(new File(server.getFolder(), "plugins"), description.getName());
            plugin.init(server, description, dataFolder, url);
            plugins.add(plugin);
            plugin.onLoad();
            return plugin;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            server.getLogger().log(Level.SEVERE, "Could not load " + description.getName(), e);
            return null;
        }
    }

    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike the real manager, which refuses listeners from a plug-in that is not enabled,
        // this stub registers handlers for any plug-in.
        Set<Method> methods = new LinkedHashSet<>();
        Collections.addAll(methods, listener.getClass().getMethods());
        Collections.addAll(methods, listener.getClass().getDeclaredMethods());
        for (Method method : methods) {
            if (method.getAnnotation(EventHandler.class) == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0]));
        }
    }

    public void callEvent(Event event) {
        // Handlers run in registration order. The real manager sorts them by EventHandler priority
        // and honours ignoreCancelled, and this stub knows neither.
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.type().isInstance(event) || !handler.plugin().isEnabled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                Throwable cause = e instanceof InvocationTargetException thrown ? thrown.getCause() : e;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName(), cause);
            }
        }
    }
}

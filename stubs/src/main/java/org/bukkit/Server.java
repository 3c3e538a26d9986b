// Stand-in for the Bukkit/Paper server API: the server (ticks, worlds, players, plug-ins, log).
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit declares Server as an interface; here it is a class that also drives ticks, creates
 * worlds, joins players and loads plug-ins.
 */
public class Server {
    private final File folder;
    private final Logger logger;
    private final List<String> log = new ArrayList<>();
    private boolean echo;
    private final List<World> worlds = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler;
    private final ServicesManager servicesManager = new ServicesManager();
    private long currentTick;

    public Server(File folder) {
        this.folder = folder;
        folder.mkdirs();
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = record.getLevel().getName() + " " + formatter.formatMessage(record);
                if (record.getThrown() != null) {
                    line += ": " + record.getThrown();
                }
                log.add(line);
                if (echo) {
                    System.out.println(line);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        pluginManager = new PluginManager(this);
        scheduler = new BukkitScheduler(this);
        Bukkit.setServer(this);
    }

    public File getFolder() {
        return folder;
    }

    public Logger getLogger() {
        return logger;
    }

    public List<String> getLog() {
        return log;
    }

    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    public long getCurrentTick() {
        return currentTick;
    }

    public void tick() {
        currentTick++;
        scheduler.mainThreadHeartbeat(currentTick);
        for (World world : new ArrayList<>(worlds)) {
            world.tickMovement();
        }
        for (World world : new ArrayList<>(worlds)) {
            world.tickEffects();
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    public World createWorld(String name) {
        World world = getWorld(name);
        if (world == null) {
            world = new World(this, name);
            worlds.add(world);
        }
        return world;
    }

    public List<World> getWorlds() {
        return Collections.unmodifiableList(new ArrayList<>(worlds));
    }

    /**
     * Names are matched case-sensitively here; Bukkit's server looks worlds up by name regardless
     * of case.
     */
    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equals(name)) {
                return world;
            }
        }
        return null;
    }

    public Player join(String name, Location at) {
        Player player = new Player(name);
        player.teleport(at);
        players.add(player);
        return player;
    }

    public void quit(Player player) {
        players.remove(player);
        player.remove();
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    /**
     * Only an exact name, ignoring case, is found here; Bukkit's getPlayer(String) also falls back
     * to the closest online name that starts with the given text.
     */
    public Player getPlayer(String name) {
        for (Player player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public Player getPlayer(UUID id) {
        for (Player player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public List<Plugin> loadPlugins() {
        return pluginManager.loadPlugins();
    }

    public Plugin loadPlugin(String name) {
        return pluginManager.loadPlugin(name);
    }

    public void enablePlugins() {
        List<Plugin> pending = new ArrayList<>();
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (!plugin.isEnabled()) {
                pending.add(plugin);
            }
        }
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Plugin plugin : new ArrayList<>(pending)) {
                if (missingDependency(plugin) == null) {
                    pending.remove(plugin);
                    pluginManager.enablePlugin(plugin);
                    progress = true;
                }
            }
        }
        for (Plugin plugin : pending) {
            logger.severe("Could not enable " + plugin.getName() + ": missing dependency " + missingDependency(plugin));
        }
    }

    private String missingDependency(Plugin plugin) {
        for (String dep : plugin.getDescription().getDepend()) {
            if (!pluginManager.isPluginEnabled(dep)) {
                return dep;
            }
        }
        return null;
    }

    public void disablePlugins() {
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins[i]);
        }
    }

    public void reload() {
        disablePlugins();
        enablePlugins();
    }
}

// Stand-in for the Bukkit/Paper server API: runs plug-in tasks on server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Unlike the server's scheduler, this one has no async tasks and no cancelTask by id.
 */
public class BukkitScheduler {
    private final Server server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int nextId = 1;

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period == 0 ? 1 : Math.max(period, -1));
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (!plugin.isEnabled()) {
            // The server's scheduler throws IllegalPluginAccessException here rather than
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        }
        BukkitTask task = new BukkitTask(nextId++, plugin, runnable, server.getCurrentTick() + Math.max(delay, 1),
                period);
        tasks.add(task);
        return task;
    }

    /** Server side: runs every task due on this tick, in order of due tick and then scheduling. */
    public void mainThreadHeartbeat(long currentTick) {
        List<BukkitTask> due = new ArrayList<>();
        for (BukkitTask task : tasks) {
            if (task.nextRun <= currentTick && !task.isCancelled()) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingLong((BukkitTask task) -> task.nextRun).thenComparingInt(task -> task.id));
        for (BukkitTask task : due) {
            if (task.isCancelled() || !task.plugin.isEnabled()) {
                continue;
            }
            try {
                task.task.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.plugin.getName()
                        + " generated an exception", e);
            }
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                task.cancel();
            }
        }
        tasks.removeIf(task -> task.isCancelled() || !task.plugin.isEnabled());
    }
}

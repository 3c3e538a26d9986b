// Stand-in for the Bukkit/Paper server API: priority of a registered service.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}

// Stand-in for the Bukkit/Paper server API: player game modes.
package org.bukkit;

/**
 * Unlike Bukkit, there is no ADVENTURE constant.
 */
public enum GameMode {
    SURVIVAL,
    CREATIVE,
    SPECTATOR
}

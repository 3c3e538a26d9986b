// Stand-in for the Bukkit/Paper server API: damage types.
package org.bukkit.damage;

public enum DamageType {
    SONIC_BOOM
}

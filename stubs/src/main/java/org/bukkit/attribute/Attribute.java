// Stand-in for the Bukkit/Paper server API: entity attributes.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH,
    JUMP_STRENGTH
}

// Stand-in for the Bukkit/Paper server API: particle types.
package org.bukkit;

public enum Particle {
    ANGRY_VILLAGER,
    ASH,
    BLOCK,
    BUBBLE,
    CAMPFIRE_COSY_SMOKE,
    CLOUD,
    DOLPHIN,
    DRIPPING_LAVA,
    DUST,
    ELECTRIC_SPARK,
    ENCHANTED_HIT,
    ENTITY_EFFECT,
    EXPLOSION,
    EXPLOSION_EMITTER,
    FALLING_LAVA,
    FLAME,
    ITEM,
    ITEM_SLIME,
    ITEM_SNOWBALL,
    LAVA,
    PORTAL,
    RAIN,
    REVERSE_PORTAL,
    SMOKE,
    SNOWFLAKE,
    SONIC_BOOM,
    SOUL,
    SPLASH,
    SQUID_INK,
    SWEEP_ATTACK,
    TOTEM_OF_UNDYING;

    public static class DustOptions {
        /**
         * The color and size are dropped in this stub; Bukkit keeps them for getColor and getSize.
         */
        public DustOptions(Color color, float size) {
        }
    }
}

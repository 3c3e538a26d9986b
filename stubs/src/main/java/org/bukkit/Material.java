// Stand-in for the Bukkit/Paper server API: block and item types.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(false),
    STONE(true),
    DIRT(true),
    COBBLESTONE(true),
    COBBLED_DEEPSLATE(true),
    WATER(false),
    FIRE(false),
    ICE(true),
    PACKED_ICE(true),
    FROSTED_ICE(true),
    SNOW_BLOCK(true),
    GOLD_BLOCK(true),
    RAW_GOLD_BLOCK(true),
    IRON_BLOCK(true),
    MAGMA_BLOCK(true),
    CUT_COPPER(true),
    BLUE_STAINED_GLASS(true),
    DISPENSER(true),
    PLAYER_HEAD(false),
    AMETHYST_SHARD(false),
    GOLD_INGOT(false),
    DIAMOND_CHESTPLATE(false),
    NETHERITE_CHESTPLATE(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /**
     * Item constants such as GOLD_INGOT also get block data in this stub; Bukkit accepts only
     * block materials and throws for the others.
     */
    public BlockData createBlockData() {
        return new BlockData(this);
    }
}

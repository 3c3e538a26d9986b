// Stand-in for the Bukkit/Paper server API: one block position of a flat world.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        Material changed = world.getChangedBlocks().get(this);
        if (changed != null) {
            return changed;
        }
        return flatType();
    }

    /**
     * Bukkit's setType(Material) applies physics by default; this stub only records the type.
     */
    public void setType(Material type) {
        if (type == flatType()) {
            world.getChangedBlocks().remove(this);
        } else {
            world.getChangedBlocks().put(this, type);
        }
    }

    /**
     * The terrain is fixed: every block below y 64 is stone and every other block is air.
     */
    private Material flatType() {
        return y < 64 ? Material.STONE : Material.AIR;
    }

    public int getY() {
        return y;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return new Block(world, x + dx, y + dy, z + dz);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public BlockData getBlockData() {
        return getType().createBlockData();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(world), x, y, z);
    }
}

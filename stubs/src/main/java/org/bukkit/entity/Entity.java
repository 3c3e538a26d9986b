// Stand-in for the Bukkit/Paper server API: an entity that moves with velocity and gravity.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    protected UUID uniqueId = UUID.randomUUID();
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean removed;
    protected boolean dead;
    private boolean gravity = true;
    private boolean invulnerable;
    private String customName;
    private boolean customNameVisible;
    private int fireTicks;
    private int freezeTicks;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Location getLocation() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    public World getWorld() {
        return world;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        if (!Double.isFinite(velocity.getX()) || !Double.isFinite(velocity.getY())
                || !Double.isFinite(velocity.getZ())) {
            throw new IllegalArgumentException("velocity not finite: " + velocity);
        }
        this.velocity = velocity.clone();
    }

    public boolean teleport(Location location) {
        if (removed || dead || location.getWorld() == null) {
            return false;
        }
        if (world != location.getWorld()) {
            if (world != null) {
                world.removeEntity(this);
            }
            world = location.getWorld();
            world.addEntity(this);
        }
        x = location.getX();
        y = location.getY();
        z = location.getZ();
        yaw = location.getYaw();
        pitch = location.getPitch();
        return true;
    }

    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void remove() {
        removed = true;
        if (world != null) {
            world.removeEntity(this);
        }
    }

    public boolean isValid() {
        return world != null && !removed && !dead;
    }

    public boolean isDead() {
        return dead || removed;
    }

    /**
     * This stub works the flag out from the block just under the feet, within 0.05 of its top,
     * whereas the server reports the flag set by its own collision handling.
     */
    public boolean isOnGround() {
        if (world == null) {
            return false;
        }
        Block below = world.getBlockAt(floor(x), floor(y - 0.05), floor(z));
        return below.getType().isSolid() && y - (below.getY() + 1) < 0.05;
    }

    public boolean isInWater() {
        return world != null && world.getBlockAt(floor(x), floor(y), floor(z)).getType() == Material.WATER;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    public int getFreezeTicks() {
        return freezeTicks;
    }

    public void setFreezeTicks(int ticks) {
        freezeTicks = ticks;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> result = new ArrayList<>();
        if (world == null) {
            return result;
        }
        for (Entity entity : world.getNearbyEntities(getLocation(), x, y, z)) {
            if (entity != this) {
                result.add(entity);
            }
        }
        return result;
    }

    public String getName() {
        // Falls back to the Java class name, whereas Bukkit falls back to the entity type's
        // display name.
        return customName != null ? customName : getClass().getSimpleName();
    }

    /** Entity height in blocks, used for the eye height. */
    protected double height() {
        return 1.8;
    }

    public double getHeight() {
        return height();
    }

    /** Whether gravity pulls this entity (bats fly). */
    protected boolean falls() {
        return gravity;
    }

    /** Server side: one tick of movement. */
    public void tickMovement() {
        double oldY = y;
        x += velocity.getX();
        y += velocity.getY();
        z += velocity.getZ();
        boolean landed = false;
        if (velocity.getY() < 0) {
            for (int by = floor(oldY - 1e-9); by + 1 > y; by--) {
                if (world.getBlockAt(floor(x), by, floor(z)).getType().isSolid()) {
                    y = by + 1;
                    velocity.setY(0);
                    landed = true;
                    break;
                }
            }
        }
        if (falls()) {
            velocity.setY(velocity.getY() - 0.08);
        }
        velocity.multiply(0.98);
        if (isOnGround()) {
            velocity.setX(velocity.getX() * 0.6);
            velocity.setZ(velocity.getZ() * 0.6);
        }
        if (landed) {
            onLand();
        }
    }

    /** Called after the entity came down onto a solid block this tick. */
    protected void onLand() {
    }

    /** Server side: one tick of fire and freeze countdown. */
    public void tickEffects() {
        if (fireTicks > 0) {
            fireTicks--;
        }
        if (freezeTicks > 0) {
            freezeTicks--;
        }
    }

    protected static int floor(double v) {
        return (int) Math.floor(v);
    }
}

// Stand-in for the Bukkit/Paper server API: a flat world with blocks, chunks, entities and effect counters.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;

public class World {
    private final Server server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    final List<Entity> entities = new ArrayList<>();
    private final Map<Block, Material> changedBlocks = new HashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final Map<Particle, Integer> particleCounts = new LinkedHashMap<>();
    private final Map<Sound, Integer> soundCounts = new LinkedHashMap<>();
    private int lightningCount;
    private boolean storm;

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /**
     * The search stops above getMinHeight, so an empty column gives the minimum height.
     */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!getBlockAt(x, y, z).getType().isAir()) {
                return y;
            }
        }
        return getMinHeight();
    }

    public int getHighestBlockYAt(Location location) {
        return getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
    }

    /**
     * These heights are fixed in this stub; Bukkit reports the world's own heights.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        T entity;
        try {
            entity = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn an entity of " + clazz, e);
        }
        Location at = location.clone();
        at.setWorld(this);
        entity.teleport(at);
        return entity;
    }

    public FallingBlock spawnFallingBlock(Location location, BlockData data) {
        FallingBlock block = new FallingBlock(data);
        Location at = location.clone();
        at.setWorld(this);
        block.teleport(at);
        return block;
    }

    public List<Entity> getEntities() {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.isValid() && isLoaded(entity.getLocation())) {
                result.add(entity);
            }
        }
        return result;
    }

    public List<Player> getPlayers() {
        List<Player> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player) {
                result.add(player);
            }
        }
        return result;
    }

    /**
     * An entity is tested by its position in x and z and by its height, not by its full width as
     * Bukkit's bounding-box check does.
     */
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && at.getY() <= location.getY() + y
                    && at.getY() + entity.getHeight() >= location.getY() - y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * None of the particle calls show anything or use location, count or data; they only add one
     * to the particle's count.
     */
    public void spawnParticle(Particle particle, Location location, int count) {
        countParticle(particle);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ) {
        countParticle(particle);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        countParticle(particle);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, T data) {
        countParticle(particle);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {
        countParticle(particle);
    }

    private void countParticle(Particle particle) {
        particleCounts.merge(particle, 1, Integer::sum);
    }

    /**
     * This only adds one to the sound's count; no sound is played.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        soundCounts.merge(sound, 1, Integer::sum);
    }

    /**
     * This only counts the strike and returns nothing; Bukkit's method returns the LightningStrike
     * it spawns.
     */
    public void strikeLightningEffect(Location location) {
        lightningCount++;
    }

    public Map<Particle, Integer> getParticleCounts() {
        return particleCounts;
    }

    public Map<Sound, Integer> getSoundCounts() {
        return soundCounts;
    }

    public int getLightningCount() {
        return lightningCount;
    }

    public Map<Block, Material> getChangedBlocks() {
        return changedBlocks;
    }

    public Chunk getChunkAt(int cx, int cz) {
        return new Chunk(this, cx, cz);
    }

    public boolean isChunkLoaded(int cx, int cz) {
        return !unloadedChunks.contains(chunkKey(cx, cz));
    }

    public void unloadChunk(int cx, int cz) {
        unloadedChunks.add(chunkKey(cx, cz));
    }

    public void loadChunk(int cx, int cz) {
        unloadedChunks.remove(chunkKey(cx, cz));
        server.getPluginManager().callEvent(new ChunkLoadEvent(getChunkAt(cx, cz)));
    }

    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    void tickMovement() {
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.isValid() && isLoaded(entity.getLocation())) {
                entity.tickMovement();
            }
        }
    }

    void tickEffects() {
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.isValid() && isLoaded(entity.getLocation())) {
                entity.tickEffects();
            }
        }
    }

    private boolean isLoaded(Location location) {
        return isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    private static long chunkKey(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }
}

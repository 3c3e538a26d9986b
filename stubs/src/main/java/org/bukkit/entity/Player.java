// Stand-in for the Bukkit/Paper server API: an online player (messages, action bar, inventory, game mode).
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

public class Player extends LivingEntity {
    private final String name;
    private final List<String> messages = new ArrayList<>();
    private String actionBar;
    private final Spigot spigot = new Spigot();
    private final PlayerInventory inventory = new PlayerInventory();
    private GameMode gameMode = GameMode.SURVIVAL;
    private final Map<Particle, Integer> particleCounts = new LinkedHashMap<>();
    private final Map<Sound, Integer> soundCounts = new LinkedHashMap<>();

    public Player(String name) {
        this.name = name;
        // Always the offline-mode UUID derived from the name, whereas an online-mode server gives
        // the account's UUID.
        uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (type == ChatMessageType.ACTION_BAR) {
                actionBar = text;
            } else {
                messages.add(text);
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }

    public Spigot spigot() {
        return spigot;
    }

    public String getActionBar() {
        return actionBar;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only counts calls per sound, ignoring location, volume and pitch. Bukkit sends the sound
        // to the client.
        soundCounts.merge(sound, 1, Integer::sum);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {
        particleCounts.merge(particle, 1, Integer::sum);
    }

    public Map<Particle, Integer> getParticleCounts() {
        return particleCounts;
    }

    public Map<Sound, Integer> getSoundCounts() {
        return soundCounts;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public boolean isOnline() {
        return Bukkit.getServer().getOnlinePlayers().contains(this);
    }

    public Block getTargetBlock(Set<Material> transparent, int range) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        Block last = eye.getBlock();
        for (int i = 0; i <= range * 20; i++) {
            Block block = eye.clone().add(step.clone().multiply(i)).getBlock();
            Material type = block.getType();
            boolean see = transparent == null ? type.isAir() : transparent.contains(type);
            if (!see) {
                return block;
            }
            last = block;
        }
        return last;
    }

    @Override
    public double getEyeHeight() {
        // Fixed at the standing value, whereas in the game a sneaking player's eyes are lower.
        return 1.62;
    }
}

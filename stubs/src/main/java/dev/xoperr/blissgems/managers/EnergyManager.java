// Stand-in for the BlissGems gem API: each player's energy (5 at start); at 0 abilities and passives stop.
package dev.xoperr.blissgems.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public class EnergyManager {
    private static final int START_ENERGY = 5;

    private final Map<UUID, Integer> energy = new HashMap<>();

    public int getEnergy(Player player) {
        return energy.getOrDefault(player.getUniqueId(), START_ENERGY);
    }

    public void setEnergy(Player player, int value) {
        energy.put(player.getUniqueId(), value);
    }

    public boolean canUseAbilities(Player player) {
        return getEnergy(player) > 0;
    }

    public boolean arePassivesActive(Player player) {
        return getEnergy(player) > 0;
    }
}

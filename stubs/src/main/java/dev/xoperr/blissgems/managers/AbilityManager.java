// Stand-in for the BlissGems gem API: per-player ability cooldowns on the server's tick clock.
package dev.xoperr.blissgems.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AbilityManager {
    private final Map<UUID, Map<String, Long>> readyAt = new HashMap<>();

    public void setCooldown(Player player, String abilityId, int seconds) {
        readyAt.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>())
            .put(abilityId, now() + seconds * 20L);
    }

    public boolean isOnCooldown(Player player, String abilityId) {
        return getRemainingCooldown(player, abilityId) > 0;
    }

    public int getRemainingCooldown(Player player, String abilityId) {
        Map<String, Long> map = readyAt.get(player.getUniqueId());
        Long end = map == null ? null : map.get(abilityId);
        if (end == null) {
            return 0;
        }
        long left = end - now();
        return left <= 0 ? 0 : (int) ((left + 19) / 20);
    }

    private static long now() {
        return Bukkit.getServer().getCurrentTick();
    }
}

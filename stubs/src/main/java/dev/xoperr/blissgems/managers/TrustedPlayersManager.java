// Stand-in for the BlissGems gem API: which players each player trusts.
package dev.xoperr.blissgems.managers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public class TrustedPlayersManager {
    private final Map<UUID, Set<UUID>> trusted = new HashMap<>();

    public void trust(Player owner, Player target) {
        trusted.computeIfAbsent(owner.getUniqueId(), k -> new HashSet<>()).add(target.getUniqueId());
    }

    public boolean isTrusted(Player owner, Player target) {
        Set<UUID> set = trusted.get(owner.getUniqueId());
        return set != null && set.contains(target.getUniqueId());
    }
}

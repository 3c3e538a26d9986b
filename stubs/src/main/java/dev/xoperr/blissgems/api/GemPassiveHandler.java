// Stand-in for the BlissGems gem API: the handler that applies a gem's passives.
package dev.xoperr.blissgems.api;

import org.bukkit.entity.Player;

public interface GemPassiveHandler {
    void applyPassives(Player player, int tier);
}

// Stand-in for the BlissGems gem API: the handler a gem's four ability clicks call.
package dev.xoperr.blissgems.api;

import org.bukkit.entity.Player;

public interface GemAbilityHandler {
    GemDefinition getDefinition();

    void onPrimary(Player player, int tier);

    void onSecondary(Player player, int tier);

    void onTertiary(Player player, int tier);

    void onQuaternary(Player player, int tier);
}

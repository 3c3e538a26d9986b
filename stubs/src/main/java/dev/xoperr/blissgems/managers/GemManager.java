// Stand-in for the BlissGems gem API: reads the gem and tier a player holds in the off hand.
package dev.xoperr.blissgems.managers;

import dev.xoperr.blissgems.api.GemRegistry;
import dev.xoperr.blissgems.utils.CustomItemManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class GemManager {
    private static final Pattern TIER = Pattern.compile("_t(\\d+)(_|$)");

    private final GemRegistry registry;

    public GemManager(GemRegistry registry) {
        this.registry = registry;
    }

    public String getGemIdFromOffhand(Player player) {
        return registry.gemIdFromItemId(CustomItemManager.getIdByItem(player.getInventory().getItemInOffHand()));
    }

    public int getTierFromOffhand(Player player) {
        String itemId = CustomItemManager.getIdByItem(player.getInventory().getItemInOffHand());
        return registry.gemIdFromItemId(itemId) == null ? 0 : tierOf(itemId);
    }

    public static int tierOf(String itemId) {
        Matcher m = TIER.matcher(itemId);
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }
}

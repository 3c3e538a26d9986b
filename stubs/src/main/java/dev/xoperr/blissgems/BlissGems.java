// Stand-in for the BlissGems gem API: the gem plug-in, which registers the API and hands out and clicks gems.
package dev.xoperr.blissgems;

import dev.xoperr.blissgems.api.BlissGemsAPI;
import dev.xoperr.blissgems.api.GemAbilityHandler;
import dev.xoperr.blissgems.api.GemDefinition;
import dev.xoperr.blissgems.api.GemRegistry;
import dev.xoperr.blissgems.managers.GemManager;
import dev.xoperr.blissgems.utils.CustomItemManager;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class BlissGems extends JavaPlugin {
    private BlissGemsAPI api;

    @Override
    public void onEnable() {
        api = new BlissGemsAPI();
        getServer().getServicesManager().register(BlissGemsAPI.class, api, this, ServicePriority.Normal);
    }

    public BlissGemsAPI getApi() {
        return api;
    }

    public boolean giveGem(Player player, String gemId, int tier, boolean offhand) {
        GemDefinition def = api.getGemRegistry().getGem(gemId);
        if (def == null) {
            player.sendMessage("§cUnknown gem: " + gemId);
            return false;
        }
        if (tier < 1 || tier > def.getMaxTier()) {
            player.sendMessage("§cThe " + gemId + " gem has no tier " + tier);
            return false;
        }
        ItemStack item = new ItemStack(def.getMaterial());
        ItemMeta meta = item.getItemMeta();
        meta.setCustomModelData(def.getCustomModelData(tier));
        meta.setDisplayName(def.getDisplayName(tier));
        meta.setLore(def.getLore(tier));
        item.setItemMeta(meta);
        CustomItemManager.setId(item, gemId + "_gem_t" + tier);
        if (offhand) {
            player.getInventory().setItemInOffHand(item);
        } else {
            player.getInventory().setItemInMainHand(item);
        }
        return true;
    }

    public boolean use(Player player, String slot) {
        if (!slot.equals("primary") && !slot.equals("secondary") && !slot.equals("tertiary") && !slot.equals("quaternary")) {
            throw new IllegalArgumentException("unknown ability slot: " + slot);
        }
        GemRegistry registry = api.getGemRegistry();
        PlayerInventory inv = player.getInventory();
        String itemId = CustomItemManager.getIdByItem(inv.getItemInMainHand());
        if (registry.gemIdFromItemId(itemId) == null) {
            itemId = CustomItemManager.getIdByItem(inv.getItemInOffHand());
        }
        String gemId = registry.gemIdFromItemId(itemId);
        GemAbilityHandler handler = gemId == null ? null : registry.getAbilities(gemId);
        if (handler == null) {
            player.sendMessage("§cYou are not holding a gem.");
            return false;
        }
        int tier = GemManager.tierOf(itemId);
        if (tier < 2 && !slot.equals("primary")) {
            player.sendMessage("§cUpgrade to Tier 2 to use this ability!");
            return false;
        }
        switch (slot) {
            case "primary" -> handler.onPrimary(player, tier);
            case "secondary" -> handler.onSecondary(player, tier);
            case "tertiary" -> handler.onTertiary(player, tier);
            default -> handler.onQuaternary(player, tier);
        }
        return true;
    }
}

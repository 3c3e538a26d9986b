/*
 * Shows cooldown status for expansion gems on each player's action bar. A repeating task started
 * by the constructor visits every online player and finds an expansion gem in the main hand or
 * offhand. It derives the gem's tier from the item's custom id. It then builds one line from the
 * cooldown entries registered in the API's gem registry, with remaining seconds from the ability
 * manager. Players who hold no expansion gem, or a gem with no registered entries, get no message.
 */
package dev.rennolin.blissgemsexpansion;

import dev.xoperr.blissgems.api.BlissGemsAPI;
import dev.xoperr.blissgems.api.CooldownEntry;
import dev.xoperr.blissgems.utils.CustomItemManager;

import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Action-bar HUD for expansion ability cooldowns. While a player holds an expansion
 * gem in either hand, this sends its cooldown line over the action bar, built from
 * the API's registered CooldownEntry list and limited by the gem's tier.
 */
public final class ExpansionStatusBar {

    /**
     * Ticks between HUD refreshes. With the 20-tick start delay, the first update comes one second
     * after enable and then every half second.
     */
    private static final int DEFAULT_TICK_INTERVAL = 10;

    /**
     * Legacy section-sign color codes put in front of each part of the line; the switch in build
     * picks one per gem id.
     */
    private static final String COL_AQUA     = "§b";
    private static final String COL_TERRA    = "§2";
    private static final String COL_ILLUSION = "§5";
    private static final String COL_TOXIC    = "§a";
    private static final String COL_MECHA    = "§c";
    private static final String COL_FROST    = "§3";
    private static final String COL_GOLD     = "§6";
    private static final String COL_CHRONO   = "§3";
    private static final String COL_GRAVITY  = "§d";
    private static final String COL_STORM    = "§e";
    private static final String COL_SONIC    = "§f";

    /**
     * Shown instead of a seconds count when the remaining cooldown is zero or less.
     */
    private static final String READY = "§aReady";

    private final BlissGemsExpansion plugin;
    private final BlissGemsAPI api;

    public ExpansionStatusBar(BlissGemsExpansion plugin, BlissGemsAPI api) {
        this.plugin = plugin;
        this.api = api;

        // The method reference keeps this instance alive in the scheduler. The task ends only when
        // the plugin's tasks are cancelled.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, DEFAULT_TICK_INTERVAL);
    }

    private void tick() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            String[] info = heldGemInfo(player);
            if (info == null) {
                continue;
            }
            String gem = info[0];
            // The tier is passed as a string in the pair from gemInfoOf and is always 1 to 4, so
            // parsing it cannot fail.
            int tier = Integer.parseInt(info[1]);

            String line = build(player, gem, tier);
            // An empty line means no entries are registered for the gem, so nothing is sent to
            // this player.
            if (line.isEmpty()) {
                continue;
            }
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(line));
        }
    }

    /**
     * Returns the held expansion gem id and tier (main hand first, then offhand), or
     * null if no recognized expansion gem is held.
     */
    private String[] heldGemInfo(Player player) {
        // The main hand wins: a player holding expansion gems in both hands sees only the
        // main-hand gem.
        String[] info = gemInfoOf(player.getInventory().getItemInMainHand());
        if (info == null) {
            info = gemInfoOf(player.getInventory().getItemInOffHand());
        }
        return info;
    }

    /** Returns [gemId, tier] for an expansion gem item, else null. */
    private String[] gemInfoOf(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        String customId = CustomItemManager.getIdByItem(item);
        if (customId == null) {
            return null;
        }
        String gemId = api.getGemRegistry().gemIdFromItemId(customId);
        // These ids must match the gems the plugin registers and the cases in build. A gem missing
        // from this list never gets a HUD line.
        if (!"aqua".equals(gemId) && !"terra".equals(gemId)
            && !"illusion".equals(gemId) && !"toxic".equals(gemId) && !"mecha".equals(gemId)
            && !"frost".equals(gemId) && !"gold".equals(gemId)
            && !"chrono".equals(gemId) && !"gravity".equals(gemId)
            && !"storm".equals(gemId) && !"sonic".equals(gemId)) {
            return null;
        }
        // The tier comes from a _tN marker in the custom id, tested for 2, then 3, then 4.
        // Example: an id ending in _t3 gives 3, and an id with no marker stays at 1.
        int tier = 1;
        if (customId.endsWith("_t2") || customId.contains("_t2_")) tier = 2;
        else if (customId.endsWith("_t3") || customId.contains("_t3_")) tier = 3;
        else if (customId.endsWith("_t4") || customId.contains("_t4_")) tier = 4;
        return new String[]{gemId, String.valueOf(tier)};
    }

    /**
     * Builds the cooldown line for an expansion gem from the API-registered cooldown
     * entries, gated by tier: tier 1 shows only the first entry, tier 2 up to four.
     */
    private String build(Player player, String gemId, int tier) {
        List<CooldownEntry> entries = api.getGemRegistry().getCooldownEntries(gemId);
        if (entries == null || entries.isEmpty()) {
            return "";
        }
        String gemColor = switch (gemId) {
            case "aqua"     -> COL_AQUA;
            case "terra"    -> COL_TERRA;
            case "illusion" -> COL_ILLUSION;
            case "toxic"    -> COL_TOXIC;
            case "mecha"    -> COL_MECHA;
            case "frost"    -> COL_FROST;
            case "gold"     -> COL_GOLD;
            case "chrono"   -> COL_CHRONO;
            case "gravity"  -> COL_GRAVITY;
            case "storm"    -> COL_STORM;
            case "sonic"    -> COL_SONIC;
            default         -> "§f";
        };
        StringBuilder bar = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < entries.size(); i++) {
            // Tier 1 stops after index 0 and tier 2 after index 3. Tiers 3 and 4 have no cap and
            // show every registered entry.
            if (tier == 1 && i > 0) break;
            if (tier == 2 && i > 3) break;
            CooldownEntry entry = entries.get(i);
            if (!first) {
                // The separator goes before every entry except the first, giving a line shaped
                // like A 5s | B Ready.
                bar.append(" ").append(gemColor).append("| ");
            }
            first = false;
            // Looks up the ability by the entry's key, which is the key given when the entries
            // were registered in BlissGemsExpansion.
            int cd = api.getAbilityManager().getRemainingCooldown(player, entry.getAbilityKey());
            bar.append(gemColor).append(entry.getDisplayName()).append(" ");
            // Example: with 7 seconds left the entry shows 7s in the gem color; at 0 it shows
            // READY.
            if (cd > 0) {
                bar.append(gemColor).append(cd).append("s");
            } else {
                bar.append(READY);
            }
        }
        return bar.toString();
    }
}

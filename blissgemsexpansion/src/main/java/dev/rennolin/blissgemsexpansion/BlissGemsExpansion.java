/*
 * Hooks the expansion gems into the BlissGems plugin, which it finds through the Bukkit services
 * manager, and handles their upkeep while the server runs. On enable it builds each gem and
 * registers its definition, abilities and passives, and keeps it for the local passive ticker. It
 * then registers the cooldown HUD entries, starts the status bar and passive timers, and sweeps
 * leftover tagged entities. Each gem is built with this plugin, which offers track() for tagging
 * the entities it spawns and beginAbility(), canStart() and applyCooldown() for cooldowns read
 * from config. The temporary tag, the session id and the passive handler map are shared state, and
 * they are set up before any gem exists.
 */
package dev.rennolin.blissgemsexpansion;

import dev.rennolin.blissgemsexpansion.gems.AquaGem;
import dev.rennolin.blissgemsexpansion.gems.ChronoGem;
import dev.rennolin.blissgemsexpansion.gems.FrostGem;
import dev.rennolin.blissgemsexpansion.gems.GoldGem;
import dev.rennolin.blissgemsexpansion.gems.GravityGem;
import dev.rennolin.blissgemsexpansion.gems.IllusionGem;
import dev.rennolin.blissgemsexpansion.gems.MechaGem;
import dev.rennolin.blissgemsexpansion.gems.SonicGem;
import dev.rennolin.blissgemsexpansion.gems.StormGem;
import dev.rennolin.blissgemsexpansion.gems.TerraGem;
import dev.rennolin.blissgemsexpansion.gems.ToxicGem;
import dev.xoperr.blissgems.api.BlissGemsAPI;
import dev.xoperr.blissgems.api.CooldownEntry;
import dev.xoperr.blissgems.api.GemPassiveHandler;
import dev.xoperr.blissgems.api.GemRegistry;
import dev.xoperr.blissgems.core.api.region.RegionAPI;
import dev.xoperr.blissgems.managers.AbilityManager;
import dev.xoperr.blissgems.managers.GemManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as its own Listener, but its chunk-load and block-change handlers are registered only on
 * the path where the API was found.
 */
public final class BlissGemsExpansion extends JavaPlugin implements Listener {

    private BlissGemsAPI blissGemsAPI;
    /**
     * Key of the persistent string tag that marks temporary ability entities; the tag's value is
     * the id of the session that spawned them.
     */
    private NamespacedKey tempKey;
    /** Passive handlers by gem id, so the ticker can reapply each equipped gem's passives. */
    private final Map<String, GemPassiveHandler> passiveHandlers = new HashMap<>();
    /**
     * A fresh random id on each enable, so entities tagged in an earlier server run carry a
     * different value and are caught by onChunkLoad.
     */
    private String sessionId;

    @Override
    public void onEnable() {
        getLogger().info("Enabling BlissGemsExpansion v" + getDescription().getVersion());
        saveDefaultConfig();

        // Set before the API check because, when the API is missing, disablePlugin below runs
        // onDisable, and its sweep needs this key.
        tempKey = new NamespacedKey(this, "temporary");
        sessionId = UUID.randomUUID().toString();

        // A null registration means no BlissGemsAPI service is registered, so none of the
        // registration below can run.
        RegisteredServiceProvider<BlissGemsAPI> rsp = getServer().getServicesManager().getRegistration(BlissGemsAPI.class);
        if (rsp != null) {
            blissGemsAPI = rsp.getProvider();
            getLogger().info("BlissGems API found. Registering expansion gems...");
            registerFrostGem();
            registerTerraGem();
            registerAquaGem();
            registerToxicGem();
            registerIllusionGem();
            registerMechaGem();
            registerGoldGem();
            registerChronoGem();
            registerGravityGem();
            registerStormGem();
            registerSonicGem();
            // Registered only on the success path, so a plugin that disables itself never receives
            // chunk or block events.
            getServer().getPluginManager().registerEvents(this, this);

            // Register cooldown HUD entries for every expansion gem ability.
            // Each entry's key must match the ability id used in setCooldown() calls.
            GemRegistry reg = blissGemsAPI.getGemRegistry();
            // The status bar trims this list by index according to tier, so the first entry of
            // each gem is the only one a tier 1 gem shows.
            reg.registerCooldowns("aqua",     Arrays.asList(
                new CooldownEntry("aqua_tsunami",   "\ue101"),
                new CooldownEntry("aqua_riptide",   "\ue102"),
                new CooldownEntry("aqua_drown",     "\ue103"),
                new CooldownEntry("aqua_whirlpool", "\ue104")));
            reg.registerCooldowns("frost",    Arrays.asList(
                new CooldownEntry("frost_icewall",    "\ue111"),
                new CooldownEntry("frost_flashfreeze","\ue112"),
                new CooldownEntry("frost_blizzard",   "\ue113"),
                new CooldownEntry("frost_avalanche",  "\ue114")));
            reg.registerCooldowns("illusion", Arrays.asList(
                new CooldownEntry("illusion_clones",  "\ue121"),
                new CooldownEntry("illusion_switch",  "\ue122"),
                new CooldownEntry("illusion_blind",   "\ue123"),
                new CooldownEntry("illusion_paranoia","\ue124")));
            reg.registerCooldowns("mecha",    Arrays.asList(
                new CooldownEntry("mecha_fangs",  "\ue131"),
                new CooldownEntry("mecha_turret", "\ue132"),
                new CooldownEntry("mecha_emp",    "\ue133"),
                new CooldownEntry("mecha_robot",  "\ue134")));
            reg.registerCooldowns("terra",    Arrays.asList(
                new CooldownEntry("terra_earthquake", "\ue141"),
                new CooldownEntry("terra_stoneskin",  "\ue142"),
                new CooldownEntry("terra_rockshield", "\ue143"),
                new CooldownEntry("terra_meteor",     "\ue144")));
            reg.registerCooldowns("toxic",    Arrays.asList(
                new CooldownEntry("toxic_acidspit", "\ue151"),
                new CooldownEntry("toxic_miasma",   "\ue152"),
                new CooldownEntry("toxic_bite",     "\ue153"),
                new CooldownEntry("toxic_plague",   "\ue154")));
            reg.registerCooldowns("gold",     Arrays.asList(
                new CooldownEntry("gold_midastouch", "\ue161"),
                new CooldownEntry("gold_aegis",      "\ue162"),
                new CooldownEntry("gold_rush",       "\ue163"),
                new CooldownEntry("gold_domain",     "\ue164")));
            reg.registerCooldowns("chrono",   Arrays.asList(
                new CooldownEntry("chrono_rewind",   "\ue171"),
                new CooldownEntry("chrono_stasis",   "\ue172"),
                new CooldownEntry("chrono_dilation", "\ue173"),
                new CooldownEntry("chrono_echo",     "\ue174")));
            reg.registerCooldowns("gravity",  Arrays.asList(
                new CooldownEntry("gravity_crush",       "\ue181"),
                new CooldownEntry("gravity_levitate",    "\ue182"),
                new CooldownEntry("gravity_singularity", "\ue183"),
                new CooldownEntry("gravity_inversion",   "\ue184")));
            reg.registerCooldowns("storm",    Arrays.asList(
                new CooldownEntry("storm_chain",       "\ue191"),
                new CooldownEntry("storm_static",      "\ue192"),
                new CooldownEntry("storm_downburst",   "\ue193"),
                new CooldownEntry("storm_thunderdome", "\ue194")));
            reg.registerCooldowns("sonic",    Arrays.asList(
                new CooldownEntry("sonic_boom",         "\ue1a1"),
                new CooldownEntry("sonic_echolocation", "\ue1a2"),
                new CooldownEntry("sonic_deafen",       "\ue1a3"),
                new CooldownEntry("sonic_resonance",    "\ue1a4")));

            // The instance is not kept. Its constructor schedules its own timer, the scheduler
            // holds it, and onDisable cancels it along with the plugin's other tasks.
            new ExpansionStatusBar(this, blissGemsAPI);
            startPassiveTicker();

            // The new session id is already set here, yet this removes every tagged entity
            // whatever its value, since none can belong to the current run yet.
            sweepOrphans();

            getLogger().info("BlissGemsExpansion enabled successfully!");
        } else {
            getLogger().severe("BlissGems API not found! Disabling BlissGemsExpansion...");
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Stops the passive ticker and the status bar timer, both scheduled under this plugin,
        // before the final sweep.
        getServer().getScheduler().cancelTasks(this);
        // Also removes this session's own tagged entities, so they are not left in the world; any
        // that persist are removed by onChunkLoad in a later run.
        sweepOrphans();
    }

    // --- Orphan cleanup ---------------------------------------------------
    // Temporary entities spawned by these gems are tagged with a `temporary` marker
    // holding the plugin session id. On enable and disable every tagged entity is
    // removed; as chunks load, anything whose tag isn't the current session is
    // leftover from a previous server run and is removed.

    /** Remove every tagged ability entity in all loaded worlds. */
    private void sweepOrphans() {
        // Only covers entities in loaded worlds at this moment; tagged entities in unloaded chunks
        // are left for onChunkLoad.
        int swept = 0;
        for (World world : getServer().getWorlds()) {
            for (Entity e : world.getEntities()) {
                if (isAbilityEntity(e)) {
                    e.remove();
                    swept++;
                }
            }
        }
        if (swept > 0) {
            getLogger().info("Removed " + swept + " leftover ability entities.");
        }
    }

    /** Catch entities from a previous session that persisted into loaded chunks. */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        for (Entity e : event.getChunk().getEntities()) {
            String tag = e.getPersistentDataContainer().get(tempKey, PersistentDataType.STRING);
            // Example: after a restart, an entity tagged with the old run's id no longer equals
            // sessionId and is removed. Untagged entities give null and stay.
            if (tag != null && !tag.equals(sessionId)) {
                e.remove();   // tagged by a previous session
            }
            // Entities already tagged with the current session id are untouched.
        }
    }


    /** True if the entity is a tagged ability entity from any run of the plugin. */
    private boolean isAbilityEntity(Entity entity) {
        // Tests only that the tag is present, not its value, so entities of the current session
        // match too.
        return entity.getPersistentDataContainer().has(tempKey, PersistentDataType.STRING);
    }

    /**
     * Tags a temporary entity as belonging to the current session. Only tagged
     * entities are swept — never untagged entities.
     */
    public <T extends Entity> T track(T entity) {
        // Overwrites any earlier tag with the current session id, and returns the same entity so
        // it can wrap a spawn call.
        entity.getPersistentDataContainer().set(tempKey, PersistentDataType.STRING, sessionId);
        return entity;
    }

    /**
     * Fires when a tagged entity would change a block, as when a falling block lands. Cancelling
     * leaves the block unchanged, and the entity is removed at once.
     */
    @EventHandler
    public void onTempBlockLand(EntityChangeBlockEvent event) {
        if (isAbilityEntity(event.getEntity())) {
            event.setCancelled(true);
            event.getEntity().remove();
        }
    }

    // --- Passive application ------------------------------------------------

    /**
     * Periodically reapplies passives for every living player holding an expansion
     * gem in their offhand, unless passives are inactive or gems are disabled in
     * their region.
     */
    private void startPassiveTicker() {
        // Ticks between runs, read from config with a default of 20. The same value is used as the
        // first delay and as the period.
        long period = getConfig().getLong("passives.update-interval", 20L);
        getServer().getScheduler().runTaskTimer(this, () -> {
            GemManager gemManager = blissGemsAPI.getGemManager();
            for (Player player : getServer().getOnlinePlayers()) {
                if (player.isDead()) continue;
                String gemId = gemManager.getGemIdFromOffhand(player);
                // Only the offhand is read here, while the status bar also checks the main hand.
                // Null means no recognized gem is held there.
                if (gemId == null) continue;
                GemPassiveHandler handler = passiveHandlers.get(gemId);
                // No handler means the gem was not registered by this plugin, so gems from the
                // base plugin are skipped.
                if (handler == null) continue;
                // These checks come after the map lookup, so the energy and region queries run
                // only for players who hold an expansion gem.
                if (!blissGemsAPI.getEnergyManager().arePassivesActive(player)) continue; // energy/abil-disable
                if (gemsDisabledHere(player)) continue;                                   // region gem-disable
                // Failures are caught per player, so one throwing handler does not skip the
                // remaining players in this run.
                try {
                    // The tier is read from the same offhand item that gave the gem id.
                    handler.applyPassives(player, gemManager.getTierFromOffhand(player));
                } catch (Exception e) {
                    getLogger().severe("Passive failed for " + gemId + ": " + e);
                }
            }
        }, period, period);
    }

    /** True if this player's region has gem effects disabled (false if the region API is unavailable). */
    private boolean gemsDisabledHere(Player player) {
        try {
            return RegionAPI.areGemsDisabled(player);
        } catch (Throwable t) {
            return false;
        }
    }

    // --- Config-driven cooldowns -------------------------------------------

    /** Cooldown for an ability ({@code abilities.cooldowns.<key>}, underscore→hyphen). */
    public int getCooldown(String abilityId, int defaultSeconds) {
        // Example: frost_icewall with a default of 30 reads abilities.cooldowns.frost-icewall, and
        // returns 30 when that key is absent.
        return getConfig().getInt("abilities.cooldowns." + abilityId.replace('_', '-'), defaultSeconds);
    }

    /**
     * Starts an ability if nothing blocks it: it must not be on cooldown and the player
     * must be able to use abilities. On success the cooldown is applied and true is
     * returned; otherwise returns false.
     */
    public boolean beginAbility(Player player, String abilityId, int defaultCooldown) {
        // Returning false sets no cooldown, so a blocked attempt costs the player nothing.
        if (!canStart(player, abilityId)) return false;
        // The cooldown is set before the caller runs the ability, so a caller that gets true and
        // then aborts still leaves the ability on cooldown. Calling canStart() and applyCooldown()
        // separately moves that point.
        applyCooldown(player, abilityId, defaultCooldown);
        return true;
    }

    /** Pre-checks only (cooldown + energy/disable); applies nothing. */
    public boolean canStart(Player player, String abilityId) {
        AbilityManager am = blissGemsAPI.getAbilityManager();
        // Cooldown is checked before energy, so only this case sends the player a message; a block
        // from the energy check returns false silently.
        if (am.isOnCooldown(player, abilityId)) {
            player.sendMessage("§cOn cooldown: " + am.getRemainingCooldown(player, abilityId) + "s");
            return false;
        }
        return blissGemsAPI.getEnergyManager().canUseAbilities(player);
    }

    /** Starts the cooldown for an ability (config-driven). */
    public void applyCooldown(Player player, String abilityId, int defaultCooldown) {
        // The length passed is the config value, or defaultCooldown when the key is unset, in the
        // unit that getCooldown documents as seconds.
        blissGemsAPI.getAbilityManager()
            .setCooldown(player, abilityId, getCooldown(abilityId, defaultCooldown));
    }

    // --- Gem registration ---------------------------------------------------

    private void registerFrostGem() {
        // Each register method uses one gem object as definition, ability handler and passive
        // handler. It stores the object under its definition id, which the passive ticker matches
        // against the gem id read from the offhand.
        FrostGem frostGem = new FrostGem(this);
        blissGemsAPI.getGemRegistry().registerGem(frostGem.getDefinition());
        blissGemsAPI.getGemRegistry().registerAbilities(frostGem.getDefinition().getId(), frostGem);
        blissGemsAPI.getGemRegistry().registerPassives(frostGem.getDefinition().getId(), frostGem);
        passiveHandlers.put(frostGem.getDefinition().getId(), frostGem);
    }

    private void registerTerraGem() {
        TerraGem terraGem = new TerraGem(this);
        blissGemsAPI.getGemRegistry().registerGem(terraGem.getDefinition());
        blissGemsAPI.getGemRegistry().registerAbilities(terraGem.getDefinition().getId(), terraGem);
        blissGemsAPI.getGemRegistry().registerPassives(terraGem.getDefinition().getId(), terraGem);
        passiveHandlers.put(terraGem.getDefinition().getId(), terraGem);
    }

    private void registerAquaGem() {
        AquaGem aquaGem = new AquaGem(this);
        blissGemsAPI.getGemRegistry().registerGem(aquaGem.getDefinition());
        blissGemsAPI.getGemRegistry().registerAbilities(aquaGem.getDefinition().getId(), aquaGem);
        blissGemsAPI.getGemRegistry().registerPassives(aquaGem.getDefinition().getId(), aquaGem);
        passiveHandlers.put(aquaGem.getDefinition().getId(), aquaGem);
    }

    private void registerToxicGem() {
        ToxicGem toxicGem = new ToxicGem(this);
        blissGemsAPI.getGemRegistry().registerGem(toxicGem.getDefinition());
        blissGemsAPI.getGemRegistry().registerAbilities(toxicGem.getDefinition().getId(), toxicGem);
        blissGemsAPI.getGemRegistry().registerPassives(toxicGem.getDefinition().getId(), toxicGem);
        passiveHandlers.put(toxicGem.getDefinition().getId(), toxicGem);
        // ToxicGem is the only gem here that is also registered as an event listener.
        getServer().getPluginManager().registerEvents(toxicGem, this);
    }

    private void registerIllusionGem() {
        IllusionGem illusionGem = new IllusionGem(this);
        blissGemsAPI.getGemRegistry().registerGem(illusionGem.getDefinition());
        blissGemsAPI.getGemRegistry().registerAbilities(illusionGem.getDefinition().getId(), illusionGem);
        blissGemsAPI.getGemRegistry().registerPassives(illusionGem.getDefinition().getId(), illusionGem);
        passiveHandlers.put(illusionGem.getDefinition().getId(), illusionGem);
    }

    private void registerMechaGem() {
        MechaGem mechaGem = new MechaGem(this);
        blissGemsAPI.getGemRegistry().registerGem(mechaGem.getDefinition());
        blissGemsAPI.getGemRegistry().registerAbilities(mechaGem.getDefinition().getId(), mechaGem);
        blissGemsAPI.getGemRegistry().registerPassives(mechaGem.getDefinition().getId(), mechaGem);
        passiveHandlers.put(mechaGem.getDefinition().getId(), mechaGem);
    }

    private void registerGoldGem() {
        GoldGem goldGem = new GoldGem(this);
        blissGemsAPI.getGemRegistry().registerGem(goldGem.getDefinition());
        blissGemsAPI.getGemRegistry().registerAbilities(goldGem.getDefinition().getId(), goldGem);
        blissGemsAPI.getGemRegistry().registerPassives(goldGem.getDefinition().getId(), goldGem);
        passiveHandlers.put(goldGem.getDefinition().getId(), goldGem);
    }

    private void registerChronoGem() {
        ChronoGem chronoGem = new ChronoGem(this);
        blissGemsAPI.getGemRegistry().registerGem(chronoGem.getDefinition());
        blissGemsAPI.getGemRegistry().registerAbilities(chronoGem.getDefinition().getId(), chronoGem);
        blissGemsAPI.getGemRegistry().registerPassives(chronoGem.getDefinition().getId(), chronoGem);
        passiveHandlers.put(chronoGem.getDefinition().getId(), chronoGem);
    }

    private void registerGravityGem() {
        GravityGem gravityGem = new GravityGem(this);
        blissGemsAPI.getGemRegistry().registerGem(gravityGem.getDefinition());
        blissGemsAPI.getGemRegistry().registerAbilities(gravityGem.getDefinition().getId(), gravityGem);
        blissGemsAPI.getGemRegistry().registerPassives(gravityGem.getDefinition().getId(), gravityGem);
        passiveHandlers.put(gravityGem.getDefinition().getId(), gravityGem);
    }

    private void registerStormGem() {
        StormGem stormGem = new StormGem(this);
        blissGemsAPI.getGemRegistry().registerGem(stormGem.getDefinition());
        blissGemsAPI.getGemRegistry().registerAbilities(stormGem.getDefinition().getId(), stormGem);
        blissGemsAPI.getGemRegistry().registerPassives(stormGem.getDefinition().getId(), stormGem);
        passiveHandlers.put(stormGem.getDefinition().getId(), stormGem);
    }

    private void registerSonicGem() {
        SonicGem sonicGem = new SonicGem(this);
        blissGemsAPI.getGemRegistry().registerGem(sonicGem.getDefinition());
        blissGemsAPI.getGemRegistry().registerAbilities(sonicGem.getDefinition().getId(), sonicGem);
        blissGemsAPI.getGemRegistry().registerPassives(sonicGem.getDefinition().getId(), sonicGem);
        passiveHandlers.put(sonicGem.getDefinition().getId(), sonicGem);
    }

    public BlissGemsAPI getBlissGemsAPI() {
        // Null when no API service was found at enable time.
        return blissGemsAPI;
    }
}

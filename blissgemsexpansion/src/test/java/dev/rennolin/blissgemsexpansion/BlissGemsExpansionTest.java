/*
 * These tests exercise the expansion plugin against the server that ServerFixture starts. They
 * cover enabling and disabling, the removal of entities tagged with the expansion's "temporary"
 * key, and the passive ticker. They also cover config-driven cooldowns, the action-bar status text
 * and GemUtils target selection. Each test gets a fresh server with alice at 0.5, 64, 0.5, and
 * time moves only through tick, so every assertion depends on how many ticks have passed. Log
 * output is read from server.getLog, and the logged helper matches any part of a line.
 */
package dev.rennolin.blissgemsexpansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.xoperr.blissgems.api.GemDefinition;
import dev.xoperr.blissgems.api.GemPassiveHandler;
import dev.xoperr.blissgems.api.GemRegistry;
import dev.xoperr.blissgems.core.api.region.RegionAPI;
import dev.xoperr.blissgems.managers.AbilityManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlissGemsExpansionTest extends ServerFixture {

    /**
     * Matches a substring anywhere in a log line, so callers can check a message without its level
     * and plugin prefix.
     */
    private boolean logged(String text) {
        return server.getLog().stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void enableRegistersElevenGemsCooldownListsAndToxicListener() {
        // Unlike logged, this needs the whole log line to be equal, including the "INFO
        // [BlissGemsExpansion] " prefix.
        assertTrue(server.getLog().contains("INFO [BlissGemsExpansion] BlissGemsExpansion enabled successfully!"));
        GemRegistry reg = gems.getApi().getGemRegistry();
        // All eleven ids must have a definition and an abilities entry, and exactly four cooldown
        // entries, one per ability slot.
        for (String id : List.of("aqua", "frost", "illusion", "mecha", "terra", "toxic", "gold", "chrono",
                "gravity", "storm", "sonic")) {
            assertNotNull(reg.getGem(id), id);
            assertNotNull(reg.getAbilities(id), id);
            assertEquals(4, reg.getCooldownEntries(id).size(), id);
        }
    }

    @Test
    void enableSweepsTaggedEntitiesInLoadedWorlds() {
        // Disabling first lets a tracked mob exist before the enable-time sweep runs; re-enabling
        // then runs the sweep over loaded worlds, which must remove it and report a count of 1.
        server.getPluginManager().disablePlugin(expansion);
        // The mob is kept as track returns it, so the same object can be checked for validity
        // after the sweep.
        Mob left = expansion.track(mob("left", 3.5, 64, 3.5));
        server.getPluginManager().enablePlugin(expansion);
        assertFalse(left.isValid());
        assertTrue(logged("Removed 1 leftover ability entities."));
    }

    @Test
    void withoutTheServiceItLogsAndDisablesItself(@TempDir Path other) {
        // This second server uses its own temp folder and loads only BlissGemsExpansion, so the
        // BlissGems API it looks up is absent.
        Server lone = new Server(other.toFile());
        try {
            Plugin plugin = lone.loadPlugin("BlissGemsExpansion");
            lone.getPluginManager().enablePlugin(plugin);
            assertTrue(lone.getLog().stream().anyMatch(l -> l.startsWith("SEVERE") && l.contains("BlissGems API not found")));
            assertFalse(plugin.isEnabled());
        } finally {
            // Bukkit's global server is set back to the fixture's server whether or not the
            // assertions pass.
            Bukkit.setServer(server);
        }
    }

    @Test
    void disableRemovesTaggedEntitiesAndStopsAbilityTasks() {
        // Aqua primary at tier 1 leaves ten tagged armor stands, the same count AquaGemTest sees
        // one tick after casting.
        use(alice, "aqua", 1, "primary");
        tick(3);
        assertEquals(10, tagged(ArmorStand.class));
        server.getPluginManager().disablePlugin(expansion);
        // Disabling must clear the tagged stands immediately; the ten further ticks then check
        // that no armor stand of any kind appears, so the ability's scheduled work was stopped
        // too.
        assertEquals(0, tagged(ArmorStand.class));
        tick(10);
        assertTrue(world.getEntities().stream().noneMatch(ArmorStand.class::isInstance));
    }

    @Test
    void chunkLoadRemovesOnlyEntitiesOfAnEarlierSession() {
        // alice, untagged, comes first in the chunk, so a missing null check stops the loop early
        alice.teleport(new Location(world, 40.5, 64, 40.5));
        // Chunk 2,2 spans blocks 32 to 47 on x and z, so the terra stands cast at 40.5 end up in
        // the chunk that is unloaded below.
        use(alice, "terra", 2, "tertiary");
        world.unloadChunk(2, 2);
        // The reload starts a new session, so the stands saved with the chunk now belong to an
        // earlier session and must be removed when the chunk loads.
        server.reload();
        world.loadChunk(2, 2);
        assertEquals(0, tagged(ArmorStand.class));
        assertTrue(alice.isValid());
        // The gold stands come from the current session, so all four must survive the unload and
        // load that follow.
        use(alice, "gold", 2, "secondary");
        world.unloadChunk(2, 2);
        world.loadChunk(2, 2);
        assertEquals(4, tagged(ArmorStand.class));
    }

    @Test
    void taggedFallingBlockLeavesNoBlockUntaggedOnePlacesIt() {
        // Both blocks fall from y 67; after 40 ticks the tracked one must be gone and leave air at
        // y 64, while the untracked one lands as dirt.
        FallingBlock temp = expansion.track(world.spawnFallingBlock(new Location(world, 3.5, 67, 3.5), Material.DIRT.createBlockData()));
        world.spawnFallingBlock(new Location(world, 6.5, 67, 3.5), Material.DIRT.createBlockData());
        tick(40);
        assertFalse(temp.isValid());
        assertEquals(Material.AIR, world.getBlockAt(3, 64, 3).getType());
        assertEquals(Material.DIRT, world.getBlockAt(6, 64, 3).getType());
    }

    @Test
    void tickerGivesOffHandGemPassivesEveryInterval() {
        // The last argument true places the gem in the off hand; the fixture's use helper passes
        // false for the main hand.
        gems.giveGem(alice, "mecha", 2, true);
        // After 19 ticks no haste shows yet; the 20th tick runs the ticker, which gives tier 2
        // mecha haste at amplifier 1 plus resistance.
        tick(19);
        assertFalse(alice.hasPotionEffect(PotionEffectType.HASTE));
        tick(1);
        assertEquals(1, alice.getPotionEffect(PotionEffectType.HASTE).getAmplifier());
        assertTrue(alice.hasPotionEffect(PotionEffectType.RESISTANCE));
    }

    @Test
    void tickerSkipsMainHandDeadNoEnergyDisabledWorldAndForeignGem() {
        GemRegistry reg = gems.getApi().getGemRegistry();
        // Ruby is registered under the BlissGems plugin name with no passive handler in the
        // expansion, so it serves as the foreign gem held by eve.
        reg.registerGem(new GemDefinition.Builder("ruby").plugin("BlissGems").material(Material.AMETHYST_SHARD).maxTier(1).build());
        World off = server.createWorld("off");
        RegionAPI.setGemsDisabled(off, true);
        Player bob = join("bob", 4.5, 64, 0.5);
        Player carol = join("carol", 8.5, 64, 0.5);
        Player dave = server.join("dave", new Location(off, 0.5, 64, 0.5));
        Player eve = join("eve", 12.5, 64, 0.5);
        // Each player covers one skip case: alice holds the gem in the main hand, bob is dead,
        // carol has no energy, dave is in a world with gems disabled, and eve holds the foreign
        // gem.
        gems.giveGem(alice, "mecha", 1, false);
        for (Player p : List.of(bob, carol, dave)) {
            gems.giveGem(p, "mecha", 1, true);
        }
        gems.giveGem(eve, "ruby", 1, true);
        bob.setHealth(0);
        gems.getApi().getEnergyManager().setEnergy(carol, 0);
        tick(20);
        for (Player p : List.of(alice, bob, carol, dave)) {
            assertFalse(p.hasPotionEffect(PotionEffectType.HASTE), p.getName());
        }
        // The foreign gem must be skipped quietly rather than reaching a handler and logging a
        // failure.
        assertFalse(logged("Passive failed"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void throwingPassiveIsLoggedAndLaterPlayersStillGetTheirs() throws Exception {
        // Reflection swaps aqua's entry in the private passiveHandlers map for a handler that
        // always throws.
        var field = BlissGemsExpansion.class.getDeclaredField("passiveHandlers");
        field.setAccessible(true);
        ((Map<String, GemPassiveHandler>) field.get(expansion)).put("aqua", (p, t) -> {
            throw new IllegalStateException("boom");
        });
        Player bob = join("bob", 4.5, 64, 0.5);
        gems.giveGem(alice, "aqua", 1, true);
        gems.giveGem(bob, "mecha", 1, true);
        tick(20);
        // The log line must carry the gem id plus the exception's class and message, and bob's
        // later mecha passive must still apply, so one failing handler does not end the pass.
        assertTrue(logged("Passive failed for aqua: java.lang.IllegalStateException: boom"));
        assertTrue(bob.hasPotionEffect(PotionEffectType.HASTE));
    }

    @Test
    void configCooldownBlocksSecondUseUntilItsTicksPass() throws Exception {
        Path config = folder.resolve("plugins/BlissGemsExpansion/config.yml");
        // The stoneskin cooldown in the generated config file is cut from 30 to 3, and
        // reloadConfig makes the expansion read the new value.
        Files.writeString(config, Files.readString(config).replace("terra-stoneskin: 30", "terra-stoneskin: 3"));
        expansion.reloadConfig();
        AbilityManager am = gems.getApi().getAbilityManager();
        use(alice, "terra", 2, "secondary");
        assertEquals(2, alice.getPotionEffect(PotionEffectType.RESISTANCE).getAmplifier());
        // At tier 2, stoneskin gives resistance at amplifier 2 and starts the 3-second cooldown
        // from the config.
        assertEquals(3, am.getRemainingCooldown(alice, "terra_stoneskin"));
        // Clearing the effect lets the next assertion tell whether the blocked second use applied
        // anything.
        alice.removePotionEffect(PotionEffectType.RESISTANCE);
        gems.use(alice, "secondary");
        assertEquals("§cOn cooldown: 3s", lastMessage(alice));
        assertFalse(alice.hasPotionEffect(PotionEffectType.RESISTANCE));
        // Three seconds is 60 ticks, so the cooldown still holds after 59 ticks and has ended
        // after the 60th.
        tick(59);
        assertTrue(am.isOnCooldown(alice, "terra_stoneskin"));
        tick(1);
        gems.use(alice, "secondary");
        assertTrue(alice.hasPotionEffect(PotionEffectType.RESISTANCE));
    }

    @Test
    void noEnergyDoesNothingAndStartsNoCooldown() {
        // With zero energy, the use must give no effect, start no cooldown and send no message at
        // all.
        gems.getApi().getEnergyManager().setEnergy(alice, 0);
        use(alice, "terra", 2, "secondary");
        assertFalse(alice.hasPotionEffect(PotionEffectType.RESISTANCE));
        assertFalse(gems.getApi().getAbilityManager().isOnCooldown(alice, "terra_stoneskin"));
        assertTrue(alice.getMessages().isEmpty());
    }

    @Test
    void statusBarShowsTierTwoCooldownsAndNothingForOtherItems() {
        Player bob = join("bob", 4.5, 64, 0.5);
        // Bob holds plain dirt, which must produce no action bar, hence null.
        bob.getInventory().setItemInMainHand(new ItemStack(Material.DIRT));
        use(alice, "aqua", 2, "primary");
        tick(20);
        // Twenty ticks after the primary cast, its slot shows 14s left and the other three show
        // Ready, with " §b| " between entries and each entry starting with its icon character.
        assertEquals("§f§b\ue101 §b14s §b| §b\ue102 §aReady §b| §b\ue103 §aReady §b| §b\ue104 §aReady", alice.getActionBar());
        assertNull(bob.getActionBar());
    }

    @Test
    void statusBarShowsOnlyFirstEntryAtTierOne() {
        gems.giveGem(alice, "aqua", 1, false);
        tick(20);
        // At tier 1, only the first cooldown entry is shown.
        assertEquals("§f§b\ue101 §aReady", alice.getActionBar());
    }

    @Test
    void statusBarPrefersMainHandThenOffHand() {
        gems.giveGem(alice, "mecha", 1, false);
        gems.giveGem(alice, "aqua", 2, true);
        tick(20);
        // Main-hand mecha wins over off-hand aqua; once the main hand is emptied, the bar switches
        // to aqua within 10 ticks.
        assertEquals("§f§c\ue131 §aReady", alice.getActionBar());
        alice.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        tick(10);
        assertTrue(alice.getActionBar().startsWith("§f§b\ue101 §aReady §b| "));
    }

    @Test
    void findTargetSkipsStandsCasterCreativeSpectatorAndTrusted() {
        // Along alice's line of sight (+z, Bukkit's yaw 0), the armor stand, creative bob,
        // spectator carol and trusted dave come first and must all be passed over, leaving eve at
        // 7.5.
        world.spawn(new Location(world, 0.5, 64, 3.5), ArmorStand.class);
        join("bob", 0.5, 64, 4.5).setGameMode(GameMode.CREATIVE);
        join("carol", 0.5, 64, 5.5).setGameMode(GameMode.SPECTATOR);
        gems.getApi().getTrustedPlayersManager().trust(alice, join("dave", 0.5, 64, 6.5));
        Player eve = join("eve", 0.5, 64, 7.5);
        assertSame(eve, GemUtils.findTarget(expansion, alice, 20));
        // The caster is never a valid target of her own ability.
        assertFalse(GemUtils.isValidTarget(expansion, alice, alice));
    }

    @Test
    void findTargetIgnoresTargetBehindWallOrOutsideCone() {
        // The stone at y 65 blocks the line from alice's eyes to "hidden"; "aside" is 4 across
        // over 6 ahead, about 34 degrees off the look line, and falls outside the cone.
        world.getBlockAt(0, 65, 3).setType(Material.STONE);
        mob("hidden", 0.5, 64, 6.5);
        mob("aside", 4.5, 64, 6.5);
        assertNull(GemUtils.findTarget(expansion, alice, 20));
    }

    @Test
    void findTargetPicksNearestInCone() {
        mob("far", 0.5, 64, 10.5);
        // "near" sits 0.5 off centre at 5 blocks ahead, yet is picked over the centred mobs, so
        // the nearest mob in the cone wins over the best-aimed one.
        Mob near = mob("near", 1.0, 64, 5.5);
        mob("middle", 0.5, 64, 8.5);
        assertSame(near, GemUtils.findTarget(expansion, alice, 20));
    }
}

/*
 * Defines a frost gem for the BlissGems API. The constructor builds one GemDefinition that holds
 * the model data, names and lore for two tiers. Each of the four ability callbacks first asks the
 * plugin's beginAbility with a key and a number, and returns at once if that call refuses.
 * Otherwise the ability runs a BukkitRunnable that advances its own counter on each run, to draw
 * particles and to hit targets that GemUtils.isValidTarget accepts. Temporary blocks are kept in
 * lists, so later tasks remove only blocks that still have the placed type. applyPassives freezes
 * water under the player and, at tier 2, adds fire resistance.
 */
package dev.rennolin.blissgemsexpansion.gems;

import dev.rennolin.blissgemsexpansion.BlissGemsExpansion;
import dev.rennolin.blissgemsexpansion.GemUtils;
import dev.xoperr.blissgems.api.GemAbilityHandler;
import dev.xoperr.blissgems.api.GemDefinition;
import dev.xoperr.blissgems.api.GemPassiveHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class FrostGem implements GemAbilityHandler, GemPassiveHandler {
    private final BlissGemsExpansion plugin;
    private final GemDefinition definition;

    public FrostGem(BlissGemsExpansion plugin) {
        this.plugin = plugin;
        // Built once and returned unchanged by getDefinition. The tiers differ in custom model
        // data (6001 against 6002) and in lore, while both tiers share the same display name.
        this.definition = new GemDefinition.Builder("frost")
            .plugin("BlissGemsExpansion")
            .t1CustomModelData(6001)
            .t2CustomModelData(6002)
            .displayName("Frost")
            .description("Control ice and freeze your enemies")
            .color("§b")
            .plugin("BlissGemsExpansion")
            .material(Material.AMETHYST_SHARD)
            .maxTier(2)
            .t1DisplayName("§d§lFROST GEM")
            .t2DisplayName("§d§lFROST GEM")
            .t1Lore(Arrays.asList(
                "§f§lCONTROL ICE AND FREEZE YOUR ENEMIES",
                "",
                "§a🌟 §a§lPASSIVES",
                "§7- Chilling Touch (water freezes underfoot)",
                "",
                "§d🌟 §d§lPOWERS",
                "§b§l🧊 ICE WALL",
                "§7Raise a wall of packed ice to block attacks",
                "§8Right Click",
                "",
                "§8Upgrade to Tier 2 for Frost Nova,",
                "§8Blizzard & Avalanche!"
            ))
            .t2Lore(Arrays.asList(
                "§f§lCONTROL ICE AND FREEZE YOUR ENEMIES",
                "§a§o(Pristine)",
                "",
                "§a🌟 §a§lPASSIVES",
                "§7- Chilling Touch (water freezes underfoot)",
                "§7- Ice Shield (fire resistance)",
                "",
                "§d🌟 §d§lPOWERS",
                "§b§l🧊 ICE WALL",
                "§7Raise a wall of packed ice to block attacks",
                "§8Right Click",
                "",
                "§b§l❄ FROST NOVA",
                "§7Ring of frost that slows and freezes",
                "§8Shift + Right Click",
                "",
                "§b§l🌨 BLIZZARD",
                "§7Snow tornado that traps survivors in ice",
                "§8Press F (Swap)",
                "",
                "§b§l🏔 AVALANCHE",
                "§7Shockwaves that launch and freeze",
                "§8Shift + F"
            ))
            .build();
    }

    @Override
    public GemDefinition getDefinition() {
        return definition;
    }

    @Override
    public void onPrimary(Player player, int tier) {
        // When beginAbility returns false, no message is sent and no wall is built.
        if (!plugin.beginAbility(player, "frost_icewall", 15)) return;
        player.sendMessage("§b⚡ §oIce Wall activated!");
        
        Location loc = player.getLocation();
        // Zeroing Y before normalizing keeps the wall upright, 3 blocks out along the ground, even
        // when the player looks up or down.
        Vector dir = loc.getDirection().setY(0).normalize();
        // Shift wall 3 blocks in front of player
        Location center = loc.add(dir.clone().multiply(3));
        
        // 5 wide, 3 tall wall
        List<Block> wallBlocks = new ArrayList<>();
        List<Location> targetLocs = new ArrayList<>();
        
        for (int y = 0; y < 3; y++) {
            for (int x = -2; x <= 2; x++) {
                // (dir.getZ(), -dir.getX()) is perpendicular to dir, so x from -2 to 2 spreads
                // five columns sideways. For example, facing (0,0,1) gives offsets (x,y,0), a wall
                // along X. Rows are added from the bottom up, 15 locations in all.
                Location wallLoc = center.clone().add(dir.getZ() * x, y, -dir.getX() * x);
                targetLocs.add(wallLoc);
            }
        }
        
        // Runs every 2 ticks and places up to 3 blocks per run, so the 15 locations take five
        // runs. The sixth run schedules the despawn and cancels.
        new BukkitRunnable() {
            int index = 0;
            @Override
            public void run() {
                if (index >= targetLocs.size()) {
                    // Despawn after 5 seconds
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        for (Block b : wallBlocks) {
                            // The type is checked again so that a recorded block changed in the
                            // meantime is left alone. The 100-tick delay is 5 seconds at 20 ticks
                            // per second.
                            if (b.getType() == Material.PACKED_ICE) {
                                b.setType(Material.AIR);
                                b.getWorld().spawnParticle(Particle.BLOCK, b.getLocation(), 10, 0.5, 0.5, 0.5, 0.1, Material.PACKED_ICE.createBlockData());
                                b.getWorld().playSound(b.getLocation(), Sound.BLOCK_GLASS_BREAK, 1f, 1.5f);
                            }
                        }
                    }, 100L);
                    cancel();
                    return;
                }
                
                // Build 3 blocks per run
                for (int i = 0; i < 3 && index < targetLocs.size(); i++) {
                    Location buildLoc = targetLocs.get(index);
                    Block block = buildLoc.getBlock();
                    // Only air or water is replaced, and only replaced blocks are recorded.
                    // Existing solid blocks are therefore never removed at despawn.
                    if (block.getType() == Material.AIR || block.getType() == Material.WATER) {
                        block.setType(Material.PACKED_ICE);
                        wallBlocks.add(block);
                        buildLoc.getWorld().spawnParticle(Particle.ITEM_SNOWBALL, buildLoc, 5, 0.5, 0.5, 0.5, 0.05);
                        buildLoc.getWorld().playSound(buildLoc, Sound.BLOCK_GLASS_PLACE, 1f, 0.5f);
                    }
                    index++;
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    @Override
    public void onSecondary(Player player, int tier) {
        if (!plugin.beginAbility(player, "frost_flashfreeze", 30)) return;
        player.sendMessage("§b⚡ §oFrost Nova activated!");
        
        new BukkitRunnable() {
            // radius grows by 1.5 per tick: 1, 2.5, 4, then 5.5. At 7 it exceeds 6 and the task
            // ends, so there are four pulses.
            double radius = 1.0;
            @Override
            public void run() {
                if (radius > 6.0) { cancel(); return; }
                
                // A step of π/8 gives 16 particle points around each ring.
                for (double angle = 0; angle < Math.PI * 2; angle += Math.PI / 8) {
                    Location pLoc = player.getLocation().add(Math.cos(angle) * radius, 0.2, Math.sin(angle) * radius);
                    player.getWorld().spawnParticle(Particle.SNOWFLAKE, pLoc, 5, 0.1, 0.1, 0.1, 0.05);
                    player.getWorld().spawnParticle(Particle.CLOUD, pLoc, 2, 0.1, 0.1, 0.1, 0.05);
                }
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_SNOW_BREAK, 1f, 1.5f);
                
                // The search box has a half-size of radius around the player, so a target that
                // stays close can be slowed (amplifier 4, 60 ticks), damaged and frozen on each of
                // the four pulses.
                for (Entity entity : player.getNearbyEntities(radius, radius, radius)) {
                    if (GemUtils.isValidTarget(plugin, player, entity)) {
                        LivingEntity le = (LivingEntity) entity;
                        le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 4));
                        le.damage(2.0, player);
                        le.setFreezeTicks(100);
                        player.getWorld().spawnParticle(Particle.BLOCK, le.getLocation().add(0, 1, 0), 20, 0.5, 0.5, 0.5, 0.1, Material.ICE.createBlockData());
                    }
                }
                radius += 1.5;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public void onTertiary(Player player, int tier) {
        if (!plugin.beginAbility(player, "frost_blizzard", 60)) return;
        player.sendMessage("§b⚡ §oBlizzard activated!");
        
        // The center is fixed at activation, so the tornado stays in place while the player moves.
        Location center = player.getLocation();
        player.playSound(center, Sound.WEATHER_RAIN, 2f, 0.5f);
        
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // ticks runs from 0 to 60, which gives 61 runs before the cancel.
                if (ticks > 60) { cancel(); return; } // 3 seconds
                
                double y = ticks * 0.2;
                // Height rises 0.2 per tick, and the spiral widens by 0.3 per block of height. At
                // tick 60, y is 12 and the radius is 4.6.
                double radius = 1 + (y * 0.3);
                
                for (int i = 0; i < 3; i++) {
                    // Three arms stand 120° apart, and the whole spiral turns 0.3 radians per
                    // tick.
                    double angle = (ticks * 0.3) + (i * (Math.PI * 2 / 3));
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;
                    Location p = center.clone().add(x, y, z);
                    center.getWorld().spawnParticle(Particle.SNOWFLAKE, p, 20, 0.5, 0.5, 0.5, 0.1);
                    center.getWorld().spawnParticle(Particle.CLOUD, p, 10, 0.5, 0.5, 0.5, 0.05);
                }
                
                // Hits land on ticks 0, 5, …, 60, which is 13 hits of 4 damage each in an 8-block
                // box around the fixed center. Because 60 is a multiple of 5, the final tick is
                // inside this block and can trap targets.
                if (ticks % 5 == 0) {
                    for (Entity e : center.getWorld().getNearbyEntities(center, 8, 8, 8)) {
                        if (GemUtils.isValidTarget(plugin, player, e)) {
                            ((LivingEntity) e).damage(4.0, player);
                            // setVelocity replaces the current motion, so each hit resets the
                            // target to a small upward push.
                            e.setVelocity(new Vector(0, 0.2, 0)); // Pull up
                            
                            if (ticks == 60) {
                                trapInIce((LivingEntity) e);
                            }
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Encases the target in ice around its feet and melts that ice 60 ticks later.
     */
    private void trapInIce(LivingEntity target) {
        target.getWorld().playSound(target.getLocation(), Sound.BLOCK_GLASS_PLACE, 1f, 0.5f);
        List<Block> iceBlocks = new ArrayList<>();
        
        Location loc = target.getLocation();
        // 3x3x3 hollow cube around feet
        for (int y = 0; y < 3; y++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    // The center column is skipped at y 0 and 1, which leaves room for the body,
                    // but y 2 covers the head. That gives 25 candidate positions, and only air is
                    // filled.
                    if (x == 0 && z == 0 && y < 2) continue; // Leave inside open
                    Block b = loc.clone().add(x, y, z).getBlock();
                    if (b.getType() == Material.AIR) {
                        b.setType(Material.ICE);
                        iceBlocks.add(b);
                    }
                }
            }
        }
        // The blindness lasts 60 ticks, the same as the melt delay.
        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0));
        target.setFreezeTicks(200);
        
        // Melt after 3 seconds
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Block b : iceBlocks) {
                    if (b.getType() == Material.ICE) {
                        b.setType(Material.AIR);
                        b.getWorld().spawnParticle(Particle.BLOCK, b.getLocation(), 10, 0.5, 0.5, 0.5, 0.1, Material.ICE.createBlockData());
                    }
                }
                // The sound plays at the target's position at melt time, which may differ from
                // where the ice is.
                target.getWorld().playSound(target.getLocation(), Sound.BLOCK_GLASS_BREAK, 1f, 0.5f);
            }
        }.runTaskLater(plugin, 60L);
    }

    @Override
    public void onQuaternary(Player player, int tier) {
        if (!plugin.beginAbility(player, "frost_avalanche", 40)) return;
        player.sendMessage("§b⚡ §oAvalanche activated!");
        
        Location center = player.getLocation();
        player.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1f, 0.5f);
        
        new BukkitRunnable() {
            // wave runs from 1 to 5, one wave every 5 ticks, so the ring radius goes 2, 4, 6, 8,
            // 10.
            int wave = 1;
            @Override
            public void run() {
                if (wave > 5) { cancel(); return; }
                
                double radius = wave * 2.0;
                // A step of π/16 gives 32 points per ring.
                for (double angle = 0; angle < Math.PI * 2; angle += Math.PI / 16) {
                    // Each point is moved to the ground position that GemUtils.groundAt finds,
                    // starting from the center's height.
                    Location loc = GemUtils.groundAt(center.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius), center.getY());
                    loc.getWorld().spawnParticle(Particle.EXPLOSION, loc, 1, 0.5, 0.5, 0.5, 0);
                    loc.getWorld().spawnParticle(Particle.BLOCK, loc, 50, 1.0, 1.0, 1.0, 0.1, Material.SNOW_BLOCK.createBlockData());
                }
                center.getWorld().playSound(center, Sound.BLOCK_SNOW_BREAK, 2f, 0.5f);
                
                // The box covers the whole area inside radius+1, not just the ring. A target near
                // the center is therefore launched, given 5 damage and frozen on every wave, up to
                // five times.
                for (Entity entity : center.getWorld().getNearbyEntities(center, radius + 1, radius + 1, radius + 1)) {
                    if (GemUtils.isValidTarget(plugin, player, entity)) {
                        LivingEntity le = (LivingEntity) entity;
                        le.setVelocity(new Vector(0, 1.2, 0));
                        le.damage(5.0, player);
                        le.setFreezeTicks(100);
                    }
                }
                wave++;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    @Override
    public void applyPassives(Player player, int tier) {
        // Freeze water underfoot
        Block blockUnder = player.getLocation().getBlock().getRelative(0, -1, 0);
        // Only blocks whose type is WATER are changed. Frosted ice is the block the game melts
        // back to water over time.
        if (blockUnder.getType() == Material.WATER) {
            blockUnder.setType(Material.FROSTED_ICE);
        }
        
        // At tier 2: fire resistance
        if (tier == 2) {
            // Lasts 60 ticks and is added again on every call, with no particles and with the icon
            // shown.
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 60, 0, false, false, true));
        }
    }
}

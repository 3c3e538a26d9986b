/*
 * Defines a two-tier water gem whose definition is built once in the constructor, with four
 * abilities and a set of passive effects. Each ability first passes a cooldown gate on the plugin,
 * then schedules a BukkitRunnable that repeats on the server thread until its own counter runs
 * out. Entities are checked with GemUtils.isValidTarget before being cast to LivingEntity and
 * damaged, with the player credited as the damager. applyPassives grants 60-tick effects, so they
 * lapse after three seconds unless it is called again.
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
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class AquaGem implements GemAbilityHandler, GemPassiveHandler {
    private final BlissGemsExpansion plugin;
    private final GemDefinition definition;

    public AquaGem(BlissGemsExpansion plugin) {
        this.plugin = plugin;
        // The tier-1 lore points players to the tier-2 powers instead of listing them, while the
        // tier-2 lore adds Dolphin's Grace and the three extra abilities.
        this.definition = new GemDefinition.Builder("aqua")
            .plugin("BlissGemsExpansion")
            .t1CustomModelData(6201)
            .t2CustomModelData(6202)
            .displayName("Aqua")
            .description("Master the tides")
            .color("§9")
            .material(Material.AMETHYST_SHARD)
            .maxTier(2)
            .t1DisplayName("§d§lAQUA GEM")
            .t2DisplayName("§d§lAQUA GEM")
            .t1Lore(Arrays.asList(
                "§f§lMASTER THE TIDES",
                "",
                "§a🌟 §a§lPASSIVES",
                "§7- Water Breathing",
                "§7- Tides (speed & strength in water or rain)",
                "",
                "§d🌟 §d§lPOWERS",
                "§b§l🌊 TSUNAMI",
                "§7A wave that sweeps enemies away",
                "§8Right Click",
                "",
                "§8Upgrade to Tier 2 for Riptide,",
                "§8Drown & Whirlpool!"
            ))
            .t2Lore(Arrays.asList(
                "§f§lMASTER THE TIDES",
                "§a§o(Pristine)",
                "",
                "§a🌟 §a§lPASSIVES",
                "§7- Water Breathing",
                "§7- Tides (speed & strength in water or rain)",
                "§7- Dolphin's Grace",
                "",
                "§d🌟 §d§lPOWERS",
                "§b§l🌊 TSUNAMI",
                "§7A wave that sweeps enemies away",
                "§8Right Click",
                "",
                "§b§l🔱 RIPTIDE",
                "§7Launch forward like a thrown trident",
                "§8Shift + Right Click",
                "",
                "§b§l💧 DROWN",
                "§7Drown your target where they stand",
                "§8Press F (Swap)",
                "",
                "§b§l🌀 WHIRLPOOL",
                "§7A vortex that drags everything inward",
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
        // Cooldown 15s
        if (!plugin.beginAbility(player, "aqua_tsunami", 15)) return;

        player.sendMessage("§9⚡ §oTsunami activated!");

        // Zeroing Y before normalizing keeps the wave level, so it covers the same horizontal
        // distance whatever the player's pitch.
        final Vector dir = player.getLocation().getDirection().setY(0).normalize();
        // The start is fixed at activation, so the wave keeps its path even if the player moves
        // afterwards.
        final Location start = player.getLocation();

        // Play sound once at start
        player.playSound(start, Sound.ENTITY_BOAT_PADDLE_WATER, 2.0f, 0.5f);
        player.playSound(start, Sound.ENTITY_GENERIC_SPLASH, 2.0f, 0.5f);

        // Runs every 2 ticks: distances 1 to 15 each draw one frame, and the sixteenth run removes
        // the last frame and stops, about 1.5 seconds in all.
        new BukkitRunnable() {
            int distance = 1;
            // Holds only the stands of the current frame, so each run can delete the previous one
            // before drawing the next.
            List<ArmorStand> waveBlocks = new ArrayList<>();

            @Override
            public void run() {
                // Each run removes its predecessor's stands, so the final frame's stands are still
                // present here and must be removed before cancelling.
                if (distance > 15) {
                    // Cleanup
                    for (ArmorStand as : waveBlocks)
                        as.remove();
                    cancel();
                    return;
                }

                // Wave moves forward
                Location center = GemUtils.groundAt(start.clone().add(dir.clone().multiply(distance)),
                        start.getY());

                // Clear old wave
                for (ArmorStand as : waveBlocks)
                    as.remove();
                // Without clearing, removed stands would stay in the list and be removed again on
                // later runs.
                waveBlocks.clear();

                // Create wave
                for (int x = -2; x <= 2; x++) {
                    for (int y = 0; y < 2; y++) {
                        // The offset (dir.z·x, y, −dir.x·x) is perpendicular to dir, giving a wall
                        // 5 wide and 2 high (10 stands); facing +Z with dir (0,0,1), x from −2 to
                        // 2 spreads the stands along the X axis.
                        Location blockLoc = center.clone().add(dir.getZ() * x, y, -dir.getX() * x);

                        // The stand is spawned 1.5 blocks below the wave point, and subtract
                        // changes blockLoc itself rather than a copy.
                        ArmorStand as = plugin.track(
                                blockLoc.getWorld()
                                        .spawn(blockLoc.subtract(0, 1.5, 0),
                                                ArmorStand.class));

                        as.setVisible(false);
                        as.setGravity(false);
                        as.setMarker(true);
                        as.getEquipment().setHelmet(new ItemStack(Material.BLUE_STAINED_GLASS));
                        waveBlocks.add(as);

                        // blockLoc was lowered by subtract above, so adding 1.5 puts the splash
                        // back at the wave point.
                        blockLoc.getWorld().spawnParticle(Particle.SPLASH, blockLoc.add(0, 1.5, 0), 10, 0.5, 0.5, 0.5,
                                0.1);
                    }
                }

                // Sounds (Water & Rain)
                center.getWorld().playSound(center, Sound.WEATHER_RAIN, 1.0f, 0.5f);

                // Knockback & Damage
                for (Entity e : center.getWorld().getNearbyEntities(center, 3, 3, 3)) {
                    // The wave moves one block per run and the search box reaches 3 blocks, so an
                    // entity pushed ahead of the wave can be hit again on later runs, taking 4
                    // damage each time.
                    if (GemUtils.isValidTarget(plugin, player, e)) {
                        // Replaces the entity's velocity with a fixed push of 1.5 along the wave
                        // plus a 0.5 lift, instead of adding to its existing motion.
                        Vector push = dir.clone().multiply(1.5).setY(0.5);
                        e.setVelocity(push);
                        ((LivingEntity) e).damage(4.0, player);
                        e.setFireTicks(0); // Extinguish
                    }
                }
                distance++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    @Override
    public void onSecondary(Player player, int tier) {
        // Cooldown 8s
        if (!plugin.beginAbility(player, "aqua_riptide", 8))
            return;

        player.sendMessage("§9⚡ §oRiptide activated!");

        // The full look vector is scaled, so looking upward launches the player upward as well as
        // forward.
        Vector dash = player.getLocation().getDirection().multiply(3);
        player.setVelocity(dash);
        player.getWorld().spawnParticle(Particle.BUBBLE, player.getLocation(), 100, 0.5, 0.5, 0.5, 0.1);

        // Trident sound
        player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_RIPTIDE_3, 1.0f, 1.0f);

        // Knockback nearby
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Counts ticks 0 to 10, so the dash hits nearby entities on 11 consecutive ticks
                // and stops on the twelfth run.
                if (ticks > 10) {
                    cancel();
                    return;
                }
                player.getWorld().spawnParticle(Particle.SPLASH, player.getLocation(), 50, 0.5, 0.5, 0.5, 0.1);
                for (Entity entity : player.getNearbyEntities(2.0, 2.0, 2.0)) {
                    if (GemUtils.isValidTarget(plugin, player, entity)) {
                        ((LivingEntity) entity).damage(6.0, player);
                        // Knockback follows where the player is looking at that tick, not the
                        // original dash vector.
                        entity.setVelocity(player.getLocation().getDirection().multiply(1.5));
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public void onTertiary(Player player, int tier) {
        // Drown: slow, blind and poison the target.
        // Cooldown 30s

        if (!plugin.canStart(player, "aqua_drown"))
            return;

        // canStart only checks the cooldown, and applyCooldown runs only once a target within 15
        // blocks is found, so a miss costs no cooldown.
        LivingEntity target = GemUtils.findTarget(plugin, player, 15);
        if (target != null) {
            plugin.applyCooldown(player, "aqua_drown", 30);
            player.sendMessage("§9⚡ §oDrown activated!");
            // Logic for drowning: heavy particles, slow, blind
            // The amplifier is zero-based, so this is Slowness IV for 100 ticks. Poison 1 below is
            // Poison II.
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 3));
            // Blindness is shorter than the other effects: 60 ticks, or three seconds, at
            // amplifier 0.
            target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0));
            target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 1)); // Water poison

            new BukkitRunnable() {
                int ticks = 0;

                @Override
                public void run() {
                    // The effects run for 101 ticks, about the 100-tick length of the slowness and
                    // poison, and stop early if the target dies or is removed.
                    if (ticks > 100 || !target.isValid()) {
                        this.cancel();
                        return;
                    }
                    Location loc = target.getLocation().add(0, 1, 0);
                    loc.getWorld().spawnParticle(Particle.RAIN, loc, 50, 0.5, 0.5, 0.5, 0.1);
                    loc.getWorld().spawnParticle(Particle.BUBBLE, loc, 10, 0.5, 0.5, 0.5, 0.1);

                    // Plays at ticks 0, 20, 40, 60, 80 and 100, six drowning sounds in all.
                    if (ticks % 20 == 0)
                        loc.getWorld().playSound(loc, Sound.ENTITY_PLAYER_HURT_DROWN, 1.0f, 1.0f);
                    ticks++;
                }
            }.runTaskTimer(plugin, 0L, 1L);
        } else {
            player.sendMessage("§cNo target found!");
        }
    }

    @Override
    public void onQuaternary(Player player, int tier) {
        // Whirlpool: Pull enemies into vortex.
        // Cooldown 45s
        // Duration 5s

        if (!plugin.beginAbility(player, "aqua_whirlpool", 45))
            return;

        player.sendMessage("§9⚡ §oWhirlpool activated!");

        // The vortex stays where the player stood at activation even if the player moves.
        Location center = player.getLocation();
        center.getWorld().playSound(center, Sound.BLOCK_WATER_AMBIENT, 2.0f, 0.5f);

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Runs every tick for ticks 0 to 100, about five seconds.
                if (ticks > 100) {
                    cancel();
                    return;
                }

                // Visuals: Spiral particles
                double maxRadius = 6.0;
                // Three spiral arms spaced 2π/3 apart turn together by 0.4 radians per tick.
                for (int i = 0; i < 3; i++) {
                    double angle = ticks * 0.4 + (i * (2 * Math.PI / 3));
                    // The radius shrinks 0.05 per tick, from 6.0 at tick 0 to 1.0 at tick 100.
                    double currentRadius = maxRadius - (ticks * 0.05); // Shrinking slowly
                    if (currentRadius < 0)
                        currentRadius = 0;

                    double x = Math.cos(angle) * currentRadius;
                    double z = Math.sin(angle) * currentRadius;

                    Location p = center.clone().add(x, 0.5, z);
                    center.getWorld().spawnParticle(Particle.SPLASH, p, 20, 0.2, 0.2, 0.2, 0.1);
                    center.getWorld().spawnParticle(Particle.DOLPHIN, p, 5, 0.2, 0.2, 0.2, 0.1);
                }

                // Pull logic
                if (ticks % 5 == 0) { // Every 5 ticks
                    // The search box uses the full 6-block radius, not the shrinking visual
                    // radius, so the whole area keeps pulling until the end.
                    for (Entity e : center.getWorld().getNearbyEntities(center, maxRadius, maxRadius, maxRadius)) {
                        if (GemUtils.isValidTarget(plugin, player, e)) {
                            // Vacuum
                            Vector pull = center.toVector().subtract(e.getLocation().toVector()).normalize()
                                    .multiply(0.5);
                            // Perpendicular component for spin
                            Vector tangent = new Vector(-pull.getZ(), 0, pull.getX()).normalize().multiply(0.5);

                            // Example: an entity 3 blocks along +X gets pull (−0.5,0,0) and
                            // tangent (0,0,−0.5), so its new velocity is (−0.5,0.1,−0.5), inward
                            // and sideways; add changes pull itself. With pulses at ticks 0, 5 and
                            // so on up to 100, there are 21 pulses of 2 damage.
                            e.setVelocity(pull.add(tangent).setY(0.1)); // Slight lift
                            ((LivingEntity) e).damage(2.0, player); // Minor tick damage
                        }
                    }
                    // The sound plays on every pulse, whether or not anything was pulled.
                    center.getWorld().playSound(center, Sound.ENTITY_GUARDIAN_ATTACK, 0.5f, 0.5f);
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public void applyPassives(Player player, int tier) {
        // The 60-tick length and the force flag let each call replace the running effect, and the
        // three booleans hide particles but show the icon.
        player.addPotionEffect(
                new PotionEffect(PotionEffectType.WATER_BREATHING, 60, 0, false, false, true),
                true);

        // Dolphin's Grace is given only at tier 2; other tier values get only the base effects.
        if (tier == 2) {
            player.addPotionEffect(
                    new PotionEffect(PotionEffectType.DOLPHINS_GRACE, 60, 0, false, false, true),
                    true);
        }

        // Tides: Speed/Strength in Water or Rain
        if (player.isInWater() || (player.getWorld().hasStorm()
                && player.getWorld().getHighestBlockYAt(player.getLocation()) <= player.getLocation().getBlockY())) {
            // The player counts as in the rain when a storm is active and no block is above them,
            // because the highest block's Y is at or below their block Y. The amplifiers give
            // Speed II and Strength I.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 60, 1, false, false, true), true);
            player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 60, 0, false, false, true), true);
        }
    }
}

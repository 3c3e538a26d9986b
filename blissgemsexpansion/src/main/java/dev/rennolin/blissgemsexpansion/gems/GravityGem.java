/*
 * Implements a two-tier gravity gem for the BlissGems gem API. The constructor builds a fixed
 * definition that holds the item look, names and lore. Each of the four ability callbacks checks a
 * per-ability cooldown key through the plugin and then starts a one-tick BukkitRunnable. That
 * runnable keeps its own tick counter and captured state, drawing particles and moving or damaging
 * entities until it cancels itself. Crush and Levitate apply their cooldown only after a target is
 * found, while Singularity and Inversion start and charge theirs in a single beginAbility call.
 * applyPassives reapplies short timed effects on each call, and the only state shared between
 * calls is the two static dust palettes.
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
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Gravity Gem — tier 1 ships Crush; tier 2 adds Levitate, Singularity and Inversion.
 */
public class GravityGem implements GemAbilityHandler, GemPassiveHandler {

    /**
     * Owns every scheduled task, namespaces the Crush attribute keys, and answers the cooldown
     * checks.
     */
    private final BlissGemsExpansion plugin;
    private final GemDefinition definition;

    /**
     * Immutable dust palettes reused by every ability and the passive, so no particle options are
     * allocated per tick.
     */
    private static final Particle.DustOptions VOID =
            new Particle.DustOptions(Color.fromRGB(92, 42, 140), 1.4f);
    private static final Particle.DustOptions HALO =
            new Particle.DustOptions(Color.fromRGB(198, 148, 255), 0.9f);

    public GravityGem(BlissGemsExpansion plugin) {
        this.plugin = plugin;
        // The builder output is stored once and returned unchanged by getDefinition; both tiers
        // use the same display name and differ only in custom model data and lore.
        this.definition = new GemDefinition.Builder("gravity")
                .plugin("BlissGemsExpansion")

                .t1CustomModelData(6801)
                .t2CustomModelData(6802)
                .displayName("Gravity")
                .description("Rule the pull of the world")

                .color("§d")
                .plugin("BlissGemsExpansion")
                .material(Material.AMETHYST_SHARD)
                .maxTier(2)
                .t1DisplayName("§d§lGRAVITY GEM")
                .t2DisplayName("§d§lGRAVITY GEM")
                .t1Lore(Arrays.asList(
                        "§f§lRULE THE PULL OF THE WORLD",
                        "",
                        "§a🌟 §a§lPASSIVES",
                        "§7- Light Step (permanent jump boost)",
                        "",
                        "§d🌟 §d§lPOWERS",
                        "§d§l⬇ CRUSH",
                        "§7Slam a foe into the ground and pin them there",
                        "§8Right Click",
                        "",
                        "§8Upgrade to Tier 2 for Levitate,",
                        "§8Singularity & Inversion!"
                ))
                .t2Lore(Arrays.asList(
                        "§f§lRULE THE PULL OF THE WORLD",
                        "§a§o(Pristine)",
                        "",
                        "§a🌟 §a§lPASSIVES",
                        "§7- Light Step (permanent jump boost)",
                        "§7- Heavy Presence (foes near you slow down)",
                        "",
                        "§d🌟 §d§lPOWERS",
                        "§d§l⬇ CRUSH",
                        "§7Slam a foe into the ground and pin them there",
                        "§8Right Click",
                        "",
                        "§d§l⬆ LEVITATE",
                        "§7Lift a foe high, then let go",
                        "§8Shift + Right Click",
                        "",
                        "§d§l🕳 SINGULARITY",
                        "§7A collapsing point that swallows the field",
                        "§8Press F (Swap)",
                        "",
                        "§d§l🔃 INVERSION",
                        "§7Gravity reverses: everyone else falls upward",
                        "§8Shift + F"
                ))
                .build();
    }

    @Override
    public GemDefinition getDefinition() { return definition; }

    /* ============================ CRUSH ============================ */

    @Override
    public void onPrimary(Player player, int tier) {
        // The start check runs before the target search, and the cooldown is only applied once a
        // target exists, so a miss costs just the message.
        if (!plugin.canStart(player, "gravity_crush")) return;

        // Searches up to 20 blocks; a null result ends the ability with no cooldown charged.
        LivingEntity target = GemUtils.findTarget(plugin, player, 20);
        if (target == null) {
            player.sendMessage("§d⬇ §oNo one in your sights to crush.");
            return;
        }

        plugin.applyCooldown(player, "gravity_crush", 15);
        player.sendMessage("§d⚡ §oCrush activated!");

        // Slam them into the ground.
        target.setVelocity(new Vector(0, -2.2, 0));
        target.damage(6.0, player);
        // Slowness amplifier 3 (level IV) for 80 ticks lines up with the ring task below, which
        // does its work on ticks 0 through 80.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 80, 3));
        // Nullify their jump so they stay pinned.
        AttributeModifier noJump = new AttributeModifier(new NamespacedKey(plugin, "crush/" + UUID.randomUUID()), -1, AttributeModifier.Operation.MULTIPLY_SCALAR_1);
        // MULTIPLY_SCALAR_1 scales the total by (1 + amount), so -1 gives 1 + (-1) = 0 jump
        // strength. The random UUID in the key lets overlapping Crushes on one target each add and
        // later remove only their own modifier.
        target.getAttribute(Attribute.JUMP_STRENGTH).addTransientModifier(noJump);
        target.getWorld().playSound(target.getLocation(), Sound.BLOCK_ANVIL_LAND, 1.5f, 0.5f);

        // Collapsing ring that holds them under the weight.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // This is the only place the jump modifier is removed, so it must run both when
                // the timer ends and when the target dies or unloads.
                if (ticks > 80 || !target.isValid()) {
                    target.getAttribute(Attribute.JUMP_STRENGTH).removeModifier(noJump);
                    cancel();
                    return;
                }
                // Ring height drops from 3 toward 0 in each 20-tick cycle: tick 0 gives 3.0, tick
                // 10 gives 1.5, tick 19 gives 0.15, then it snaps back to the top.
                double y = 3.0 - (ticks % 20) / 20.0 * 3.0;
                // Steps of π/10 place roughly 20 dust points around a circle of radius 1.2.
                for (double a = 0; a < Math.PI * 2; a += Math.PI / 10) {
                    Location p = target.getLocation().add(
                            Math.cos(a) * 1.2, y, Math.sin(a) * 1.2);
                    p.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, VOID);
                }
                // Fires on ticks 0, 20, 40, 60 and 80, giving five thumps over the pin.
                if (ticks % 20 == 0) {
                    Location feet = target.getLocation();
                    feet.getWorld().spawnParticle(Particle.EXPLOSION, feet, 1, 0.3, 0, 0.3, 0);
                    feet.getWorld().playSound(feet, Sound.BLOCK_STONE_PLACE, 1f, 0.5f);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /* ========================= LEVITATE (T2) ========================= */

    @Override
    public void onSecondary(Player player, int tier) {
        if (!plugin.canStart(player, "gravity_levitate")) return;

        LivingEntity target = GemUtils.findTarget(plugin, player, 20);
        if (target == null) {
            player.sendMessage("§d⬆ §oNo one in your sights to lift.");
            return;
        }

        // Set after a target is confirmed, just as in Crush.
        plugin.applyCooldown(player, "gravity_levitate", 30);
        player.sendMessage("§d⚡ §oLevitate activated!");

        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_SHULKER_SHOOT, 1.5f, 0.6f);

        // Lift them...
        target.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 50, 6));

        // ...and drop them when the effect ends.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Runs ticks 0 through 70, which leaves 20 ticks of halo after the drop so the
                // fall stays marked.
                if (ticks > 70 || !target.isValid()) { cancel(); return; }
                // Levitation amplifier 6 (level VII) lasts 50 ticks. Removing it here explicitly
                // and pushing down at -0.6 makes the drop start exactly on cue.
                if (ticks == 50) {
                    target.removePotionEffect(PotionEffectType.LEVITATION);
                    target.setVelocity(new Vector(0, -0.6, 0));
                    target.getWorld().playSound(target.getLocation(), Sound.ENTITY_SHULKER_CLOSE, 1.5f, 0.5f);
                }
                // Twin halo particles spiralling upward.
                double a = ticks * 0.5;
                // Two particles π radians apart orbit at radius 0.8, advancing 0.5 rad per tick.
                // Their height climbs 0.1 per tick from 0 to 1.9, then resets every 20 ticks.
                for (int i = 0; i < 2; i++) {
                    double ang = a + i * Math.PI;
                    Location p = target.getLocation().add(
                            Math.cos(ang) * 0.8, (ticks % 20) * 0.1, Math.sin(ang) * 0.8);
                    p.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, HALO);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /* ========================= SINGULARITY (T2) ========================= */

    @Override
    public void onTertiary(Player player, int tier) {
        // beginAbility covers both the start check and the 45 cooldown, so Singularity fires even
        // with no entity in view.
        if (!plugin.beginAbility(player, "gravity_singularity", 45)) return;

        player.sendMessage("§d⚡ §oSingularity activated!");

        // The singularity forms where the player looks.
        Location c = player.getTargetBlock(null, 25).getLocation();
        // getTargetBlock returns air when nothing solid lies within 25 blocks. In that case the
        // centre falls back to a point 12 blocks along the look direction, pitch included, from
        // the player's feet.
        if (c.getBlock().getType() == Material.AIR) {
            c = player.getLocation().add(player.getLocation().getDirection().multiply(12));
        }
        // Location.add mutates and returns c, so centre is that same object. Every later offset
        // must clone it first, or the singularity would drift.
        final Location centre = c.add(0, 2, 0);
        centre.getWorld().playSound(centre, Sound.ENTITY_ENDERMAN_SCREAM, 2f, 0.4f);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The pull runs on ticks 0 through 100, and the collapse happens once on the next
                // run before the task cancels.
                if (ticks > 100) {
                    // Collapse.
                    centre.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, centre, 3, 1, 1, 1, 0);
                    centre.getWorld().spawnParticle(Particle.DUST, centre, 200, 3, 3, 3, 0, VOID);
                    centre.getWorld().playSound(centre, Sound.ENTITY_GENERIC_EXPLODE, 3f, 0.4f);
                    // Collapse hits entities within a 6-block half-extent box for 12 damage. It
                    // throws them outward at 1.4 with Y forced to 0.8.
                    for (Entity e : centre.getWorld().getNearbyEntities(centre, 6, 6, 6)) {
                        if (!GemUtils.isValidTarget(plugin, player, e)) continue;
                        ((LivingEntity) e).damage(12.0, player);
                        Vector out = e.getLocation().toVector().subtract(centre.toVector());
                        // Within 0.1 blocks of the centre (squared length 0.01) the direction is
                        // too short to normalize reliably, so those entities are launched straight
                        // up instead.
                        e.setVelocity(out.lengthSquared() > 0.01
                                ? out.normalize().multiply(1.4).setY(0.8)
                                : new Vector(0, 0.8, 0));
                    }
                    cancel();
                    return;
                }

                // Phase falls from 1 to 0 over the pull, shrinking the disk radius from 4.5 to
                // 0.5; at tick 50, r = 4.0 × 0.5 + 0.5 = 2.5.
                double phase = 1.0 - (ticks / 100.0);
                // Accretion disk.
                for (int i = 0; i < 3; i++) {
                    // 2π/3 spaces the three arms 120° apart.
                    double a = ticks * 0.4 + i * (Math.PI * 2 / 3);
                    double r = 4.0 * phase + 0.5;
                    // The clone keeps the shared centre unchanged while each arm point is offset.
                    Location pt = centre.clone().add(Math.cos(a) * r,
                            Math.sin(ticks * 0.2 + i) * 0.8,
                            Math.sin(a) * r);
                    pt.getWorld().spawnParticle(Particle.DUST, pt, 2, 0.1, 0.1, 0.1, 0, VOID);
                }
                centre.getWorld().spawnParticle(Particle.PORTAL, centre, 8, 0.4, 0.4, 0.4, 0.6);
                centre.getWorld().spawnParticle(Particle.DUST, centre, 3, 0.2, 0.2, 0.2, 0, HALO);

                // Everything is dragged toward the centre and held.
                for (Entity e : centre.getWorld().getNearbyEntities(centre, 10, 10, 10)) {
                    if (!GemUtils.isValidTarget(plugin, player, e)) continue;
                    Vector pull = centre.toVector().subtract(e.getLocation().toVector());
                    // No pull inside half a block (0.5² = 0.25), which keeps held entities from
                    // jittering. Outside that, 0.22 is added to the existing velocity each tick,
                    // so speed builds up over the pull.
                    if (pull.lengthSquared() > 0.25) {
                        e.setVelocity(e.getVelocity().add(pull.normalize().multiply(0.22)));
                    }
                }

                // Ambient sound once a second, starting on tick 0.
                if (ticks % 20 == 0) {
                    centre.getWorld().playSound(centre, Sound.BLOCK_PORTAL_AMBIENT, 1.5f, 0.4f);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /* =========================== INVERSION (T2) =========================== */

    @Override
    public void onQuaternary(Player player, int tier) {
        // Single call to check and charge the 60 cooldown.
        if (!plugin.beginAbility(player, "gravity_inversion", 60)) return;

        player.sendMessage("§d⚡ §oInversion activated!");

        // Cloned so the dome and the lift zone stay where Inversion started while the player
        // moves.
        Location centre = player.getLocation().clone();
        centre.getWorld().playSound(centre, Sound.ENTITY_WITHER_SPAWN, 2f, 1.6f);

        // Tracks every entity ever lifted during this activation, so ones that have since left the
        // zone are still dropped at the end. It is only touched from the runnable.
        final List<LivingEntity> lifted = new ArrayList<>();

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Active for ticks 0 through 160; the drop runs on the next tick.
                if (ticks > 160) {
                    // Everyone is dropped.
                    for (LivingEntity le : lifted) {
                        // Entities that died or unloaded during the effect are skipped.
                        if (!le.isValid()) continue;
                        le.removePotionEffect(PotionEffectType.LEVITATION);
                        le.setVelocity(new Vector(0, -1.0, 0));
                    }
                    centre.getWorld().playSound(centre, Sound.ENTITY_WITHER_BREAK_BLOCK, 2f, 0.6f);
                    cancel();
                    return;
                }

                GemUtils.drawDome(centre, 12.0, ticks, VOID, HALO);

                // Inverted rain: particle columns rising from the ground.
                if (ticks % 4 == 0) {
                    for (int i = 0; i < 6; i++) {
                        double a = Math.random() * Math.PI * 2;
                        // Taking the square root of the random value spreads the columns evenly
                        // over the disc's area instead of crowding them near the centre.
                        double dist = Math.sqrt(Math.random()) * 12.0;
                        Location col = centre.clone().add(Math.cos(a) * dist, 0, Math.sin(a) * dist);
                        // Each column is ten particles spaced 0.5 apart, from ground level up to
                        // 4.5.
                        for (double y = 0; y < 5; y += 0.5) {
                            col.getWorld().spawnParticle(Particle.DUST,
                                    col.clone().add(0, y, 0), 1, 0, 0, 0, 0, HALO);
                        }
                    }
                }

                // Once a second, levitate every foe in range and remember them as "lifted".
                if (ticks % 20 == 0) {
                    // Uses a 12-block half-extent box around the fixed centre rather than the
                    // player's current position.
                    for (Entity e : centre.getWorld().getNearbyEntities(centre, 12, 12, 12)) {
                        if (!GemUtils.isValidTarget(plugin, player, e)) continue;
                        LivingEntity le = (LivingEntity) e;
                        // Levitation III lasts 40 ticks and is refreshed every 20, so lifted foes
                        // keep rising without gaps until the end drop removes it.
                        le.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 40, 2));
                        // The contains check keeps each entity in the list once, even though it is
                        // refreshed every second.
                        if (!lifted.contains(le)) lifted.add(le);
                        le.getWorld().spawnParticle(Particle.DUST, le.getLocation().add(0, 1, 0),
                                10, 0.3, 0.6, 0.3, 0, VOID);
                    }
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /* =========================== PASSIVES =========================== */

    @Override
    public void applyPassives(Player player, int tier) {
        // Light Step — permanent, gentle jump boost.
        player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 60, 1, false, false, true));
        // Small halo puff at the feet, shown on every passive application.
        player.getWorld().spawnParticle(Particle.DUST, player.getLocation().add(0, 0.2, 0),
                3, 0.3, 0.1, 0.3, 0, HALO);

        // Heavy Presence (tier 2): foes near the player are slowed.
        if (tier == 2) {
            for (Entity e : player.getNearbyEntities(4, 4, 4)) {
                if (!GemUtils.isValidTarget(plugin, player, e)) continue;
                ((LivingEntity) e).addPotionEffect(
                        new PotionEffect(PotionEffectType.SLOWNESS, 40, 0));
            }
        }
    }
}

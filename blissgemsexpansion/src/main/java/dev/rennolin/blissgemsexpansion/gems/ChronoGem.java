/*
 * Implements a time-themed gem with four abilities and passives on top of the BlissGems API. A
 * timer started in the constructor calls sample every SAMPLE_PERIOD ticks, filling a per-player
 * deque of location and health snapshots that Rewind and Echo both read. Each of those two copies
 * the deque into a list when cast, so later sampling cannot disturb a running effect. Stasis,
 * Dilation and Echo choose victims through GemUtils, so the caster, armor stands, creative or
 * spectator players and trusted players are spared. Every ability runs its visuals and effects
 * from a BukkitRunnable scheduled each tick, which tracks its own progress and cancels itself when
 * its duration or path is used up.
 */
package dev.rennolin.blissgemsexpansion.gems;

import dev.rennolin.blissgemsexpansion.BlissGemsExpansion;
import dev.rennolin.blissgemsexpansion.GemUtils;
import dev.xoperr.blissgems.api.GemAbilityHandler;
import dev.xoperr.blissgems.api.GemDefinition;
import dev.xoperr.blissgems.api.GemPassiveHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * <ul>
 *   <li><b>Primary (Rewind)</b> &mdash; return to where one stood about 5 seconds ago,
 *       restoring health recorded then if it was higher than now.</li>
 *   <li><b>Secondary (Stasis)</b> &mdash; freeze a single target (strong slowness, jump
 *       suppression) for 3 seconds with a clock-face overlay.</li>
 *   <li><b>Tertiary (Dilation)</b> &mdash; an 8-block field around the cast point for 10
 *       seconds: the caster gets Speed and Haste while inside, everyone else inside is
 *       slowed and given Mining Fatigue.</li>
 *   <li><b>Quaternary (Echo)</b> &mdash; an armor stand wearing the caster's head replays
 *       the caster's recorded path, striking anything it passes close to.</li>
 * </ul>
 *
 * <p>A repeating task records position and health for every online player every
 * {@link #SAMPLE_PERIOD} ticks, keeping the last {@link #SAMPLES} samples.
 */
public class ChronoGem implements GemAbilityHandler, GemPassiveHandler {

    /**
     * Teal dust used for the main shapes: clock rims, the dilation hand and the rewind landing
     * burst.
     */
    private static final Particle.DustOptions CHRONO = new Particle.DustOptions(Color.fromRGB(64, 214, 190), 1.2f);
    /**
     * Pale, smaller dust used for accents that alternate with or sit beside the teal shapes.
     */
    private static final Particle.DustOptions PALE = new Particle.DustOptions(Color.fromRGB(200, 255, 246), 0.8f);

    /** Ring buffer size: only the last this many samples are kept. */
    private static final int SAMPLES = 10;
    /**
     * Ticks between samples. With SAMPLES at 10, the oldest kept sample is 90 to 100 ticks old,
     * which is about five seconds at 20 ticks per second.
     */
    private static final long SAMPLE_PERIOD = 10L;

    private final BlissGemsExpansion plugin;
    private final GemDefinition definition;

    /** A past snapshot of a player's location and health. */
    private record Snapshot(Location where, double health) {}
    /**
     * Snapshots per player UUID, oldest at the head. It is written only by sample and read by
     * Rewind and Echo on the main thread, so a plain HashMap is used.
     */
    private final Map<UUID, Deque<Snapshot>> history = new HashMap<>();

    public ChronoGem(BlissGemsExpansion plugin) {
        this.plugin = plugin;
        this.definition = new GemDefinition.Builder("chrono")
                .plugin("BlissGemsExpansion")
                .t1CustomModelData(6701)
                .t2CustomModelData(6702)
                .displayName("Chrono")
                .description("Bend time to your will")
                .color("§3")
                .plugin("BlissGemsExpansion")
                .material(Material.AMETHYST_SHARD)
                .maxTier(2)
                .t1DisplayName("§d§lCHRONO GEM")
                .t2DisplayName("§d§lCHRONO GEM")
                .t1Lore(Arrays.asList(
                        "§f§lBEND TIME TO YOUR WILL",
                        "",
                        "§a🌟 §a§lPASSIVES",
                        "§7- Temporal Flow (permanent haste)",
                        "",
                        "§d🌟 §d§lPOWERS",
                        "§3§l⏪ REWIND",
                        "§7Snap back to where you stood five seconds ago",
                        "§8Right Click",
                        "",
                        "§8Upgrade to Tier 2 for Stasis,",
                        "§8Time Dilation & Echo!"
                ))
                .t2Lore(Arrays.asList(
                        "§f§lBEND TIME TO YOUR WILL",
                        "§a§o(Pristine)",
                        "",
                        "§a🌟 §a§lPASSIVES",
                        "§7- Temporal Flow (permanent haste)",
                        "§7- Borrowed Seconds (wounds slowly unhappen)",
                        "",
                        "§d🌟 §d§lPOWERS",
                        "§3§l⏪ REWIND",
                        "§7Snap back to where you stood five seconds ago",
                        "§8Right Click",
                        "",
                        "§3§l⏸ STASIS",
                        "§7Freeze one foe out of time completely",
                        "§8Shift + Right Click",
                        "",
                        "§3§l⏳ TIME DILATION",
                        "§7A field where only you move at full speed",
                        "§8Press F (Swap)",
                        "",
                        "§3§l👥 ECHO",
                        "§7Your past self walks your path and strikes",
                        "§8Shift + F"
                ))
                .build();
        // Sampling starts once the gem object is constructed and repeats every SAMPLE_PERIOD
        // ticks. The first run comes after one period, so a new player needs ten samples, about
        // five seconds, before Rewind or Echo will work.
        Bukkit.getScheduler().runTaskTimer(plugin, this::sample, SAMPLE_PERIOD, SAMPLE_PERIOD);
    }

    @Override
    public GemDefinition getDefinition() { return definition; }

    private void sample() {
        // History is dropped for players who are no longer online, so a player who rejoins starts
        // with an empty buffer. Dead players keep their history but get no new samples while dead.
        history.keySet().removeIf(id -> Bukkit.getPlayer(id) == null);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.isDead()) continue;
            // The new snapshot goes to the tail, and the oldest entries are trimmed from the head,
            // so the deque never holds more than SAMPLES entries.
            Deque<Snapshot> past = history.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>());
            // The location is cloned so the stored snapshot is not shared with the live player
            // location.
            past.addLast(new Snapshot(player.getLocation().clone(), player.getHealth()));
            while (past.size() > SAMPLES) past.removeFirst();
        }
    }

    @Override
    public void onPrimary(Player player, int tier) {
        // canStart is checked before the buffer, and the cooldown is applied only after the buffer
        // check passes, so a failed cast costs no cooldown.
        if (!plugin.canStart(player, "chrono_rewind")) return;
        Deque<Snapshot> past = history.get(player.getUniqueId());
        // A full buffer is required, which guarantees the destination really is about five seconds
        // old rather than a few ticks old.
        if (past == null || past.size() < SAMPLES) {
            player.sendMessage("§3⌛ §oNot enough past to rewind into yet.");
            return;
        }
        plugin.applyCooldown(player, "chrono_rewind", 30);
        player.sendMessage("§3⚡ §oRewind activated!");
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1.5f, 2.0f);

        // Trace the recorded path backwards, newest sample first, then land on the oldest one.
        List<Snapshot> trail = new ArrayList<>(past);
        // Index 0 is the oldest sample, which is where the player lands.
        Snapshot destination = trail.get(0);
        new BukkitRunnable() {
            // The runnable starts at the newest sample (index 9 when the buffer is full) and draws
            // one sample per tick. It reaches index -1 on the eleventh run and then performs the
            // teleport.
            int index = trail.size() - 1;
            @Override
            public void run() {
                if (index < 0) {
                    Location where = destination.where();
                    player.teleport(where);
                    // Health is capped at the current max health, because the max may have dropped
                    // since the sample and Bukkit rejects health above the maximum. Health is only
                    // ever raised: if the player had 6 then and 14 now, they keep 14.
                    double restored = Math.min(destination.health(), player.getAttribute(Attribute.MAX_HEALTH).getValue());
                    if (restored > player.getHealth()) player.setHealth(restored);
                    where.getWorld().spawnParticle(Particle.DUST, where.clone().add(0, 1, 0),
                            80, .5, 1, .5, 0, CHRONO);
                    where.getWorld().playSound(where, Sound.ENTITY_PLAYER_LEVELUP, 1, 2.0f);
                    cancel();
                    return;
                }
                Location p = trail.get(index).where().clone().add(0, 1, 0);
                // Particle colour alternates by index, so consecutive trail points switch between
                // teal and pale.
                p.getWorld().spawnParticle(Particle.DUST, p, 12, .3, .6, .3, 0, index % 2 == 0 ? CHRONO : PALE);
                p.getWorld().playSound(p, Sound.BLOCK_NOTE_BLOCK_CHIME, .6f, 2.0f);
                index--;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    @Override
    public void onSecondary(Player player, int tier) {
        if (!plugin.canStart(player, "chrono_stasis")) return;
        // Target search uses a range of 20 blocks and a narrow cone, and picks the nearest valid
        // entity in line of sight.
        LivingEntity target = GemUtils.findTarget(plugin, player, 20);
        if (target == null) {
            player.sendMessage("§3⌛ §oNo one in your sights to freeze.");
            return;
        }
        plugin.applyCooldown(player, "chrono_stasis", 30);
        player.sendMessage("§3⚡ §oStasis activated!");
        target.getWorld().playSound(target.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1.5f, 2.0f);

        // Maximum slowness pins the target in place.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 255));
        // Zero jump strength suppresses jumps until the stasis ends; each cast has its own key.
        AttributeModifier noJump = new AttributeModifier(new NamespacedKey(plugin, "stasis/" + UUID.randomUUID()), -1, AttributeModifier.Operation.MULTIPLY_SCALAR_1);
        // MULTIPLY_SCALAR_1 with -1 multiplies jump strength by 1 + (-1) = 0. Because the modifier
        // is transient and has a per-cast random key, overlapping casts on one target each add and
        // remove only their own modifier.
        target.getAttribute(Attribute.JUMP_STRENGTH).addTransientModifier(noJump);
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The frame runs for ticks 0 through 60, which is 61 frames and matches the
                // 60-tick slowness. The modifier is removed whether the stasis timed out or the
                // target became invalid.
                if (ticks > 60 || !target.isValid()) {
                    if (target.isValid()) {
                        target.getWorld().spawnParticle(Particle.DUST, target.getLocation().add(0, 1, 0), 40, .4, .8, .4, 0, PALE);
                        target.getWorld().playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 1f, 0.8f);
                    }
                    target.getAttribute(Attribute.JUMP_STRENGTH).removeModifier(noJump);
                    cancel();
                    return;
                }
                Location centre = target.getLocation().add(0, 1, 0);
                // There are twelve hour marks spaced PI/6 (30 degrees) apart on a horizontal ring
                // of radius 1.1 at chest height.
                for (int hour = 0; hour < 12; hour++) {
                    double angle = hour * (Math.PI / 6);
                    Location p = centre.clone().add(Math.cos(angle) * 1.1, 0, Math.sin(angle) * 1.1);
                    p.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, CHRONO);
                }
                // a single fixed clock hand
                double hand = 0;
                // The steps are r = 0.2, 0.4, 0.6 and 0.8, giving four points along angle 0, the
                // +X direction. The next step, 1.0, exceeds 0.9.
                for (double r = 0.2; r <= 0.9; r += 0.2) {
                    Location p = centre.clone().add(Math.cos(hand) * r, 0, Math.sin(hand) * r);
                    p.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, PALE);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    @Override
    public void onTertiary(Player player, int tier) {
        // beginAbility takes the cooldown length directly, unlike the canStart/applyCooldown pair
        // used by the other abilities.
        if (!plugin.beginAbility(player, "chrono_dilation", 45)) return;
        player.sendMessage("§3⚡ §oTime Dilation activated!");
        // The field is anchored to a clone of the cast location, so it stays put while the caster
        // moves.
        Location centre = player.getLocation().clone();
        centre.getWorld().playSound(centre, Sound.BLOCK_CONDUIT_ACTIVATE, 2, 1.6f);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The field runs for ticks 0 through 200, which is about ten seconds.
                if (ticks > 200) {
                    centre.getWorld().playSound(centre, Sound.BLOCK_CONDUIT_DEACTIVATE, 2, 1.6f);
                    cancel();
                    return;
                }
                // A rotating clock hand reaching from the centre to the edge of the field
                double hand = ticks * 0.12;
                // Sixteen points from 0.5 to 8 in 0.5 steps reach the field's edge.
                for (double r = 0.5; r <= 8; r += 0.5) {
                    Location p = centre.clone().add(Math.cos(hand) * r, 0.2, Math.sin(hand) * r);
                    p.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, CHRONO);
                }
                for (int hour = 0; hour < 12; hour++) {
                    double angle = hour * (Math.PI / 6);
                    Location p = centre.clone().add(Math.cos(angle) * 8, 0.3, Math.sin(angle) * 8);
                    p.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, PALE);
                }

                // Pulses fire on ticks 0, 20, …, 200, eleven in all. Each applies 40-tick effects,
                // so they stay active between pulses and run out about a second after the field
                // ends.
                if (ticks % 20 == 0) {
                    // Refresh the caster's own speed/haste (only while still inside the field) every second
                    if (player.getWorld().equals(centre.getWorld())
                            && player.getLocation().distanceSquared(centre) <= 64) {
                        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, 1, false, false, true));
                        player.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 40, 1, false, false, true));
                    }
                    // This query is an 8-block box, not a sphere, so enemies near the box corners
                    // (up to about 13.9 blocks away) are also slowed. The caster is excluded by
                    // isValidTarget.
                    for (Entity e : centre.getWorld().getNearbyEntities(centre, 8, 8, 8)) {
                        if (!GemUtils.isValidTarget(plugin, player, e)) continue;
                        LivingEntity le = (LivingEntity) e;
                        // Amplifier 2 is Slowness III, and amplifier 1 is Mining Fatigue II.
                        le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 2));
                        le.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 40, 1));
                        le.getWorld().spawnParticle(Particle.DUST, le.getLocation().add(0, 1, 0),
                                6, .3, .5, .3, 0, PALE);
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    @Override
    public void onQuaternary(Player player, int tier) {
        if (!plugin.canStart(player, "chrono_echo")) return;
        Deque<Snapshot> past = history.get(player.getUniqueId());
        if (past == null || past.size() < SAMPLES) {
            player.sendMessage("§3⌛ §oNot enough past to echo yet.");
            return;
        }
        plugin.applyCooldown(player, "chrono_echo", 60);
        player.sendMessage("§3⚡ §oEcho activated!");

        // The path runs oldest to newest. The stand starts at the oldest sample and walks forward
        // in time.
        List<Snapshot> path = new ArrayList<>(past);
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        // The head is applied only when item meta is available. Otherwise the stand wears a plain
        // player head.
        if (meta != null) { meta.setOwningPlayer(player); head.setItemMeta(meta); }

        // The stand has no gravity and is invulnerable, so only teleports move it and nothing
        // kills it during the replay.
        ArmorStand echo = plugin.track(player.getWorld().spawn(path.get(0).where(), ArmorStand.class));
        echo.setArms(true);
        echo.setBasePlate(false);
        echo.setInvulnerable(true);
        echo.setGravity(false);
        echo.getEquipment().setHelmet(head);
        echo.getEquipment().setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
        echo.getWorld().playSound(echo.getLocation(), Sound.ENTITY_ILLUSIONER_MIRROR_MOVE, 1.5f, 1.4f);

        new BukkitRunnable() {
            int ticks = 0; // each leg between two samples is replayed over 5 ticks
            @Override
            public void run() {
                // With 10 samples there are 9 legs, and the replay ends when leg reaches 9, at
                // tick 45.
                int leg = ticks / 5;
                if (leg >= path.size() - 1 || !echo.isValid()) {
                    if (echo.isValid()) {
                        echo.getWorld().spawnParticle(Particle.DUST, echo.getLocation().add(0, 1, 0),
                                60, .4, .8, .4, 0, CHRONO);
                        echo.getWorld().playSound(echo.getLocation(), Sound.ENTITY_ILLUSIONER_MIRROR_MOVE, 1.5f, 0.8f);
                        echo.remove();
                    }
                    cancel();
                    return;
                }
                Location from = path.get(leg).where(), to = path.get(leg + 1).where();
                // A path that crosses worlds cannot be blended, so the echo is removed right away.
                if (!from.getWorld().equals(to.getWorld())) {
                    echo.remove();
                    cancel();
                    return;
                }
                // Blend takes the values 0, 0.2, 0.4, 0.6 and 0.8. For example, tick 13 is leg 2
                // at 0.6 of the way from sample 2 to sample 3. Since a blend of 1 is never used,
                // the newest sample itself is never shown.
                double blend = (ticks % 5) / 5.0;
                Location step = from.clone().add(to.clone().subtract(from).toVector().multiply(blend));
                // The stand faces the direction recorded at the leg's end sample.
                step.setYaw(to.getYaw());
                echo.teleport(step);
                echo.getWorld().spawnParticle(Particle.DUST, step.clone().add(0, 1, 0), 4, .2, .5, .2, 0, PALE);

                // Every 10 ticks, damage anything close to the echo and knock it away from the echo.
                if (ticks % 10 == 0) {
                    // Hits land on ticks 0, 10, 20, 30 and 40. The check uses a 2-block box around
                    // the stand's chest height.
                    for (Entity e : step.getWorld().getNearbyEntities(step.clone().add(0, 1, 0), 2, 2, 2)) {
                        if (!GemUtils.isValidTarget(plugin, player, e)) continue;
                        ((LivingEntity) e).damage(4, player);
                        // Pushing is skipped for an entity almost exactly at the stand's position,
                        // because normalizing a near-zero vector is unstable. Otherwise the push
                        // has magnitude 0.4 away from the echo, and its vertical part is then
                        // replaced with a fixed 0.2 lift.
                        Vector push = e.getLocation().toVector().subtract(step.toVector());
                        if (push.lengthSquared() > .01) {
                            e.setVelocity(push.normalize().multiply(0.4).setY(0.2));
                        }
                        e.getWorld().spawnParticle(Particle.SWEEP_ATTACK, e.getLocation().add(0, 1, 0), 1);
                        e.getWorld().playSound(e.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1f, 1.5f);
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Haste while carrying the gem, and Regeneration at Tier 2 ("Borrowed Seconds").
     */
    @Override
    public void applyPassives(Player player, int tier) {
        // All effects last 60 ticks at amplifier 0 (level I) and have ambient particles hidden.
        player.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 60, 0, false, false, true));
        player.getWorld().spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0),
                2, .3, .5, .3, 0, PALE);
        if (tier == 2) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 60, 0, false, false, true));
        }
    }
}

/*
 * Implements a two-tier gem with four sound-themed abilities and a passive, all using Warden
 * sounds and sonic-boom particles. Each ability first asks the plugin whether it may start, then
 * acts either at once or through a self-cancelling BukkitRunnable timer owned by the plugin. Every
 * hit goes through pierce, so all damage uses the SONIC_BOOM damage type and is credited to the
 * caster. None of the ability methods read their tier argument; only applyPassives branches on it.
 */
package dev.rennolin.blissgemsexpansion.gems;

import dev.rennolin.blissgemsexpansion.BlissGemsExpansion;
import dev.rennolin.blissgemsexpansion.GemUtils;
import dev.xoperr.blissgems.api.GemAbilityHandler;
import dev.xoperr.blissgems.api.GemDefinition;
import dev.xoperr.blissgems.api.GemPassiveHandler;

import java.util.Arrays;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/** Sonic — sound that armour cannot stop. */
public class SonicGem implements GemAbilityHandler, GemPassiveHandler {

    /**
     * Darker, larger dust used for the boom trail, the deafen ring, the first three resonance
     * rings and the footstep puff.
     */
    private static final Particle.DustOptions DEEP =
            new Particle.DustOptions(Color.fromRGB(30, 86, 104), 1.3f);
    /**
     * Paler, smaller dust used for echolocation markers, the final resonance ring and deep
     * hearing.
     */
    private static final Particle.DustOptions ECHO =
            new Particle.DustOptions(Color.fromRGB(120, 226, 244), 0.9f);

    /**
     * Supplies the ability gating methods and owns every scheduled timer this class starts.
     */
    private final BlissGemsExpansion plugin;
    private final GemDefinition definition;

    public SonicGem(BlissGemsExpansion plugin) {
        this.plugin = plugin;
        // Both tiers share one display name and differ in model data and lore; tier 1 lore
        // advertises only Sonic Boom and Silent Step.
        this.definition = new GemDefinition.Builder("sonic")
                .plugin("BlissGemsExpansion").t1CustomModelData(7001).t2CustomModelData(7002).displayName("Sonic").description("Sound that armour cannot stop")
                .color("§f").plugin("BlissGemsExpansion").material(Material.AMETHYST_SHARD).maxTier(2)
                .t1DisplayName("§f§lSONIC GEM")
                .t2DisplayName("§f§lSONIC GEM")
                .t1Lore(Arrays.asList(
                        "§f§lSOUND THAT ARMOUR CANNOT STOP", "",
                        "§a🌟 §a§lPASSIVES",
                        "§7- Silent Step (mobs lose interest in you)", "",
                        "§f🌟 §f§lPOWERS",
                        "§f§l🔊 SONIC BOOM", "§7A cone that ignores armour and shields",
                        "§8Right Click", "",
                        "§8Upgrade to Tier 2 for Echolocation,", "§8Deafen & Resonance!"))
                .t2Lore(Arrays.asList(
                        "§f§lSOUND THAT ARMOUR CANNOT STOP", "§a§o(Pristine)", "",
                        "§a🌟 §a§lPASSIVES",
                        "§7- Silent Step (mobs lose interest in you)",
                        "§7- Deep Hearing (feel nearby life through walls)", "",
                        "§f🌟 §f§lPOWERS",
                        "§f§l🔊 SONIC BOOM", "§7A cone that ignores armour and shields", "§8Right Click", "",
                        "§f§l📡 ECHOLOCATION", "§7See every living thing for 30 blocks", "§8Shift + Right Click", "",
                        "§f§l🔇 DEAFEN", "§7Rob one foe of their senses", "§8Press F (Swap)", "",
                        "§f§l📢 RESONANCE", "§7Four pulses; the last one shatters", "§8Shift + F"))
                .build();
    }

    @Override
    public GemDefinition getDefinition() {
        return definition;
    }

    /** Deals sonic boom damage credited to the player as both causing and direct entity. */
    private void pierce(LivingEntity target, Player source, double amount) {
        target.damage(amount, DamageSource.builder(DamageType.SONIC_BOOM)
                .withCausingEntity(source).withDirectEntity(source).build());
    }

    @Override
    public void onPrimary(Player player, int tier) {
        // If the plugin refuses the "sonic_boom" start, the method returns before any message,
        // sound or damage.
        if (!plugin.beginAbility(player, "sonic_boom", 15)) return;
        player.sendMessage("§f⚡ §oSonic Boom activated!");
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection();
        player.getWorld().playSound(eye, Sound.ENTITY_WARDEN_SONIC_BOOM, 3f, 1f);
        // Places trail points at 1, 3, 5, 7, 9 and 11 blocks along the look direction, six in all.
        for (double d = 1; d <= 12; d += 2) {
            Location p = eye.clone().add(look.clone().multiply(d));
            p.getWorld().spawnParticle(Particle.SONIC_BOOM, p, 1);
            p.getWorld().spawnParticle(Particle.DUST, p, 6, 0.4, 0.4, 0.4, 0, DEEP);
        }
        // The search box is centred on the player's body, but the cone test measures from the eye,
        // and a box corner can lie about 20.8 blocks away, so reach exceeds 12 blocks diagonally.
        for (Entity e : player.getNearbyEntities(12, 12, 12)) {
            if (!GemUtils.isValidTarget(plugin, player, e)) continue;
            Vector toward = e.getLocation().toVector().subtract(eye.toVector());
            // An entity at the eye position would give a zero vector, which cannot be normalised
            // for the angle test.
            if (toward.lengthSquared() < 0.01) continue;
            // 0.7 radians is roughly a 40 degree half-angle around the look vector.
            if (look.angle(toward.clone().normalize()) > 0.7) continue; // outside the cone
            LivingEntity le = (LivingEntity) e;
            pierce(le, player, 8.0);
            // The horizontal push is 1.1 along the direction to the target, and Y is then
            // overwritten with a fixed 0.4 lift whatever the height difference.
            le.setVelocity(toward.normalize().multiply(1.1).setY(0.4));
            le.getWorld().spawnParticle(Particle.SONIC_BOOM, le.getEyeLocation(), 1);
        }
    }

    @Override
    public void onSecondary(Player player, int tier) {
        if (!plugin.beginAbility(player, "sonic_echolocation", 30)) return;
        player.sendMessage("§f⚡ §oEcholocation activated!");
        player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_SONIC_CHARGE, 1.5f, 1.4f);
        // The timer fires every 10 ticks and adds 10 to its counter, so it runs at counts 0
        // through 300 (31 runs, about 15.5 seconds) and then cancels itself.
        new BukkitRunnable() {
            int ticks = 0;
            @Override public void run() {
                if (ticks > 300 || !player.isOnline()) { cancel(); return; }
                for (Entity e : player.getNearbyEntities(30, 30, 30)) {
                    if (!(e instanceof LivingEntity)) continue;
                    // Draws a column at heights 0, 0.5, 1, 1.5 and 2, spawned only for the caster,
                    // so other players do not see the markers.
                    for (double y = 0; y <= 2; y += 0.5)
                        player.spawnParticle(Particle.DUST, e.getLocation().add(0, y, 0), 1, 0.15, 0, 0.15, 0, ECHO);
                }
                // Plays the heartbeat at counts 0, 40, 80 … 280, which is every fourth run, or
                // every two seconds.
                if (ticks % 40 == 0) player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 0.8f, 1.2f);
                ticks += 10;
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    @Override
    public void onTertiary(Player player, int tier) {
        // The cooldown is applied only after a target is found, so casting at nothing costs no
        // cooldown.
        if (!plugin.canStart(player, "sonic_deafen")) return;
        LivingEntity target = GemUtils.findTarget(plugin, player, 20);
        if (target == null) { player.sendMessage("§f🔇 §oNo one in your sights to deafen."); return; }
        plugin.applyCooldown(player, "sonic_deafen", 30);
        player.sendMessage("§f⚡ §oDeafen activated!");
        // 8 * 20 = 160 ticks, eight seconds; the nausea amplifier of 1 means level II.
        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 8 * 20, 0));
        target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 8 * 20, 1));
        target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 8 * 20, 0));
        target.getWorld().spawnParticle(Particle.SONIC_BOOM, target.getEyeLocation(), 1);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_WARDEN_ROAR, 3f, 1f);
        // A second roar, pitched lower, goes straight to a player target's own client on top of
        // the world sound.
        if (target instanceof Player) ((Player) target).playSound(target.getLocation(), Sound.ENTITY_WARDEN_ROAR, 3f, 0.8f);
        new BukkitRunnable() {
            int ticks = 0;
            @Override public void run() {
                // Runs every tick for counts 0 to 160, matching the eight-second effects, and
                // stops early once the target is no longer valid.
                if (ticks > 160 || !target.isValid()) { cancel(); return; }
                double spin = ticks * 0.4;
                for (int arm = 0; arm < 3; arm++) {
                    // Three arms sit 120 degrees apart, rotating 0.4 radians per tick on a
                    // 0.6-block circle at eye height.
                    double a = spin + arm * (Math.PI * 2 / 3);
                    Location p = target.getEyeLocation().add(Math.cos(a) * 0.6, 0, Math.sin(a) * 0.6);
                    p.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, DEEP);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public void onQuaternary(Player player, int tier) {
        if (!plugin.beginAbility(player, "sonic_resonance", 60)) return;
        player.sendMessage("§f⚡ §oResonance activated!");
        // The centre is captured once, so every pulse stays where the ability was cast even if the
        // player moves.
        Location centre = player.getLocation().clone();
        new BukkitRunnable() {
            int pulse = 1;
            @Override public void run() {
                // Runs once per second; runs one to four are pulses and the fifth run only
                // cancels.
                if (pulse > 4) { cancel(); return; }
                boolean last = pulse == 4;
                // Ring radii are 2.5, 5 and 7.5 blocks, then 10 for the final pulse.
                double radius = last ? 10 : pulse * 2.5;
                // A step of π/32 gives 64 points per ring, stacked three high (y 0 to 1) for early
                // pulses and five high (y 0 to 2) for the last.
                for (double a = 0; a < Math.PI * 2; a += Math.PI / 32) {
                    for (double y = 0; y <= (last ? 2.0 : 1.0); y += 0.5) {
                        Location p = centre.clone().add(Math.cos(a) * radius, y, Math.sin(a) * radius);
                        p.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, last ? ECHO : DEEP);
                    }
                }
                centre.getWorld().playSound(centre, last ? Sound.ENTITY_WARDEN_SONIC_BOOM : Sound.ENTITY_WARDEN_SONIC_CHARGE,
                        3f, last ? 0.7f : 0.8f + pulse * 0.2f);
                // Damage uses the full 10-block box on every pulse regardless of ring radius, so a
                // target inside it all along takes 2 + 2 + 2 + 10 = 16 damage.
                for (Entity e : centre.getWorld().getNearbyEntities(centre, 10, 10, 10)) {
                    if (!GemUtils.isValidTarget(plugin, player, e)) continue;
                    LivingEntity le = (LivingEntity) e;
                    pierce(le, player, last ? 10.0 : 2.0);
                    if (last) {
                        le.getWorld().spawnParticle(Particle.SONIC_BOOM, le.getEyeLocation(), 1);
                        Vector out = le.getLocation().toVector().subtract(centre.toVector());
                        // A target standing on the centre gets no push, since its offset cannot be
                        // normalised.
                        if (out.lengthSquared() > 0.01) le.setVelocity(out.normalize().multiply(1.2).setY(0.5));
                    }
                }
                pulse++;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    @Override
    public void applyPassives(Player player, int tier) {
        // Silent Step: nearby mobs lose track of the player.
        for (Entity e : player.getNearbyEntities(16, 16, 16)) {
            // Only mobs currently targeting this player are cleared; mobs aiming at anyone else
            // are left alone.
            if (e instanceof Mob && player.equals(((Mob) e).getTarget())) ((Mob) e).setTarget(null);
        }
        // This puff is spawned in the world, so all nearby players see it, unlike the deep hearing
        // markers.
        player.getWorld().spawnParticle(Particle.DUST,player.getLocation().add(0, 0.2, 0), 2, 0.3, 0.1, 0.3, 0, DEEP);
        if (tier != 2) return;
        // Deep Hearing: faintly feel life around you through the walls.
        for (Entity e : player.getNearbyEntities(12, 12, 12)) {
            if (!(e instanceof LivingEntity)) continue;
            // These markers go only to the caster, at about chest height on each living entity
            // within the 12-block box.
            player.spawnParticle(Particle.DUST, e.getLocation().add(0, 1, 0), 2, 0.2, 0.3, 0.2, 0, ECHO);
        }
    }
}

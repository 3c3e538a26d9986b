/*
 * Implements a two-tier toxic gem for the BlissGems API: the constructor builds the item
 * definition once, four ability callbacks start timed effects, a passive callback strips effects,
 * and a damage listener poisons attackers. Each ability first asks the plugin whether it may start
 * and sets a cooldown, then schedules BukkitRunnables on the server thread. These move particles,
 * scan nearby entities through GemUtils.isValidTarget, and apply damage and potion effects
 * credited to the caster. Abilities share no state; every runnable keeps its own counters and
 * cancels itself once its limit or end condition is reached.
 */
package dev.rennolin.blissgemsexpansion.gems;

import dev.rennolin.blissgemsexpansion.BlissGemsExpansion;
import dev.rennolin.blissgemsexpansion.GemUtils;
import dev.xoperr.blissgems.api.GemAbilityHandler;
import dev.xoperr.blissgems.api.GemDefinition;
import dev.xoperr.blissgems.api.GemPassiveHandler;
import dev.xoperr.blissgems.managers.GemManager;

import java.util.Arrays;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Acts as ability handler, passive handler and Bukkit listener at once, so the damage handler only
 * fires if the instance is registered as a listener.
 */
public class ToxicGem implements GemAbilityHandler, GemPassiveHandler, Listener {

    private final BlissGemsExpansion plugin;
    private final GemDefinition definition;

    public ToxicGem(BlissGemsExpansion plugin) {
        this.plugin = plugin;
        // The id "toxic" must match the string compared in onDamage, or the tier-2 thorns passive
        // never triggers. Tier-1 lore lists only the primary power; tier-2 lore lists all four.
        this.definition = new GemDefinition.Builder("toxic")
                .plugin("BlissGemsExpansion")
                .t1CustomModelData(6301)
                .t2CustomModelData(6302)
                .displayName("Toxic").description("Wield venom and disease").color("§a").plugin("BlissGemsExpansion")
                .material(Material.AMETHYST_SHARD).maxTier(2)
                .t1DisplayName("§d§lTOXIC GEM").t2DisplayName("§d§lTOXIC GEM")
                .t1Lore(Arrays.asList("§f§lWIELD VENOM AND DISEASE", "",
                        "§a🌟 §a§lPASSIVES", "§7- Poison Immunity", "",
                        "§d🌟 §d§lPOWERS",
                        "§b§l🧪 ACID GEYSER", "§7Spit acid that leaves a corrosive pool", "§8Right Click", "",
                        "§8Upgrade to Tier 2 for Toxic Tornado,", "§8Vampiric Swarm & Pandemic!"))
                .t2Lore(Arrays.asList("§f§lWIELD VENOM AND DISEASE", "§a§o(Pristine)", "",
                        "§a🌟 §a§lPASSIVES", "§7- Poison Immunity", "§7- Thorns of Decay (poison those who strike you)", "",
                        "§d🌟 §d§lPOWERS",
                        "§b§l🧪 ACID GEYSER", "§7Spit acid that leaves a corrosive pool", "§8Right Click", "",
                        "§b§l🌪 TOXIC TORNADO", "§7A growing cyclone of venom", "§8Shift + Right Click", "",
                        "§b§l🦇 VAMPIRIC SWARM", "§7Bats drain your target to heal you", "§8Press F (Swap)", "",
                        "§b§l☠ PANDEMIC", "§7Spread a wasting plague far and wide", "§8Shift + F"))
                .build();
    }

    @Override
    public GemDefinition getDefinition() { return definition; }

    /**
     * Acid Geyser: a projectile stepped one position per tick that turns into a lingering damage
     * pool where it stops.
     */
    @Override
    public void onPrimary(Player player, int tier) {
        // beginAbility with key toxic_acidspit and 15 gates the cast; on false nothing is shown or
        // spawned.
        if (!plugin.beginAbility(player, "toxic_acidspit", 15)) return;
        player.sendMessage("§a⚡ §oAcid Geyser activated!");
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_SHOOT, 2f, 0.5f);

        // Eye position and direction are captured once, so the spit flies straight even if the
        // player turns after casting.
        final Location origin = player.getEyeLocation();
        final Vector dir = origin.getDirection().normalize();

        new BukkitRunnable() {
            int ticks = 0;
            Location current = origin.clone();

            @Override
            public void run() {
                // Each run advances 1.5 blocks before ticks grows, so a flight with no hit makes
                // 26 steps (ticks 0 to 25) and pools 39 blocks from the eye.
                if (ticks > 25) {
                    createAcidPool(current, player);
                    cancel();
                    return;
                }
                // dir is cloned because multiply changes the vector in place; without it the step
                // length would grow every tick.
                current.add(dir.clone().multiply(1.5));

                // Slime and acid particles
                current.getWorld().spawnParticle(Particle.ITEM_SLIME, current, 30, 0.3, 0.3, 0.3, 0);
                current.getWorld().spawnParticle(Particle.ENTITY_EFFECT, current, 15, 0.2, 0.2, 0.2, 1, Color.LIME);
                current.getWorld().spawnParticle(Particle.DRIPPING_LAVA, current, 10, 0.2, 0.2, 0.2, 0);

                // Block collision
                if (current.getBlock().getType().isSolid()) {
                    createAcidPool(current, player);
                    cancel();
                    return;
                }

                // Entity collision
                for (Entity e : current.getWorld().getNearbyEntities(current, 1.5, 1.5, 1.5)) {
                    if (GemUtils.isValidTarget(plugin, player, e)) {
                        createAcidPool(current, player);
                        cancel();
                        return;
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Runs for ticks 0 to 120 and pulses every 5 ticks, giving 25 pulses in a 4 by 3 by 4
     * half-extent box around center. Each pulse deals 5 damage credited to owner and renews Poison
     * III and Slowness III for 100 ticks, so a target standing in it can take up to 125 damage.
     */
    private void createAcidPool(Location center, Player owner) {
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1f, 0.8f);
        center.getWorld().playSound(center, Sound.BLOCK_SLIME_BLOCK_BREAK, 2f, 0.5f);
        center.getWorld().spawnParticle(Particle.ITEM_SLIME, center, 300, 4.0, 0.2, 4.0, 0.1);
        center.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, center, 50, 2.0, 0.5, 2.0, 0);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks > 120) { cancel(); return; }
                if (ticks % 5 == 0) {
                    for (Entity e : center.getWorld().getNearbyEntities(center, 4.0, 3.0, 4.0)) {
                        if (GemUtils.isValidTarget(plugin, owner, e)) {
                            LivingEntity le = (LivingEntity) e;
                            le.damage(5.0, owner);
                            le.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 2));
                            le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2));
                            le.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, le.getLocation().add(0, 2, 0), 3, 0.5, 0.5, 0.5, 0);
                        }
                    }
                    center.getWorld().spawnParticle(Particle.FALLING_LAVA, center.clone().add(0, 1, 0), 60, 3.0, 0.5, 3.0, 0);
                    center.getWorld().spawnParticle(Particle.ENTITY_EFFECT, center, 60, 3.0, 0.5, 3.0, 1, Color.LIME);
                    center.getWorld().playSound(center, Sound.BLOCK_LAVA_POP, 1f, 1.5f);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Toxic Tornado: a spinning particle cyclone anchored where it was cast, widening each tick
     * and hitting what its current radius covers.
     */
    @Override
    public void onSecondary(Player player, int tier) {
        if (!plugin.beginAbility(player, "toxic_miasma", 30)) return;
        player.sendMessage("§a⚡ §oToxic Tornado activated!");
        player.playSound(player.getLocation(), Sound.ENTITY_GHAST_WARN, 2f, 0.5f);

        // Origin is fixed half a block above the cast position; the tornado does not follow the
        // player.
        final Location origin = player.getLocation().add(0, 0.5, 0);

        new BukkitRunnable() {
            int ticks = 0;
            double angle = 0;

            @Override
            public void run() {
                // Ticks 0 to 140 run, 141 updates in all.
                if (ticks > 140) { cancel(); return; }
                // Turning by pi/8 per tick completes a revolution every 16 ticks.
                angle += Math.PI / 8;
                for (int i = 0; i < 4; i++) {
                    // Four arms spaced a quarter turn apart.
                    double offsetAngle = angle + (i * Math.PI / 2);
                    // Radius grows by 0.05 per tick, from 1.0 at tick 0 to 8.0 at tick 140.
                    double radius = 1.0 + (ticks / 20.0);
                    double x = Math.cos(offsetAngle) * radius;
                    double z = Math.sin(offsetAngle) * radius;
                    // Height climbs 0.1 per tick to 3.9 and snaps back to 0 every 40 ticks.
                    double y = (ticks % 40) / 10.0;
                    Location particleLoc = origin.clone().add(x, y, z);

                    origin.getWorld().spawnParticle(Particle.ENTITY_EFFECT, particleLoc, 5, 0, 0, 0, 1, Color.LIME);
                    origin.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, particleLoc, 2, 0.2, 0.2, 0.2, 0);
                }

                // Damage pulses fall on ticks 0, 10 up to 140, 15 in all; the hit box half-extent
                // equals the current radius, for example 4.0 blocks at tick 60. Each pulse deals 4
                // damage and reapplies Weakness II, Blindness II and Levitation I.
                if (ticks % 10 == 0) {
                    double currentRadius = 1.0 + (ticks / 20.0);
                    for (Entity entity : origin.getWorld().getNearbyEntities(origin, currentRadius, currentRadius, currentRadius)) {
                        if (GemUtils.isValidTarget(plugin, player, entity)) {
                            LivingEntity le = (LivingEntity) entity;
                            le.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 140, 1));
                            le.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 1));
                            le.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 60, 0));
                            le.damage(4.0, player);
                            le.getWorld().spawnParticle(Particle.SQUID_INK, le.getLocation().add(0, 1, 0), 30, 0.5, 0.5, 0.5, 0.1);
                        }
                    }
                    origin.getWorld().playSound(origin, Sound.ENTITY_WITCH_AMBIENT, 1f, 0.5f);
                    origin.getWorld().playSound(origin, Sound.ITEM_TRIDENT_THUNDER, 0.3f, 2f);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Vampiric Swarm: five bats home in on one target, and each that reaches it poisons it and
     * heals the caster.
     */
    @Override
    public void onTertiary(Player player, int tier) {
        // Only checks availability; the cooldown is applied after a target is found, so a miss
        // costs no cooldown.
        if (!plugin.canStart(player, "toxic_bite")) return;
        // Searches up to 12 blocks; a null result aborts silently.
        LivingEntity target = GemUtils.findTarget(plugin, player, 12);
        if (target == null) return;
        plugin.applyCooldown(player, "toxic_bite", 20);
        player.sendMessage("§a⚡ §oVampiric Swarm activated!");

        player.playSound(player.getLocation(), Sound.ENTITY_BAT_TAKEOFF, 2f, 0.5f);

        // Every bat gets its own runnable and can hit at most once, capping a cast at 20 damage
        // and 5 health restored.
        for (int i = 0; i < 5; i++) {
            final Bat bat = plugin.track(player.getWorld().spawn(player.getLocation().add(0, 1, 0), Bat.class));
            // Invulnerability keeps the target or others from killing the bat mid-flight.
            bat.setInvulnerable(true);
            bat.setCustomName("Vampiric Bat");
            bat.setCustomNameVisible(false);

            new BukkitRunnable() {
                int flightTicks = 0;
                @Override
                public void run() {
                    // Ends when the bat is gone, after 101 updates (flightTicks 0 to 100), or when
                    // the target is no longer valid; a bat still present is removed with a red
                    // puff.
                    if (!bat.isValid() || flightTicks > 100 || !target.isValid()) {
                        if (bat.isValid()) {
                            bat.getWorld().spawnParticle(Particle.DUST, bat.getLocation(), 20, 0.3, 0.3, 0.3, new Particle.DustOptions(Color.RED, 1.5f));
                            bat.remove();
                        }
                        cancel();
                        return;
                    }

                    // Velocity is recomputed every tick toward a point one block above the
                    // target's feet at 0.6 blocks per tick, so the bat follows a moving target.
                    Vector dir = target.getLocation().add(0, 1, 0).toVector().subtract(bat.getLocation().toVector()).normalize().multiply(0.6);
                    bat.setVelocity(dir);
                    bat.getWorld().spawnParticle(Particle.ENTITY_EFFECT, bat.getLocation(), 2, 0.1, 0.1, 0.1, 1, Color.BLACK);

                    // The 2.0 distance is measured to the target's feet, not the aim point.
                    if (bat.getLocation().distance(target.getLocation()) < 2.0) {
                        target.damage(4.0, player);
                        target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 1));
                        // Heals 1 point, capped at max health.
                        player.setHealth(Math.min(player.getHealth() + 1.0, player.getMaxHealth()));

                        bat.getWorld().spawnParticle(Particle.DUST, target.getLocation().add(0, 1, 0), 50, 0.5, 0.5, 0.5, new Particle.DustOptions(Color.RED, 2f));
                        bat.getWorld().spawnParticle(Particle.ITEM_SLIME, target.getLocation().add(0, 1, 0), 60, 0.5, 0.5, 0.5, 0.1);
                        bat.getWorld().playSound(bat.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CURE, 1f, 2f);

                        bat.remove();
                        cancel();
                        return;
                    }
                    flightTicks++;
                }
            }.runTaskTimer(plugin, 0, 1);
        }
    }

    /**
     * Pandemic: a ring expanding from the cast point that infects each valid target once with
     * stacked effects and a separate damage-over-time task.
     */
    @Override
    public void onQuaternary(Player player, int tier) {
        if (!plugin.beginAbility(player, "toxic_plague", 45)) return;
        player.sendMessage("§a⚡ §oPandemic activated!");
        player.playSound(player.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 2f, 0.5f);

        final Location center = player.getLocation();

        // Runs every 3 ticks for radius 0 to 15, 16 steps or about 48 ticks, then cancels on the
        // next run.
        new BukkitRunnable() {
            int radius = 0;
            @Override
            public void run() {
                if (radius > 15) { cancel(); return; }

                // Steps of pi/16 draw 32 particle points per ring.
                for (double a = 0; a < Math.PI * 2; a += Math.PI / 16) {
                    Location p = center.clone().add(Math.cos(a) * radius, 0.5, Math.sin(a) * radius);
                    // Each point is passed through GemUtils.groundAt with the cast height before
                    // particles spawn.
                    p = GemUtils.groundAt(p, center.getY());
                    p.getWorld().spawnParticle(Particle.ENTITY_EFFECT, p, 5, 0.2, 0.2, 0.2, 1, Color.LIME);
                    p.getWorld().spawnParticle(Particle.ITEM_SLIME, p, 2, 0.2, 0.2, 0.2, 0);
                    p.getWorld().spawnParticle(Particle.ASH, p, 10, 0.5, 0.5, 0.5, 0);
                }

                // The hit area is a cube of half-size radius, so its corners reach past the drawn
                // ring.
                for (Entity e : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
                    if (GemUtils.isValidTarget(plugin, player, e)) {
                        final LivingEntity le = (LivingEntity) e;
                        // Already infected targets are skipped
                        if (le.hasPotionEffect(PotionEffectType.WITHER)) continue;

                        // The Wither effect doubles as the infection marker. It lasts 200 ticks,
                        // longer than the whole expansion, so a target is infected only once per
                        // cast unless its Wither is removed.
                        le.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 200, 1));
                        le.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 200, 2));
                        le.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 200, 1));

                        le.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, le.getLocation().add(0, 1, 0), 100, 0.5, 0.5, 0.5, 0.1);
                        le.getWorld().playSound(le.getLocation(), Sound.ENTITY_ZOMBIE_INFECT, 1f, 1f);

                        // Runs every 5 ticks for vTicks 0 to 20 and damages when vTicks is a
                        // multiple of 4 (0, 4, 8, 12, 16, 20), giving 6 hits of 2, 12 damage over
                        // 100 ticks. It stops early if the entity becomes invalid.
                        new BukkitRunnable() {
                            int vTicks = 0;
                            @Override
                            public void run() {
                                if (vTicks > 20 || !le.isValid()) { cancel(); return; }
                                if (vTicks % 4 == 0) {
                                    le.getWorld().spawnParticle(Particle.ITEM_SLIME, le.getEyeLocation(), 20, 0.3, 0.3, 0.3, 0.5);
                                    le.getWorld().playSound(le.getLocation(), Sound.ENTITY_PLAYER_BURP, 1f, 0.5f);
                                    le.damage(2.0, player);
                                }
                                vTicks++;
                            }
                        }.runTaskTimer(plugin, 0, 5);
                    }
                }
                center.getWorld().playSound(center, Sound.BLOCK_BUBBLE_COLUMN_BUBBLE_POP, 1f, 0.5f);
                // Incremented after the scan, so the first run uses radius 0.
                radius++;
            }
        }.runTaskTimer(plugin, 0, 3);
    }

    // ── Passives ────────────────────────────────────────────────────────────

    @Override
    public void applyPassives(Player player, int tier) {
        // Poison immunity; nausea is cleared as well
        player.removePotionEffect(PotionEffectType.POISON);
        // Effects are cleared only when this method runs, so Poison or Nausea can hold between
        // calls.
        player.removePotionEffect(PotionEffectType.NAUSEA);
    }

    // T2: Attackers get poisoned
    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only player victims qualify.
        if (!(event.getEntity() instanceof Player victim)) return;
        // The damager must be a living entity; for ranged hits Bukkit reports the projectile as
        // damager, so those are skipped.
        if (!(event.getDamager() instanceof LivingEntity attacker)) return;
        // Self-inflicted damage is ignored.
        if (attacker == victim) return;

        GemManager gems = plugin.getBlissGemsAPI().getGemManager();
        // Only the offhand gem is checked.
        if (!"toxic".equals(gems.getGemIdFromOffhand(victim))) return;
        if (gems.getTierFromOffhand(victim) != 2) return;
        if (!plugin.getBlissGemsAPI().getEnergyManager().arePassivesActive(victim)) return;

        attacker.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 60, 0));
        attacker.getWorld().spawnParticle(Particle.ENTITY_EFFECT, attacker.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 1.0, Color.LIME);
        attacker.getWorld().playSound(attacker.getLocation(), Sound.ENTITY_SPIDER_HURT, 0.6f, 1.6f);
    }
}

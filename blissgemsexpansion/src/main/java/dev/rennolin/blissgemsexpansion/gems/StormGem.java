/*
 * Defines the Storm gem for the BlissGems API. The constructor builds the GemDefinition that
 * describes the item, four ability hooks start timed effects, and applyPassives grants the ongoing
 * buffs. Each ability first asks the plugin whether it may start, then schedules its own
 * BukkitRunnable with a private tick counter that cancels itself when done. The only state these
 * runnables share is the two static dust styles and the plugin reference; each one captures the
 * casting player and the locations it needs when it is scheduled.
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

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Storm Gem - thunder and conductivity
 * 
 * Tier 1:
 *   Passive - Conductive (permanent Speed I)
 *   Right Click - Chain Lightning (bolts that leap between up to 5 foes)
 * 
 * Tier 2 (adds to Tier 1):
 *   Passive - Storm Born (Strength while the world has a storm)
 *   Shift+Right Click - Static Field (10s AoE that shocks + slows nearby foes)
 *   F - Downburst (damage + launch all foes around you outward)
 *   Shift+F - Thunderdome (10s lightning dome, random strikes inside)
 */
public class StormGem implements GemAbilityHandler, GemPassiveHandler {

    /**
     * Pale yellow dust at size 1.2, used for lightning arcs, the inner Static Field ring, the
     * Downburst column and the dome.
     */
    private static final Particle.DustOptions BOLT =
            new Particle.DustOptions(Color.fromRGB(255, 246, 150), 1.2F);
    /**
     * Grey-blue dust at size 0.9, used for the outer Static Field ring, the Downburst ring and the
     * dome.
     */
    private static final Particle.DustOptions CLOUD =
            new Particle.DustOptions(Color.fromRGB(170, 180, 220), 0.9F);

    /**
     * Supplies the start and cooldown checks and acts as the owner of every scheduled runnable.
     */
    private final BlissGemsExpansion plugin;
    private final GemDefinition definition;

    public StormGem(BlissGemsExpansion plugin) {
        this.plugin = plugin;
        // Tier 1 and tier 2 get separate custom model data, display names and lore lists; only the
        // tier 2 lore lists the Storm Born passive and the three extra powers, and maxTier 2
        // matches the tier == 2 check in applyPassives.
        this.definition = new GemDefinition.Builder("storm")
                .plugin("BlissGemsExpansion")
                .t1CustomModelData(6901)
                .t2CustomModelData(6902)
                .displayName("Storm")
                .description("Call down the thunder")
                .color("\u00a7e")
                .plugin("BlissGemsExpansion")
                .material(Material.AMETHYST_SHARD)
                .maxTier(2)
                .t1DisplayName("\u00a7d\u00a7lSTORM GEM")
                .t2DisplayName("\u00a7d\u00a7lSTORM GEM")
                .t1Lore(Arrays.asList(
                        "\u00a7f\u00a7lCALL DOWN THE THUNDER",
                        "",
                        "\u00a7a\ud83c\udf1f \u00a7a\u00a7lPASSIVES",
                        "\u00a77- Conductive (permanent speed)",
                        "",
                        "\u00a7d\ud83c\udf1f \u00a7d\u00a7lPOWERS",
                        "\u00a7e\u00a7l\u26A1 CHAIN LIGHTNING",
                        "\u00a77A bolt that leaps from foe to foe",
                        "\u00a78Right Click",
                        "",
                        "\u00a78Upgrade to Tier 2 for Static Field,",
                        "\u00a78Downburst & Thunderdome!"
                ))
                .t2Lore(Arrays.asList(
                        "\u00a7f\u00a7lCALL DOWN THE THUNDER",
                        "\u00a7a\u00a7o(Pristine)",
                        "",
                        "\u00a7a\ud83c\udf1f \u00a7a\u00a7lPASSIVES",
                        "\u00a77- Conductive (permanent speed)",
                        "\u00a77- Storm Born (strength while it storms)",
                        "",
                        "\u00a7d\ud83c\udf1f \u00a7d\u00a7lPOWERS",
                        "\u00a7e\u00a7l\u26A1 CHAIN LIGHTNING",
                        "\u00a77A bolt that leaps from foe to foe",
                        "\u00a78Right Click",
                        "",
                        "\u00a7e\u00a7l\ud83c\udf29 STATIC FIELD",
                        "\u00a77A charged aura that burns anything close",
                        "\u00a78Shift + Right Click",
                        "",
                        "\u00a7e\u00a7l\uD83D\uDCA8 DOWNBURST",
                        "\u00a77A column of wind that throws the field aside",
                        "\u00a78Press F (Swap)",
                        "",
                        "\u00a7e\u00a7l\u26C8 THUNDERDOME",
                        "\u00a77A dome where lightning hunts your enemies",
                        "\u00a78Shift + F"
                ))
                .build();
    }

    @Override
    public GemDefinition getDefinition() {
        return definition;
    }

    // =========================================================================
    // TIER 1 - Right Click: Chain Lightning
    // =========================================================================

    @Override
    public void onPrimary(Player player, int tier) {
        // canStart only gates the cast here; applyCooldown is reached only after a target is
        // found, so a cast that finds no target returns before any cooldown is applied.
        if (!plugin.canStart(player, "storm_chain")) {
            return;
        }

        // Looks for the first victim up to 20 blocks from the player.
        LivingEntity first = GemUtils.findTarget(plugin, player, 20);
        if (first == null) {
            player.sendMessage("\u00a7e\u26A1 \u00a7oNo one in your sights to strike.");
            return;
        }

        plugin.applyCooldown(player, "storm_chain", 15);
        player.sendMessage("\u00a7e\u26A1 \u00a7oChain Lightning activated!");

        // Builds the chain greedily, hop by hop: each new link is the valid entity nearest to the
        // previous link, not to the player, so the bolt can travel well beyond 20 blocks in total.
        List<LivingEntity> chain = new ArrayList<>();
        chain.add(first);
        LivingEntity current = first;
        // Caps the chain at 5 entities, including the first target.
        while (chain.size() < 5) {
            LivingEntity next = null;
            // Because closest starts at 6.0 and the test is strict, only entities less than 6
            // blocks away in straight-line distance qualify, even though the search box reaches
            // further along its diagonals.
            double closest = 6.0;
            for (Entity e : current.getNearbyEntities(6, 6, 6)) {
                // The contains check keeps the bolt from bouncing back to an entity that is
                // already in the chain.
                if (GemUtils.isValidTarget(plugin, player, e) && !chain.contains(e)) {
                    double dist = e.getLocation().distance(current.getLocation());
                    if (dist < closest) {
                        closest = dist;
                        next = (LivingEntity) e;
                    }
                }
            }
            // Ends the chain early when no new entity lies in range; the chain always holds at
            // least the first target.
            if (next == null) break;
            chain.add(next);
            current = next;
        }

        // Captured once, so the first arc starts from where the player's eyes were at cast time
        // even if the player moves while the bolts play out.
        final Location origin = player.getEyeLocation();
        // Fires one link per run, every 4 ticks from tick 0; with 5 links the hits land at ticks
        // 0, 4, 8, 12 and 16, and the run at tick 20 cancels the task.
        new BukkitRunnable() {
            int link = 0;

            @Override
            public void run() {
                if (link >= chain.size()) {
                    cancel();
                    return;
                }
                LivingEntity victim = chain.get(link);
                // A victim that is no longer valid still uses up its slot, so the next arc starts
                // from that victim's last eye location.
                if (!victim.isValid()) {
                    link++;
                    return;
                }

                Location from = link == 0
                        ? origin
                        : chain.get(link - 1).getEyeLocation();
                arc(from, victim.getEyeLocation());

                victim.getWorld().strikeLightningEffect(victim.getLocation());
                // Damage falls by a quarter with each hop: 8, 6, 4.5, 3.375 and about 2.53 for
                // links 0 to 4.
                victim.damage(8.0 * Math.pow(0.75, link), player);
                victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1));
                victim.getWorld().playSound(victim.getLocation(),
                        Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 1.0F, 1.6F);

                link++;
            }
        }.runTaskTimer(plugin, 0, 4);
    }

    /**
     * Draw a jagged lightning arc between two points
     */
    private void arc(Location from, Location to) {
        // The number of points scales with distance: a 5-block span gives 15 steps and 16 points,
        // while a 1-block span gives 3, which is raised to the minimum of 4.
        Vector span = to.toVector().subtract(from.toVector());
        int steps = Math.max(4, (int) (span.length() * 3));
        for (int i = 0; i <= steps; i++) {
            // span and from are both cloned because Vector.multiply and Location.add change the
            // object they are called on.
            Location p = from.clone().add(span.clone().multiply((double) i / steps));
            // The endpoints stay exact so that consecutive arcs join up; interior points jitter by
            // up to 0.3 on each axis.
            if (i != 0 && i != steps) {
                p.add((Math.random() - 0.5) * 0.6,
                        (Math.random() - 0.5) * 0.6,
                        (Math.random() - 0.5) * 0.6);
            }
            p.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, BOLT);
            p.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, p, 1, 0, 0, 0, 0);
        }
    }

    // =========================================================================
    // TIER 2 - Shift + Right Click: Static Field
    // =========================================================================

    @Override
    public void onSecondary(Player player, int tier) {
        // The boolean from beginAbility alone decides whether the field starts; 30 is passed as
        // this ability's cooldown value.
        if (!plugin.beginAbility(player, "storm_static", 30)) {
            return;
        }

        player.sendMessage("\u00a7e\u26A1 \u00a7oStatic Field activated!");
        player.playSound(player.getLocation(),
                Sound.BLOCK_CONDUIT_ACTIVATE, 1.5F, 1.8F);

        // Runs every tick; the effects run for ticks 0 to 200, and the run at 201 cancels the
        // task, or any earlier run if the player logs out or dies.
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // 10 seconds
                if (ticks > 200 || !player.isOnline() || player.isDead()) {
                    // The end check also fires on logout, so the closing sound plays only when
                    // there is still a player to hear it.
                    if (player.isOnline()) {
                        player.playSound(player.getLocation(),
                                Sound.BLOCK_CONDUIT_DEACTIVATE, 1.5F, 1.8F);
                    }
                    cancel();
                    return;
                }

                // Read again on every tick, so the field follows the player rather than staying
                // where it was cast.
                Location centre = player.getLocation();

                // Inner and outer field rings
                for (int ring = 0; ring < 2; ring++) {
                    // Draws two rings of radius 4, at heights 0.4 and 1.6, spinning in opposite
                    // directions by 0.3 radians per tick, with a point every π/10 radians.
                    double height = 0.4 + ring * 1.2;
                    double spin = ticks * 0.3 * (ring == 0 ? 1 : -1);
                    for (double angle = 0; angle < Math.PI * 2; angle += Math.PI / 10) {
                        Location p = centre.clone().add(
                                Math.cos(angle + spin) * 4.0,
                                height,
                                Math.sin(angle + spin) * 4.0);
                        p.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0,
                                ring == 0 ? BOLT : CLOUD);
                    }
                }

                if (ticks % 5 == 0) {
                    centre.getWorld().spawnParticle(Particle.ELECTRIC_SPARK,
                            centre.clone().add(0, 1, 0), 10, 2, 1, 2, 0.1);
                }

                // Damage + slow enemies in the field
                if (ticks % 20 == 0) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, 0, false, false, true));
                    // The target area is a box reaching 4 blocks out on each axis, so its corners
                    // extend past the drawn circle of radius 4.
                    for (Entity e : player.getNearbyEntities(4, 4, 4)) {
                        if (!GemUtils.isValidTarget(plugin, player, e)) continue;
                        // The cast depends on isValidTarget accepting only LivingEntity instances.
                        LivingEntity le = (LivingEntity) e;
                        le.damage(2.0, player);
                        le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 0));
                        arc(centre.clone().add(0, 1, 0), le.getEyeLocation());
                        le.getWorld().playSound(le.getLocation(),
                                Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.6F, 2.0F);
                    }
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    // =========================================================================
    // TIER 2 - Swap (F): Downburst
    // =========================================================================

    @Override
    public void onTertiary(Player player, int tier) {
        // The boolean from beginAbility decides whether the downburst runs; 45 is passed as this
        // ability's cooldown value.
        if (!plugin.beginAbility(player, "storm_downburst", 45)) {
            return;
        }

        player.sendMessage("\u00a7e\u26A1 \u00a7oDownburst activated!");
        // A fixed snapshot of the cast point; the ring and column that follow stay here even if
        // the player moves.
        final Location centre = player.getLocation().clone();
        centre.getWorld().playSound(centre,
                Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 3.0F, 1.4F);
        centre.getWorld().strikeLightningEffect(centre);

        // Lift and launch all enemies around the player
        for (Entity e : centre.getWorld().getNearbyEntities(centre, 8, 8, 8)) {
            if (!GemUtils.isValidTarget(plugin, player, e)) continue;
            LivingEntity le = (LivingEntity) e;
            le.damage(5.0, player);
            // Pushes each target away from the centre; e.g. a target 3 blocks east and 1 block up
            // gives (3,1,0), which normalizes and scales by 1.6 to about (1.52,0.51,0), and setY
            // then forces the upward speed to 0.9.
            Vector out = le.getLocation().toVector()
                    .subtract(centre.toVector());
            // A target standing almost exactly on the centre would give a zero vector, which
            // cannot be normalized, so it is thrown straight up instead.
            if (out.lengthSquared() > 0.01) {
                le.setVelocity(out.normalize().multiply(1.6).setY(0.9));
            } else {
                le.setVelocity(new Vector(0, 1.0, 0));
            }
            le.getWorld().spawnParticle(Particle.CLOUD, le.getLocation(),
                    30, 0.4, 0.4, 0.4, 0.2);
        }

        // Expanding cloud ring and a descending bolt column
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (ticks > 20) {
                    cancel();
                    return;
                }

                double radius = ticks * 0.45;
                for (double angle = 0; angle < Math.PI * 2; angle += Math.PI / 24) {
                    Location p = centre.clone().add(
                            Math.cos(angle) * radius,
                            0.3,
                            Math.sin(angle) * radius);
                    p.getWorld().spawnParticle(Particle.CLOUD, p, 3, 0.1, 0.1, 0.1, 0.05);
                    p.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, CLOUD);
                }

                // The top of the column drops from 8 by 0.4 per tick, with points drawn every 0.6
                // blocks down to just above the ground; at tick 20 the top reaches 0 and nothing
                // is drawn.
                double y = 8.0 - ticks * 0.4;
                for (; y > 0; y -= 0.6) {
                    centre.getWorld().spawnParticle(Particle.DUST,
                            centre.clone().add(0, y, 0), 2, 0.5, 0.2, 0.5, 0, BOLT);
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    // =========================================================================
    // TIER 2 - Shift + F: Thunderdome
    // =========================================================================

    @Override
    public void onQuaternary(Player player, int tier) {
        // The boolean from beginAbility decides whether the dome runs; 60 is passed as this
        // ability's cooldown value. The dome stays at the cast point.
        if (!plugin.beginAbility(player, "storm_thunderdome", 60)) {
            return;
        }

        player.sendMessage("\u00a7e\u26A1 \u00a7oThunderdome activated!");
        final Location centre = player.getLocation().clone();
        centre.getWorld().playSound(centre,
                Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 3.0F, 0.6F);

        // Each tick redraws the dome with radius 12, passing the tick count; the effects run for
        // ticks 0 to 200, and the closing thunder plays at 201.
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // 10 seconds
                if (ticks > 200) {
                    centre.getWorld().playSound(centre,
                            Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0F, 1.8F);
                    cancel();
                    return;
                }

                GemUtils.drawDome(centre, 12, ticks, BOLT, CLOUD);

                // Random strikes on enemies inside the dome
                if (ticks % 20 == 0) {
                    List<LivingEntity> inside = new ArrayList<>();
                    for (Entity e : centre.getWorld().getNearbyEntities(centre, 12, 12, 12)) {
                        if (GemUtils.isValidTarget(plugin, player, e)) {
                            inside.add((LivingEntity) e);
                        }
                    }
                    if (!inside.isEmpty()) {
                        // Math.random() is below 1, so the index always lands between 0 and size
                        // minus 1.
                        LivingEntity struck = inside.get((int) (Math.random() * inside.size()));
                        struck.getWorld().strikeLightningEffect(struck.getLocation());
                        struck.damage(6.0, player);
                        struck.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1));
                        struck.getWorld().spawnParticle(Particle.ELECTRIC_SPARK,
                                struck.getLocation().add(0, 1, 0), 40, 0.5, 1.0, 0.5, 0.3);
                    }
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    // =========================================================================
    // PASSIVES
    // =========================================================================

    @Override
    public void applyPassives(Player player, int tier) {
        // Conductive - always speedy
        player.addPotionEffect(new PotionEffect(
                PotionEffectType.SPEED, 60, 0, false, false, true));

        player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK,
                player.getLocation().add(0, 1, 0), 2, 0.3, 0.5, 0.3, 0.02);

        // Tier 2 - Storm Born: Strength while it storms
        if (tier == 2 && player.getWorld().hasStorm()) {
            // Strength is granted only at tier 2, and hasStorm is true for any rain or snow
            // weather, not only thunder; like the Speed above, it lasts 60 ticks and lapses unless
            // applyPassives runs again within that time.
            player.addPotionEffect(new PotionEffect(
                    PotionEffectType.STRENGTH, 60, 0, false, false, true));
        }
    }
}

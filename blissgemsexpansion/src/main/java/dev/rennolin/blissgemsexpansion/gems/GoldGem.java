/*
 * Defines the gold gem for the gem API: a two-tier definition with item model data and lore, four
 * active abilities, and tier-dependent passives. Each ability first asks the plugin whether it may
 * start, then schedules a repeating BukkitRunnable. That runnable animates particles and applies
 * damage and effects until its own tick counter runs out. Targets are filtered through
 * GemUtils.isValidTarget. Spawned armor stands and falling blocks are passed through plugin.track.
 * Runnables keep the caster and locations captured at cast time, and the instance holds no
 * per-cast state.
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
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * GOLD GEM - Turn your enemies into treasure
 * 
 * Passives: Gilded Luck (all tiers), Golden Constitution (T2)
 * T1: Midas Touch
 * T2: Golden Aegis, Gold Rush, Midas Domain
 */
public class GoldGem implements GemAbilityHandler, GemPassiveHandler {

    /**
     * Both dust styles are built once and reused by every effect below. GOLD is the larger,
     * stronger colour, and PALE_GOLD is a smaller, lighter accent.
     */
    private static final Particle.DustOptions GOLD = new Particle.DustOptions(Color.fromRGB(255, 200, 60), 1.2f);
    private static final Particle.DustOptions PALE_GOLD = new Particle.DustOptions(Color.fromRGB(255, 240, 170), 0.8f);

    private final BlissGemsExpansion plugin;
    private final GemDefinition definition;

    public GoldGem(BlissGemsExpansion plugin) {
        this.plugin = plugin;
        // Custom model data 6601 and 6602 tell the tier 1 and tier 2 items apart, and maxTier 2
        // matches the tier == 2 check in applyPassives. The section-sign prefixes in names and
        // lore are Minecraft colour and format codes.
        this.definition = new GemDefinition.Builder("gold")
                .plugin("BlissGemsExpansion")
                .t1CustomModelData(6601)
                .t2CustomModelData(6602)
                .displayName("Gold")
                .description("Turn your enemies into treasure")
                .color("§6")
                .plugin("BlissGemsExpansion")
                .material(Material.AMETHYST_SHARD)
                .maxTier(2)
                .t1DisplayName("§d§lGOLD GEM")
                .t2DisplayName("§d§lGOLD GEM")
                .t1Lore(Arrays.asList(
                        "§f§lTURN YOUR ENEMIES INTO TREASURE",
                        "",
                        "§a🌟 §a§lPASSIVES",
                        "§7- Gilded Luck (luck & a golden trail)",
                        "",
                        "§d🌟 §d§lPOWERS",
                        "§6§l✋ MIDAS TOUCH",
                        "§7Gild the foe you look at: heavy and helpless",
                        "§8Right Click",
                        "",
                        "§8Upgrade to Tier 2 for Golden Aegis,",
                        "§8Gold Rush & Midas Domain!"))
                .t2Lore(Arrays.asList(
                        "§f§lTURN YOUR ENEMIES INTO TREASURE",
                        "§a§o(Pristine)",
                        "",
                        "§a🌟 §a§lPASSIVES",
                        "§7- Gilded Luck (luck & a golden trail)",
                        "§7- Golden Constitution (standing absorption)",
                        "",
                        "§d🌟 §d§lPOWERS",
                        "§6§l✋ MIDAS TOUCH",
                        "§7Gild the foe you look at: heavy and helpless",
                        "§8Right Click",
                        "",
                        "§6§l🛡 GOLDEN AEGIS",
                        "§7Four gold blocks orbit and batter attackers",
                        "§8Shift + Right Click",
                        "",
                        "§6§l💰 GOLD RUSH",
                        "§7Rain a fortune of gold onto the ground ahead",
                        "§8Press F (Swap)",
                        "",
                        "§6§l👑 MIDAS DOMAIN",
                        "§7A golden dome that gilds all who stand inside",
                        "§8Shift + F"))
                .build();
    }

    @Override
    public GemDefinition getDefinition() {
        return definition;
    }

    // ========================================================================
    // T1/T2 - MIDAS TOUCH
    // ========================================================================

    @Override
    public void onPrimary(Player player, int tier) {
        // canStart only checks the gate. The cooldown is applied further down, after a target is
        // found, so a cast with nobody in sight costs nothing.
        if (!plugin.canStart(player, "gold_midastouch")) {
            return;
        }

        // Passes 20 as the reach. A null result ends the cast before any cooldown or effect.
        LivingEntity target = GemUtils.findTarget(plugin, player, 20);
        if (target == null) {
            player.sendMessage("§6✋ §oNo one in your sights to gild.");
            return;
        }

        plugin.applyCooldown(player, "gold_midastouch", 15);
        player.sendMessage("§6⚡ §oMidas Touch activated!");
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.5f, 0.7f);

        // A gilded beam races from the caster's eyes to the target
        Location from = player.getEyeLocation();
        // The beam runs from the caster's eyes at cast time to the target's eyes at cast time. It
        // does not track either one if they move while the beam travels.
        Vector beam = target.getEyeLocation().toVector().subtract(from.toVector());
        // Length must be read before the next line, because Vector.normalize changes beam in
        // place.
        double length = beam.length();
        Vector step = beam.normalize().multiply(0.4);

        // Draws up to 5 particles 0.4 apart per tick, so a 10-block beam needs 25 steps and
        // reaches the target in about 5 ticks before gild runs.
        new BukkitRunnable() {
            double travelled = 0;

            @Override
            public void run() {
                for (int i = 0; i < 5 && travelled < length; i++) {
                    // Both vectors are cloned because Location.add and Vector.multiply mutate
                    // their receiver. travelled / 0.4 is the step count, so this places the
                    // particle travelled blocks along the beam.
                    Location p = from.clone().add(step.clone().multiply(travelled / 0.4));
                    p.getWorld().spawnParticle(Particle.DUST, p, 3, 0.05, 0.05, 0.05, 0, GOLD);
                    travelled += 0.4;
                }
                // gild runs once, on the tick the beam reaches full length, and the cancel stops
                // the timer from firing it again.
                if (travelled >= length) {
                    gild(player, target);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void gild(Player caster, LivingEntity target) {
        // The target may have died or unloaded while the beam was travelling.
        if (!target.isValid())
            return;

        // Damage is credited to the caster. The three effects last 100 ticks (5 seconds), and
        // amplifiers are zero-based, so 3, 2 and 1 mean Slowness IV, Mining Fatigue III and
        // Weakness II.
        target.damage(7.0, caster);
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 3));
        target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 100, 2));
        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 100, 1));

        Location hit = target.getLocation();
        // hit.add moves hit itself one block up, so the two sounds below also play at that raised
        // point.
        hit.getWorld().spawnParticle(Particle.BLOCK, hit.add(0, 1, 0), 60, 0.4, 0.8, 0.4, 0.1,
                Material.GOLD_BLOCK.createBlockData());
        hit.getWorld().playSound(hit, Sound.BLOCK_ANVIL_LAND, 1.0f, 1.6f);
        hit.getWorld().playSound(hit, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 0.6f);

        // A ribbon of gold wraps the gilded target
        new BukkitRunnable() {
            // Counts from 0 to 100, so the ribbon lasts about as long as the 100-tick effects.
            int ticks = 0;

            @Override
            public void run() {
                // Stops early if the target dies or unloads, so no particles are drawn around a
                // missing entity.
                if (ticks > 100 || !target.isValid()) {
                    cancel();
                    return;
                }
                for (int ring = 0; ring < 2; ring++) {
                    // Height climbs from 0 to 2 over a 50-tick cycle, and ring 1 is shifted 25
                    // ticks, half a cycle. At ticks = 30, ring 0 sits at 1.2 and ring 1 at (55 %
                    // 50) / 50 × 2 = 0.2.
                    double height = ((ticks + ring * 25) % 50) / 50.0 * 2.0;
                    // The rings turn 0.35 radians per tick in opposite directions.
                    double spin = ticks * 0.35 * (ring == 0 ? 1 : -1);
                    // Points are spaced π/6 apart on a 0.7-block circle, centred on the target's
                    // current location each tick.
                    for (double angle = 0; angle < 2 * Math.PI; angle += Math.PI / 6) {
                        Location p = target.getLocation().add(
                                Math.cos(angle + spin) * 0.7, height, Math.sin(angle + spin) * 0.7);
                        p.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0,
                                ring == 0 ? GOLD : PALE_GOLD);
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ========================================================================
    // T2 SECONDARY - GOLDEN AEGIS
    // ========================================================================

    @Override
    public void onSecondary(Player player, int tier) {
        // beginAbility takes the cooldown of 30 itself, because this ability needs no target
        // before committing.
        if (!plugin.beginAbility(player, "gold_aegis", 30)) {
            return;
        }

        player.sendMessage("§6⚡ §oGolden Aegis activated!");
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.4f);
        // Both effects last 200 ticks, matching the orbit length below. Absorption amplifier 2 is
        // level III, and Resistance 0 is level I.
        player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 200, 2));
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 200, 0));

        // Four gold blocks orbit the caster, battering whoever gets too close
        List<ArmorStand> plates = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each stand is invisible, gravity-free and a marker, so only the gold block helmet
            // shows, and the runnable moves it by teleport alone.
            ArmorStand plate = plugin.track(player.getWorld().spawn(player.getLocation(), ArmorStand.class));
            plate.setVisible(false);
            plate.setGravity(false);
            plate.setMarker(true);
            plate.getEquipment().setHelmet(new ItemStack(Material.GOLD_BLOCK));
            plates.add(plate);
        }

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Ends after 200 ticks, or early if the caster logs out or dies. This branch is
                // where the plates are removed in this code.
                if (ticks > 200 || !player.isOnline() || player.isDead()) {
                    for (ArmorStand plate : plates) {
                        plate.getWorld().spawnParticle(Particle.BLOCK, plate.getLocation().add(0, 1.5, 0), 20, 0.2,
                                0.2, 0.2, 0.1, Material.GOLD_BLOCK.createBlockData());
                        plate.remove();
                    }
                    player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 1.4f);
                    cancel();
                    return;
                }
                Location pLoc = player.getLocation();
                for (int i = 0; i < plates.size(); i++) {
                    ArmorStand plate = plates.get(i);
                    // Plates orbit at 0.18 radians per tick and sit π/2 apart, so one lap takes
                    // about 35 ticks. Each plate bobs ±0.4 with its own phase offset i.
                    double angle = ticks * 0.18 + i * (Math.PI / 2);
                    double bob = Math.sin(ticks * 0.15 + i) * 0.4;
                    Location target = pLoc.clone().add(Math.cos(angle) * 1.9, 0.4 + bob, Math.sin(angle) * 1.9);
                    target.setYaw((float) Math.toDegrees(-angle));
                    plate.teleport(target);
                    target.getWorld().spawnParticle(Particle.DUST, target.clone().add(0, 1.4, 0), 2, 0.15, 0.15, 0.15,
                            0, PALE_GOLD);

                    // The hit box is centred 1.4 above the stand, where the helmet block shows.
                    // Damage is called on every tick an entity stays in a plate's box, and once
                    // for each plate whose box it overlaps.
                    for (Entity e : target.getWorld().getNearbyEntities(target.clone().add(0, 1.4, 0), 1.0, 1.0, 1.0)) {
                        if (GemUtils.isValidTarget(plugin, player, e)) {
                            ((LivingEntity) e).damage(4.0, player);
                            Vector push = e.getLocation().toVector().subtract(pLoc.toVector());
                            // Skips the push when the entity is almost on the caster, where
                            // normalizing a near-zero vector gives no usable direction.
                            if (push.lengthSquared() > 0.01) {
                                // setY replaces the vertical part after scaling, so every push has
                                // a fixed 0.35 upward lift whatever the height difference.
                                e.setVelocity(push.normalize().multiply(0.7).setY(0.35));
                            }
                            e.getWorld().playSound(e.getLocation(), Sound.BLOCK_ANVIL_PLACE, 0.7f, 1.5f);
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ========================================================================
    // T2 TERTIARY - GOLD RUSH
    // ========================================================================

    @Override
    public void onTertiary(Player player, int tier) {
        if (!plugin.beginAbility(player, "gold_rush", 45)) {
            return;
        }

        player.sendMessage("§6⚡ §oGold Rush activated!");

        // The facing is flattened to horizontal before scaling, so the zone sits 7 blocks ahead on
        // the level of the caster's look direction.
        Location aim = player.getLocation().add(player.getLocation().getDirection().setY(0).normalize().multiply(7));
        // The caster's Y is passed to groundAt as the height reference.
        Location centre = GemUtils.groundAt(aim, player.getLocation().getY());
        centre.getWorld().playSound(centre, Sound.BLOCK_BELL_USE, 2.0f, 0.7f);

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // The timer period is 2 ticks, so 81 runs cover about 162 game ticks and drop 3
                // blocks each, 243 in all.
                if (ticks > 80) {
                    centre.getWorld().playSound(centre, Sound.ENTITY_PLAYER_LEVELUP, 1.5f, 0.5f);
                    cancel();
                    return;
                }

                // Gold rains from above - falling blocks that hurt on landing
                for (int i = 0; i < 3; i++) {
                    double angle = ThreadLocalRandom.current().nextDouble(2 * Math.PI);
                    // Taking the square root of a uniform value spreads drops evenly over the area
                    // of the 6-block disc. Without it, drops would crowd the centre.
                    double dist = Math.sqrt(ThreadLocalRandom.current().nextDouble()) * 6.0;
                    Location drop = centre.clone().add(Math.cos(angle) * dist, 14, Math.sin(angle) * dist);
                    Material ore = ThreadLocalRandom.current().nextBoolean() ? Material.GOLD_BLOCK
                            : Material.RAW_GOLD_BLOCK;
                    // The blocks start 14 above the centre with a downward push.
                    // setDropItem(false) stops them dropping an item, and setHurtEntities lets
                    // them deal damage when they land.
                    FallingBlock nugget = plugin.track(drop.getWorld().spawnFallingBlock(drop, ore.createBlockData()));
                    nugget.setDropItem(false);
                    nugget.setHurtEntities(true);
                    nugget.setVelocity(new Vector(0, -0.6, 0));
                }

                // The rain zone glitters
                for (double angle = 0; angle < 2 * Math.PI; angle += Math.PI / 20) {
                    // This ring has the same 6-block radius as the drop disc.
                    Location edge = centre.clone().add(Math.cos(angle) * 6.0, 0.2, Math.sin(angle) * 6.0);
                    edge.getWorld().spawnParticle(Particle.DUST, edge, 1, 0, 0, 0, 0, GOLD);
                }

                // Every 10 runs is every 20 game ticks here, because of the 2-tick period. The
                // query is a 6 × 4 × 6 half-size box, so its corners reach past the drawn ring.
                if (ticks % 10 == 0) {
                    centre.getWorld().playSound(centre, Sound.BLOCK_ANVIL_LAND, 0.8f, 1.8f);
                    for (Entity e : centre.getWorld().getNearbyEntities(centre, 6.0, 4.0, 6.0)) {
                        if (GemUtils.isValidTarget(plugin, player, e)) {
                            LivingEntity le = (LivingEntity) e;
                            le.damage(3.0, player);
                            // Slowness II for 40 ticks lasts until the next pulse, keeping anyone
                            // who stays in the zone slowed.
                            le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1));
                            le.getWorld().spawnParticle(Particle.ITEM, le.getLocation().add(0, 1, 0), 10, 0.3, 0.5, 0.3,
                                    0.05, new ItemStack(Material.GOLD_INGOT));
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ========================================================================
    // T2 QUATERNARY - MIDAS DOMAIN
    // ========================================================================

    @Override
    public void onQuaternary(Player player, int tier) {
        if (!plugin.beginAbility(player, "gold_domain", 60)) {
            return;
        }

        player.sendMessage("§6⚡ §oMidas Domain activated!");

        // The centre is fixed at cast time, so the dome stays in place when the caster walks away.
        Location centre = player.getLocation().clone();
        centre.getWorld().playSound(centre, Sound.BLOCK_BEACON_POWER_SELECT, 2.0f, 0.6f);

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (ticks > 200) {
                    centre.getWorld().spawnParticle(Particle.BLOCK, centre.clone().add(0, 1, 0), 200, 4.0, 2.0, 4.0,
                            0.2, Material.GOLD_BLOCK.createBlockData());
                    centre.getWorld().playSound(centre, Sound.BLOCK_BEACON_DEACTIVATE, 2.0f, 0.6f);
                    cancel();
                    return;
                }

                // The radius grows 0.5 per tick up to 10. At tick 5 it is 2.5, and it reaches 10
                // at tick 20, before which no pulse damages anyone.
                double radius = Math.min(10.0, 10.0 * (ticks / 20.0));
                // Golden dome
                GemUtils.drawDome(centre, radius, ticks, GOLD, PALE_GOLD);

                if (ticks % 20 == 0) {
                    // The buffs last 40 ticks and are refreshed every 20, so they never lapse.
                    // They go to the caster whether or not they are inside the dome.
                    player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 40, 1, false, false, true));
                    player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 40, 0, false, false, true));
                }

                if (ticks % 10 == 0 && radius >= 10.0) {
                    // Gold gets heavier the longer the domain lingers
                    int weight = Math.min(3, ticks / 60);
                    // The query is a cube of half-size radius, not a sphere, so its corners extend
                    // past the drawn dome.
                    for (Entity e : centre.getWorld().getNearbyEntities(centre, radius, radius, radius)) {
                        if (!GemUtils.isValidTarget(plugin, player, e)) {
                            continue;
                        }
                        LivingEntity le = (LivingEntity) e;
                        le.damage(2.5, player);
                        le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, weight));
                        le.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 30, weight));
                        Vector pull = centre.toVector().subtract(le.getLocation().toVector());
                        if (pull.lengthSquared() > 0.01) {
                            // The pull is added to the entity's current velocity rather than
                            // replacing it, so it builds on any movement already under way.
                            le.setVelocity(le.getVelocity().add(pull.normalize().multiply(0.25)));
                        }
                        le.getWorld().spawnParticle(Particle.DUST, le.getLocation().add(0, 1, 0), 12, 0.3, 0.6, 0.3, 0,
                                GOLD);
                    }
                    centre.getWorld().playSound(centre, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.2f, 0.6f);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ========================================================================
    // PASSIVES
    // ========================================================================

    @Override
    public void applyPassives(Player player, int tier) {
        // Gilded Luck (all tiers)
        player.addPotionEffect(new PotionEffect(PotionEffectType.LUCK, 60, 0, false, false, true));
        // Four pale dust particles at the feet form the trail, redrawn on each call.
        player.getWorld().spawnParticle(Particle.DUST, player.getLocation().add(0, 0.2, 0), 4, 0.3, 0.1, 0.3, 0,
                PALE_GOLD);

        // Golden Constitution (T2)
        if (tier == 2) {
            // Only tier exactly 2 gets Absorption I. This effect and Luck last 60 ticks, so they
            // fade unless applyPassives is called again within that time.
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 60, 0, false, false, true));
        }
    }
}

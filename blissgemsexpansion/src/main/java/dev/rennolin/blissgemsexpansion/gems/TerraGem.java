/*
 * Defines the Terra gem for the BlissGems API: a two-tier definition built once in the
 * constructor, four abilities, and passives applied per call. Every ability first asks
 * plugin.beginAbility with its own key and number, and returns at once if that call refuses.
 * Earthquake, Rock Shield and Meteor then run a BukkitRunnable timer that advances the effect each
 * run and cancels itself, while Stone Skin only applies potion effects once. Spawned entities go
 * through plugin.track, and every hit passes GemUtils.isValidTarget before the entity is cast to
 * LivingEntity.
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

public class TerraGem implements GemAbilityHandler, GemPassiveHandler {

    /**
     * Shared by all abilities for beginAbility, track, scheduling and target checks.
     */
    private final BlissGemsExpansion plugin;
    private final GemDefinition definition;

    public TerraGem(BlissGemsExpansion plugin) {
        this.plugin = plugin;
        // Model data 6101 and 6102 separate the tier 1 and tier 2 items; the tier 2 lore adds the
        // three extra powers and Tremor Sense.
        this.definition = new GemDefinition.Builder("terra")
                .plugin("BlissGemsExpansion")
                .t1CustomModelData(6101).t2CustomModelData(6102)
                .displayName("Terra").description("Control the earth itself").color("§2")
                .plugin("BlissGemsExpansion").material(Material.AMETHYST_SHARD)
                .maxTier(2)
                .t1DisplayName("§d§lTERRA GEM").t2DisplayName("§d§lTERRA GEM")
                .t1Lore(Arrays.asList(
                        "§f§lCONTROL THE EARTH ITSELF",
                        "",
                        "§a🌟 §a§lPASSIVES",
                        "§7- Grounded (slow falling)",
                        "",
                        "§d🌟 §d§lPOWERS",
                        "§b§l🌍 EARTHQUAKE",
                        "§7Send a wave of erupting earth forward",
                        "§8Right Click",
                        "",
                        "§8Upgrade to Tier 2 for Stone Skin,",
                        "§8Rock Shield & Meteor!"))
                .t2Lore(Arrays.asList(
                        "§f§lCONTROL THE EARTH ITSELF",
                        "§a§o(Pristine)",
                        "",
                        "§a🌟 §a§lPASSIVES",
                        "§7- Grounded (slow falling)",
                        "§7- Tremor Sense (see nearby footfalls)",
                        "",
                        "§d🌟 §d§lPOWERS",
                        "§b§l🌍 EARTHQUAKE",
                        "§7Send a wave of erupting earth forward",
                        "§8Right Click",
                        "",
                        "§b§l🪨 STONE SKIN",
                        "§7Harden into stone: resistance, but slower",
                        "§8Shift + Right Click",
                        "",
                        "§b§l🛡 ROCK SHIELD",
                        "§7Three boulders orbit and batter foes",
                        "§8Press F (Swap)",
                        "",
                        "§b§l☄ METEOR",
                        "§7Call a magma meteor onto your target",
                        "§8Shift + F"))
                .build();
    }

    @Override
    public GemDefinition getDefinition() {
        return definition;
    }

    @Override
    public void onPrimary(Player player, int tier) {
        // Nothing else happens unless beginAbility accepts the "terra_earthquake" key with 15.
        if (!plugin.beginAbility(player, "terra_earthquake", 15))
            return;
        player.sendMessage("§2⚡ §oEarthquake activated!");

        // Y is zeroed before normalizing so the wave runs level along the ground whatever the
        // pitch.
        Vector dir = player.getLocation().getDirection().setY(0).normalize();
        new BukkitRunnable() {
            // Runs every 2 ticks for distances 1 to 12, then cancels once distance reaches 13, so
            // the wave takes about 24 ticks.
            int distance = 1;

            @Override
            public void run() {
                if (distance > 12) {
                    cancel();
                    return;
                }
                // The step centre is taken from the player's current location each run, so the
                // wave shifts if the player moves.
                Location center = player.getLocation().add(dir.clone().multiply(distance));
                // groundAt is given the player's Y, and one is subtracted to get the block layer
                // below the surface.
                Location floor = GemUtils.groundAt(center, player.getLocation().getY()).subtract(0, 1, 0);

                // Erupt a 3-wide line of blocks
                for (int x = -1; x <= 1; x++) {
                    // (dir.z*x, 0, -dir.x*x) is perpendicular to dir on the ground plane; for dir
                    // (1,0,0) the three points sit at z offsets +1, 0 and -1, across the wave.
                    Location p = floor.clone().add(dir.getZ() * x, 0, -dir.getX() * x);
                    Block b = p.getBlock().getRelative(0, -1, 0);
                    // Air or non-solid material falls back to dirt, so the erupting block is
                    // always solid.
                    Material mat = b.getType() == Material.AIR ? Material.DIRT : b.getType();
                    if (!mat.isSolid())
                        mat = Material.DIRT;

                    // p.add mutates p, so the falling block and the particle burst below both use
                    // the raised point.
                    FallingBlock fb = plugin
                            .track(p.getWorld().spawnFallingBlock(p.add(0, 1, 0), mat.createBlockData()));
                    fb.setVelocity(new Vector(0, 0.4, 0));
                    fb.setDropItem(false);
                    fb.setHurtEntities(true);

                    p.getWorld().spawnParticle(Particle.BLOCK, p, 10, 0.3, 0.3, 0.3, 0.1, mat.createBlockData());
                }
                floor.getWorld().playSound(floor, Sound.BLOCK_STONE_BREAK, 1f, 0.5f);

                // Launch entities on the line
                for (Entity e : floor.getWorld().getNearbyEntities(floor, 2, 3, 2)) {
                    if (GemUtils.isValidTarget(plugin, player, e)) {
                        e.setVelocity(new Vector(0, 0.8, 0));
                        ((LivingEntity) e).damage(5, player);
                        ((LivingEntity) e).addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1));
                    }
                }
                distance++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    @Override
    public void onSecondary(Player player, int tier) {
        if (!plugin.beginAbility(player, "terra_stoneskin", 30))
            return;
        player.sendMessage("§2⚡ §oStone Skin activated!");

        // 160 ticks is 8 seconds; amplifier 2 gives Resistance III and amplifier 1 Slowness II.
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 160, 2));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 160, 1));

        // Stone armor effect
        player.getWorld().spawnParticle(Particle.BLOCK, player.getLocation().add(0, 1, 0), 200, 0.5, 1, 0.5, 0.1,
                Material.STONE.createBlockData());
        player.getWorld().spawnParticle(Particle.BLOCK, player.getLocation().add(0, 1, 0), 100, 0.5, 1, 0.5, 0.1,
                Material.COBBLED_DEEPSLATE.createBlockData());
        player.playSound(player.getLocation(), Sound.BLOCK_DEEPSLATE_PLACE, 2.0f, 0.5f);
        player.playSound(player.getLocation(), Sound.ENTITY_IRON_GOLEM_REPAIR, 1.0f, 0.5f);
    }

    @Override
    public void onTertiary(Player player, int tier) {
        if (!plugin.beginAbility(player, "terra_rockshield", 45))
            return;
        player.sendMessage("§2⚡ §oRock Shield activated!");
        player.playSound(player.getLocation(), Sound.BLOCK_STONE_PLACE, 1f, 0.5f);

        // Three invisible marker stands without gravity show the rocks through their cobblestone
        // helmets.
        List<ArmorStand> rocks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ArmorStand rock = plugin.track(player.getWorld().spawn(player.getLocation(), ArmorStand.class));
            rock.setVisible(false);
            rock.setGravity(false);
            rock.setMarker(true);
            rock.getEquipment().setHelmet(new ItemStack(Material.COBBLESTONE));
            rocks.add(rock);
        }

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Ends after the run with ticks 200, so 201 runs, or as soon as the player goes
                // offline; each stand is removed after a last particle burst.
                if (ticks > 200 || !player.isOnline()) {
                    for (ArmorStand rock : rocks) {
                        rock.getWorld().spawnParticle(Particle.BLOCK, rock.getLocation().add(0, 1.5, 0), 20, 0.2, 0.2,
                                0.2, 0.1, Material.COBBLESTONE.createBlockData());
                        rock.remove();
                    }
                    cancel();
                    return;
                }

                Location pLoc = player.getLocation();
                for (int i = 0; i < rocks.size(); i++) {
                    ArmorStand rock = rocks.get(i);
                    // Angles advance 0.2 radians per tick with a 120 degree offset per rock, on a
                    // radius of 2; a full orbit takes about 31 ticks. At tick 0, rock 1 sits at
                    // angle 2.09, about x -1.0, z 1.73.
                    double angle = (ticks * 0.2) + (i * (Math.PI * 2.0 / 3.0));
                    double x = Math.cos(angle) * 2.0;
                    double z = Math.sin(angle) * 2.0;
                    Location rLoc = pLoc.clone().add(x, 0.5, z);
                    rLoc.setYaw((float) Math.toDegrees(-angle));
                    rock.teleport(rLoc);

                    // Collision
                    for (Entity e : rLoc.getWorld().getNearbyEntities(rLoc.add(0, 1.5, 0), 1, 1, 1)) {
                        if (GemUtils.isValidTarget(plugin, player, e)) {
                            ((LivingEntity) e).damage(3, player);
                            // Knockback pushes away from the player's centre at strength 0.5.
                            e.setVelocity(e.getLocation().toVector().subtract(pLoc.toVector()).normalize().multiply(0.5));
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public void onQuaternary(Player player, int tier) {
        // Nothing else happens unless beginAbility accepts the "terra_meteor" key with 50.
        if (!plugin.beginAbility(player, "terra_meteor", 50))
            return;
        player.sendMessage("§2⚡ §oMeteor activated!");
        player.playSound(player.getLocation(), Sound.ENTITY_GHAST_WARN, 1f, 0.5f);

        // With a null set only air counts as transparent; an air result means no block within 30,
        // so the impact falls back to ground 15 blocks ahead.
        Location targetLoc = player.getTargetBlock(null, 30).getLocation();
        if (targetLoc.getBlock().getType() == Material.AIR) {
            targetLoc = GemUtils.groundAt(player.getLocation().add(player.getLocation().getDirection().multiply(15)),
                    player.getLocation().getY());
        }

        Location impactLoc = targetLoc;
        // The meteor starts 25 blocks above the impact point.
        Location spawnLoc = impactLoc.clone().add(0, 25, 0);

        ArmorStand meteorCore = plugin.track(spawnLoc.getWorld().spawn(spawnLoc, ArmorStand.class));
        meteorCore.setVisible(false);
        meteorCore.setGravity(false);
        meteorCore.setMarker(true);
        meteorCore.getEquipment().setHelmet(new ItemStack(Material.MAGMA_BLOCK));

        new BukkitRunnable() {
            @Override
            public void run() {
                // The height check runs before each 1.5 drop: after 17 drops the core is 0.5 below
                // impact, so it explodes on run 18. The explosion uses the core's current
                // location, and also fires if the stand stops being valid.
                if (!meteorCore.isValid() || meteorCore.getLocation().getY() <= impactLoc.getY()) {
                    // Explosion effect
                    Location exp = meteorCore.getLocation();
                    exp.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, exp, 3, 2, 2, 2, 0);
                    exp.getWorld().spawnParticle(Particle.LAVA, exp, 100, 3, 3, 3, 0.5);
                    exp.getWorld().spawnParticle(Particle.FLAME, exp, 200, 3, 3, 3, 0.2);
                    exp.getWorld().playSound(exp, Sound.ENTITY_GENERIC_EXPLODE, 3.0f, 0.5f);

                    // Targets within 8 blocks on each axis take 15 damage and burn for 160 ticks.
                    for (Entity e : exp.getWorld().getNearbyEntities(exp, 8, 8, 8)) {
                        if (GemUtils.isValidTarget(plugin, player, e)) {
                            ((LivingEntity) e).damage(15, player);
                            e.setFireTicks(160);
                            Vector dir = e.getLocation().toVector().subtract(exp.toVector());
                            // A near-zero offset would not normalize cleanly, so an entity at the
                            // centre is launched straight up instead.
                            if (dir.lengthSquared() > 0.01) {
                                e.setVelocity(dir.normalize().multiply(1.5).setY(0.8));
                            } else {
                                e.setVelocity(new Vector(0, 0.8, 0));
                            }
                        }
                    }

                    // Scatter temporary fire around the impact
                    List<Block> fires = new ArrayList<>();
                    // Each column in the 7 by 7 grid gets fire with a 50% chance, and only where
                    // the ground block is air.
                    for (int x = -3; x <= 3; x++) {
                        for (int z = -3; z <= 3; z++) {
                            if (Math.random() < 0.5) {
                                Block b = GemUtils.groundAt(exp.clone().add(x, 0, z), impactLoc.getY()).getBlock();
                                if (b.getType() == Material.AIR) {
                                    b.setType(Material.FIRE);
                                    fires.add(b);
                                }
                            }
                        }
                    }
                    // After 160 ticks only the recorded blocks that are still fire are cleared, so
                    // anything that replaced the fire is kept.
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        for (Block b : fires) {
                            if (b.getType() == Material.FIRE)
                                b.setType(Material.AIR);
                        }
                    }, 160L);

                    meteorCore.remove();
                    cancel();
                    return;
                }
                meteorCore.teleport(meteorCore.getLocation().subtract(0, 1.5, 0));
                meteorCore.getWorld().spawnParticle(Particle.FLAME, meteorCore.getLocation().add(0, 1.5, 0), 50, 0.5,
                        0.5, 0.5, 0.1);
                meteorCore.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE,
                        meteorCore.getLocation().add(0, 1.5, 0), 20, 0.5, 0.5, 0.5, 0.05);
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public void applyPassives(Player player, int tier) {
        // Slow Falling lasts 60 ticks without particles but with its icon, so it runs out unless
        // applyPassives is called again.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 60, 0, false, false, true));

        if (tier == 2) {
            // Tremor Sense
            if (player.isOnGround()) {
                for (Entity e : player.getNearbyEntities(10, 5, 10)) {
                    if (e instanceof LivingEntity && e.isOnGround()) {
                        Block under = e.getLocation().getBlock().getRelative(0, -1, 0);
                        if (under.getType().isSolid()) {
                            // Player.spawnParticle shows the block dust only to this player, using
                            // the data of the solid block under the entity.
                            player.spawnParticle(Particle.BLOCK, e.getLocation(), 8, 0.3, 0.1, 0.3, 0,
                                    under.getBlockData());
                        }
                    }
                }
            }
        }
    }
}

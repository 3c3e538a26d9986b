/*
 * Registers a gem named "mecha" and runs its four abilities and its passive potion effects for the
 * player holding it. Each ability first calls plugin.beginAbility with its own key and a number,
 * and does nothing if that returns false. Each ability then schedules a BukkitRunnable that keeps
 * its own counter and cancels itself at a fixed limit or when its entity is no longer valid. The
 * turret stand, the golem and the golem's body stands are passed through plugin.track when
 * spawned, and every damaging effect filters entities with GemUtils.isValidTarget. The golem's
 * visible body is a set of armor stands that animateBody moves every tick to follow the invisible
 * golem.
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
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Mecha Gem abilities:
 * - Primary: Evoker Fangs
 * - Secondary: Turret
 * - Tertiary: EMP (Blinding Pulse)
 * - Quaternary: Robot (Block Golem)
 */
public class MechaGem implements GemAbilityHandler, GemPassiveHandler {

    // Block Golem body: head, torso, left arm, right arm, left leg,
    // right leg. Offsets are relative to the body yaw so the
    // parts move and turn as one when the golem walks.
    private static final Material[] BODY_BLOCKS = {
            Material.IRON_BLOCK,   // head
            Material.IRON_BLOCK,   // torso
            Material.CUT_COPPER,   // left arm
            Material.CUT_COPPER,   // right arm
            Material.IRON_BLOCK,   // left leg
            Material.IRON_BLOCK    // right leg
    };
    // { side offset, height, forward swing amplitude }
    private static final double[][] BODY_LAYOUT = new double[][] {
            { 0.0,  2.15,  0.0 },   // head
            { 0.0,  1.45,  0.0 },   // torso
            { -0.62, 1.45, 0.22 },  // left arm
            { 0.62,  1.45, -0.22 }, // right arm
            { -0.24, 0.70, -0.22 }, // left leg
            { 0.24,  0.70, 0.22 }   // right leg
    };
    /**
     * Vertical gap between an armor stand's location and the helmet it wears. Stands are lowered
     * by it so the helmet block shows up where wanted, and effects add it back to appear at the
     * helmet.
     */
    private static final double HELMET_OFFSET = 1.5;

    /**
     * Places each body stand at the golem's feet plus a sideways offset, a forward swing and a
     * height from BODY_LAYOUT, lowered by HELMET_OFFSET. Example at yaw 0 with swing 1: side is
     * (1, 0) and forward is (0, 1), so the left arm lands at x -0.62, z +0.22 and y 1.45 - 1.5 =
     * -0.05 from the golem's feet.
     */
    private static void animateBody(IronGolem robot, List<ArmorStand> parts, int ticks) {
        Location base = robot.getLocation();
        double yaw = Math.toRadians(base.getYaw());
        // Minecraft yaw 0 faces +Z, so the forward unit vector is (-sin, cos) and (cos, sin) is
        // the perpendicular side axis used for the left and right offsets.
        double sideX = Math.cos(yaw);
        double sideZ = Math.sin(yaw);
        double fwdX = -Math.sin(yaw);
        double fwdZ = Math.cos(yaw);

        // Y is zeroed so that falling or jumping doesn't count as walking. The threshold 0.002 on
        // the squared length means a horizontal speed above about 0.045 blocks per tick.
        boolean walking = robot.getVelocity().clone().setY(0).lengthSquared() > 0.002;
        // Swing runs from -1 to 1 with a period of about 18 ticks (2π / 0.35). When the golem
        // stands still, swing is 0 and every limb rests at its side offset.
        double swing = walking ? Math.sin(ticks * 0.35) : 0.0;

        // Bounded by both sizes, so a shorter parts list can't index past it. Stands that were
        // removed are skipped rather than teleported.
        for (int i = 0; i < parts.size() && i < BODY_LAYOUT.length; i++) {
            ArmorStand part = parts.get(i);
            if (!part.isValid()) continue;
            double side = BODY_LAYOUT[i][0];
            double height = BODY_LAYOUT[i][1];
            // The amplitudes pair the left arm with the right leg (+0.22) and the right arm with
            // the left leg (-0.22), so diagonal limbs swing together like a walking gait.
            double reach = BODY_LAYOUT[i][2] * swing;
            Location loc = base.clone().add(
                    sideX * side + fwdX * reach,
                    height - HELMET_OFFSET,
                    sideZ * side + fwdZ * reach);
            // Every part takes the golem's yaw so the blocks turn with it. Pitch 0 keeps them
            // level.
            loc.setYaw(base.getYaw());
            loc.setPitch(0);
            part.teleport(loc);
        }
    }

    /**
     * Used for beginAbility, for tracking spawned entities and as the owner of every scheduled
     * task.
     */
    private final BlissGemsExpansion plugin;
    /**
     * Built once in the constructor and returned unchanged by getDefinition.
     */
    private final GemDefinition definition;

    public MechaGem(BlissGemsExpansion plugin) {
        this.plugin = plugin;
        // Tier 1 and tier 2 get separate model data and lore, and maxTier caps the gem at 2. The
        // lore text only describes the abilities; the behaviour is in the handler methods below.
        this.definition = new GemDefinition.Builder("mecha")
                .plugin("BlissGemsExpansion")
                .t1CustomModelData(6501)
                .t2CustomModelData(6502)
                .displayName("Mecha")
                .description("Harness the power of ancient machines")
                .color("§c")
                .plugin("BlissGemsExpansion")
                .material(Material.AMETHYST_SHARD)
                .maxTier(2)
                .t1DisplayName("§d§lMECHA GEM")
                .t2DisplayName("§d§lMECHA GEM")
                .t1Lore(Arrays.asList(
                        "§f§lHARNESS THE POWER OF ANCIENT MACHINES",
                        "",
                        "§a🌟 §a§lPASSIVES",
                        "§7- Haste",
                        "",
                        "§d🌟 §d§lPOWERS",
                        "§b§l🦷 EVOKER FANGS",
                        "§7Rings of fangs erupt from the ground",
                        "§8Right Click",
                        "",
                        "§8Upgrade to Tier 2 for Turret,",
                        "§8EMP & Block Golem!"
                ))
                .t2Lore(Arrays.asList(
                        "§f§lHARNESS THE POWER OF ANCIENT MACHINES",
                        "§a§o(Pristine)",
                        "",
                        "§a🌟 §a§lPASSIVES",
                        "§7- Haste",
                        "§7- Resistance",
                        "",
                        "§d🌟 §d§lPOWERS",
                        "§b§l🦷 EVOKER FANGS",
                        "§7Rings of fangs erupt from the ground",
                        "§8Right Click",
                        "",
                        "§b§l🔫 TURRET",
                        "§7Deploy an auto-firing arrow turret",
                        "§8Shift + Right Click",
                        "",
                        "§b§l📡 EMP",
                        "§7A pulse that blinds and cripples",
                        "§8Press F (Swap)",
                        "",
                        "§b§l🤖 BLOCK GOLEM",
                        "§7Assemble a golem to fight for you",
                        "§8Shift + F"
                ))
                .build();
    }

    @Override
    public GemDefinition getDefinition() {
        return definition;
    }

    // --- Primary: Evoker Fangs ---
    @Override
    public void onPrimary(Player player, int tier) {
        // A false result from beginAbility ends the cast before any message or effect.
        if (!plugin.beginAbility(player, "mecha_fangs", 15)) return;
        
        player.sendMessage("§c⚡ §oEvoker Fangs activated!");
        
        // Captured once, so the rings spread around where the player stood at the cast even if
        // they move afterwards.
        final Location center = player.getLocation();
        // Fires every 2 ticks starting now. Radius runs from 1 to 10, giving 10 waves of 4 fangs
        // over about 20 ticks.
        new BukkitRunnable() {
            int radius = 1;
            @Override
            public void run() {
                if (radius > 10) { cancel(); return; }
                // Spawn a ring of fangs
                for (int i = 0; i < 4; i++) {
                    // Four angles at 90 degree steps put the fangs on a cross rather than a full
                    // circle. At radius 3 they land near (3,0), (0,3), (-3,0) and (0,-3).
                    double angle = i * Math.PI / 2;
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;
                    // Drop onto the terrain around the caster's height.
                    Location fangLoc = GemUtils.groundAt(center.clone().add(x, 0, z), center.getY());
                    fangLoc.getWorld().spawn(fangLoc, EvokerFangs.class);
                }
                radius++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // --- Secondary: Turret ---
    @Override
    public void onSecondary(Player player, int tier) {
        if (!plugin.beginAbility(player, "mecha_turret", 30)) return;
        
        player.sendMessage("§c⚡ §oTurret activated!");

        // Spawn the turret in front of the player.
        Location spawnLoc = GemUtils.groundAt(player.getLocation().add(player.getLocation().getDirection().multiply(2)), player.getLocation().getY());
        // The stand is lowered by HELMET_OFFSET so its helmet, the dispenser, sits at about
        // ground level. The later particle and shot offsets add height back on top of this.
        ArmorStand turret = plugin.track(spawnLoc.getWorld().spawn(spawnLoc.subtract(0, HELMET_OFFSET, 0), ArmorStand.class));
        // The stand itself is hidden, has no gravity and is a marker. Only its dispenser helmet is
        // seen as the turret.
        turret.setVisible(false);
        turret.setGravity(false);
        turret.setMarker(true);
        turret.getEquipment().setHelmet(new ItemStack(Material.DISPENSER));

        // Played with player.playSound, so only the caster hears it. spawnLoc is still lowered
        // here because subtract changed it in place.
        player.playSound(spawnLoc, Sound.BLOCK_ANVIL_PLACE, 1f, 1.5f);
        // spawnLoc was lowered by the subtract call above, so adding HELMET_OFFSET here puts the
        // cloud back at ground level.
        player.getWorld().spawnParticle(Particle.CLOUD, spawnLoc.add(0, HELMET_OFFSET, 0), 20, 0.5, 0.5, 0.5, 0.1);

        // Runs every tick. Ticks 0 to 100 do work, and on tick 101, about five seconds, the turret
        // explodes visually and is removed. It also ends early if the stand is no longer valid.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks > 100 || !turret.isValid()) {
                    turret.getWorld().spawnParticle(Particle.EXPLOSION, turret.getLocation().add(0, HELMET_OFFSET, 0), 1);
                    turret.getWorld().playSound(turret.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1f, 1f);
                    turret.remove();
                    cancel();
                    return;
                }

                // Scans only on ticks 0, 10, …, 100, so a turret can fire at most 11 arrows.
                if (ticks % 10 == 0) {
                    // Find target
                    Entity target = null;
                    // Starting at 15 keeps only targets strictly closer than 15 blocks, even
                    // though the 15-block box reaches farther at its corners. The nearest valid
                    // entity wins.
                    double closest = 15.0;
                    for (Entity e : turret.getNearbyEntities(15, 15, 15)) {
                        if (GemUtils.isValidTarget(plugin, player, e)) {
                            double dist = e.getLocation().distance(turret.getLocation());
                            if (dist < closest) {
                                closest = dist;
                                target = e;
                            }
                        }
                    }

                    if (target != null) {
                        // Shoot from the turret's head height at the target's
                        // body centre, and turn the head toward it too.
                        Location shootLoc = turret.getLocation().add(0, 2.0, 0);
                        // Aimed from 2 blocks above the stand, near the helmet, toward 1 block
                        // above the target's feet.
                        Vector dir = target.getLocation().add(0, 1.0, 0).toVector().subtract(shootLoc.toVector()).normalize();
                        // Converts the maths angle to Minecraft yaw. For a direction of (0, 0, 1),
                        // atan2 gives 90°, minus 90 is yaw 0, which faces +Z.
                        float yaw = (float) Math.toDegrees(Math.atan2(dir.getZ(), dir.getX())) - 90;
                        Location newLoc = turret.getLocation();
                        newLoc.setYaw(yaw);
                        turret.teleport(newLoc);

                        Arrow arrow = shootLoc.getWorld().spawn(shootLoc, Arrow.class);
                        // Travels at 2 blocks per tick. The caster is set as shooter, and pickup
                        // is disallowed so the arrows can't be collected.
                        arrow.setVelocity(dir.multiply(2.0));
                        arrow.setShooter(player);
                        arrow.setDamage(4.0);
                        arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);

                        turret.getWorld().playSound(shootLoc, Sound.ENTITY_ARROW_SHOOT, 1f, 0.5f);
                        turret.getWorld().spawnParticle(Particle.SMOKE, shootLoc, 5, 0.1, 0.1, 0.1, 0.05);
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // --- Tertiary: EMP (Blinding Pulse) ---
    @Override
    public void onTertiary(Player player, int tier) {
        // A false result from beginAbility ends the cast before any effect.
        if (!plugin.beginAbility(player, "mecha_emp", 45)) return;
        
        player.sendMessage("§c⚡ §oEMP activated!");
        
        // Fixed at the caster's chest height when cast; the pulse doesn't follow the player.
        final Location center = player.getLocation().add(0, 1, 0);
        player.playSound(center, Sound.ENTITY_ILLUSIONER_PREPARE_BLINDNESS, 2f, 0.5f);
        
        new BukkitRunnable() {
            // Radius grows by 1.5 each tick: 1, 2.5, …, 14.5 over 10 ticks, then 16 exceeds 15 and
            // the task cancels.
            double radius = 1;
            @Override
            public void run() {
                if (radius > 15) { cancel(); return; }
                
                // Visual sphere outline
                for (double theta = 0; theta <= Math.PI / 2; theta += Math.PI / 8) {
                    // Theta only reaches π/2, so y = r·cos(theta) never goes negative and the
                    // outline is a dome above the centre, not a full sphere.
                    for (double phi = 0; phi <= 2 * Math.PI; phi += Math.PI / 8) {
                        double x = radius * Math.sin(theta) * Math.cos(phi);
                        double y = radius * Math.cos(theta);
                        double z = radius * Math.sin(theta) * Math.sin(phi);
                        Location p = center.clone().add(x, y, z);
                        Particle.DustOptions dust = new Particle.DustOptions(Color.AQUA, 1.5f);
                        center.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, dust);
                    }
                }
                
                // Apply effects
                for (Entity e : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
                    if (GemUtils.isValidTarget(plugin, player, e)) {
                        LivingEntity le = (LivingEntity) e;
                        // The blindness check makes each target take the pulse once. Later, larger
                        // shells find it already blind and skip it. An entity that was blind
                        // before the cast is skipped entirely. Slowness amplifier 2 is level III,
                        // and both effects last 100 ticks.
                        if (!le.hasPotionEffect(PotionEffectType.BLINDNESS)) {
                            le.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 0));
                            le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2));
                            le.damage(5.0, player);
                            
                            le.getWorld().playSound(le.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CURE, 1, 2);
                            le.getWorld().spawnParticle(Particle.ENCHANTED_HIT, le.getLocation().add(0, 1, 0), 30, 0.5, 0.5, 0.5, 0.1);
                        }
                    }
                }
                
                radius += 1.5;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // --- Quaternary: Block Golem ---
    // An invisible Iron Golem does the fighting; its body is made of block
    // helmets on marker armor stands that follow it and swing while it walks.
    // It shoots arrows at range and stomps nearby targets up close.
    @Override
    public void onQuaternary(Player player, int tier) {
        // A false result from beginAbility ends the cast before anything spawns.
        if (!plugin.beginAbility(player, "mecha_robot", 90)) return;
        
        player.sendMessage("§c⚡ §lBLOCK GOLEM ASSEMBLED!");
        
        // Summon a real Iron Golem
        Location spawnLoc = player.getLocation().add(player.getLocation().getDirection().multiply(2));
        // The golem is invisible so only the block stands show, and its name tag stays visible
        // above them.
        IronGolem robot = plugin.track(spawnLoc.getWorld().spawn(spawnLoc, IronGolem.class));
        robot.setCustomName("§c§lBlock Golem");
        robot.setCustomNameVisible(true);
        robot.setInvisible(true);
        
        // All three effects last 700 ticks to match the task's lifetime. Amplifier 1 is Speed II,
        // and amplifier 2 gives Strength III and Resistance III.
        robot.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 700, 1));
        robot.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 700, 2));
        robot.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 700, 2));

        // Stands are added in BODY_BLOCKS order, which matches the BODY_LAYOUT rows that
        // animateBody reads by the same index.
        List<ArmorStand> parts = new ArrayList<>();
        for (Material block : BODY_BLOCKS) {
            // Spawned at the golem's spot; the first animateBody call on tick 0 moves each stand
            // into its place.
            ArmorStand part = plugin.track(spawnLoc.getWorld().spawn(spawnLoc, ArmorStand.class));
            part.setInvisible(true);
            part.setInvulnerable(true);
            part.setMarker(true);
            part.setGravity(false);
            part.getEquipment().setHelmet(new ItemStack(block));
            parts.add(part);
        }

        player.getWorld().playSound(spawnLoc, Sound.ENTITY_IRON_GOLEM_REPAIR, 2f, 0.5f);
        player.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, spawnLoc, 1);

        // Runs every tick for up to 700 ticks, or until the golem is no longer valid, for example
        // after it is killed.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // If the golem already died, the explosion is skipped, but the body stands still
                // break apart and are removed.
                if (ticks > 700 || !robot.isValid()) {
                    Location wreck = robot.getLocation();
                    if (robot.isValid()) {
                        robot.getWorld().spawnParticle(Particle.EXPLOSION, wreck, 3, 1, 1, 1);
                        robot.getWorld().playSound(wreck, Sound.ENTITY_GENERIC_EXPLODE, 2f, 1f);
                        robot.remove();
                    }
                    for (ArmorStand part : parts) {
                        if (!part.isValid()) continue;
                        // Adds HELMET_OFFSET back so the debris appears at the block the stand was
                        // wearing, not at the stand's lowered location.
                        part.getWorld().spawnParticle(Particle.BLOCK,
                                part.getLocation().add(0, HELMET_OFFSET, 0), 20, 0.2, 0.2, 0.2, 0.1,
                                Material.IRON_BLOCK.createBlockData());
                        part.remove();
                    }
                    cancel();
                    return;
                }

                // Keep the body parts on the golem
                animateBody(robot, parts, ticks);
                // Ambient iron debris and red dust mark the invisible golem every tick.
                robot.getWorld().spawnParticle(Particle.BLOCK, robot.getLocation().add(0, 1, 0), 10, 0.5, 1, 0.5, 0.1, Material.IRON_BLOCK.createBlockData());
                robot.getWorld().spawnParticle(Particle.DUST, robot.getLocation().add(0, 2.0, 0), 2,
                        0.5, 0.5, 0.5, 0.0, new Particle.DustOptions(Color.RED, 1.5f));

                // Target acquisition (Aggressive)
                if (ticks % 10 == 0) {
                    // Every 10 ticks, picks the nearest entity under 15 blocks, skipping the golem
                    // itself, armor stands such as its own body parts, and spectator or creative
                    // players.
                    LivingEntity bestTarget = null;
                    double closest = 15.0;
                    for (Entity e : robot.getNearbyEntities(15, 15, 15)) {
                        if (GemUtils.isValidTarget(plugin, player, e) && e != robot && !(e instanceof ArmorStand) && !(e instanceof Player p && p.getGameMode() == GameMode.SPECTATOR) && !(e instanceof Player p2 && p2.getGameMode() == GameMode.CREATIVE)) {
                            double dist = e.getLocation().distance(robot.getLocation());
                            if (dist < closest) {
                                closest = dist;
                                bestTarget = (LivingEntity) e;
                            }
                        }
                    }
                    if (bestTarget != null) {
                        // Set only when a candidate exists; otherwise the golem keeps whatever
                        // target it had.
                        robot.setTarget(bestTarget);
                    }
                }

                // Re-acquire a target if the current one is gone or out of range
                LivingEntity target = robot.getTarget();
                // The golem's own AI may pick the owner; that target is dropped and replaced below.
                if (target == player) {
                    // Cleared on the golem too, so the owner stays untargeted even if no
                    // replacement is found this tick.
                    robot.setTarget(null);
                    target = null;
                }
                // Fallback search every tick when there is no target, it died, or it is more than
                // 15 blocks away. The result is only applied to the golem below.
                if (target == null || target.isDead() || target.getLocation().distance(robot.getLocation()) > 15) {
                    LivingEntity bestTarget = null;
                    double closest = 15.0;
                    for (Entity e : robot.getNearbyEntities(15, 15, 15)) {
                        if (GemUtils.isValidTarget(plugin, player, e) && e != robot && !(e instanceof ArmorStand) && !(e instanceof Player p && p.getGameMode() == GameMode.SPECTATOR) && !(e instanceof Player p2 && p2.getGameMode() == GameMode.CREATIVE)) {
                            double dist = e.getLocation().distance(robot.getLocation());
                            if (dist < closest) {
                                closest = dist;
                                bestTarget = (LivingEntity) e;
                            }
                        }
                    }
                    // May be null, in which case this tick does nothing beyond the body animation
                    // and particles.
                    target = bestTarget;
                }

                if (target != null && target != player && !target.isDead()) {
                    robot.setTarget(target);
                    double dist = robot.getLocation().distance(target.getLocation());
                    // Beyond 2.5 blocks, every third tick pushes the golem toward the target.
                    // Closer than that, the golem's own AI handles movement. Example: a target 5
                    // blocks due east gives a push of (0.35, current y, 0).
                    if (dist > 2.5) {
                        if (ticks % 3 == 0) {
                            Vector dir = target.getLocation().toVector().subtract(robot.getLocation().toVector()).normalize().multiply(0.35);
                            // Preserve Y velocity for walking/gravity
                            dir.setY(robot.getVelocity().getY());
                            robot.setVelocity(dir);
                            
                            Location loc = robot.getLocation();
                            // Turns the golem to face its push direction. animateBody reads this
                            // yaw, so the body parts turn with it.
                            loc.setDirection(dir);
                            robot.setRotation(loc.getYaw(), loc.getPitch());
                        }
                    }
                    
                    // Arrow attack logic
                    double dist2 = robot.getLocation().distance(target.getLocation());
                    // Fires every 30 ticks, only when the target is between 3 and 15 blocks away,
                    // exclusive at both ends. The arrow flies at 2.5 blocks per tick from 2 blocks
                    // up toward the target's chest, with the golem as shooter.
                    if (ticks % 30 == 0 && dist2 > 3 && dist2 < 15) {
                        Arrow arrow = robot.getWorld().spawn(robot.getLocation().add(0, 2.0, 0), Arrow.class);
                        arrow.setVelocity(target.getLocation().add(0, 1, 0).toVector().subtract(robot.getLocation().add(0, 2.0, 0).toVector()).normalize().multiply(2.5));
                        arrow.setShooter(robot);
                        robot.getWorld().playSound(robot.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1f, 0.5f);
                        robot.getWorld().spawnParticle(Particle.FLAME, robot.getLocation().add(0, 2.0, 0), 10, 0.2, 0.2, 0.2, 0.1);
                    }

                    // Stomp / AOE attack
                    if (ticks % 20 == 0 && dist2 < 4) {
                        // Every 20 ticks within 4 blocks, hits everything valid in a 4-wide,
                        // 2-tall box: it adds 0.8 upward velocity and deals 8 damage credited to
                        // the golem. On ticks that are multiples of 60 at a range of 3 to 4
                        // blocks, both the arrow and the stomp fire.
                        robot.getWorld().playSound(robot.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1f, 0.5f);
                        for (Entity e : robot.getNearbyEntities(4, 2, 4)) {
                            if (GemUtils.isValidTarget(plugin, player, e) && e != robot) {
                                e.setVelocity(e.getVelocity().add(new Vector(0, 0.8, 0)));
                                ((LivingEntity)e).damage(8.0, robot);
                            }
                        }
                        // Burst of ground particles around the stomp
                        for (int i = 0; i < 20; i++) {
                            // Twenty random points in a 6 by 6 square around the golem. Each shows
                            // particles of the block beneath it, so the debris matches the ground.
                            Location pLoc = robot.getLocation().add(Math.random() * 6 - 3, 0, Math.random() * 6 - 3);
                            robot.getWorld().spawnParticle(Particle.BLOCK, pLoc, 10, 0.2, 0.2, 0.2, 0.1, pLoc.getBlock().getRelative(BlockFace.DOWN).getBlockData());
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public void applyPassives(Player player, int tier) {
        player.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 60, 1, false, false, true), true);
        if (tier == 2) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 60, 0, false, false, true), true);
        }
    }

}

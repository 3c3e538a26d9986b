/*
 * Builds the Illusion gem's item definition and implements its four abilities and tier-based
 * passives for the gem API. Shadow Clones and Dark Room gate themselves with plugin.beginAbility.
 * Switch and Paranoia check plugin.canStart first and call applyCooldown only once a target is
 * found, so a miss costs no cooldown. Each timed effect is a BukkitRunnable scheduled on the
 * plugin that counts its own ticks and cancels itself, and each clone armor stand passes through
 * plugin.track when it is spawned.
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
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Implements both handler interfaces, so one instance supplies the definition, the four ability
 * callbacks and the passive refresh.
 */
public class IllusionGem implements GemAbilityHandler, GemPassiveHandler {

    private final BlissGemsExpansion plugin;
    private final GemDefinition definition;

    public IllusionGem(BlissGemsExpansion plugin) {
        this.plugin = plugin;
        // Built once per instance and returned unchanged by getDefinition, with tier 1 and tier 2
        // told apart by custom model data 6401 and 6402 and capped at maxTier 2.
        this.definition = new GemDefinition.Builder("illusion")
            .plugin("BlissGemsExpansion")
            .t1CustomModelData(6401)
            .t2CustomModelData(6402)
            .displayName("Illusion")
            .description("Deceive and confuse your enemies")
            .color("§5")
            .plugin("BlissGemsExpansion")
            .material(Material.AMETHYST_SHARD)
            .maxTier(2)
            .t1DisplayName("§d§lILLUSION GEM")
            .t2DisplayName("§d§lILLUSION GEM")
            .t1Lore(Arrays.asList(
                "§f§lDECEIVE AND CONFUSE YOUR ENEMIES",
                "",
                "§a🌟 §a§lPASSIVES",
                "§7- Invisibility",
                "",
                "§d🌟 §d§lPOWERS",
                "§b§l👥 SHADOW CLONES",
                "§7Clones hunt your foes and detonate",
                "§8Right Click",
                "",
                "§8Upgrade to Tier 2 for Switch,",
                "§8Dark Room & Paranoia!"
            ))
            .t2Lore(Arrays.asList(
                "§f§lDECEIVE AND CONFUSE YOUR ENEMIES",
                "§a§o(Pristine)",
                "",
                "§a🌟 §a§lPASSIVES",
                "§7- Invisibility",
                "§7- Night Vision",
                "",
                "§d🌟 §d§lPOWERS",
                "§b§l👥 SHADOW CLONES",
                "§7Clones hunt your foes and detonate",
                "§8Right Click",
                "",
                "§b§l🔄 SWITCH",
                "§7Trade places with your target",
                "§8Shift + Right Click",
                "",
                "§b§l🕶 DARK ROOM",
                "§7Drown the area in blinding darkness",
                "§8Press F (Swap)",
                "",
                "§b§l👁 PARANOIA",
                "§7Haunt one victim with phantom sights",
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
        // Tier 1: Shadow Clones
        if (!plugin.beginAbility(player, "illusion_clones", 30)) return;

        player.sendMessage("§5⚡ §oShadow Clones activated!");
        player.playSound(player.getLocation(), Sound.ENTITY_ILLUSIONER_PREPARE_MIRROR, 1f, 0.5f);

        // One head item, set to the caster's skin, is shared as the helmet of all three clones; if
        // the meta is null the clones wear a plain player head.
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta != null) {
            meta.setOwningPlayer(player);
            head.setItemMeta(meta);
        }

        final List<ArmorStand> clones = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each offset is Math.random() * 6 - 3, in [-3, 3) on X and Z; a random value of 0.25
            // gives -1.5. groundAt then places the spot using the player's Y as reference.
            Location l = GemUtils.groundAt(player.getLocation().add((Math.random() * 6) - 3, 0, (Math.random() * 6) - 3), player.getLocation().getY());
            // The stand returned by track is the one configured and stored, so later removal acts
            // on the tracked entity.
            ArmorStand s = plugin.track(l.getWorld().spawn(l, ArmorStand.class));
            s.setArms(true);
            s.setBasePlate(false);
            s.setInvulnerable(true);
            s.getEquipment().setHelmet(head);
            s.getEquipment().setChestplate(new ItemStack(Material.NETHERITE_CHESTPLATE));
            s.getWorld().spawnParticle(Particle.PORTAL, s.getLocation().add(0, 1, 0), 100, 1, 1, 1, 0.1);
            clones.add(s);
        }

        // Runs every tick from the first tick. Ticks 0 through 100 hunt, and on tick 101 the
        // leftovers are removed, about 5 seconds at 20 ticks per second.
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (ticks > 100) { // 5 seconds max
                    // Clones that already detonated were removed and fail isValid, so only
                    // survivors get the sonic boom.
                    for (ArmorStand s : clones) {
                        if (s.isValid()) {
                            s.getWorld().spawnParticle(Particle.SONIC_BOOM, s.getLocation().add(0, 1, 0), 1);
                            s.remove();
                        }
                    }
                    cancel();
                    return;
                }

                for (ArmorStand s : clones) {
                    if (!s.isValid()) continue;
                    
                    s.getWorld().spawnParticle(Particle.SMOKE, s.getLocation().add(0, 1, 0), 5, 0.2, 0.5, 0.2, 0.05);
                    
                    // Find nearest target
                    LivingEntity target = null;
                    // Starting at 15 means only entities strictly closer than 15 blocks qualify.
                    // Corners of the 15-block search box can lie farther than that and are
                    // dropped.
                    double closest = 15.0;
                    for (Entity e : s.getNearbyEntities(15, 15, 15)) {
                        if (GemUtils.isValidTarget(plugin, player, e)) {
                            double dist = e.getLocation().distance(s.getLocation());
                            if (dist < closest) {
                                closest = dist;
                                // This cast requires isValidTarget to accept only living entities.
                                target = (LivingEntity) e;
                            }
                        }
                    }

                    if (target != null) {
                        // The step is normalized and scaled to 0.4 blocks, so a clone closes about
                        // 8 blocks per second.
                        Vector dir = target.getLocation().toVector().subtract(s.getLocation().toVector()).normalize().multiply(0.4);
                        Location nextLoc = GemUtils.groundAt(s.getLocation().add(dir), s.getLocation().getY());
                        // Yaw comes from atan2(-x, z): a step of (0, 0, 0.4) gives 0 degrees, and
                        // (-0.4, 0, 0) gives 90 degrees.
                        nextLoc.setYaw((float) Math.toDegrees(Math.atan2(-dir.getX(), dir.getZ())));
                        s.teleport(nextLoc);

                        // Explode if close
                        if (closest < 2.0) {
                            s.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, s.getLocation().add(0, 1, 0), 1);
                            s.getWorld().playSound(s.getLocation(), Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 1f, 1.5f);
                            target.damage(6.0, player);
                            target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 60, 1));
                            s.remove();
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public void onSecondary(Player player, int tier) {
        // Only checks readiness. The cooldown is set below once findTarget returns a target within
        // 20 blocks.
        if (!plugin.canStart(player, "illusion_switch")) return;

        LivingEntity target = GemUtils.findTarget(plugin, player, 20);
        if (target != null) {
            plugin.applyCooldown(player, "illusion_switch", 20);
            player.sendMessage("§5⚡ §oSwitch activated!");
            // Both locations are read before either teleport, so the swap uses the original
            // positions rather than the player's new one.
            Location pLoc = player.getLocation();
            Location tLoc = target.getLocation();
            
            player.getWorld().spawnParticle(Particle.REVERSE_PORTAL, pLoc.clone().add(0, 1, 0), 100, 0.5, 1, 0.5, 0.1);
            target.getWorld().spawnParticle(Particle.REVERSE_PORTAL, tLoc.clone().add(0, 1, 0), 100, 0.5, 1, 0.5, 0.1);
            player.playSound(pLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 0.5f);
            
            player.teleport(tLoc);
            target.teleport(pLoc);
            // The swapped target gets Nausea II for 8 seconds and Slowness III for 5 seconds.
            target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 160, 1));
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2));
            player.playSound(tLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 0.5f);
        }
    }

    @Override
    public void onTertiary(Player player, int tier) {
        if (!plugin.beginAbility(player, "illusion_blind", 30)) return;
        
        player.sendMessage("§5⚡ §oDark Room activated!");
        player.playSound(player.getLocation(), Sound.AMBIENT_CAVE, 2f, 0.5f);
        // Every valid target in the 12-block box gets its own 7-second Blindness, Slowness III and
        // Darkness, plus its own visual runnable.
        for (Entity e : player.getNearbyEntities(12, 12, 12)) {
            if (GemUtils.isValidTarget(plugin, player, e)) {
                LivingEntity le = (LivingEntity) e;
                le.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 140, 0));
                le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 140, 2));
                le.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 140, 0));
                
                // Fires every 5 ticks and adds 5 to ticks, so the count tracks game ticks. It runs
                // at 0, 5, …, 140 (29 times), plays the swoop at multiples of 20 (8 times), and
                // stops early if the entity dies.
                new BukkitRunnable() {
                    int ticks = 0;
                    @Override
                    public void run() {
                        if (ticks > 140 || le.isDead()) {
                            cancel();
                            return;
                        }
                        le.getWorld().spawnParticle(Particle.SQUID_INK, le.getLocation().add(0, 1, 0), 60, 1.5, 1.5, 1.5, 0);
                        if (ticks % 20 == 0) {
                            le.getWorld().playSound(le.getLocation(), Sound.ENTITY_PHANTOM_SWOOP, 1f, 0.5f);
                        }
                        ticks += 5;
                    }
                }.runTaskTimer(plugin, 0L, 5L);
            }
        }
    }

    @Override
    public void onQuaternary(Player player, int tier) {
        if (!plugin.canStart(player, "illusion_paranoia")) return;
        
        LivingEntity target = GemUtils.findTarget(plugin, player, 20);
        if (target != null) {
            // Paranoia's cooldown of 45 is applied only after a target is locked.
            plugin.applyCooldown(player, "illusion_paranoia", 45);
            player.sendMessage("§5⚡ §oParanoia activated!");
            
            target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 0));
            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_WARDEN_EMERGE, 2f, 0.5f);

            new BukkitRunnable() {
                int ticks = 0;
                @Override
                public void run() {
                    if (ticks > 100 || target.isDead()) {
                        cancel();
                        return;
                    }
                    // The offsets are [-4, 4) on X and Z and [0, 4) upward, so souls appear around
                    // and above the victim rather than below.
                    Location rLoc = target.getLocation().add((Math.random() * 8) - 4, Math.random() * 4, (Math.random() * 8) - 4);
                    target.getWorld().spawnParticle(Particle.SOUL, rLoc, 10, 0.5, 0.5, 0.5, 0.1);
                    // Runs on ticks 0 to 100, so the vex sound plays 11 times with a pitch in
                    // [0.5, 1.0).
                    if (ticks % 10 == 0) {
                        target.getWorld().playSound(rLoc, Sound.ENTITY_VEX_AMBIENT, 1f, (float)(Math.random() * 0.5 + 0.5));
                    }
                    ticks++;
                }
            }.runTaskTimer(plugin, 0L, 1L);
        }
    }

    @Override
    public void applyPassives(Player player, int tier) {
        // The true argument forces this effect over any existing one. Lasting only 60 ticks,
        // invisibility stays up only while applyPassives is called again within 3 seconds.
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 60, 0, false, false, true), true);
        // Night vision, at 300 ticks, is granted only when tier is exactly 2.
        if (tier == 2) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 300, 0, false, false, true), true);
        }
    }
}

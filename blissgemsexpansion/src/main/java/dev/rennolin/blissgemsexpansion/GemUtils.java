package dev.rennolin.blissgemsexpansion;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Shared targeting and particle helpers for the expansion's gems.
 */
public final class GemUtils {

    private GemUtils() {}

    /**
     * Is {@code e} a living thing {@code owner} is allowed to hurt right now?
     *
     * <p>Rejects non-living entities and {@link ArmorStand}s, the owner itself,
     * {@link GameMode#SPECTATOR}/{@link GameMode#CREATIVE} players, and players the
     * owner trusts.
     */
    public static boolean isValidTarget(BlissGemsExpansion plugin, Player owner, Entity e) {
        // Armor stands count as LivingEntity in Bukkit, so they need their own check or every
        // hologram and echo stand would be hit.
        if (!(e instanceof LivingEntity) || e instanceof ArmorStand) return false;
        if (e.equals(owner)) return false;

        if (e instanceof Player target) {
            GameMode mode = target.getGameMode();
            if (mode == GameMode.SPECTATOR || mode == GameMode.CREATIVE) return false;
            // Trust is checked only for players; mobs never reach this call.
            if (plugin.getBlissGemsAPI().getTrustedPlayersManager().isTrusted(owner, target)) return false;
        }

        return true;
    }

    /**
     * The nearest {@link #isValidTarget valid} entity {@code owner} is actually looking
     * at: within {@code range}, inside a narrow cone around the look direction, and with
     * a clear line of sight.
     */
    public static LivingEntity findTarget(BlissGemsExpansion plugin, Player owner, int range) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        Vector look = owner.getLocation().getDirection();

        for (Entity e : owner.getNearbyEntities(range, range, range)) {
            if (!isValidTarget(plugin, owner, e)) continue;
            // Line of sight is tested before the cone check, so a target behind a wall is skipped
            // even when it sits dead centre of the view.
            if (!owner.hasLineOfSight(e)) continue;
            Vector toEntity = e.getLocation().toVector()
                    .subtract(owner.getLocation().toVector());
            // An entity standing at the owner's own position has no usable direction, and
            // normalising a near-zero vector would give NaN angles.
            if (toEntity.lengthSquared() < 0.01) continue;
            // The angle is in radians, so 0.3 rad is about 17 degrees either side of the look
            // vector.
            if (look.angle(toEntity.normalize()) > 0.3) continue; // ~17 degree cone
            // Distance is compared squared because only the ordering matters.
            double dist = e.getLocation().distanceSquared(owner.getLocation());
            if (dist < bestDist) {
                bestDist = dist;
                best = (LivingEntity) e;
            }
        }

        return best;
    }

    /**
     * Settles a location down onto the first solid block at or below {@code fromY + 2},
     * probing at most 32 blocks; falls back to {@code fromY} if none is found.
     */
    public static Location groundAt(Location loc, double fromY) {
        Location probe = loc.clone();
        // Probing starts two blocks above fromY, so a caster standing in a one-block dip still
        // lands on the floor under them.
        probe.setY(fromY + 2);
        int min = loc.getWorld().getMinHeight();
        // The loop stops at the world's min height as well as after 32 steps, so it never probes
        // below the void.
        for (int i = 0; i < 32 && probe.getY() > min; i++) {
            if (probe.getBlock().getType().isSolid()) {
                // This returns the space just above the solid block, where an entity can stand.
                return probe.add(0, 1, 0);
            }
            probe.subtract(0, 1, 0);
        }
        Location fallback = loc.clone();
        fallback.setY(fromY);
        return fallback;
    }

    /**
     * One frame of a hemispherical dome: two opposite meridian arcs drawn with
     * {@code shell}, plus a floor ring drawn with {@code base}. The meridians rotate
     * with {@code ticks}, so calling this every tick makes the dome spin.
     */
    public static void drawDome(Location centre, double radius, int ticks,
                                Particle.DustOptions shell, Particle.DustOptions base) {
        // two arcs of the dome, from the rim (theta=0) up to the top (theta=90 degrees)
        for (int meridian = 0; meridian < 2; meridian++) {
            // At 0.08 rad per tick one full turn takes about 79 ticks; adding PI puts the second
            // meridian directly opposite the first.
            double phi = (ticks * 0.08 + meridian * Math.PI) % (Math.PI * 2);
            // Steps of PI/24 give 13 points per arc, including both the rim and the top.
            for (double theta = 0; theta <= Math.PI / 2; theta += Math.PI / 24) {
                double y = Math.sin(theta) * radius;
                double r = Math.cos(theta) * radius;
                Location p = centre.clone().add(Math.cos(phi) * r, y, Math.sin(phi) * r);
                p.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, shell);
            }
        }
        // floor ring, drawn in the second colour
        for (double a = 0; a < Math.PI * 2; a += Math.PI / 24) {
            // The ring is raised 0.2 blocks so the particles are not buried in the floor.
            Location p = centre.clone().add(Math.cos(a) * radius, 0.2, Math.sin(a) * radius);
            p.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, base);
        }
    }
}

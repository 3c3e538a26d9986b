/*
 * Checks the mecha gem's fangs, turret, EMP and block golem, plus its passives, on a test server
 * where alice stands at x 0.5, z 0.5 facing +Z. Tests spawn mobs at fixed offsets, trigger a slot,
 * advance ticks and then inspect the world's entities through the local all helper. From those
 * entities they read counts, helmets, shooters, targets, velocities, health and zero-based potion
 * amplifiers.
 */
package dev.rennolin.blissgemsexpansion.gems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennolin.blissgemsexpansion.ServerFixture;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class MechaGemTest extends ServerFixture {

    /**
     * Collects every entity in the test world that has the given type, cast to it, so tests can
     * count and inspect arrows, fangs, stands and golems; it reads the world's full entity list,
     * not only tagged entities.
     */
    private <T extends Entity> List<T> all(Class<T> type) {
        return world.getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void evokerFangsMakeACrossOutToTen() {
        use(alice, "mecha", 1, "primary");
        tick(20);
        List<EvokerFangs> fangs = all(EvokerFangs.class);
        // Forty fangs make four arms of ten, one fang per block out to distance 10.
        assertEquals(40, fangs.size());
        double far = fangs.stream().mapToDouble(f -> f.getLocation().distance(alice.getLocation())).max().orElse(0);
        assertEquals(10.0, far, 1e-9);
        // Every fang sits at y 64 on one of the two lines x = 0.5 or z = 0.5 through alice, which
        // is what makes the pattern a cross.
        assertTrue(fangs.stream().allMatch(f -> f.getLocation().getY() == 64
                && Math.min(Math.abs(f.getLocation().getX() - 0.5), Math.abs(f.getLocation().getZ() - 0.5)) < 1e-9));
        assertTrue(lastMessage(alice).contains("Evoker Fangs activated!"));
    }

    @Test
    void turretShootsTheNearestFoeThenBreaks() {
        // near is sqrt(16 + 4), about 4.5 blocks away and mostly along +X, while far is 12 blocks
        // away, so the turret must pick near.
        mob("near", 4.5, 64, 2.5);
        mob("far", 0.5, 64, 12.5);
        use(alice, "mecha", 2, "secondary");
        assertEquals(1, tagged(ArmorStand.class));
        ArmorStand turret = all(ArmorStand.class).get(0);
        assertEquals(Material.DISPENSER, turret.getEquipment().getHelmet().getType());
        tick(1);
        List<Arrow> arrows = all(Arrow.class);
        assertEquals(1, arrows.size());
        Arrow arrow = arrows.get(0);
        assertSame(alice, arrow.getShooter());
        assertEquals(4.0, arrow.getDamage());
        assertTrue(arrow.getVelocity().getX() > 1.5, "aimed at the near mob to the +X side");
        tick(10);
        // A second arrow 10 ticks after the first, with the first still in the world, shows the
        // turret fires every 10 ticks.
        assertEquals(2, all(Arrow.class).size());
        // By 106 ticks after placement the turret stand has been removed.
        tick(95);
        assertEquals(0, tagged(ArmorStand.class));
    }

    @Test
    void empBlindsSlowsAndHitsOnce() {
        Mob mob = mob("m", 0.5, 64, 5.5);
        use(alice, "mecha", 2, "tertiary");
        tick(15);
        // The single hit takes 5 from 20; health is still 15 at tick 15, which shows the EMP lands
        // only once.
        assertEquals(15.0, mob.getHealth());
        assertEquals(0, mob.getPotionEffect(PotionEffectType.BLINDNESS).getAmplifier());
        assertEquals(2, mob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertFalse(alice.hasPotionEffect(PotionEffectType.BLINDNESS));
    }

    @Test
    void blockGolemAssemblesChasesAndShoots() {
        Mob mob = mob("m", 0.5, 64, 10.5);
        use(alice, "mecha", 2, "quaternary");
        assertEquals(1, tagged(IronGolem.class));
        // One golem is joined by six armor stands, four of them wearing iron blocks as helmets.
        assertEquals(6, tagged(ArmorStand.class));
        IronGolem golem = all(IronGolem.class).get(0);
        assertTrue(golem.isInvisible());
        assertEquals(4, all(ArmorStand.class).stream()
                .filter(s -> s.getEquipment().getHelmet().getType() == Material.IRON_BLOCK).count());
        tick(1);
        assertSame(mob, golem.getTarget());
        // The mob is 10 blocks along +Z, so walking toward it gives a positive Z velocity on the
        // first tick.
        assertTrue(golem.getVelocity().getZ() > 0.1, "walks toward the mob");
        List<Arrow> arrows = all(Arrow.class);
        assertEquals(1, arrows.size());
        assertSame(golem, arrows.get(0).getShooter());
        // head stand sits 0.65 above the golem's feet
        assertTrue(all(ArmorStand.class).stream()
                .anyMatch(s -> Math.abs(s.getLocation().getY() - golem.getLocation().getY() - 0.65) < 1e-9));
    }

    @Test
    void blockGolemDropsItsOwnerAsTarget() {
        use(alice, "mecha", 2, "quaternary");
        IronGolem golem = all(IronGolem.class).get(0);
        // as the golem's own AI does after its owner hits it
        golem.setTarget(alice);
        tick(1);
        assertNull(golem.getTarget());
    }

    @Test
    void blockGolemStompsCloseFoesForEight() {
        Mob mob = mob("m", 0.5, 64, 5.5);
        use(alice, "mecha", 2, "quaternary");
        tick(1);
        // The mob 5 blocks away loses 8 of its 20 health and is thrown upward, while alice keeps
        // full health.
        assertEquals(12.0, mob.getHealth());
        assertTrue(mob.getVelocity().getY() > 0.5);
        assertEquals(20.0, alice.getHealth());
    }

    @Test
    void passivesGiveHasteAndAtTierTwoResistance() {
        Player bob = join("bob", 40.5, 64, 0.5);
        gems.giveGem(alice, "mecha", 1, true);
        gems.giveGem(bob, "mecha", 2, true);
        tick(20);
        assertEquals(1, alice.getPotionEffect(PotionEffectType.HASTE).getAmplifier());
        assertFalse(alice.hasPotionEffect(PotionEffectType.RESISTANCE));
        assertEquals(1, bob.getPotionEffect(PotionEffectType.HASTE).getAmplifier());
        assertEquals(0, bob.getPotionEffect(PotionEffectType.RESISTANCE).getAmplifier());
    }

    @Test
    void turretIgnoresFoesFifteenOrMoreAway() {
        // The mob is 17 blocks away, beyond the fifteen-block reach the test name gives, so 30
        // ticks pass without any arrow.
        mob("far", 0.5, 64, 17.5);
        use(alice, "mecha", 2, "secondary");
        tick(30);
        assertTrue(all(Arrow.class).isEmpty());
    }
}

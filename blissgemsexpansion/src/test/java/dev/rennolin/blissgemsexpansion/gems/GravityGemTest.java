/*
 * These tests check the gravity abilities, which slam, lift, pull and flip the mobs alice targets,
 * and the gravity passives. The floating helper spawns mobs at y 66 with gravity off, so a later
 * fall shows an ability has let go of them. Jump strength and levitation are checked at set ticks
 * to pin when each effect starts and ends.
 */
package dev.rennolin.blissgemsexpansion.gems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennolin.blissgemsexpansion.ServerFixture;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class GravityGemTest extends ServerFixture {

    /** A mob held in the air at y 66, so only the ability moves it. */
    private Mob floating(double x, double z) {
        Mob mob = mob("f", x, 66, z);
        mob.setGravity(false);
        return mob;
    }

    @Test
    void crushSlamsDamagesAndPins() {
        Mob mob = mob("m", 0.5, 64, 10.5);
        use(alice, "gravity", 1, "primary");
        assertTrue(cooling("gravity_crush"));
        // Crush acts at once on the mob 10 ahead: 6 damage, y velocity -2.2, slowness 3, and jump
        // strength set to 0 with no jump boost effect.
        assertEquals(14.0, mob.getHealth(), 1e-9);
        assertEquals(-2.2, mob.getVelocity().getY(), 1e-9);
        assertEquals(3, mob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertFalse(mob.hasPotionEffect(PotionEffectType.JUMP_BOOST));
        assertEquals(0.0, mob.getAttribute(Attribute.JUMP_STRENGTH).getValue());
        tick(82);
        // Jump strength is back to 0.42 by tick 82.
        assertEquals(0.42, mob.getAttribute(Attribute.JUMP_STRENGTH).getValue());
    }

    @Test
    void crushWithNoTargetStartsNoCooldown() {
        use(alice, "gravity", 1, "primary");
        // With no mob ahead, only the message is sent and no cooldown starts.
        assertEquals("§d⬇ §oNo one in your sights to crush.", lastMessage(alice));
        assertFalse(cooling("gravity_crush"));
    }

    @Test
    void levitateLiftsThenDropsAtTickFifty() {
        Mob mob = floating(0.5, 10.5);
        use(alice, "gravity", 2, "secondary");
        assertTrue(cooling("gravity_levitate"));
        tick(45);
        assertEquals(6, mob.getPotionEffect(PotionEffectType.LEVITATION).getAmplifier());
        // At tick 45 the mob has levitation at amplifier 6 but is still at y 66.
        assertEquals(66.0, mob.getLocation().getY(), 1e-9);
        tick(10);
        assertFalse(mob.hasPotionEffect(PotionEffectType.LEVITATION));
        // By tick 55 the levitation is gone and the mob has dropped below 66.
        assertTrue(mob.getLocation().getY() < 66.0, "dropped");
    }

    @Test
    void singularityPullsThenCollapsesOutward() {
        Mob mob = mob("m", 3.5, 64, 12.5);
        use(alice, "gravity", 2, "tertiary");
        assertTrue(cooling("gravity_singularity"));
        tick(10);
        assertTrue(mob.getLocation().getX() < 3.5, "pulled toward the centre 12 ahead");
        assertEquals(20.0, mob.getHealth(), 1e-9);
        tick(92);
        // By tick 102 the collapse has dealt 12 damage and launched the mob upward faster than
        // 0.5.
        assertEquals(8.0, mob.getHealth(), 1e-9);
        assertTrue(mob.getVelocity().getY() > 0.5, "launched");
    }

    @Test
    void inversionLevitatesFoesAndDropsThemAtTheEnd() {
        Mob mob = floating(5.5, 0.5);
        use(alice, "gravity", 2, "quaternary");
        assertTrue(cooling("gravity_inversion"));
        tick(30);
        // The mob 5 away has levitation at amplifier 2 at tick 30; by tick 165 it has lost it and
        // fallen.
        assertEquals(2, mob.getPotionEffect(PotionEffectType.LEVITATION).getAmplifier());
        tick(135);
        assertFalse(mob.hasPotionEffect(PotionEffectType.LEVITATION));
        assertTrue(mob.getLocation().getY() < 66.0, "dropped");
    }

    @Test
    void inversionDropsAFoeThatLeftTheDome() {
        Mob mob = floating(5.5, 0.5);
        use(alice, "gravity", 2, "quaternary");
        tick(150);
        // Teleporting the mob 40 away at tick 150 takes it out of the dome, and it still loses
        // levitation and drops by tick 165.
        mob.teleport(new Location(world, 40.5, 66, 0.5));
        tick(15);
        assertFalse(mob.hasPotionEffect(PotionEffectType.LEVITATION));
        assertTrue(mob.getLocation().getY() < 66.0, "dropped");
    }

    @Test
    void passivesGiveJumpBoostAndAtTierTwoSlowNearbyFoes() {
        Mob near1 = mob("a", 2.5, 64, 0.5);
        // Bob is 40 blocks from alice, so each player's tier 2 slowing can only reach the mob 2
        // blocks from that player.
        Player bob = join("bob", 40.5, 64, 0.5);
        Mob near2 = mob("b", 42.5, 64, 0.5);
        gems.giveGem(alice, "gravity", 1, true);
        gems.giveGem(bob, "gravity", 2, true);
        tick(20);
        assertEquals(1, alice.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier());
        assertEquals(1, bob.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier());
        assertNull(near1.getPotionEffect(PotionEffectType.SLOWNESS));
        // Both tiers give jump boost at amplifier 1, but only bob's tier 2 slows the mob near him,
        // at amplifier 0.
        assertEquals(0, near2.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
    }
}

/*
 * Checks the storm gem's chain lightning, static field, downburst and thunderdome, plus its
 * storm-dependent passives, with alice at x 0.5, z 0.5 facing +Z. Tests line mobs or players up at
 * fixed offsets, trigger a slot and advance ticks. They then compare health, velocities,
 * zero-based potion amplifiers, cooldown flags and the world's lightning count against worked
 * values.
 */
package dev.rennolin.blissgemsexpansion.gems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennolin.blissgemsexpansion.ServerFixture;

import org.bukkit.Location;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class StormGemTest extends ServerFixture {

    @Test
    void chainLightningHitsFiveFoesFallingByAQuarter() {
        Mob[] line = new Mob[6];
        for (int i = 0; i < 6; i++) {
            // Six mobs stand 4 blocks apart along +Z with the first 5 blocks ahead, so each mob is
            // within reach of the one before it.
            line[i] = mob("m" + i, 0.5, 64, 5.5 + 4 * i);
        }
        use(alice, "storm", 1, "primary");
        assertTrue(lastMessage(alice).contains("Chain Lightning activated!"));
        assertTrue(cooling("storm_chain"));
        tick(20);
        // Each link deals three quarters of the one before: 8, 6, 4.5, 3.375 and 2.53125 off 20.
        // The sixth mob is spared because the chain stops after five links.
        double[] left = {12, 14, 15.5, 16.625, 17.46875, 20};
        for (int i = 0; i < 6; i++) {
            assertEquals(left[i], line[i].getHealth(), 1e-9, "link " + i);
        }
        assertEquals(1, line[0].getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        // One lightning strike per link gives five strikes.
        assertEquals(5, world.getLightningCount());
    }

    @Test
    void staticFieldShocksEachSecondAndSpeedsTheCaster() {
        Mob near = mob("near", 2.5, 64, 0.5);
        Mob far = mob("far", 6.5, 64, 0.5);
        use(alice, "storm", 2, "secondary");
        assertTrue(cooling("storm_static"));
        tick(21);
        // near, 2 blocks away, takes two shocks of 2 within 21 ticks, while far, 6 blocks away, is
        // outside the field.
        assertEquals(16, near.getHealth(), 1e-9);
        assertEquals(0, near.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertEquals(20, far.getHealth(), 1e-9);
        assertEquals(0, alice.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
    }

    @Test
    void downburstDamagesAndLaunchesOutward() {
        Mob east = mob("east", 4.5, 64, 0.5);
        Mob away = mob("away", 10.5, 64, 0.5);
        use(alice, "storm", 2, "tertiary");
        // east, 4 blocks off, takes 5 and is thrown outward at 1.6 along +X and up at 0.9; away,
        // 10 blocks off, is untouched, and one lightning bolt falls.
        assertEquals(15, east.getHealth(), 1e-9);
        Vector v = east.getVelocity();
        assertEquals(1.6, v.getX(), 1e-9);
        assertEquals(0.9, v.getY(), 1e-9);
        assertEquals(20, away.getHealth(), 1e-9);
        assertEquals(1, world.getLightningCount());
    }

    @Test
    void thunderdomeStrikesAFoeInsideEverySecond() {
        Mob inside = mob("inside", 6.5, 64, 6.5);
        use(alice, "storm", 2, "quaternary");
        tick(21);
        // inside, about 8.5 blocks off on the diagonal, is struck twice in 21 ticks for 6 each,
        // leaving 8, with one bolt per strike.
        assertEquals(8, inside.getHealth(), 1e-9);
        assertEquals(2, world.getLightningCount());
        assertEquals(1, inside.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
    }

    @Test
    void passivesGiveSpeedAndStrengthInAStormAtTierTwo() {
        world.setStorm(true);
        gems.giveGem(alice, "storm", 2, true);
        tick(20);
        assertEquals(0, alice.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        assertEquals(0, alice.getPotionEffect(PotionEffectType.STRENGTH).getAmplifier());
    }

    @Test
    void stormBornNeedsTierTwoAndAStorm() {
        world.setStorm(true);
        gems.giveGem(alice, "storm", 1, true);
        tick(20);
        assertTrue(alice.hasPotionEffect(PotionEffectType.SPEED));
        assertFalse(alice.hasPotionEffect(PotionEffectType.STRENGTH));
        // Tier 1 in a storm gives speed but no strength, and tier 2 with the storm cleared gives
        // no strength either, so strength needs both.
        world.setStorm(false);
        gems.giveGem(alice, "storm", 2, true);
        tick(20);
        assertFalse(alice.hasPotionEffect(PotionEffectType.STRENGTH));
    }

    @Test
    void chainLightningWithNoTargetStartsNoCooldown() {
        use(alice, "storm", 1, "primary");
        assertTrue(lastMessage(alice).contains("No one in your sights to strike."));
        assertFalse(cooling("storm_chain"));
    }

    @Test
    void chainSkipsATrustedPlayerAndEndsWhenNoFoeIsWithinSix() {
        Mob first = mob("first", 0.5, 64, 5.5);
        Player bob = join("bob", 0.5, 64, 8.5);
        gems.getApi().getTrustedPlayersManager().trust(alice, bob);
        // bob, 3 blocks beyond the first mob, is trusted and skipped, and beyond lies 7 from the
        // first mob, past six. The chain therefore ends after one link: first loses 8 and the
        // others keep 20.
        Mob beyond = mob("beyond", 0.5, 64, 12.5);
        use(alice, "storm", 1, "primary");
        tick(20);
        assertEquals(12, first.getHealth(), 1e-9);
        assertEquals(20, bob.getHealth(), 1e-9);
        assertEquals(20, beyond.getHealth(), 1e-9);
    }

    @Test
    void downburstThrowsAFoeOnTheCentreStraightUp() {
        Mob under = mob("under", 0.5, 64, 0.5);
        use(alice, "storm", 2, "tertiary");
        assertEquals(15, under.getHealth(), 1e-9);
        // With no horizontal offset from the centre, the mob is thrown straight up at 1.0 with no
        // X push.
        assertEquals(1.0, under.getVelocity().getY(), 1e-9);
        assertEquals(0, under.getVelocity().getX(), 1e-9);
    }

    @Test
    void staticFieldFollowsTheCasterButThunderdomeStaysPut() {
        Mob old = mob("old", 2.5, 64, 0.5);
        Mob fresh = mob("fresh", 52.5, 64, 50.5);
        use(alice, "storm", 2, "secondary");
        use(alice, "storm", 2, "quaternary");
        tick(1);
        // Both fields start around alice's first spot, and moving her about 70 blocks away shows
        // which one follows her.
        alice.teleport(new Location(world, 50.5, 64, 50.5));
        tick(20);
        // fresh, 2 blocks from alice's new spot, takes one static shock of 2, so the static field
        // moved with her while the thunderdome stayed behind.
        assertEquals(18, fresh.getHealth(), 1e-9);
        // old: static field at tick 1, thunderdome at ticks 1 and 21
        assertEquals(20 - 2 - 6 - 6, old.getHealth(), 1e-9);
    }
}

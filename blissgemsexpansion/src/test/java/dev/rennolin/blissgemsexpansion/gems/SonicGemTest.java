/*
 * Checks the sonic gem's boom, echolocation, deafen and resonance abilities, plus its silent step
 * and deep hearing passives, with alice at x 0.5, z 0.5 facing +Z. Marks are counted as DUST
 * particles recorded for alice, through the local marks helper. Other asserts read health,
 * knockback vectors, mob targets, messages, cooldown flags and zero-based potion amplifiers after
 * set tick counts.
 */
package dev.rennolin.blissgemsexpansion.gems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennolin.blissgemsexpansion.ServerFixture;

import org.bukkit.Particle;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class SonicGemTest extends ServerFixture {

    /**
     * Returns the number of DUST particles recorded for this player, or 0 if none were recorded.
     */
    private int marks(Player p) {
        return p.getParticleCounts().getOrDefault(Particle.DUST, 0);
    }

    @Test
    void sonicBoomHitsTheConeAndKnocksBack() {
        Mob ahead = mob("ahead", 0.5, 64, 5.5);
        use(alice, "sonic", 1, "primary");
        assertTrue(cooling("sonic_boom"));
        // The boom deals 8 to the mob 5 blocks straight ahead, so 20 - 8 leaves 12.
        assertEquals(12, ahead.getHealth(), 1e-9);
        assertEquals(0.4, ahead.getVelocity().getY(), 1e-9);
        // Knockback is 1.1 times the unit vector from alice's eye, 1.62 above her feet, to the
        // mob's feet. With dz 5 and dy -1.62, Z is 1.1 * 5 / sqrt(27.62), about 1.05, while Y
        // comes out at a flat 0.4.
        assertEquals(1.1 * 5 / Math.sqrt(25 + 1.62 * 1.62), ahead.getVelocity().getZ(), 1e-9);
    }

    @Test
    void echolocationMarksLivingThingsWithinThirtyForFifteenSeconds() {
        mob("near", 0.5, 64, 20.5);
        // near is 20 blocks away, inside thirty, and far is 40 away, outside it, so only one mob
        // is marked.
        mob("far", 0.5, 64, 40.5);
        use(alice, "sonic", 2, "secondary");
        assertTrue(cooling("sonic_echolocation"));
        tick(1);
        // After one tick the single marked mob shows five DUST particles, one per height.
        assertEquals(5, marks(alice));
        tick(400);
        // 31 runs (ticks 0..300 in steps of 10), five heights each
        assertEquals(155, marks(alice));
    }

    @Test
    void deafenBlindsConfusesAndDarkensTheTarget() {
        Mob target = mob("target", 0.5, 64, 5.5);
        use(alice, "sonic", 2, "tertiary");
        assertTrue(lastMessage(alice).contains("Deafen activated!"));
        assertTrue(cooling("sonic_deafen"));
        assertEquals(0, target.getPotionEffect(PotionEffectType.BLINDNESS).getAmplifier());
        assertEquals(1, target.getPotionEffect(PotionEffectType.NAUSEA).getAmplifier());
        assertEquals(0, target.getPotionEffect(PotionEffectType.DARKNESS).getAmplifier());
    }

    @Test
    void resonancePulsesTwiceTwoThenTenWithKnockback() {
        Mob east = mob("east", 4.5, 64, 0.5);
        use(alice, "sonic", 2, "quaternary");
        assertTrue(cooling("sonic_resonance"));
        tick(41);
        // By tick 41 the mob has lost 6 with no sideways push. By tick 61 it has lost another 10
        // and is thrown along +X, away from alice.
        assertEquals(14, east.getHealth(), 1e-9);
        assertEquals(0, east.getVelocity().getX(), 1e-9);
        tick(20);
        assertEquals(4, east.getHealth(), 1e-9);
        assertTrue(east.getVelocity().getX() > 1);
    }

    @Test
    void silentStepAtTierOneDropsTheHuntWithoutDeepHearing() {
        Mob hunter = mob("hunter", 3.5, 64, 0.5);
        hunter.setTarget(alice);
        gems.giveGem(alice, "sonic", 1, true);
        tick(20);
        // Tier 1 clears the hunter's target on alice but, with no deep hearing, marks nothing.
        assertNull(hunter.getTarget());
        assertEquals(0, marks(alice));
    }

    @Test
    void deepHearingAtTierTwoMarksLifeWithinTwelve() {
        mob("near", 0.5, 64, 10.5);
        mob("far", 0.5, 64, 14.5);
        gems.giveGem(alice, "sonic", 2, true);
        tick(20);
        // Deep hearing reaches twelve blocks, so the mob 10 away is marked once and the one 14
        // away is not.
        assertEquals(1, marks(alice));
    }

    @Test
    void deafenWithNoTargetStartsNoCooldown() {
        use(alice, "sonic", 2, "tertiary");
        assertTrue(lastMessage(alice).contains("No one in your sights to deafen."));
        assertFalse(cooling("sonic_deafen"));
    }

    @Test
    void sonicBoomSparesFoesOutsideTheConeOrRange() {
        Mob behind = mob("behind", 0.5, 64, -4.5);
        Mob side = mob("side", 5.5, 64, 1.5);
        Mob far = mob("far", 0.5, 64, 13.5);
        use(alice, "sonic", 1, "primary");
        // behind lies along -Z, side sits at dx 5 and dz 1, well off the line of sight, and far is
        // 13 blocks away; none of them is hit.
        assertEquals(20, behind.getHealth(), 1e-9);
        assertEquals(20, side.getHealth(), 1e-9);
        assertEquals(20, far.getHealth(), 1e-9);
    }

    @Test
    void sonicDamageIsCreditedToTheCaster() {
        // bob's tier 2 Toxic thorns poison whoever the hit is credited to
        Player bob = join("bob", 0.5, 64, 5.5);
        gems.giveGem(bob, "toxic", 2, true);
        use(alice, "sonic", 1, "primary");
        // bob takes the boom's 8, and alice being poisoned shows that his thorns saw her as the
        // attacker.
        assertEquals(12, bob.getHealth(), 1e-9);
        assertTrue(alice.hasPotionEffect(PotionEffectType.POISON));
    }

    @Test
    void silentStepLeavesMobsHuntingSomeoneElse() {
        Player bob = join("bob", 6.5, 64, 0.5);
        Mob hunter = mob("hunter", 3.5, 64, 0.5);
        hunter.setTarget(bob);
        gems.giveGem(alice, "sonic", 2, true);
        tick(20);
        // Silent step clears only targets set on alice; a mob hunting bob keeps him as its target.
        assertSame(bob, hunter.getTarget());
    }
}

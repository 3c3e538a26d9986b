/*
 * Checks the illusion gem's four ability slots and its passives on a test server. Tests place mobs
 * or a second player at fixed coordinates around alice, who stands at x 0.5, z 0.5 facing +Z. They
 * then trigger a slot or hand out a gem, advance the server a number of ticks and read health,
 * positions, potion effects, tagged entities and cooldown flags. Potion amplifiers are zero-based
 * in Bukkit, so an amplifier of 1 is level II.
 */
package dev.rennolin.blissgemsexpansion.gems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennolin.blissgemsexpansion.ServerFixture;

import org.bukkit.Particle;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class IllusionGemTest extends ServerFixture {

    @Test
    void shadowClonesChaseAndBurst() {
        Mob mob = mob("zombie", 6.5, 64, 0.5);
        use(alice, "illusion", 1, "primary");
        assertEquals(3, tagged(ArmorStand.class));
        tick(40);
        assertEquals(0, tagged(ArmorStand.class));
        // Three clones each take 6 from the mob's 20 health, so 20 - 18 leaves 2.
        assertEquals(20.0 - 3 * 6, mob.getHealth(), 1e-9);
        assertEquals(1, mob.getPotionEffect(PotionEffectType.WITHER).getAmplifier());
    }

    @Test
    void switchSwapsPlacesWithTarget() {
        // The mob stands 6 blocks straight ahead along +Z, so after the swap alice and the mob
        // trade Z values of 0.5 and 6.5.
        Mob mob = mob("zombie", 0.5, 64, 6.5);
        use(alice, "illusion", 2, "secondary");
        assertEquals(6.5, alice.getLocation().getZ(), 1e-9);
        assertEquals(0.5, mob.getLocation().getZ(), 1e-9);
        assertEquals(1, mob.getPotionEffect(PotionEffectType.NAUSEA).getAmplifier());
        assertEquals(2, mob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertTrue(cooling("illusion_switch"));
    }

    @Test
    void darkRoomBlindsThoseWithinTwelve() {
        Mob near = mob("near", 5.5, 64, 0.5);
        // near is 5 blocks away and far is 14, on either side of the twelve-block radius the test
        // name gives.
        Mob far = mob("far", 14.5, 64, 0.5);
        use(alice, "illusion", 2, "tertiary");
        assertTrue(near.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertEquals(2, near.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertTrue(near.hasPotionEffect(PotionEffectType.DARKNESS));
        assertFalse(far.hasPotionEffect(PotionEffectType.BLINDNESS));
    }

    @Test
    void paranoiaBlindsTargetAmongSouls() {
        Mob mob = mob("zombie", 0.5, 64, 8.5);
        use(alice, "illusion", 2, "quaternary");
        assertTrue(mob.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertTrue(cooling("illusion_paranoia"));
        tick(10);
        assertEquals(10, world.getParticleCounts().get(Particle.SOUL));
    }

    @Test
    void passivesInvisibilityAndTierTwoNightVision() {
        // Alice gets a tier 1 gem and bob a tier 2 one, so the same 20 ticks check that night
        // vision comes only with tier 2 while both get invisibility.
        Player bob = join("bob", 10.5, 64, 0.5);
        gems.giveGem(alice, "illusion", 1, true);
        gems.giveGem(bob, "illusion", 2, true);
        tick(20);
        assertTrue(alice.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertFalse(alice.hasPotionEffect(PotionEffectType.NIGHT_VISION));
        assertTrue(bob.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertTrue(bob.hasPotionEffect(PotionEffectType.NIGHT_VISION));
    }

    @Test
    void switchWithoutTargetMovesNoOneAndStartsNoCooldown() {
        // The only mob is 6 blocks behind alice, so the switch finds no target: her Z stays 0.5
        // and no cooldown starts.
        mob("behind", 0.5, 64, -6.5);
        use(alice, "illusion", 2, "secondary");
        assertEquals(0.5, alice.getLocation().getZ(), 1e-9);
        assertFalse(cooling("illusion_switch"));
    }
}

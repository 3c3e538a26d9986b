/*
 * These tests check the chrono abilities. Rewind and echo depend on position and health samples
 * taken from alice while ticks pass. Stasis and dilation check effects and attributes on a mob.
 * moveAlice teleports her between sampling runs, so each test builds a recorded past before
 * casting.
 */
package dev.rennolin.blissgemsexpansion.gems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennolin.blissgemsexpansion.ServerFixture;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class ChronoGemTest extends ServerFixture {

    private void moveAlice(double x, double z) {
        alice.teleport(new Location(world, x, 64, z));
    }

    @Test
    void rewindReturnsToTheOldestSpotAndHealth() {
        // Fifty ticks at the start, fifty at 5.5, 5.5, then a move to 10.5, 10.5 at 6 health;
        // rewind must end at the oldest sample, 0.5, 0.5 with 20 health.
        tick(50);
        moveAlice(5.5, 5.5);
        tick(50);
        moveAlice(10.5, 10.5);
        alice.setHealth(6);
        use(alice, "chrono", 1, "primary");
        // The cooldown starts at the cast, but alice is only moved back after the following 12
        // ticks.
        assertTrue(cooling("chrono_rewind"));
        tick(12);
        assertEquals(0.5, alice.getLocation().getX(), 1e-9);
        assertEquals(0.5, alice.getLocation().getZ(), 1e-9);
        assertEquals(20.0, alice.getHealth(), 1e-9);
    }

    @Test
    void rewindNeverLowersHealth() {
        alice.setHealth(10);
        // A hundred ticks are recorded at 10 health; after healing to 18 the rewind keeps 18,
        // since a lower sampled health is never restored.
        tick(100);
        alice.setHealth(18);
        use(alice, "chrono", 1, "primary");
        tick(12);
        assertEquals(18.0, alice.getHealth(), 1e-9);
    }

    @Test
    void rewindWithNineSamplesSaysNotEnoughPast() {
        // Ninety ticks give nine samples, one short of what rewind needs, so it refuses and starts
        // no cooldown.
        tick(90);
        use(alice, "chrono", 1, "primary");
        assertEquals("§3⌛ §oNot enough past to rewind into yet.", lastMessage(alice));
        assertFalse(cooling("chrono_rewind"));
    }

    @Test
    void stasisFreezesTheTarget() {
        Mob mob = mob("m", 0.5, 64, 10.5);
        use(alice, "chrono", 2, "secondary");
        assertTrue(cooling("chrono_stasis"));
        // Stasis sets slowness at amplifier 255 for 60 ticks, sets jump strength to 0 rather than
        // using a jump boost effect, and puts jump strength back to 0.42 by tick 62.
        assertEquals(255, mob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertFalse(mob.hasPotionEffect(PotionEffectType.JUMP_BOOST));
        assertEquals(0.0, mob.getAttribute(Attribute.JUMP_STRENGTH).getValue());
        assertEquals(60, mob.getPotionEffect(PotionEffectType.SLOWNESS).getDuration());
        tick(62);
        assertEquals(0.42, mob.getAttribute(Attribute.JUMP_STRENGTH).getValue());
    }

    @Test
    void stasisWithNoTargetStartsNoCooldown() {
        use(alice, "chrono", 2, "secondary");
        // With no mob ahead, only the message is sent and no cooldown starts.
        assertEquals("§3⌛ §oNo one in your sights to freeze.", lastMessage(alice));
        assertFalse(cooling("chrono_stasis"));
    }

    @Test
    void timeDilationHastensCasterAndSlowsFoes() {
        Mob mob = mob("m", 4.5, 64, 0.5);
        use(alice, "chrono", 2, "tertiary");
        tick(2);
        // Two ticks into the field, alice has speed and haste at amplifier 1, the mob 4 away has
        // slowness 2 and mining fatigue 1, and alice herself is not slowed.
        assertEquals(1, alice.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        assertEquals(1, alice.getPotionEffect(PotionEffectType.HASTE).getAmplifier());
        assertEquals(2, mob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertEquals(1, mob.getPotionEffect(PotionEffectType.MINING_FATIGUE).getAmplifier());
        assertNull(alice.getPotionEffect(PotionEffectType.SLOWNESS));
    }

    @Test
    void timeDilationGivesNoSpeedToACasterOutsideTheField() {
        Mob mob = mob("m", 4.5, 64, 0.5);
        use(alice, "chrono", 2, "tertiary");
        // Moving alice 20 blocks along x puts her outside the field while the mob stays inside, so
        // the field stays where it was cast.
        moveAlice(20.5, 0.5);
        tick(2);
        assertTrue(mob.hasPotionEffect(PotionEffectType.SLOWNESS));
        assertFalse(alice.hasPotionEffect(PotionEffectType.SPEED));
    }

    @Test
    void echoReplaysThePathAndStrikes() {
        tick(50);
        // Alice spends 50 ticks at the origin and then 50 at z 30.5, so the recorded path starts
        // beside the mob placed at 1.5, 64, 0.5.
        moveAlice(0.5, 30.5);
        tick(50);
        Mob mob = mob("m", 1.5, 64, 0.5);
        use(alice, "chrono", 2, "quaternary");
        assertTrue(cooling("chrono_echo"));
        ArmorStand echo = (ArmorStand) world.getEntities().stream()
                .filter(e -> e instanceof ArmorStand).findFirst().orElseThrow();
        // The echo is the only armor stand, it is tagged, and it wears a player head.
        assertEquals(1, tagged(ArmorStand.class));
        assertEquals(Material.PLAYER_HEAD, echo.getEquipment().getHelmet().getType());
        tick(3);
        // The echo starts at the oldest sample, and by tick 3 it has struck the nearby mob for 4
        // damage.
        assertEquals(16.0, mob.getHealth(), 1e-9);
        tick(30);
        // By tick 33 it has moved past z 10 along the path toward alice's current spot, and by
        // tick 53 it has been removed.
        assertTrue(echo.getLocation().getZ() > 10, "the echo walks toward the present");
        tick(20);
        assertEquals(0, tagged(ArmorStand.class));
    }

    @Test
    void passivesGiveHasteAndAtTierTwoRegeneration() {
        // Bob stands 20 blocks away with tier 2, so the two players' passives cannot be confused.
        Player bob = join("bob", 20.5, 64, 0.5);
        gems.giveGem(alice, "chrono", 1, true);
        gems.giveGem(bob, "chrono", 2, true);
        tick(20);
        // Tier 1 gives haste at amplifier 0 only; tier 2 adds regeneration at amplifier 0.
        assertEquals(0, alice.getPotionEffect(PotionEffectType.HASTE).getAmplifier());
        assertNull(alice.getPotionEffect(PotionEffectType.REGENERATION));
        assertEquals(0, bob.getPotionEffect(PotionEffectType.HASTE).getAmplifier());
        assertEquals(0, bob.getPotionEffect(PotionEffectType.REGENERATION).getAmplifier());
    }
}

/*
 * These tests check the four aqua abilities and the aqua passives through the shared fixture, with
 * alice at 0.5, 64, 0.5 facing +z and mobs placed ahead of her or beside her. Mobs start at 20
 * health, so each assertion on health reads as damage taken. Passive tests give the gem to the off
 * hand and wait 20 ticks for the ticker.
 */
package dev.rennolin.blissgemsexpansion.gems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennolin.blissgemsexpansion.ServerFixture;

import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Mob;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class AquaGemTest extends ServerFixture {

    @Test
    void tsunamiWaveHitsAndPushesAlongTheLook() {
        Mob mob = mob("zombie", 0.5, 64, 3.5);
        // One tick after the cast, the wave has ten tagged stands, has dealt 4 damage to the mob 3
        // blocks ahead, and has pushed it faster than 1 along +z; 40 more ticks remove the stands.
        use(alice, "aqua", 1, "primary");
        tick(1);
        assertEquals(10, tagged(ArmorStand.class));
        assertEquals(16.0, mob.getHealth(), 1e-9);
        assertTrue(mob.getVelocity().getZ() > 1.0);
        tick(40);
        assertEquals(0, tagged(ArmorStand.class));
    }

    @Test
    void riptideDashesAndHitsThoseWithinTwo() {
        Mob near = mob("near", 0.5, 64, 2.0);
        Mob far = mob("far", 0.5, 64, 12.5);
        use(alice, "aqua", 2, "secondary");
        // Riptide sets alice's z velocity to exactly 3.0 during the use call, before any tick.
        assertEquals(3.0, alice.getVelocity().getZ(), 1e-9);
        tick(1);
        // The near mob, 1.5 ahead, loses 6 health after one tick; the far one, 12 ahead, stays at
        // 20.
        assertEquals(14.0, near.getHealth(), 1e-9);
        assertEquals(20.0, far.getHealth(), 1e-9);
    }

    @Test
    void drownAfflictsTheTarget() {
        Mob mob = mob("zombie", 0.5, 64, 6.5);
        use(alice, "aqua", 2, "tertiary");
        // Drown gives the target slowness at amplifier 3, blindness and poison at amplifier 1, and
        // starts the cooldown.
        assertEquals(3, mob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertTrue(mob.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertEquals(1, mob.getPotionEffect(PotionEffectType.POISON).getAmplifier());
        assertTrue(cooling("aqua_drown"));
    }

    @Test
    void drownWithoutTargetStartsNoCooldown() {
        // With no mob ahead, the use only sends the no-target message and starts no cooldown.
        use(alice, "aqua", 2, "tertiary");
        assertEquals("§cNo target found!", lastMessage(alice));
        assertFalse(cooling("aqua_drown"));
    }

    @Test
    void whirlpoolPullsAndHurtsEveryFiveTicks() {
        Mob mob = mob("zombie", 4.5, 64, 0.5);
        use(alice, "aqua", 2, "quaternary");
        tick(1);
        // The mob 4 blocks to the side loses 2 health on the first tick and moves toward alice.
        assertEquals(18.0, mob.getHealth(), 1e-9);
        assertTrue(mob.getLocation().getX() < 4.5);
        tick(4);
        assertEquals(18.0, mob.getHealth(), 1e-9);
        tick(1);
        // No hit lands on ticks 2 to 5 and the next comes on tick 6, so hits are five ticks apart.
        assertEquals(16.0, mob.getHealth(), 1e-9);
    }

    @Test
    void tierOnePassivesInWater() {
        // Water at alice's feet triggers the tier 1 water passives: water breathing, speed at
        // amplifier 1 and strength at amplifier 0, but not dolphin's grace.
        world.getBlockAt(0, 64, 0).setType(Material.WATER);
        gems.giveGem(alice, "aqua", 1, true);
        tick(20);
        assertTrue(alice.hasPotionEffect(PotionEffectType.WATER_BREATHING));
        assertFalse(alice.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE));
        assertEquals(1, alice.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        assertEquals(0, alice.getPotionEffect(PotionEffectType.STRENGTH).getAmplifier());
    }

    @Test
    void tierTwoPassivesUnderOpenRain() {
        world.setStorm(true);
        gems.giveGem(alice, "aqua", 2, true);
        tick(20);
        assertTrue(alice.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE));
        assertEquals(1, alice.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        // Rain under open sky counts like water, and tier 2 adds dolphin's grace.
        assertTrue(alice.hasPotionEffect(PotionEffectType.STRENGTH));
    }

    @Test
    void rainUnderARoofGivesNoTides() {
        world.setStorm(true);
        // A block at y 70 over alice shelters her from the rain, so she keeps water breathing but
        // gets no speed.
        world.getBlockAt(0, 70, 0).setType(Material.STONE);
        gems.giveGem(alice, "aqua", 2, true);
        tick(20);
        assertTrue(alice.hasPotionEffect(PotionEffectType.WATER_BREATHING));
        assertFalse(alice.hasPotionEffect(PotionEffectType.SPEED));
    }
}

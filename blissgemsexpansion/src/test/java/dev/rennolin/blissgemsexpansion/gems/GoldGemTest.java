/*
 * These tests check the gold abilities, which use timed beams, orbiting armor-stand plates, tagged
 * falling blocks and a growing dome, plus the gold passives. Assertions are placed at set ticks
 * after each cast, because damage arrives later than the cast itself.
 */
package dev.rennolin.blissgemsexpansion.gems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennolin.blissgemsexpansion.ServerFixture;

import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class GoldGemTest extends ServerFixture {

    @Test
    void midasTouchGildsTheTargetWhenTheBeamArrives() {
        Mob mob = mob("m", 0.5, 64, 10.5);
        use(alice, "gold", 1, "primary");
        // The cooldown starts at the cast, but the mob 10 ahead takes no damage until the beam
        // arrives.
        assertTrue(cooling("gold_midastouch"));
        assertEquals(20.0, mob.getHealth(), 1e-9);
        tick(10);
        // By tick 10 the gilding has dealt 7 damage and added slowness 3, mining fatigue 2 and
        // weakness 1.
        assertEquals(13.0, mob.getHealth(), 1e-9);
        assertEquals(3, mob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertEquals(2, mob.getPotionEffect(PotionEffectType.MINING_FATIGUE).getAmplifier());
        assertEquals(1, mob.getPotionEffect(PotionEffectType.WEAKNESS).getAmplifier());
    }

    @Test
    void midasTouchWithNoTargetStartsNoCooldown() {
        use(alice, "gold", 1, "primary");
        // With no mob ahead, only the message is sent and no cooldown starts.
        assertEquals("§6✋ §oNo one in your sights to gild.", lastMessage(alice));
        assertFalse(cooling("gold_midastouch"));
    }

    @Test
    void goldenAegisShieldsAndPlatesBatterANeighbour() {
        Mob mob = mob("m", 2.4, 64, 0.5);
        use(alice, "gold", 2, "secondary");
        // Aegis gives absorption at amplifier 2 and resistance at amplifier 0, and spawns 4 tagged
        // plate stands.
        assertEquals(2, alice.getPotionEffect(PotionEffectType.ABSORPTION).getAmplifier());
        assertEquals(0, alice.getPotionEffect(PotionEffectType.RESISTANCE).getAmplifier());
        assertEquals(4, tagged(ArmorStand.class));
        tick(40);
        // The mob 1.9 blocks beside alice must take at least 4 damage from a plate within 40
        // ticks; the plates are gone by tick 210.
        assertTrue(mob.getHealth() <= 16.0, "a plate should hit the mob beside the caster");
        tick(170);
        assertEquals(0, tagged(ArmorStand.class));
    }

    @Test
    void goldRushRainsDamageAndSlownessAhead() {
        Mob mob = mob("m", 0.5, 64, 7.5);
        use(alice, "gold", 2, "tertiary");
        tick(3);
        // By tick 3 the mob 7 ahead has lost 3 health and has slowness 1, with tagged falling
        // blocks in the air.
        assertEquals(17.0, mob.getHealth(), 1e-9);
        assertEquals(1, mob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertTrue(tagged(FallingBlock.class) > 0);
        tick(20);
        // By tick 23 another 3 damage has landed, for 6 in total.
        assertEquals(14.0, mob.getHealth(), 1e-9);
    }

    @Test
    void goldRushLeavesNoGoldBlocksBehind() {
        use(alice, "gold", 2, "tertiary");
        tick(200);
        // After 200 ticks, no tagged falling block remains, and none has left a gold or raw gold
        // block in the world.
        assertEquals(0, tagged(FallingBlock.class));
        assertFalse(world.getChangedBlocks().containsValue(Material.GOLD_BLOCK));
        assertFalse(world.getChangedBlocks().containsValue(Material.RAW_GOLD_BLOCK));
    }

    @Test
    void midasDomainBuffsCasterAndWeighsFoesDownOverTime() {
        Mob mob = mob("m", 5.5, 64, 0.5);
        use(alice, "gold", 2, "quaternary");
        tick(2);
        // Two ticks in, alice has regeneration 1 and strength 0.
        assertEquals(1, alice.getPotionEffect(PotionEffectType.REGENERATION).getAmplifier());
        assertEquals(0, alice.getPotionEffect(PotionEffectType.STRENGTH).getAmplifier());
        assertEquals(20.0, mob.getHealth(), 1e-9);  // no area effect before the dome is grown
        tick(20);
        // The mob 5 away loses 2.5 by tick 22 and 10 more by tick 62, while its slowness rises
        // from amplifier 0 to 1.
        assertEquals(17.5, mob.getHealth(), 1e-9);
        assertEquals(0, mob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        tick(40);
        assertEquals(7.5, mob.getHealth(), 1e-9);
        assertEquals(1, mob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
    }

    @Test
    void passivesGiveLuckAndAtTierTwoAbsorption() {
        Player bob = join("bob", 20.5, 64, 0.5);
        gems.giveGem(alice, "gold", 1, true);
        gems.giveGem(bob, "gold", 2, true);
        tick(20);
        // Tier 1 gives luck at amplifier 0 only; tier 2 adds absorption at amplifier 0.
        assertEquals(0, alice.getPotionEffect(PotionEffectType.LUCK).getAmplifier());
        assertNull(alice.getPotionEffect(PotionEffectType.ABSORPTION));
        assertEquals(0, bob.getPotionEffect(PotionEffectType.LUCK).getAmplifier());
        assertEquals(0, bob.getPotionEffect(PotionEffectType.ABSORPTION).getAmplifier());
    }
}

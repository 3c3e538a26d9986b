/*
 * These tests check frost abilities that place and later restore blocks, plus damage pulses and
 * the frost passives. Block counts come from the world's changed-block map, so any block a cast
 * sets and has not yet reverted shows up in blocks. Several assertions pin the exact tick on which
 * a pulse or a wave lands.
 */
package dev.rennolin.blissgemsexpansion.gems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennolin.blissgemsexpansion.ServerFixture;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class FrostGemTest extends ServerFixture {

    /**
     * Counts entries in the changed-block map whose current type is the given material.
     */
    private long blocks(Material type) {
        return world.getChangedBlocks().values().stream().filter(type::equals).count();
    }

    @Test
    void iceWallStandsForHundredTicks() {
        use(alice, "frost", 1, "primary");
        tick(10);
        // The wall is 15 packed ice blocks, matching x -2 to 2 and y 64 to 66 at z 3, as the two
        // corner checks confirm.
        assertEquals(15, blocks(Material.PACKED_ICE));
        assertEquals(Material.PACKED_ICE, world.getBlockAt(-2, 66, 3).getType());
        assertEquals(Material.PACKED_ICE, world.getBlockAt(2, 64, 3).getType());
        // built by tick 11's pass, then removed 100 ticks later
        tick(100);
        // After 110 ticks, all 15 blocks are still there; the 111th tick removes them all.
        assertEquals(15, blocks(Material.PACKED_ICE));
        tick(1);
        assertEquals(0, blocks(Material.PACKED_ICE));
    }

    @Test
    void frostNovaSlowsHurtsAndFreezes() {
        Mob mob = mob("zombie", 2.5, 64, 0.5);
        use(alice, "frost", 2, "secondary");
        tick(1);
        // The nova deals nothing on the first tick; on the second it deals 2 damage, slowness at
        // amplifier 4 and at least 99 freeze ticks to the mob 2 away.
        assertEquals(20.0, mob.getHealth(), 1e-9);
        tick(1);
        assertEquals(18.0, mob.getHealth(), 1e-9);
        assertEquals(4, mob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertTrue(mob.getFreezeTicks() >= 99);
    }

    @Test
    void blizzardPulsesThenEncasesInIceThatMelts() {
        Mob mob = mob("golem", 3.5, 64, 0.5);
        // Raising the golem to 100 health keeps it alive through every pulse so the total damage
        // can be counted.
        mob.getAttribute(Attribute.MAX_HEALTH).setBaseValue(100);
        mob.setHealth(100);
        use(alice, "frost", 2, "tertiary");
        tick(1);
        // The first pulse takes 4 health on tick 1, before any ice is placed.
        assertEquals(96.0, mob.getHealth(), 1e-9);
        assertEquals(0, blocks(Material.ICE));
        tick(60);
        // By tick 61 there have been 13 pulses, on ticks 1, 6, ..., 61, so 100 - 52 = 48 health is
        // left; then the mob is encased in 25 ice blocks and blinded.
        assertEquals(100.0 - 13 * 4, mob.getHealth(), 1e-9);
        assertEquals(25, blocks(Material.ICE));
        assertTrue(mob.hasPotionEffect(PotionEffectType.BLINDNESS));
        tick(60);
        // The ice has melted back by tick 121.
        assertEquals(0, blocks(Material.ICE));
    }

    @Test
    void avalancheWavesGrowAndLaunch() {
        Mob near = mob("near", 2.5, 64, 0.5);
        Mob far = mob("far", 9.0, 64, 0.5);
        use(alice, "frost", 2, "quaternary");
        tick(1);
        // The first wave hits the mob 2 away on tick 1 for 5 damage, launches it upward faster
        // than 1 and freezes it.
        assertEquals(15.0, near.getHealth(), 1e-9);
        assertTrue(near.getVelocity().getY() > 1.0);
        assertTrue(near.getFreezeTicks() > 0);
        tick(14);
        assertEquals(20.0, far.getHealth(), 1e-9);
        tick(1);
        // The mob 8.5 away is hit on tick 16, not 15, so later waves reach farther out.
        assertEquals(15.0, far.getHealth(), 1e-9);
    }

    @Test
    void passivesFreezeWaterAndTierTwoResistsFire() {
        // Water under alice with gravity off keeps her over it, so the tier 1 passive turns it
        // into frosted ice.
        world.getBlockAt(0, 63, 0).setType(Material.WATER);
        alice.setGravity(false); // stays on the water surface
        Player bob = join("bob", 10.5, 64, 0.5);
        gems.giveGem(alice, "frost", 1, true);
        gems.giveGem(bob, "frost", 2, true);
        tick(20);
        assertEquals(Material.FROSTED_ICE, world.getBlockAt(0, 63, 0).getType());
        assertFalse(alice.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE));
        // Only bob's tier 2 gem gives fire resistance; he stands 10 away, outside alice's effects.
        assertTrue(bob.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE));
    }

    @Test
    void iceWallKeepsTerrainInItsWay() {
        // A stone block inside the wall's footprint is skipped, leaving 14 ice blocks, and it is
        // still stone after the wall is removed.
        world.getBlockAt(0, 65, 3).setType(Material.STONE);
        use(alice, "frost", 1, "primary");
        tick(10);
        assertEquals(14, blocks(Material.PACKED_ICE));
        tick(101);
        assertEquals(Material.STONE, world.getBlockAt(0, 65, 3).getType());
    }
}

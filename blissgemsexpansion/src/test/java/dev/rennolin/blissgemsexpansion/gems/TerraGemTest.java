/*
 * Checks the terra gem's earthquake, stone skin, rock shield and meteor, plus its slow falling and
 * tremor sense passives, with alice at x 0.5, z 0.5 facing +Z. Tests trigger a slot, advance ticks
 * and read tagged falling blocks and stands, health, velocities, fire ticks and zero-based potion
 * amplifiers. Tremor sense is read as BLOCK particle counts, and scattered fire through the local
 * fires helper.
 */
package dev.rennolin.blissgemsexpansion.gems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennolin.blissgemsexpansion.ServerFixture;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class TerraGemTest extends ServerFixture {

    /**
     * Counts the world's changed blocks whose material is FIRE; the count returns to 0 once the
     * meteor's fire has been cleared.
     */
    private long fires() {
        return world.getChangedBlocks().values().stream().filter(m -> m == Material.FIRE).count();
    }

    @Test
    void earthquakeThrowsBlocksAndLaunchesFoesOnTheLine() {
        Mob mob = mob("m", 0.5, 64, 6.5);
        use(alice, "terra", 1, "primary");
        tick(1);
        // One tick in, the quake has thrown three falling blocks but has not yet reached the mob 6
        // blocks ahead.
        assertEquals(3, tagged(FallingBlock.class));
        assertEquals(20.0, mob.getHealth());
        // the wave reaches 4 blocks ahead on tick 7, within 2 of the mob
        tick(6);
        // The quake takes 5 from 20, launches the mob upward and slows it with amplifier 1.
        assertEquals(15.0, mob.getHealth());
        assertTrue(mob.getVelocity().getY() > 0.5);
        assertEquals(1, mob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
    }

    @Test
    void stoneSkinGivesResistanceThreeAndSlownessTwo() {
        use(alice, "terra", 2, "secondary");
        assertEquals(2, alice.getPotionEffect(PotionEffectType.RESISTANCE).getAmplifier());
        // 160 ticks is eight seconds of resistance III at 20 ticks per second.
        assertEquals(160, alice.getPotionEffect(PotionEffectType.RESISTANCE).getDuration());
        assertEquals(1, alice.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
    }

    @Test
    void rockShieldOrbitsAndHitsForThree() {
        Mob mob = mob("m", 2.5, 64, 0.5);
        use(alice, "terra", 2, "tertiary");
        assertEquals(3, tagged(ArmorStand.class));
        tick(1);
        // rock 0 starts 2 blocks to +X, at the mob's body
        assertEquals(17.0, mob.getHealth());
        assertTrue(mob.getVelocity().getX() > 0);
        // 203 ticks after casting, all three rocks are gone.
        tick(202);
        assertEquals(0, tagged(ArmorStand.class));
    }

    @Test
    void rockShieldEndsTheTickAfterTheCasterLeaves() {
        use(alice, "terra", 2, "tertiary");
        tick(5);
        server.quit(alice);
        // Right after alice quits, the rocks still exist; the next tick removes them.
        assertEquals(3, tagged(ArmorStand.class));
        tick(1);
        assertEquals(0, tagged(ArmorStand.class));
    }

    @Test
    void meteorFallsOnTheLookedAtBlockBurnsAndLeavesTemporaryFire() {
        // In Bukkit, yaw 0 with pitch 30 looks down and ahead along +Z, so the meteor aims at a
        // block in front of alice.
        alice.setRotation(0, 30);
        Mob mob = mob("m", 0.5, 64, 6.5);
        use(alice, "terra", 2, "quaternary");
        assertEquals(1, tagged(ArmorStand.class));
        // The meteor stand starts at y 88 and is removed within 18 ticks.
        assertEquals(88.0, world.getEntities().stream().filter(e -> e instanceof ArmorStand)
                .findFirst().get().getLocation().getY());
        tick(18);
        assertEquals(0, tagged(ArmorStand.class));
        // The impact deals 15 to the mob 6 blocks ahead and sets it burning for over 150 ticks. It
        // also scatters fire, which is gone 160 ticks later.
        assertEquals(5.0, mob.getHealth());
        assertTrue(mob.getFireTicks() > 150);
        assertTrue(fires() > 0, "fire scattered around the impact");
        tick(160);
        assertEquals(0, fires());
    }

    @Test
    void passivesGiveSlowFallingAndAtTierTwoTremorSense() {
        Player bob = join("bob", 40.5, 64, 0.5);
        mob("m", 3.5, 64, 0.5);
        mob("m2", 43.5, 64, 0.5);
        gems.giveGem(alice, "terra", 2, true);
        gems.giveGem(bob, "terra", 1, true);
        tick(20);
        assertEquals(0, alice.getPotionEffect(PotionEffectType.SLOW_FALLING).getAmplifier());
        assertEquals(0, bob.getPotionEffect(PotionEffectType.SLOW_FALLING).getAmplifier());
        // Only tier 2 alice senses the mob 3 blocks from her, as one BLOCK particle; tier 1 bob
        // gets none for the mob 3 blocks from him.
        assertEquals(1, alice.getParticleCounts().get(Particle.BLOCK));
        assertNull(bob.getParticleCounts().get(Particle.BLOCK));
    }

    @Test
    void meteorWithNoBlockInSightLandsFifteenAhead() {
        Mob ahead = mob("ahead", 0.5, 64, 15.5);
        Mob near = mob("near", 0.5, 64, 4.5);
        use(alice, "terra", 2, "quaternary");
        tick(18);
        // With no block in sight the meteor lands 15 ahead, so ahead, 15 blocks off, takes 15
        // while near, 4 blocks off, is beyond the blast.
        assertEquals(5.0, ahead.getHealth());
        assertEquals(20.0, near.getHealth());
    }

    @Test
    void tremorSenseIgnoresAirborneEntities() {
        // hovering half a block up: stone is still right under its feet block
        Mob flying = mob("flying", 3.5, 64.5, 0.5);
        // Turning gravity off keeps the mob hovering for the whole 20 ticks.
        flying.setGravity(false);
        gems.giveGem(alice, "terra", 2, true);
        tick(20);
        assertNull(alice.getParticleCounts().get(Particle.BLOCK));
    }
}

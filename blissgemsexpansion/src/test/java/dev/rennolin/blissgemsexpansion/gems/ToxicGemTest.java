/*
 * Checks the toxic gem's acid geyser, tornado, vampiric swarm and pandemic, plus its passives:
 * clearing poison and nausea, and tier 2 thorns that poison attackers. Alice stands at x 0.5, z
 * 0.5 facing +Z. Tests trigger a slot or hand out a gem, advance ticks, then read health, tagged
 * bats, cooldown flags, messages and zero-based potion amplifiers and durations. Thorns are driven
 * by damaging alice with a mob as the source.
 */
package dev.rennolin.blissgemsexpansion.gems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennolin.blissgemsexpansion.ServerFixture;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class ToxicGemTest extends ServerFixture {

    @Test
    void acidGeyserHitsAMobAndLeavesAPoisonPool() {
        // In Bukkit, a pitch of 15 tilts alice's gaze down toward the ground ahead.
        alice.setRotation(0, 15);
        Mob mob = mob("m", 0.5, 64, 6.5);
        use(alice, "toxic", 1, "primary");
        tick(6);
        // By tick 6 the geyser has hit the mob 6 blocks ahead for 5 and applied poison III and
        // slowness III.
        assertEquals(15.0, mob.getHealth());
        assertEquals(2, mob.getPotionEffect(PotionEffectType.POISON).getAmplifier());
        assertEquals(2, mob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        tick(5);
        // Five ticks later the mob has lost another 5, while alice, the caster, is not hurt.
        assertEquals(10.0, mob.getHealth());
        assertEquals(20.0, alice.getHealth());
    }

    @Test
    void toxicTornadoGrowsOutToAFoe() {
        Mob mob = mob("m", 0.5, 64, 2.5);
        use(alice, "toxic", 2, "secondary");
        tick(11);
        // Eleven ticks in, the tornado has not yet reached the mob 2 blocks ahead.
        assertEquals(20.0, mob.getHealth());
        // radius 1 + ticks/20 reaches 2 blocks on its 21st run
        tick(10);
        // The hit takes 4 and adds weakness II, blindness II and levitation I.
        assertEquals(16.0, mob.getHealth());
        assertEquals(1, mob.getPotionEffect(PotionEffectType.WEAKNESS).getAmplifier());
        assertEquals(1, mob.getPotionEffect(PotionEffectType.BLINDNESS).getAmplifier());
        assertEquals(0, mob.getPotionEffect(PotionEffectType.LEVITATION).getAmplifier());
    }

    @Test
    void vampiricSwarmBatsBiteAndHealTheCaster() {
        Mob mob = mob("m", 0.5, 64, 6.5);
        // Raising max health to 40 lets the mob take the swarm's full 20 without dying, and alice
        // starts at 10 so that her heal shows.
        mob.getAttribute(Attribute.MAX_HEALTH).setBaseValue(40);
        mob.setHealth(40);
        alice.setHealth(10);
        use(alice, "toxic", 2, "tertiary");
        assertEquals(5, tagged(Bat.class));
        assertTrue(cooling("toxic_bite"));
        tick(20);
        assertEquals(0, tagged(Bat.class));
        assertEquals(20.0, mob.getHealth());
        assertEquals(1, mob.getPotionEffect(PotionEffectType.POISON).getAmplifier());
        // Alice heals 5 while the mob loses 20, and all five bats are gone after 20 ticks.
        assertEquals(15.0, alice.getHealth());
    }

    @Test
    void pandemicInfectsOnceForSixHitsOfTwo() {
        Mob mob = mob("m", 3.5, 64, 0.5);
        use(alice, "toxic", 2, "quaternary");
        tick(10);
        assertEquals(1, mob.getPotionEffect(PotionEffectType.WITHER).getAmplifier());
        assertEquals(2, mob.getPotionEffect(PotionEffectType.POISON).getAmplifier());
        assertEquals(1, mob.getPotionEffect(PotionEffectType.NAUSEA).getAmplifier());
        tick(120);
        // Six hits of 2 over 130 ticks leave 8 of 20.
        assertEquals(8.0, mob.getHealth());
    }

    @Test
    void passivesClearPoisonAndNauseaAndAtTierTwoPoisonAttackers() {
        alice.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 200, 1));
        alice.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 200, 0));
        gems.giveGem(alice, "toxic", 2, true);
        tick(20);
        assertFalse(alice.hasPotionEffect(PotionEffectType.POISON));
        assertFalse(alice.hasPotionEffect(PotionEffectType.NAUSEA));
        Mob mob = mob("m", 1.5, 64, 0.5);
        alice.damage(1, mob);
        assertEquals(19.0, alice.getHealth());
        PotionEffect poison = mob.getPotionEffect(PotionEffectType.POISON);
        assertEquals(0, poison.getAmplifier());
        assertEquals(60, poison.getDuration());
    }

    @Test
    void vampiricSwarmWithNoTargetStartsNoCooldown() {
        // The only mob is behind alice, so no bats spawn, no cooldown starts and she gets no
        // message.
        mob("behind", 0.5, 64, -5.5);
        use(alice, "toxic", 2, "tertiary");
        assertFalse(cooling("toxic_bite"));
        assertEquals(0, tagged(Bat.class));
        assertTrue(alice.getMessages().isEmpty());
    }

    @Test
    void thornsNeedTheTierTwoGemInTheOffHand() {
        Mob mob = mob("m", 1.5, 64, 0.5);
        gems.giveGem(alice, "toxic", 1, true);
        alice.damage(1, mob);
        // The tier 2 gem goes to the main hand, and the tier 1 gem left in the off hand is then
        // replaced by air. Neither hit therefore finds a tier 2 gem in the off hand.
        gems.giveGem(alice, "toxic", 2, false);
        alice.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
        alice.damage(1, mob);
        assertFalse(mob.hasPotionEffect(PotionEffectType.POISON));
    }

    @Test
    void thornsStopAtZeroEnergy() {
        Mob mob = mob("m", 1.5, 64, 0.5);
        gems.giveGem(alice, "toxic", 2, true);
        // Energy 0, with the tier 2 gem still in the off hand, turns thorns off.
        gems.getApi().getEnergyManager().setEnergy(alice, 0);
        alice.damage(1, mob);
        assertFalse(mob.hasPotionEffect(PotionEffectType.POISON));
    }

    @Test
    void pandemicSkipsAnAlreadyWitheredTarget() {
        Mob mob = mob("m", 3.5, 64, 0.5);
        mob.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 400, 0));
        use(alice, "toxic", 2, "quaternary");
        tick(60);
        assertEquals(0, mob.getPotionEffect(PotionEffectType.WITHER).getAmplifier());
        assertFalse(mob.hasPotionEffect(PotionEffectType.POISON));
        assertEquals(20.0, mob.getHealth());
    }
}

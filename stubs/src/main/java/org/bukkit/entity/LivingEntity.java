// Stand-in for the Bukkit/Paper server API: an entity with health, damage and potion effects.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class LivingEntity extends Entity {
    private final AttributeInstance maxHealth = new AttributeInstance(20.0);
    private final AttributeInstance jumpStrength = new AttributeInstance(0.42);
    private double health = 20.0;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final EntityEquipment equipment = new EntityEquipment();
    private boolean invisible;

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (isDead()) {
            return;
        }
        // This stub clamps an out-of-range value into 0..max health, whereas Bukkit throws an
        // IllegalArgumentException when health is below 0 or above the maximum.
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
        if (this.health == 0) {
            die();
        }
    }

    public double getMaxHealth() {
        return maxHealth.getValue();
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return switch (attribute) {
            case MAX_HEALTH -> maxHealth;
            case JUMP_STRENGTH -> jumpStrength;
        };
    }

    public void damage(double amount) {
        if (isInvulnerable() || isDead()) {
            return;
        }
        // Subtracts the raw amount. Bukkit's damage also fires a damage event and applies armour
        // and the invulnerability window after a hit.
        health = Math.max(0, health - amount);
        if (health == 0) {
            die();
        }
    }

    public void damage(double amount, Entity source) {
        if (source == null) {
            damage(amount);
            return;
        }
        if (isInvulnerable() || isDead()) {
            return;
        }
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(source, this, amount);
        Bukkit.getServer().getPluginManager().callEvent(event);
        damage(event.getDamage());
    }

    public void damage(double amount, DamageSource source) {
        Entity damager = source.getCausingEntity() != null ? source.getCausingEntity() : source.getDirectEntity();
        damage(amount, damager);
    }

    private void die() {
        dead = true;
        // This stub removes a dead non-player entity at once, whereas the game leaves the body for
        // its death animation before removing it.
        if (!(this instanceof Player)) {
            remove();
        }
    }

    /** As in the game, a weaker or shorter effect of the same type does not replace a stronger one. */
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        if (old != null && (effect.getAmplifier() < old.getAmplifier()
                || effect.getAmplifier() == old.getAmplifier() && effect.getDuration() <= old.getDuration())) {
            return false;
        }
        return addPotionEffect(effect, true);
    }

    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public double getEyeHeight() {
        return 0.85 * height();
    }

    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    public boolean hasLineOfSight(Entity other) {
        if (getWorld() == null || getWorld() != other.getWorld()) {
            return false;
        }
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
        Vector span = to.toVector().subtract(from.toVector());
        int steps = (int) Math.ceil(span.length() / 0.1);
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            Location point = from.clone().add(span.clone().multiply(t));
            if (point.getBlock().getType().isSolid()) {
                return false;
            }
        }
        return true;
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public void tickEffects() {
        super.tickEffects();
        for (PotionEffect effect : new ArrayList<>(effects.values())) {
            int duration = effect.getDuration();
            if (duration < 0) {
                continue;
            }
            if (duration <= 1) {
                effects.remove(effect.getType());
            } else {
                effects.put(effect.getType(), effect.withDuration(duration - 1));
            }
        }
    }
}

// Stand-in for the Bukkit/Paper server API: an arrow-like projectile with shooter, damage and pickup status.
package org.bukkit.entity;

public class AbstractArrow extends Entity {
    public enum PickupStatus {
        DISALLOWED, ALLOWED
    }

    private LivingEntity shooter;
    private double damage = 2.0;
    private PickupStatus pickupStatus = PickupStatus.ALLOWED;

    public LivingEntity getShooter() {
        return shooter;
    }

    public void setShooter(LivingEntity shooter) {
        this.shooter = shooter;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    public void setPickupStatus(PickupStatus status) {
        pickupStatus = status;
    }
}

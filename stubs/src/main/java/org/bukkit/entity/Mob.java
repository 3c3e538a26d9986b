// Stand-in for the Bukkit/Paper server API: a mob that can target another living entity.
package org.bukkit.entity;

public class Mob extends LivingEntity {
    private LivingEntity target;

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}

// Stand-in for the Bukkit/Paper server API: an armor stand.
package org.bukkit.entity;

public class ArmorStand extends LivingEntity {
    private boolean visible = true;
    private boolean marker;
    private boolean arms;
    private boolean basePlate = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public void setArms(boolean arms) {
        this.arms = arms;
    }

    public void setBasePlate(boolean basePlate) {
        this.basePlate = basePlate;
    }

    @Override
    protected double height() {
        return 1.975;
    }
}

// Stand-in for the Bukkit/Paper server API: an armor stand.
package org.bukkit.entity;

public class ArmorStand extends LivingEntity {
    private boolean visible = true;
    private boolean marker;
    private boolean arms;
    private boolean basePlate = true;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public boolean hasArms() {
        return arms;
    }

    public void setArms(boolean arms) {
        this.arms = arms;
    }

    public boolean hasBasePlate() {
        return basePlate;
    }

    public void setBasePlate(boolean basePlate) {
        this.basePlate = basePlate;
    }

    @Override
    protected double height() {
        return 1.975;
    }
}

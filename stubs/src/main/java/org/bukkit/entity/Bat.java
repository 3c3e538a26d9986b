// Stand-in for the Bukkit/Paper server API: a bat (flies, so no gravity).
package org.bukkit.entity;

public class Bat extends Mob {
    @Override
    protected double height() {
        return 0.9;
    }

    @Override
    protected boolean falls() {
        return false;
    }
}

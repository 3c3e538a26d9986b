// Stand-in for the Bukkit/Paper server API: an iron golem.
package org.bukkit.entity;

public class IronGolem extends Mob {
    @Override
    protected double height() {
        return 2.7;
    }
}

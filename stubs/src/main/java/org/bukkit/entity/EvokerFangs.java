// Stand-in for the Bukkit/Paper server API: evoker fangs (stay where they were spawned).
package org.bukkit.entity;

public class EvokerFangs extends Entity {
    @Override
    public void tickMovement() {
    }
}

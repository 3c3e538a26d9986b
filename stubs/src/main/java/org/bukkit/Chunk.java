// Stand-in for the Bukkit/Paper server API: a 16 x 16 column chunk of a world.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public Entity[] getEntities() {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : world.entities) {
            Location at = entity.getLocation();
            if (entity.isValid() && at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z) {
                result.add(entity);
            }
        }
        return result.toArray(new Entity[0]);
    }
}

// Stand-in for the BlissGems gem API: worlds where the host has turned gems off.
package dev.xoperr.blissgems.core.api.region;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.entity.Player;

public final class RegionAPI {
    private static final Set<World> DISABLED = new HashSet<>();

    private RegionAPI() {
    }

    public static void setGemsDisabled(World world, boolean disabled) {
        if (disabled) {
            DISABLED.add(world);
        } else {
            DISABLED.remove(world);
        }
    }

    public static boolean areGemsDisabled(Player player) {
        return DISABLED.contains(player.getWorld());
    }
}

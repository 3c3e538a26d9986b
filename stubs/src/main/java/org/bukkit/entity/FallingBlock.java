// Stand-in for the Bukkit/Paper server API: a falling block that places itself where it lands.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.entity.EntityChangeBlockEvent;

public class FallingBlock extends Entity {
    private final BlockData blockData;
    private boolean dropItem = true;
    private boolean hurtEntities;

    public FallingBlock(BlockData blockData) {
        this.blockData = blockData;
    }

    public void setDropItem(boolean drop) {
        dropItem = drop;
    }

    public void setHurtEntities(boolean hurtEntities) {
        this.hurtEntities = hurtEntities;
    }

    @Override
    protected void onLand() {
        // Only places the block. Unlike the game, hurtEntities never damages anything the block
        // lands on.
        Block block = getLocation().getBlock();
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(this);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            block.setType(blockData.getMaterial());
        }
        remove();
    }
}

// Stand-in for the Bukkit/Paper server API: the armour worn by an entity.
package org.bukkit.inventory;

import org.bukkit.Material;

public class EntityEquipment {
    private ItemStack helmet = new ItemStack(Material.AIR);

    public ItemStack getHelmet() {
        return helmet;
    }

    public void setHelmet(ItemStack helmet) {
        this.helmet = helmet == null ? new ItemStack(Material.AIR) : helmet;
    }

    /**
     * Ignored here; Bukkit equips it.
     */
    public void setChestplate(ItemStack chestplate) {
    }
}

// Stand-in for the BlissGems gem API: the custom id a gem item carries in its persistent data.
package dev.xoperr.blissgems.utils;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class CustomItemManager {
    private static final NamespacedKey KEY = new NamespacedKey("blissgems", "custom_id");

    private CustomItemManager() {
    }

    public static String getIdByItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(KEY, PersistentDataType.STRING);
    }

    public static void setId(ItemStack item, String id) {
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, id);
        item.setItemMeta(meta);
    }
}

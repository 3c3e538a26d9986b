// Stand-in for the Bukkit/Paper server API: an item's name, lore, model data and tags.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private PersistentDataContainer container = new PersistentDataContainer();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("No custom model data");
        }
        return customModelData;
    }

    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    /** A deep copy: lore and persistent data are not shared with the original. */
    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.container = new PersistentDataContainer();
            container.copyTo(copy.container, true);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}

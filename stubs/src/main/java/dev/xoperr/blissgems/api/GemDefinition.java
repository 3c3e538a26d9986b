// Stand-in for the BlissGems gem API: a gem's definition (item look per tier) and its builder.
package dev.xoperr.blissgems.api;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

public class GemDefinition {
    private final String id;
    private final String plugin;
    private final String displayName;
    private final String description;
    private final String color;
    private final Material material;
    private final int maxTier;
    private final int t1CustomModelData;
    private final int t2CustomModelData;
    private final String t1DisplayName;
    private final String t2DisplayName;
    private final List<String> t1Lore;
    private final List<String> t2Lore;

    private GemDefinition(Builder b) {
        id = b.id;
        plugin = b.plugin;
        displayName = b.displayName;
        description = b.description;
        color = b.color;
        material = b.material;
        maxTier = b.maxTier;
        t1CustomModelData = b.t1CustomModelData;
        t2CustomModelData = b.t2CustomModelData;
        t1DisplayName = b.t1DisplayName;
        t2DisplayName = b.t2DisplayName;
        t1Lore = List.copyOf(b.t1Lore);
        t2Lore = List.copyOf(b.t2Lore);
    }

    public String getId() {
        return id;
    }

    public Material getMaterial() {
        return material;
    }

    public int getMaxTier() {
        return maxTier;
    }

    public int getCustomModelData(int tier) {
        return tier <= 1 ? t1CustomModelData : t2CustomModelData;
    }

    public String getDisplayName(int tier) {
        return tier <= 1 ? t1DisplayName : t2DisplayName;
    }

    public List<String> getLore(int tier) {
        return tier <= 1 ? t1Lore : t2Lore;
    }

    public static class Builder {
        private final String id;
        private String plugin;
        private String displayName;
        private String description;
        private String color;
        private Material material = Material.AMETHYST_SHARD;
        private int maxTier = 1;
        private int t1CustomModelData;
        private int t2CustomModelData;
        private String t1DisplayName;
        private String t2DisplayName;
        private List<String> t1Lore = new ArrayList<>();
        private List<String> t2Lore = new ArrayList<>();

        public Builder(String id) {
            this.id = id;
        }

        public Builder plugin(String plugin) {
            this.plugin = plugin;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder color(String color) {
            this.color = color;
            return this;
        }

        public Builder material(Material material) {
            this.material = material;
            return this;
        }

        public Builder maxTier(int maxTier) {
            this.maxTier = maxTier;
            return this;
        }

        public Builder t1CustomModelData(int data) {
            this.t1CustomModelData = data;
            return this;
        }

        public Builder t2CustomModelData(int data) {
            this.t2CustomModelData = data;
            return this;
        }

        public Builder t1DisplayName(String name) {
            this.t1DisplayName = name;
            return this;
        }

        public Builder t2DisplayName(String name) {
            this.t2DisplayName = name;
            return this;
        }

        public Builder t1Lore(List<String> lore) {
            this.t1Lore = lore;
            return this;
        }

        public Builder t2Lore(List<String> lore) {
            this.t2Lore = lore;
            return this;
        }

        public GemDefinition build() {
            return new GemDefinition(this);
        }
    }
}

// Stand-in for the Bukkit/Paper server API: an entity's attribute value and its modifiers.
package org.bukkit.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class AttributeInstance {
    private double baseValue;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    /** As in the game, a key can be applied only once. */
    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.getKey(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    public void removeModifier(AttributeModifier modifier) {
        modifiers.remove(modifier.getKey());
    }

    /**
     * Not clamped to the attribute's range, unlike the game.
     */
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier modifier : modifiers.values()) {
            value *= 1 + modifier.getAmount();
        }
        return value;
    }
}

// Stand-in for the Bukkit/Paper server API: a change to an attribute's value, known by its key.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

public class AttributeModifier {
    /** The one operation the plug-in uses: the value is multiplied by (1 + amount). */
    public enum Operation {
        MULTIPLY_SCALAR_1
    }

    private final NamespacedKey key;
    private final double amount;

    /**
     * Unlike Bukkit, the operation is not stored.
     */
    public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
        this.key = key;
        this.amount = amount;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public double getAmount() {
        return amount;
    }
}

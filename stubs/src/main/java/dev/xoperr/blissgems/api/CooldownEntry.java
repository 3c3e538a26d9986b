// Stand-in for the BlissGems gem API: one ability's entry in a gem's cooldown list.
package dev.xoperr.blissgems.api;

public class CooldownEntry {
    private final String abilityKey;
    private final String displayName;

    public CooldownEntry(String abilityKey, String displayName) {
        this.abilityKey = abilityKey;
        this.displayName = displayName;
    }

    public String getAbilityKey() {
        return abilityKey;
    }

    public String getDisplayName() {
        return displayName;
    }
}

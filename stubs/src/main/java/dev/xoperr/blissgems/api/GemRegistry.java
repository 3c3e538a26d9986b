// Stand-in for the BlissGems gem API: the registry of gems, their handlers and cooldown lists.
package dev.xoperr.blissgems.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GemRegistry {
    private static final Pattern GEM_ITEM = Pattern.compile("(.+)_gem(_t\\d+)?");

    private final Map<String, GemDefinition> gems = new HashMap<>();
    private final Map<String, GemAbilityHandler> abilities = new HashMap<>();
    private final Map<String, GemPassiveHandler> passives = new HashMap<>();
    private final Map<String, List<CooldownEntry>> cooldowns = new HashMap<>();

    public void registerGem(GemDefinition definition) {
        gems.put(definition.getId(), definition);
    }

    public void registerAbilities(String gemId, GemAbilityHandler handler) {
        abilities.put(gemId, handler);
    }

    public void registerPassives(String gemId, GemPassiveHandler handler) {
        passives.put(gemId, handler);
    }

    public void registerCooldowns(String gemId, List<CooldownEntry> entries) {
        cooldowns.put(gemId, entries);
    }

    public List<CooldownEntry> getCooldownEntries(String gemId) {
        return cooldowns.get(gemId);
    }

    public String gemIdFromItemId(String itemId) {
        if (itemId == null) {
            return null;
        }
        Matcher m = GEM_ITEM.matcher(itemId);
        return m.matches() && gems.containsKey(m.group(1)) ? m.group(1) : null;
    }

    public GemDefinition getGem(String gemId) {
        return gems.get(gemId);
    }

    public GemAbilityHandler getAbilities(String gemId) {
        return abilities.get(gemId);
    }

    public Set<String> getGemIds() {
        return new TreeSet<>(gems.keySet());
    }
}

// Stand-in for the BlissGems gem API: the service object other plug-ins get from the ServicesManager.
package dev.xoperr.blissgems.api;

import dev.xoperr.blissgems.managers.AbilityManager;
import dev.xoperr.blissgems.managers.EnergyManager;
import dev.xoperr.blissgems.managers.GemManager;
import dev.xoperr.blissgems.managers.TrustedPlayersManager;

public class BlissGemsAPI {
    private final GemRegistry gemRegistry = new GemRegistry();
    private final AbilityManager abilityManager = new AbilityManager();
    private final EnergyManager energyManager = new EnergyManager();
    private final GemManager gemManager = new GemManager(gemRegistry);
    private final TrustedPlayersManager trustedPlayersManager = new TrustedPlayersManager();

    public GemRegistry getGemRegistry() {
        return gemRegistry;
    }

    public AbilityManager getAbilityManager() {
        return abilityManager;
    }

    public EnergyManager getEnergyManager() {
        return energyManager;
    }

    public GemManager getGemManager() {
        return gemManager;
    }

    public TrustedPlayersManager getTrustedPlayersManager() {
        return trustedPlayersManager;
    }
}

// Stand-in for the Bukkit/Paper server API: base class of a plug-in's main class, with its config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin extends Plugin {
    private FileConfiguration config;

    private File configFile() {
        return new File(getDataFolder(), "config.yml");
    }

    public void saveDefaultConfig() {
        File file = configFile();
        if (file.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            if (in == null) {
                // When the resource is missing, Bukkit throws here, but this stub just returns.
                return;
            }
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Unlike Bukkit, the bundled config.yml is not attached as defaults.
        config = new FileConfiguration();
        File file = configFile();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException | RuntimeException e) {
                getLogger().log(Level.SEVERE, "Could not load " + file, e);
            }
        }
    }
}

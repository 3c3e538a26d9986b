// Stand-in for the Bukkit/Paper server API: the contents of a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> map = new Yaml().load(stream);
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        name = String.valueOf(map.get("name"));
        // A missing version becomes empty here, whereas the real class rejects a plugin.yml
        // without one.
        version = map.get("version") == null ? "" : String.valueOf(map.get("version"));
        main = String.valueOf(map.get("main"));
        Object deps = map.get("depend");
        if (deps instanceof List<?> list) {
            for (Object dep : list) {
                depend.add(String.valueOf(dep));
            }
        } else if (deps != null) {
            depend.add(String.valueOf(deps));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return Collections.unmodifiableList(depend);
    }
}

package dev.rennolin.blissgemsexpansion;

import dev.xoperr.blissgems.BlissGems;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server the way the console does: plug-ins from the classpath, one world, a player. */
public abstract class ServerFixture {

    /**
     * A new folder per test keeps config edits and plug-in data from leaking between tests.
     */
    @TempDir
    protected Path folder;
    protected Server server;
    protected World world;
    protected BlissGems gems;
    protected BlissGemsExpansion expansion;
    protected Player alice;

    @BeforeEach
    void start() {
        server = new Server(folder.toFile());
        // The world exists before plug-ins enable, so the enable-time sweep of loaded worlds
        // covers it.
        world = server.createWorld("world");
        server.loadPlugins();
        server.enablePlugins();
        gems = (BlissGems) server.getPluginManager().getPlugin("BlissGems");
        expansion = (BlissGemsExpansion) server.getPluginManager().getPlugin("BlissGemsExpansion");
        alice = join("alice", 0.5, 64, 0.5);
    }

    @AfterEach
    void stop() {
        // Disabling stops the plug-ins' scheduled tasks so nothing keeps running after the test.
        server.disablePlugins();
    }

    protected Player join(String name, double x, double y, double z) {
        return server.join(name, new Location(world, x, y, z));
    }

    /** A mob named {@code name}, standing at x y z. */
    protected Mob mob(String name, double x, double y, double z) {
        Mob mob = world.spawn(new Location(world, x, y, z), Mob.class);
        mob.setCustomName(name);
        return mob;
    }

    /** Gives {@code player} the gem in the main hand and clicks {@code slot} with it. */
    protected void use(Player player, String gem, int tier, String slot) {
        // false places the gem in the main hand; callers pass true elsewhere for the off hand.
        gems.giveGem(player, gem, tier, false);
        gems.use(player, slot);
    }

    /** True while alice's ability {@code id} is cooling down. */
    protected boolean cooling(String id) {
        return gems.getApi().getAbilityManager().isOnCooldown(alice, id);
    }

    protected void tick(int n) {
        server.tick(n);
    }

    protected String lastMessage(Player player) {
        var messages = player.getMessages();
        // Returns null rather than throwing when the player got no message.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    protected long tagged(Class<? extends Entity> type) {
        // Counts only entities with the expansion's "temporary" string tag; untagged ones of the
        // same type are ignored.
        return world.getEntities().stream().filter(type::isInstance)
                .filter(e -> e.getPersistentDataContainer().has(new NamespacedKey(expansion, "temporary"), PersistentDataType.STRING))
                .count();
    }
}

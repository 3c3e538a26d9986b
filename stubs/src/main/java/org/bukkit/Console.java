// Stand-in server's console: starts the stand-in server with its plug-ins and runs typed player and server commands.
package org.bukkit;

import dev.xoperr.blissgems.BlissGems;
import dev.xoperr.blissgems.core.api.region.RegionAPI;
import dev.xoperr.blissgems.utils.CustomItemManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

public final class Console {
    private final Server server;
    private final World world;
    private final PrintStream out;
    private final Map<String, Entity> summoned = new HashMap<>();
    private final Map<Player, Integer> echoedChat = new HashMap<>();
    private final Map<Player, Integer> statusChat = new HashMap<>();

    private Console(Server server, World world, PrintStream out) {
        this.server = server;
        this.world = world;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: Console SERVER_FOLDER");
            return;
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(out);
        Server server = new Server(new File(args[0]));
        server.setEcho(true);
        World world = server.createWorld("world");
        server.loadPlugins();
        server.enablePlugins();
        Console console = new Console(server, world, out);
        console.printPlugins();
        boolean echoInput = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (echoInput) {
                out.println("> " + line);
            }
            if (line.split("\\s+")[0].equals("stop")) {
                break;
            }
            try {
                console.run(line.split("\\s+"));
            } catch (IllegalArgumentException e) {
                out.println("error: " + e.getMessage());
            } catch (RuntimeException e) {
                out.println("error: " + e);
            }
            console.echoChat();
        }
        server.disablePlugins();
        out.println("stopped");
    }

    private void printPlugins() {
        for (Plugin p : server.getPluginManager().getPlugins()) {
            out.println("plugin " + p.getName() + " " + p.getDescription().getVersion() + (p.isEnabled() ? " enabled" : " disabled"));
        }
        BlissGems gems = gemsOrNull();
        if (gems != null) {
            out.println("gems registered: " + gems.getApi().getGemRegistry().getGemIds());
        }
    }

    private void run(String[] a) {
        switch (a[0]) {
            case "join" -> join(a);
            case "quit" -> {
                args(a, 2, 2);
                Player p = player(a[1]);
                server.quit(p);
                out.println(p.getName() + " left the server");
            }
            case "summon" -> summon(a);
            case "setblock" -> {
                args(a, 5, 5);
                Material m = material(a[4]);
                world.getBlockAt(integer(a[1]), integer(a[2]), integer(a[3])).setType(m);
                out.println("block " + a[1] + " " + a[2] + " " + a[3] + " set to " + m);
            }
            case "tp" -> tp(a);
            case "give" -> give(a);
            case "use" -> {
                args(a, 3, 3);
                Player p = player(a[1]);
                String slot = a[2].toLowerCase(Locale.ROOT);
                if (!List.of("primary", "secondary", "tertiary", "quaternary").contains(slot)) {
                    throw new IllegalArgumentException("slot must be primary|secondary|tertiary|quaternary: " + a[2]);
                }
                boolean ran = gems().use(p, slot);
                out.println(p.getName() + (ran ? " used " : " could not use ") + slot);
            }
            case "attack" -> attack(a);
            case "tick" -> {
                args(a, 2, 2);
                int n = integer(a[1]);
                if (n < 0) {
                    throw new IllegalArgumentException("N must not be negative: " + a[1]);
                }
                server.tick(n);
                out.println("ticked " + n + " (now tick " + server.getCurrentTick() + ")");
            }
            case "status" -> {
                args(a, 2, 2);
                status(entity(a[1]));
            }
            case "world" -> {
                args(a, 1, 1);
                worldInfo();
            }
            case "weather" -> {
                args(a, 2, 2);
                boolean storm = choice(a[1], "clear", "storm");
                for (World w : server.getWorlds()) {
                    w.setStorm(storm);
                }
                out.println("weather " + (storm ? "storm" : "clear"));
            }
            case "gamemode" -> {
                args(a, 3, 3);
                GameMode mode = switch (a[1].toLowerCase(Locale.ROOT)) {
                    case "survival" -> GameMode.SURVIVAL;
                    case "creative" -> GameMode.CREATIVE;
                    case "spectator" -> GameMode.SPECTATOR;
                    default -> throw new IllegalArgumentException("mode must be survival|creative|spectator: " + a[1]);
                };
                Player p = player(a[2]);
                p.setGameMode(mode);
                out.println(p.getName() + " is now in " + mode);
            }
            case "trust" -> {
                args(a, 3, 3);
                Player owner = player(a[1]);
                Player target = player(a[2]);
                gems().getApi().getTrustedPlayersManager().trust(owner, target);
                out.println(owner.getName() + " trusts " + target.getName());
            }
            case "energy" -> {
                args(a, 3, 3);
                Player p = player(a[1]);
                int n = integer(a[2]);
                gems().getApi().getEnergyManager().setEnergy(p, n);
                out.println(p.getName() + " energy " + n);
            }
            case "gems" -> {
                args(a, 3, 3);
                boolean disable = choice(a[1], "enable", "disable");
                World w = server.getWorld(a[2]);
                if (w == null) {
                    throw new IllegalArgumentException("no world " + a[2]);
                }
                RegionAPI.setGemsDisabled(w, disable);
                out.println("gems " + (disable ? "disabled" : "enabled") + " in " + w.getName());
            }
            case "chunk" -> {
                args(a, 4, 4);
                boolean load = choice(a[1], "unload", "load");
                int cx = integer(a[2]);
                int cz = integer(a[3]);
                if (load) {
                    world.loadChunk(cx, cz);
                } else {
                    world.unloadChunk(cx, cz);
                }
                out.println("chunk " + cx + " " + cz + (load ? " loaded" : " unloaded"));
            }
            case "reload" -> {
                args(a, 1, 1);
                server.reload();
                out.println("reloaded");
                printPlugins();
            }
            default -> throw new IllegalArgumentException("unknown command: " + a[0]);
        }
    }

    private void join(String[] a) {
        if (a.length != 2 && a.length != 5 && a.length != 7) {
            throw new IllegalArgumentException("usage: join NAME [x y z [yaw pitch]]");
        }
        if (server.getPlayer(a[1]) != null) {
            throw new IllegalArgumentException(a[1] + " is already online");
        }
        Location at = a.length == 2 ? new Location(world, 0.5, 64, 0.5) : location(a, 2);
        Player p = server.join(a[1], at);
        echoedChat.put(p, p.getMessages().size());
        out.println(p.getName() + " joined at " + fmt(p.getLocation()));
    }

    private void summon(String[] a) {
        args(a, 6, 6);
        Class<? extends LivingEntity> type = switch (a[1].toLowerCase(Locale.ROOT)) {
            case "mob" -> Mob.class;
            case "iron_golem" -> IronGolem.class;
            case "bat" -> Bat.class;
            default -> throw new IllegalArgumentException("type must be mob|iron_golem|bat: " + a[1]);
        };
        if (server.getPlayer(a[2]) != null || living(a[2]) != null) {
            throw new IllegalArgumentException("name already in use: " + a[2]);
        }
        Location at = location(a, 3);
        LivingEntity e = world.spawn(at, type);
        e.setCustomName(a[2]);
        summoned.put(a[2], e);
        out.println("summoned " + e.getClass().getSimpleName() + " " + a[2] + " at " + fmt(e.getLocation()));
    }

    private void tp(String[] a) {
        if (a.length != 5 && a.length != 7) {
            throw new IllegalArgumentException("usage: tp NAME x y z [yaw pitch]");
        }
        Entity e = entity(a[1]);
        Location to = location(a, 2);
        if (a.length == 5) {
            to.setYaw(e.getLocation().getYaw());
            to.setPitch(e.getLocation().getPitch());
        }
        e.teleport(to);
        out.println(e.getName() + " teleported to " + fmt(e.getLocation()));
    }

    private void give(String[] a) {
        if (a.length != 4 && a.length != 5) {
            throw new IllegalArgumentException("usage: give PLAYER GEM TIER [offhand]");
        }
        if (a.length == 5 && !a[4].equalsIgnoreCase("offhand")) {
            throw new IllegalArgumentException("expected 'offhand': " + a[4]);
        }
        Player p = player(a[1]);
        boolean offhand = a.length == 5;
        boolean given = gems().giveGem(p, a[2].toLowerCase(Locale.ROOT), integer(a[3]), offhand);
        out.println(given ? "gave " + p.getName() + " " + a[2] + " tier " + a[3] + (offhand ? " in the off hand" : " in the main hand")
            : "no gem given to " + p.getName());
    }

    private void attack(String[] a) {
        args(a, 4, 4);
        Entity attacker = entity(a[1]);
        Entity victim = entity(a[2]);
        double amount = number(a[3]);
        if (!(victim instanceof LivingEntity living)) {
            throw new IllegalArgumentException(a[2] + " is not a living entity");
        }
        double before = living.getHealth();
        living.damage(amount, attacker);
        out.println(attacker.getName() + " hit " + victim.getName() + " for " + amount + ": health "
            + num(before) + " -> " + num(living.getHealth()) + (living.isDead() ? " (dead)" : ""));
    }

    private void status(Entity e) {
        StringBuilder s = new StringBuilder();
        s.append(e.getName()).append(" (").append(e.getClass().getSimpleName()).append(")");
        if (e instanceof LivingEntity l) {
            s.append(" health ").append(num(l.getHealth())).append("/").append(num(l.getMaxHealth()))
                .append(" jump strength ").append(num(l.getAttribute(Attribute.JUMP_STRENGTH).getValue()));
        }
        s.append(e.isDead() ? " dead" : "").append(e.isValid() ? " valid" : " not valid");
        out.println(s);
        Vector v = e.getVelocity();
        out.println("  location " + fmt(e.getLocation()) + "  velocity " + num(v.getX()) + " " + num(v.getY()) + " " + num(v.getZ()));
        if (e instanceof LivingEntity l) {
            StringBuilder fx = new StringBuilder();
            for (PotionEffect pe : l.getActivePotionEffects()) {
                fx.append(fx.length() == 0 ? "" : ", ").append(pe.getType().getName()).append(" ").append(pe.getAmplifier())
                    .append(" (").append(pe.getDuration()).append(" ticks)");
            }
            out.println("  effects: " + (fx.length() == 0 ? "none" : fx));
        }
        out.println("  fire " + e.getFireTicks() + " ticks, freeze " + e.getFreezeTicks() + " ticks");
        if (e instanceof Player p) {
            out.println("  main hand: " + item(p.getInventory().getItemInMainHand()));
            out.println("  off hand: " + item(p.getInventory().getItemInOffHand()));
            List<String> msgs = p.getMessages();
            int from = Math.min(statusChat.getOrDefault(p, 0), msgs.size());
            out.println("  chat since last status:" + (from == msgs.size() ? " none" : ""));
            for (String m : msgs.subList(from, msgs.size())) {
                out.println("    " + plain(m));
            }
            statusChat.put(p, msgs.size());
            out.println("  action bar: " + (p.getActionBar() == null ? "none" : plain(p.getActionBar())));
            BlissGems gems = gemsOrNull();
            if (gems != null) {
                out.println("  energy " + gems.getApi().getEnergyManager().getEnergy(p));
            }
        }
    }

    private void worldInfo() {
        for (World w : server.getWorlds()) {
            out.println("world " + w.getName() + (w.hasStorm() ? " (storm)" : ""));
            Map<String, int[]> types = new TreeMap<>();
            for (Entity e : w.getEntities()) {
                int[] c = types.computeIfAbsent(e.getClass().getSimpleName(), k -> new int[2]);
                c[0]++;
                if (!e.getPersistentDataContainer().isEmpty()) {
                    c[1]++;
                }
            }
            StringBuilder s = new StringBuilder();
            types.forEach((k, c) -> s.append(s.length() == 0 ? "" : ", ").append(k).append(" ").append(c[0])
                .append(c[1] > 0 ? " (" + c[1] + " carrying persistent data)" : ""));
            out.println("  entities: " + (s.length() == 0 ? "none" : s));
            Map<Material, Integer> blocks = new TreeMap<>();
            w.getChangedBlocks().values().forEach(m -> blocks.merge(m, 1, Integer::sum));
            out.println("  changed blocks: " + (blocks.isEmpty() ? "none" : counts(blocks)));
            out.println("  particles: " + (w.getParticleCounts().isEmpty() ? "none" : counts(w.getParticleCounts())));
            out.println("  sounds: " + (w.getSoundCounts().isEmpty() ? "none" : counts(w.getSoundCounts())));
            out.println("  lightning: " + w.getLightningCount());
            for (Player p : w.getPlayers()) {
                if (!p.getSoundCounts().isEmpty() || !p.getParticleCounts().isEmpty()) {
                    out.println("  to " + p.getName() + " only: particles " + counts(p.getParticleCounts())
                        + "; sounds " + counts(p.getSoundCounts()));
                }
            }
        }
    }

    private void echoChat() {
        for (Player p : server.getOnlinePlayers()) {
            List<String> msgs = p.getMessages();
            int from = Math.min(echoedChat.getOrDefault(p, 0), msgs.size());
            for (String m : msgs.subList(from, msgs.size())) {
                out.println("  [" + p.getName() + " chat] " + plain(m));
            }
            echoedChat.put(p, msgs.size());
        }
    }

    private BlissGems gemsOrNull() {
        Plugin p = server.getPluginManager().getPlugin("BlissGems");
        return p instanceof BlissGems g && g.isEnabled() ? g : null;
    }

    private BlissGems gems() {
        BlissGems g = gemsOrNull();
        if (g == null) {
            throw new IllegalArgumentException("the BlissGems plug-in is not enabled");
        }
        return g;
    }

    private Player player(String name) {
        Player p = server.getPlayer(name);
        if (p == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return p;
    }

    private Entity entity(String name) {
        Player p = server.getPlayer(name);
        if (p != null) {
            return p;
        }
        Entity e = living(name);
        if (e == null) {
            throw new IllegalArgumentException("no player or entity " + name);
        }
        return e;
    }

    private Entity living(String name) {
        Entity e = summoned.get(name);
        if (e != null && e.isValid()) {
            return e;
        }
        for (World w : server.getWorlds()) {
            for (Entity o : w.getEntities()) {
                if (name.equals(o.getCustomName())) {
                    return o;
                }
            }
        }
        return e;
    }

    private Location location(String[] a, int i) {
        Location at = new Location(world, number(a[i]), number(a[i + 1]), number(a[i + 2]));
        if (a.length > i + 4) {
            at.setYaw((float) number(a[i + 3]));
            at.setPitch((float) number(a[i + 4]));
        }
        return at;
    }

    private static void args(String[] a, int min, int max) {
        if (a.length < min || a.length > max) {
            throw new IllegalArgumentException("wrong number of arguments for " + a[0]);
        }
    }

    private static boolean choice(String s, String no, String yes) {
        if (s.equalsIgnoreCase(yes)) {
            return true;
        }
        if (s.equalsIgnoreCase(no)) {
            return false;
        }
        throw new IllegalArgumentException("expected " + no + "|" + yes + ": " + s);
    }

    private static Material material(String s) {
        try {
            return Material.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("unknown material: " + s);
        }
    }

    private static int integer(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a whole number: " + s);
        }
    }

    private static double number(String s) {
        try {
            double d = Double.parseDouble(s);
            if (!Double.isFinite(d)) {
                throw new NumberFormatException();
            }
            return d;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + s);
        }
    }

    private static String item(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "empty";
        }
        StringBuilder s = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                s.append(" \"").append(plain(meta.getDisplayName())).append("\"");
            }
            if (meta.hasCustomModelData()) {
                s.append(" model ").append(meta.getCustomModelData());
            }
            String id = CustomItemManager.getIdByItem(item);
            if (id != null) {
                s.append(" [").append(id).append("]");
            }
        }
        return s.toString();
    }

    private static String counts(Map<?, Integer> map) {
        StringBuilder s = new StringBuilder();
        new TreeMap<>(toNames(map)).forEach((k, v) -> s.append(s.length() == 0 ? "" : ", ").append(k).append(" ").append(v));
        return s.length() == 0 ? "none" : s.toString();
    }

    private static Map<String, Integer> toNames(Map<?, Integer> map) {
        Map<String, Integer> named = new HashMap<>();
        map.forEach((k, v) -> named.merge(String.valueOf(k), v, Integer::sum));
        return named;
    }

    private static String fmt(Location l) {
        return (l.getWorld() == null ? "?" : l.getWorld().getName()) + " " + num(l.getX()) + " " + num(l.getY()) + " " + num(l.getZ())
            + " yaw " + num(l.getYaw()) + " pitch " + num(l.getPitch());
    }

    private static String num(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private static String plain(String s) {
        return s.replaceAll("§.", "");
    }
}

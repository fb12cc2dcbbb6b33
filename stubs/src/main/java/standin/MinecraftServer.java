package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for a Minecraft server, the host's part only: it loads the plugin that plugin.yml on
 * the classpath names, with its data folder in [folder]/plugins/[name]/, enables it and runs
 * console lines. A plain line runs as the console, "@Name line" as the online player Name, and
 * "stop" disables the plugin and ends. Messages to the console and to players are printed.
 */
public class MinecraftServer {
    private static final Logger LOGGER = Logger.getLogger("Server");
    private final PrintStream out;
    private final CommandSender console;
    private final JavaPlugin plugin;
    private boolean enabled;

    public MinecraftServer(File folder, PrintStream out) throws Exception {
        this.out = out;
        this.console = out::println;
        Bukkit.setServer(this);
        FileConfiguration description = YamlConfiguration.loadConfiguration(new InputStreamReader(
                MinecraftServer.class.getResourceAsStream("/plugin.yml"), StandardCharsets.UTF_8));
        plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(folder, "plugins"));
        enabled = true;
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Error occurred while enabling " + description.getString("name"), e);
            stop();
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        MinecraftServer server = new MinecraftServer(new File(args.length > 0 ? args[0] : "server"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            server.run(line);
        }
        server.stop();
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /**
     * Runs one console line: "@Name line" as that online player, any other line as the console.
     */
    public void run(String line) {
        if (line.startsWith("@")) {
            String[] parts = line.substring(1).split(" ", 2);
            dispatchCommand(new OnlinePlayer(parts[0]), parts.length > 1 ? parts[1] : "");
        } else {
            dispatchCommand(console, line);
        }
    }

    /**
     * A command that the plugin does not declare, such as a reward's "give", is printed as run.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ");
        PluginCommand command = enabled ? plugin.getCommand(words[0].toLowerCase()) : null;
        if (command == null) {
            out.println("Server ran: " + String.join(" ", words));
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void stop() {
        if (enabled) {
            enabled = false;
            try {
                plugin.onDisable();
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Error occurred while disabling the plugin", e);
            }
        }
    }

    /**
     * A player who is online while one of their lines runs, with the offline-mode UUID of the name.
     */
    private final class OnlinePlayer implements Player {
        private final String name;

        private OnlinePlayer(String name) {
            this.name = name;
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[to " + name + "] " + message);
        }
    }
}

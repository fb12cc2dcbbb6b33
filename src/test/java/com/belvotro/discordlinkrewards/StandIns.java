package com.belvotro.discordlinkrewards;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import standin.DiscordServer;
import standin.MinecraftServer;

/**
 * The plugin started in the Minecraft server stand-in, its bot joined to the Discord stand-in,
 * against the MariaDB test database of test-config.yml. Server output and plugin log lines are
 * collected for the tests.
 */
final class StandIns implements AutoCloseable {
    static final DiscordServer DISCORD;
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static boolean cleared;
    final MinecraftServer server;
    final DiscordLinkRewards plugin;

    static {
        try {
            DISCORD = new DiscordServer(18080, 18081, "2000", "4001");
            DISCORD.start();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        Logger.getLogger("DiscordLinkRewards").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (OUTPUT) {
                    OUTPUT.writeBytes(("[" + record.getLevel() + "] " + record.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * Starts the plugin with test-config.yml, the given serverId and linkingMode, and waits for
     * its bot.
     */
    StandIns(String serverId, String linkingMode) throws Exception {
        synchronized (OUTPUT) {
            OUTPUT.reset();
        }
        Path folder = Files.createTempDirectory("server");
        Path dataFolder = Files.createDirectories(folder.resolve("plugins/DiscordLinkRewards"));
        String config = new String(getClass().getResourceAsStream("/test-config.yml").readAllBytes(), StandardCharsets.UTF_8);
        Files.writeString(dataFolder.resolve("config.yml"), config.replace("serverId: survival", "serverId: " + serverId)
                .replace("linkingMode: individual", "linkingMode: " + linkingMode));
        server = new MinecraftServer(folder.toFile(), new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
        plugin = (DiscordLinkRewards) server.getPlugin();
        await(DISCORD::botConnected);
        if (!cleared) {
            try (Connection connection = database()) {
                connection.createStatement().execute("DELETE FROM linkcodes");
            }
            cleared = true;
        }
    }

    StandIns() throws Exception {
        this("survival", "individual");
    }

    /**
     * Runs a console line on the Minecraft server stand-in and returns what it printed.
     */
    String run(String line) {
        synchronized (OUTPUT) {
            OUTPUT.reset();
        }
        server.run(line);
        return output();
    }

    static String output() {
        synchronized (OUTPUT) {
            return OUTPUT.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * The player asks for a code in Minecraft and sends it to the bot as that Discord user;
     * returns the bot's reply.
     */
    String link(String player, String userId) throws Exception {
        return DISCORD.run(userId + " /link " + codeIn(run("@" + player + " discordlink")));
    }

    String codeIn(String output) {
        String before = message("link_code").replace("%code%", "");
        return output.substring(output.indexOf(before) + before.length()).substring(0, 8);
    }

    String message(String key) {
        return plugin.getMessageUtil().getMessage(key);
    }

    Connection database() throws Exception {
        return plugin.getDatabaseManager().getConnection();
    }

    static String uuidOf(String player) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int tries = 0; tries < 100 && !condition.call(); tries++) {
            Thread.sleep(100);
        }
    }

    @Override
    public void close() throws Exception {
        server.stop();
        await(() -> !DISCORD.botConnected());
    }
}

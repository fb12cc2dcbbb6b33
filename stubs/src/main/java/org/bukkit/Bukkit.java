package org.bukkit;

import org.bukkit.command.CommandSender;

import standin.MinecraftServer;

/**
 * Stand-in for the Bukkit API's Bukkit: hands the calls on to the running server stand-in.
 */
public final class Bukkit {
    private static MinecraftServer server;

    private Bukkit() {
    }

    public static void setServer(MinecraftServer server) {
        Bukkit.server = server;
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }
}

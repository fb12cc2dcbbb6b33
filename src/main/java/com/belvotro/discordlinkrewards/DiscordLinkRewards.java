package com.belvotro.discordlinkrewards;

import com.belvotro.discordlinkrewards.commands.DiscordLinkCommand;
import com.belvotro.discordlinkrewards.database.DatabaseManager;
import com.belvotro.discordlinkrewards.rewards.RewardManager;
import com.belvotro.discordlinkrewards.utils.EmbedUtil;
import com.belvotro.discordlinkrewards.utils.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit entry point that creates and owns the managers, the Discord bot and the /discordlink
 * command.
 */
public class DiscordLinkRewards extends JavaPlugin {
    private DatabaseManager databaseManager;
    private MessageUtil messageUtil;
    private EmbedUtil embedUtil;
    private DiscordBot discordBot;
    private RewardManager rewardManager;

    @Override
    public void onEnable() {
        // Display Startup Banner
        logBanner();

        // Load Configuration
        saveDefaultConfig(); // Ensure config.yml is saved if it doesn't exist

        // Initialize Utilities
        messageUtil = new MessageUtil(this);
        // This must exist before DiscordBot is constructed, because the bot reads it in its
        // constructor.
        embedUtil = new EmbedUtil(this);

        // Initialize Database and Manager Classes
        databaseManager = new DatabaseManager(this);
        rewardManager = new RewardManager(this);

        // Initialize Discord Bot
        discordBot = new DiscordBot(this);
        // Uses discord.botToken from the config saved just above. Login continues in the
        // background.
        discordBot.startBot(); // Start the Discord bot

        // Register Commands
        getCommand("discordlink").setExecutor(new DiscordLinkCommand(this));

        // Display Linking Mode Warning (if necessary)
        displayLinkingModeWarning();

        // Confirm Successful Startup
        getLogger().info("DiscordLinkRewards has been successfully enabled! \uD83D\uDE80");
    }

    /**
     * Shutdown order is the bot first, then the database.
     */
    @Override
    public void onDisable() {
        // Cleanup Resources and Stop Bot
        discordBot.stopBot();
        // Closed after the bot is stopped, so new slash commands stop arriving before the database
        // goes away.
        databaseManager.closeDatabase();

        // Farewell Message
        getLogger().info("DiscordLinkRewards has been successfully disabled. See you soon! \uD83D\uDC4B");
    }

    /**
     * Returns the DatabaseManager instance for database interactions.
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    /**
     * Returns the MessageUtil instance for formatted messaging.
     */
    public MessageUtil getMessageUtil() {
        return messageUtil;
    }

    /**
     * Returns the EmbedUtil instance for embed creation.
     */
    public EmbedUtil getEmbedUtil() {
        return embedUtil;
    }

    /**
     * Returns the DiscordBot instance for Discord-related operations.
     */
    public DiscordBot getDiscordBot() {
        return discordBot;
    }

    /**
     * Returns the RewardManager instance for managing rewards.
     */
    public RewardManager getRewardManager() {
        return rewardManager;
    }

    /**
     * Logs a startup banner with relevant information.
     */
    private void logBanner() {
        // § introduces Minecraft colour codes for the console.
        Bukkit.getConsoleSender().sendMessage("§a==============================================");
        Bukkit.getConsoleSender().sendMessage("§b               DiscordLinkRewards");
        Bukkit.getConsoleSender().sendMessage("§b      Author: §eSample Author aka SampleGamer");
        Bukkit.getConsoleSender().sendMessage("§b      Website: §9https://author.example");
        Bukkit.getConsoleSender().sendMessage("§a==============================================");
        Bukkit.getConsoleSender().sendMessage("§6 Thank you for using DiscordLinkRewards!");
        Bukkit.getConsoleSender().sendMessage("§a==============================================");
    }

    /**
     * Logs the configured linking mode, warning for GLOBAL and reporting an invalid value.
     */
    private void displayLinkingModeWarning() {
        // Same default as DiscordBot. Values are compared without regard to case.
        String linkingMode = getConfig().getString("linkingMode", "individual");

        if ("global".equalsIgnoreCase(linkingMode)) {
            getLogger().warning("==============================================");
            getLogger().warning("Linking Mode: GLOBAL");
            getLogger().warning("All accounts will be linked globally across servers.");
            getLogger().warning("Ensure that this mode is intended to avoid conflicts!");
            getLogger().warning("==============================================");
        } else if ("individual".equalsIgnoreCase(linkingMode)) {
            getLogger().info("==============================================");
            getLogger().info("Linking Mode: INDIVIDUAL");
            getLogger().info("Each account will be linked separately per server.");
            getLogger().info("==============================================");
        } else {
            getLogger().severe("==============================================");
            getLogger().severe("Invalid linking mode detected in the config!");
            getLogger().severe("Please set 'linkingMode' to either 'global' or 'individual'.");
            getLogger().severe("Plugin functionality may be affected!");
            getLogger().severe("==============================================");
        }
    }
}

package com.belvotro.discordlinkrewards.utils;

import com.belvotro.discordlinkrewards.DiscordLinkRewards;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageUtil {
    private final DiscordLinkRewards plugin;
    private FileConfiguration messagesConfig;

    public MessageUtil(final DiscordLinkRewards plugin) {
        this.plugin = plugin;
        loadMessages();
    }

    private void loadMessages() {
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            // Copied only when absent, so user edits survive restarts.
            plugin.saveResource("messages.yml", false);
        }

        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    /**
     * Returns the text of messages.yml for the key, or null when the file lacks the key.
     */
    public String getMessage(String key) {
        return messagesConfig.getString(key);
    }
}

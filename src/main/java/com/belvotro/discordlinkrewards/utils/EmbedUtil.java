/*
 * Builds Discord embeds from an embeds.yml file in the plugin's data folder, copying the bundled
 * default there if it is missing. The constructor loads the file once, and each getEmbed call
 * reads the section under the given key. Tokens written as %name% in the title, description, field
 * names and values, and footer text are filled from the caller's map. A key that is not configured
 * yields a red "Error" embed rather than failing.
 */
package com.belvotro.discordlinkrewards.utils;

import com.belvotro.discordlinkrewards.DiscordLinkRewards;

import java.awt.Color;
import java.io.File;
import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class EmbedUtil {
    private final DiscordLinkRewards plugin;
    private FileConfiguration embedsConfig;

    public EmbedUtil(final DiscordLinkRewards plugin) {
        this.plugin = plugin;
        loadEmbeds();
    }

    /**
     * saveResource is called with false so that an existing file is not overwritten. This runs
     * only from the constructor, so edits to the file made later are not picked up by this
     * instance.
     */
    private void loadEmbeds() {
        File embedsFile = new File(plugin.getDataFolder(), "embeds.yml");
        if (!embedsFile.exists()) {
            plugin.saveResource("embeds.yml", false);
        }

        embedsConfig = YamlConfiguration.loadConfiguration(embedsFile);
    }

    public MessageEmbed getEmbed(String key, Map<String, String> placeholders) {
        if (!embedsConfig.contains(key)) {
            return new EmbedBuilder().setTitle("Error").setDescription("Embed configuration for '" + key + "' not found.").setColor(Color.RED).build();
        }

        EmbedBuilder embedBuilder = new EmbedBuilder();

        // A colour is always set; without a color entry the embed is white.
        embedBuilder.setColor(parseColor(embedsConfig.getString(key + ".color", "#FFFFFF")));

        if (embedsConfig.contains(key + ".title")) {
            String title = embedsConfig.getString(key + ".title", "");

            embedBuilder.setTitle(applyPlaceholders(title, placeholders));
        }

        if (embedsConfig.contains(key + ".description")) {
            String description = embedsConfig.getString(key + ".description", "");

            embedBuilder.setDescription(applyPlaceholders(description, placeholders));
        }

        if (embedsConfig.contains(key + ".fields")) {
            List<Map<?, ?>> fields = embedsConfig.getMapList(key + ".fields");
            for (Map<?, ?> field : fields) {
                String name = applyPlaceholders((String) field.get("name"), placeholders);
                String value = applyPlaceholders((String) field.get("value"), placeholders);
                // The flag is read from the value's string form, so true or "TRUE" gives an inline
                // field, while an absent or other value gives false.
                boolean inline = field.containsKey("inline") && Boolean.parseBoolean(field.get("inline").toString());
                embedBuilder.addField(name, value, inline);
            }
        }

        if (embedsConfig.contains(key + ".footer")) {
            // A footer section without text still gets a footer with empty text; a null icon means
            // no icon.
            String footer = applyPlaceholders(embedsConfig.getString(key + ".footer.text", ""), placeholders);
            String icon = embedsConfig.getString(key + ".footer.icon", null);
            embedBuilder.setFooter(footer, icon);
        }

        if (embedsConfig.contains(key + ".thumbnail")) {
            embedBuilder.setThumbnail(embedsConfig.getString(key + ".thumbnail"));
        }

        if (embedsConfig.contains(key + ".image")) {
            embedBuilder.setImage(embedsConfig.getString(key + ".image"));
        }

        return embedBuilder.build();
    }

    private String applyPlaceholders(final String text, final Map<String, String> placeholders) {
        String modifiedText = text;

        // Entries are replaced in map iteration order; for example {player=Steve} turns "Hi
        // %player%" into "Hi Steve".
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            modifiedText = modifiedText.replace("%" + entry.getKey() + "%", entry.getValue());
        }

        return modifiedText;
    }

    private Color parseColor(final String hex) {
        try {
            // Color.decode accepts forms such as "#FF0000", "0xFF0000" or plain decimal; any
            // unparsable value falls back to white.
            return Color.decode(hex);
        } catch (Exception e) {
            return Color.WHITE;
        }
    }
}

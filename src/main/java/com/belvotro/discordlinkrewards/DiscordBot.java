/*
 * Runs the Discord side of the plugin: a JDA bot built from the plugin config that handles three
 * slash commands and keeps numbered booster roles in step with server boosts. startBot builds the
 * client, caches every guild member and registers the commands. onSlashCommandInteraction sends
 * each command to a handler that reads DatabaseManager and replies with an EmbedUtil embed. /link
 * claims a row in the linkcodes table and then queues a linked-user role. Boost-time events
 * recompute a prefix-plus-number role through assignBoostRole. The jda field is shared by every
 * Discord call, so startBot must run before any method that reads it.
 */
package com.belvotro.discordlinkrewards;

import com.belvotro.discordlinkrewards.utils.EmbedUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.guild.member.update.GuildMemberUpdateBoostTimeEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ChunkingFilter;
import net.dv8tion.jda.api.utils.MemberCachePolicy;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;

public class DiscordBot extends ListenerAdapter {
    private final DiscordLinkRewards plugin;
    private final EmbedUtil embedUtil;
    /**
     * Stays null until startBot runs, which is why stopBot checks it.
     */
    private JDA jda;

    /**
     * Constructor to initialize the DiscordBot with the main plugin instance.
     * Also initializes the EmbedUtil for embed creation.
     */
    public DiscordBot(DiscordLinkRewards plugin) {
        this.plugin = plugin;
        // onEnable creates EmbedUtil before this constructor runs, so the field is set by the time
        // it is read here.
        this.embedUtil = plugin.getEmbedUtil();
    }

    /**
     * Starts the bot using the token from the plugin's configuration.
     */
    public void startBot() {
        String token = plugin.getConfig().getString("discord.botToken");

        // Chunking every member when the bot connects is allowed by JDA only with the
        // GUILD_MEMBERS intent, so the intent and the two cache settings have to go together.
        JDABuilder builder = JDABuilder.createDefault(token)
            .enableIntents(GatewayIntent.GUILD_MEMBERS)
            // Every member is cached: getMemberById reads the cache, and boost-time events fire
            // only for cached members.
            .setMemberCachePolicy(MemberCachePolicy.ALL)
            .setChunkingFilter(ChunkingFilter.ALL)
            .addEventListeners(this);

        // Empty means Discord itself; set, they point the bot at another server.
        String apiUrl = plugin.getConfig().getString("discord.apiUrl", "");
        // Both URLs must be effectively final locals because the anonymous
        // SessionControllerAdapter below captures gatewayUrl.
        String gatewayUrl = plugin.getConfig().getString("discord.gatewayUrl", "");
        if (!apiUrl.isEmpty()) {
            builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl));
        }
        if (!gatewayUrl.isEmpty()) {
            // Overriding getGateway makes the session use the configured address instead of the
            // gateway URL the adapter would otherwise fetch.
            builder.setSessionController(new SessionControllerAdapter() {
                @Override
                public String getGateway() {
                    return gatewayUrl;
                }
            });
        }
        // build() returns while the login is still going on; updateCommands then replaces the
        // bot's whole global command list with these three, and queue() sends that request without
        // waiting for it.
        jda = builder.build();

        // Register slash commands
        jda.updateCommands()
            .addCommands(
                Commands.slash("link", "Link your Minecraft account with Discord")
                    .addOption(OptionType.STRING, "code", "Your linking code", true),
                Commands.slash("status", "Check your link status and rewards."),
                Commands.slash("servers", "List all linked servers.")
            ).queue();
    }

    /**
     * Stops the bot.
     */
    public void stopBot() {
        // shutdown() does not wait for requests still queued, such as pending role changes.
        if (jda != null) {
            jda.shutdown();
        }
    }

    /**
     * Handles slash command interactions.
     */
    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Names other than these three fall to default, which sends no reply.
        switch (event.getName()) {
            case "link":
                // getOption is not null-checked, which relies on "code" being registered as
                // required in startBot.
                String code = event.getOption("code").getAsString();
                handleLinkCommand(event, code);
                break;

            case "status":
                handleStatusCommand(event);
                break;

            case "servers":
                handleServersCommand(event);
                break;

            default:

                break;
        }
    }

    /**
     * Handles the /status command.
     */
    private void handleStatusCommand(SlashCommandInteractionEvent event) {
        // The user's Discord ID is the key for both lookups; an empty linked-server string is
        // shown as "None".
        String discordId = event.getUser().getId();
        String linkedServers = plugin.getDatabaseManager().getLinkedServers(discordId);
        boolean hasRewards = plugin.getDatabaseManager().hasClaimedDefaultRewards(discordId);

        MessageEmbed embed = embedUtil.getEmbed(
            "link_status",
            Map.of(
                "linked_servers", linkedServers.isEmpty() ? "None" : linkedServers,
                "has_rewards", hasRewards ? "Yes" : "No"
            )
        );

        event.replyEmbeds(embed).queue();
    }

    /**
     * Handles the /servers command.
     */
    private void handleServersCommand(SlashCommandInteractionEvent event) {
        String discordId = event.getUser().getId();
        // Every mode other than "global" (case-insensitive), including a typo, takes the
        // individual branch.
        String linkingMode = plugin.getConfig().getString("linkingMode", "individual");
        String linkedServers = plugin.getDatabaseManager().getLinkedServers(discordId);

        String availableServers;
        if ("global".equalsIgnoreCase(linkingMode)) {
            // Global mode links every server at once
            availableServers = "All servers are automatically linked in global mode.";
        } else {
            // Individual mode - list unlinked servers
            availableServers = plugin.getDatabaseManager().getAvailableServers(discordId);
        }

        // In individual mode an empty list from getAvailableServers becomes the "No more servers
        // available to link." text.
        MessageEmbed embed = embedUtil.getEmbed(
            "linked_servers",
            Map.of(
                "linked_servers", linkedServers.isEmpty() ? "None" : linkedServers,
                "available_servers", availableServers.isEmpty() ? "No more servers available to link." : availableServers
            )
        );

        event.replyEmbeds(embed).queue();
    }

    /**
     * Handles the /link command logic for slash commands.
     */
    private void handleLinkCommand(SlashCommandInteractionEvent event, String code) {
        // Try-with-resources closes the connection on every exit, including the exception path
        // into the catch block.
        try (Connection connection = plugin.getDatabaseManager().getConnection()) {
            String linkingMode = plugin.getConfig().getString("linkingMode", "individual");
            PreparedStatement ps;

            // The condition discordId IS NULL lets each code be claimed only once. In global mode
            // an unclaimed code matches on any server; otherwise it must also carry this server's
            // serverId.
            if ("global".equalsIgnoreCase(linkingMode)) {
                ps = connection.prepareStatement(
                    "SELECT uuid FROM linkcodes WHERE code = ? AND discordId IS NULL");
            } else {
                ps = connection.prepareStatement(
                    "SELECT uuid FROM linkcodes WHERE code = ? AND discordId IS NULL AND serverId = ?");
                // Placeholder 2 is set before placeholder 1; JDBC binds by index, so the order of
                // the setString calls does not matter.
                ps.setString(2, plugin.getConfig().getString("serverId"));
            }

            ps.setString(1, code);

            ResultSet rs = ps.executeQuery();
            // Only the first matching row is used. No row means the code is unknown, already
            // claimed or, in individual mode, issued for another server, and all three get the
            // same invalid_code reply.
            if (rs.next()) {
                String uuid = rs.getString("uuid");
                // Global mode updates by uuid alone, so a player with rows for servers A and B
                // gets both rows linked. Individual mode adds serverId, so only this server's row
                // is linked.
                if ("global".equalsIgnoreCase(linkingMode)) {
                    PreparedStatement update = connection.prepareStatement(
                        "UPDATE linkcodes SET discordId = ? WHERE uuid = ?"
                    );
                    update.setString(1, event.getUser().getId());
                    update.setString(2, uuid);
                    update.executeUpdate();
                    update.close();
                } else {
                    PreparedStatement update = connection.prepareStatement(
                        "UPDATE linkcodes SET discordId = ? WHERE uuid = ? AND serverId = ?"
                    );
                    update.setString(1, event.getUser().getId());
                    update.setString(2, uuid);
                    update.setString(3, plugin.getConfig().getString("serverId"));
                    update.executeUpdate();
                    update.close();
                }

                // The role grant is queued and its result is only logged, so the success embed
                // below is sent whatever happens to the role.
                assignRoleToUser(event);

                // Map.of rejects null values, so a missing serverId or a null linked-server string
                // throws here and the catch replies with error_occurred even though the update has
                // already run.
                MessageEmbed embed = embedUtil.getEmbed(
                    "account_linked",
                    Map.of(
                        "user", event.getUser().getAsTag(),
                        "server", plugin.getConfig().getString("serverId"),
                        "linking_mode", plugin.getConfig().getString("linkingMode", "individual"),
                        "linked_servers", plugin.getDatabaseManager().getLinkedServers(event.getUser().getId())
                    )
                );

                event.replyEmbeds(embed).queue();
            } else {
                MessageEmbed embed = embedUtil.getEmbed("invalid_code", Map.of("code", code));
                event.replyEmbeds(embed).queue();
            }

            rs.close();
            ps.close();


        } catch (Exception e) {
            // Any failure, from SQL to embed building, ends in the generic error_occurred embed;
            // the details go only to the stack trace.
            e.printStackTrace();
            MessageEmbed embed = embedUtil.getEmbed("error_occurred", Map.of());
            event.replyEmbeds(embed).queue();
        }
    }

    /**
     * Assigns a role to the linked user based on the configuration.
     */
    private void assignRoleToUser(SlashCommandInteractionEvent event) {
        // Without a configured role the link still stands; only the role step is skipped, with a
        // warning.
        String roleId = plugin.getConfig().getString("discord.linkedRoleId");
        if (roleId == null || roleId.isEmpty()) {
            plugin.getLogger().warning("No role ID specified in the config for linked users.");
            return;
        }

        // A /link sent in a direct message has no guild or member, so the configured guild is used.
        Guild guild = event.isFromGuild() ? event.getGuild() : jda.getGuildById(plugin.getConfig().getString("discord.guildId"));
        // The guild is null when discord.guildId is missing or names a guild the bot cannot see.
        if (guild == null) {
            plugin.getLogger().warning("Guild not found. Please check your configuration.");
            return;
        }

        // Ensure the role exists before attempting to assign it
        Role role = guild.getRoleById(roleId);
        // The ID is looked up in the guild the command came from, or in the configured guild for a
        // direct message.
        if (role == null) {
            plugin.getLogger().warning("Role with ID " + roleId + " does not exist.");
            return;
        }

        // Assign the role
        guild.addRoleToMember(event.getUser(), role).queue(
            success -> plugin.getLogger().info("Assigned role " + role.getName() + " to user " + event.getUser().getAsTag()),
            failure -> plugin.getLogger().warning("Failed to assign role " + role.getName() + " to user " + event.getUser().getAsTag())
        );
    }

    /**
     * Gets the current boost count for a user.
     *
     * @param discordId The Discord ID of the user.
     * @return The current boost count.
     */
    public int getCurrentBoostCount(String discordId) {
        // The result is the highest number among the member's roles named prefix plus number. With
        // "Booster-2", "Booster-5" and "Booster-x" the values are 2, 5 and 0, so it returns 5;
        // with no such roles it returns 0.
        Guild guild = jda.getGuildById(plugin.getConfig().getString("discord.guildId"));
        if (guild == null) {
            plugin.getLogger().warning("Guild not found. Please check your configuration.");
            return 0;
        }

        // getMemberById reads JDA's member cache, which startBot fills with every member of the
        // guild.
        Member member = guild.getMemberById(discordId);
        if (member == null) {
            plugin.getLogger().info("Member with ID " + discordId + " is not in the guild.");
            return 0;
        }

        String boostRolePrefix = plugin.getConfig().getString("discord.boostRolePrefix", "Booster-");
        return member.getRoles().stream()
            .filter(role -> role.getName().startsWith(boostRolePrefix))
            .map(role -> {
                // replace strips every occurrence of the prefix, not only the leading one, and
                // text that is left but not numeric counts as 0.
                String number = role.getName().replace(boostRolePrefix, "");
                try {
                    return Integer.parseInt(number);
                } catch (NumberFormatException e) {
                    return 0;
                }
            })
            .max(Integer::compareTo)
            .orElse(0);
    }

    /**
     * Removes all boost roles from a user.
     *
     * @param discordId The Discord ID of the user.
     */
    public void removeBoostRoles(String discordId) {
        // Every role whose name starts with the prefix is removed, one queued request per role,
        // and each outcome is logged on its own.
        Guild guild = jda.getGuildById(plugin.getConfig().getString("discord.guildId"));
        if (guild == null) {
            plugin.getLogger().warning("Guild not found. Please check your configuration.");
            return;
        }

        Member member = guild.getMemberById(discordId);
        if (member == null) {
            plugin.getLogger().info("Member with ID " + discordId + " is not in the guild.");
            return;
        }

        String boostRolePrefix = plugin.getConfig().getString("discord.boostRolePrefix", "Booster-");
        member.getRoles().stream()
            .filter(role -> role.getName().startsWith(boostRolePrefix))
            .forEach(role -> guild.removeRoleFromMember(member, role).queue(
                success -> plugin.getLogger().info("Removed role " + role.getName() + " from user " + member.getUser().getAsTag()),
                failure -> plugin.getLogger().warning("Failed to remove role " + role.getName() + " from user " + member.getUser().getAsTag())
            ));
    }

    /**
     * Listens for changes to a guild member's boosting status and adjusts roles accordingly.
     */
    @Override
    public void onGuildMemberUpdateBoostTime(GuildMemberUpdateBoostTimeEvent event) {
        // A missing discord.guildId makes equals(null) false, so every boost event is ignored.
        String guildId = plugin.getConfig().getString("discord.guildId");
        if (!event.getGuild().getId().equals(guildId)) {
            return; // Ignore events from other guilds
        }

        // The count comes from the roles the member holds now, not from stored data. A non-null
        // boost time means boosting has started. With "Booster-2" a new boost gives 3 and an ended
        // boost gives 1; with no booster role an ended boost gives -1, which is clamped to 0.
        Member member = event.getMember();
        String discordId = member.getId();

        // Get the current boost count and adjust it
        int currentBoostCount = member.getRoles().stream()
            .filter(role -> role.getName().startsWith(plugin.getConfig().getString("discord.boostRolePrefix", "Booster-")))
            .mapToInt(role -> {
                try {
                    return Integer.parseInt(role.getName().replace(plugin.getConfig().getString("discord.boostRolePrefix", "Booster-"), ""));
                } catch (NumberFormatException e) {
                    return 0;
                }
            })
            .max()
            .orElse(0);

        int newBoostCount = member.getTimeBoosted() != null ? currentBoostCount + 1 : currentBoostCount - 1;
        newBoostCount = Math.max(newBoostCount, 0); // Ensure it doesn't drop below 0

        // Assign Booster Role
        assignBoostRole(discordId, newBoostCount);
        plugin.getLogger().info(String.format("Boost role updated for user %s (%s): Boost count adjusted to %d.", member.getEffectiveName(), discordId, newBoostCount));
    }

    /**
     * Assigns a boost role to the user based on their boost count.
     */
    private void assignBoostRole(String discordId, int boostCount) {
        // The guild and member are fetched again by ID from the cache instead of being taken from
        // the event.
        Guild guild = jda.getGuildById(plugin.getConfig().getString("discord.guildId"));
        if (guild == null) {
            plugin.getLogger().warning("Guild not found. Please check your configuration.");
            return;
        }

        Member member = guild.getMemberById(discordId);
        if (member == null) {
            plugin.getLogger().info("Member with ID " + discordId + " is not in the guild.");
            return;
        }

        String boostRolePrefix = plugin.getConfig().getString("discord.boostRolePrefix", "Booster-");
        // A count of 0 still gives a role, for example "Booster-0".
        String targetRoleName = boostRolePrefix + boostCount;

        // Remove any other boost roles
        member.getRoles().stream()
            .filter(role -> role.getName().startsWith(boostRolePrefix))
            .forEach(role -> guild.removeRoleFromMember(member, role).queue());

        // Assign the new role
        Role boostRole = guild.getRolesByName(targetRoleName, true).stream()
            .findFirst()
            .orElseGet(() -> createBoostRole(guild, targetRoleName));

        // boostRole is null only when createBoostRole failed; the old boost roles have been queued
        // for removal anyway, so the member can end up with no boost role.
        if (boostRole != null) {
            guild.addRoleToMember(member, boostRole).queue(
                success -> plugin.getLogger().info("Assigned role " + targetRoleName + " to user " + member.getUser().getAsTag()),
                failure -> plugin.getLogger().warning("Failed to assign role " + targetRoleName + " to user " + member.getUser().getAsTag())
            );
        }
    }


    /**
     * Creates a new booster role with no permissions.
     */
    private Role createBoostRole(Guild guild, String roleName) {
        // complete() blocks the calling thread, here the event thread, until Discord answers.
        // setPermissions() with no arguments gives the new role no permissions. On any failure it
        // logs and returns null.
        try {
            return guild.createRole()
                .setName(roleName)
                .setPermissions()
                .setMentionable(false)
                .setHoisted(false)
                .complete();
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to create role " + roleName + ": " + e.getMessage());
            return null;
        }
    }
}

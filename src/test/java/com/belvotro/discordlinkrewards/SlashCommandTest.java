/*
 * Sends /link, /status and /servers as Discord users through DISCORD and compares the bot's embed
 * replies, which DiscordServer flattens into title, description and one "name: value" line per
 * field. It covers linking from a guild channel and from a direct message, refused codes, global
 * linking mode, and the error embed when the database is closed. Rows are written straight into
 * linkcodes and servers to set up cases the in-game command cannot reach.
 */
package com.belvotro.discordlinkrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import net.dv8tion.jda.api.entities.MessageEmbed;

import org.junit.jupiter.api.Test;

class SlashCommandTest {

    @Test
    void linkGivesTheRoleAndStatusAndServersShowTheLink() throws Exception {
        try (StandIns standIns = new StandIns()) {
            // The reply names the user, the server and the mode, then lists every linked server.
            assertEquals("Account linked\nuser5101#0000 is now linked on survival (individual mode).\nLinked servers: survival",
                    standIns.link("Erin", "5101"));
            // The Linked role may be granted after the reply, so the test polls for it.
            StandIns.await(() -> StandIns.DISCORD.run("5101 roles").equals("Linked"));
            assertEquals("Linked", StandIns.DISCORD.run("5101 roles"));
            String code = standIns.codeIn(standIns.run("@Kim discordlink"));
            // The dm form carries no guild or member, yet linking still succeeds and the guild
            // role is still given.
            assertTrue(StandIns.DISCORD.run("5103 dm /link " + code).startsWith("Account linked"));
            StandIns.await(() -> StandIns.DISCORD.run("5103 roles").equals("Linked"));
            assertEquals("Linked", StandIns.DISCORD.run("5103 roles"));

            assertEquals("Link status\nLinked servers: survival\nDefault rewards claimed: No", StandIns.DISCORD.run("5101 /status"));
            standIns.run("@Erin discordlink rewards");
            // Claiming rewards in game flips the claimed flag that /status shows.
            assertEquals("Link status\nLinked servers: survival\nDefault rewards claimed: Yes", StandIns.DISCORD.run("5101 /status"));
            // A user with no link at all gets None and No rather than an error.
            assertEquals("Link status\nLinked servers: None\nDefault rewards claimed: No", StandIns.DISCORD.run("5102 /status"));

            try (Connection connection = standIns.database()) {
                // INSERT IGNORE keeps the statement harmless when lobby is already in the table.
                connection.createStatement().execute("INSERT IGNORE INTO servers (serverId) VALUES ('lobby')");
            }
            String servers = StandIns.DISCORD.run("5101 /servers");
            assertTrue(servers.startsWith("Servers\nLinked: survival\nAvailable: "), servers);
            // A server the user is linked on is left out of the Available list.
            assertTrue(servers.contains("lobby") && !servers.substring(servers.indexOf("Available")).contains("survival"), servers);
        }
    }

    @Test
    void unknownUsedAndOtherServersCodesAreRefused() throws Exception {
        try (StandIns standIns = new StandIns()) {
            assertEquals("Invalid code\nThe code zzzzzzzz is unknown or already used.", StandIns.DISCORD.run("5201 /link zzzzzzzz"));

            String code = standIns.codeIn(standIns.run("@Finn discordlink"));
            StandIns.DISCORD.run("5202 /link " + code);
            // A redeemed code cannot be reused by another Discord user.
            assertTrue(StandIns.DISCORD.run("5203 /link " + code).startsWith("Invalid code"));

            try (Connection connection = standIns.database()) {
                connection.createStatement().execute("INSERT INTO linkcodes (uuid, code, serverId) VALUES ('gwen', 'cafe0001', 'lobby')");
            }
            // In individual mode a code issued for another server, here lobby, is refused on
            // survival.
            assertTrue(StandIns.DISCORD.run("5204 /link cafe0001").startsWith("Invalid code"));
        }
    }

    @Test
    void globalModeLinksEveryRowOfThePlayerWithACodeFromAnyServer() throws Exception {
        try (StandIns standIns = new StandIns("survival", "global")) {
            // The plugin logs global mode as a warning when it starts.
            assertTrue(StandIns.output().contains("[WARNING] Linking Mode: GLOBAL"));
            standIns.run("@Hugo discordlink");
            try (Connection connection = standIns.database()) {
                // A second code for the same UUID on lobby; redeeming it on survival in global
                // mode links both of the player's rows.
                PreparedStatement insert = connection.prepareStatement("INSERT INTO linkcodes (uuid, code, serverId) VALUES (?, 'cafe0002', 'lobby')");
                insert.setString(1, StandIns.uuidOf("Hugo"));
                insert.execute();
                assertTrue(StandIns.DISCORD.run("5301 /link cafe0002").startsWith("Account linked"));
                ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM linkcodes WHERE discordId = '5301'");
                rs.next();
                // Two rows, survival and lobby, now carry discordId 5301.
                assertEquals(2, rs.getInt(1));
            }
            assertEquals("Servers\nLinked: lobby, survival\nAvailable: All servers are automatically linked in global mode.",
                    StandIns.DISCORD.run("5301 /servers"));

            // A pending code on another server does not hide the link.
            try (Connection connection = standIns.database()) {
                PreparedStatement insert = connection.prepareStatement("INSERT INTO linkcodes (uuid, code, serverId) VALUES (?, 'cafe0004', 'arena')");
                insert.setString(1, StandIns.uuidOf("Hugo"));
                insert.execute();
            }
            // An unlinked arena row for the same player does not make the in-game command treat
            // the player as unlinked.
            assertTrue(standIns.run("@Hugo discordlink").contains(standIns.message("account_already_linked")));
            // Linked but never boosted, so boost rewards are refused.
            assertTrue(standIns.run("@Hugo discordlink boost").contains(standIns.message("booster_rewards_not_available")));
        }
    }

    @Test
    void failuresAndMissingEmbedsGiveErrorEmbeds() throws Exception {
        try (StandIns standIns = new StandIns()) {
            // An embed key absent from the embed file yields a fallback embed titled Error.
            MessageEmbed missing = standIns.plugin.getEmbedUtil().getEmbed("missing", Map.of());
            assertEquals("Error", missing.getTitle());

            // With the database closed, /link cannot look the code up and the bot answers with the
            // generic error embed.
            standIns.plugin.getDatabaseManager().closeDatabase();
            assertEquals("Error\nSomething went wrong. Please try again later.", StandIns.DISCORD.run("5401 /link cafe0003"));
        }
    }
}

/*
 * Exercises the in-game discordlink command through the StandIns console, where "@Name" runs the
 * line as that player. It covers issuing and replacing a link code, the one-time default reward
 * claim, a server with an empty reward list, and wrong use. Stored codes are read straight from
 * the linkcodes table and compared with what the player was told.
 */
package com.belvotro.discordlinkrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class DiscordLinkCommandTest {

    @Test
    void anUnlinkedPlayerGetsAStoredCodeThatANewOneReplaces() throws Exception {
        try (StandIns standIns = new StandIns()) {
            String output = standIns.run("@Alex discordlink");
            // codeIn takes the eight characters after the link_code text, so changing that message
            // or the code length breaks every test that links.
            String code = standIns.codeIn(output);
            assertTrue(output.contains("[to Alex] " + standIns.message("link_code").replace("%code%", code)), output);
            assertTrue(output.contains("[to Alex] " + standIns.message("send_code_to_bot")), output);
            // The code is stored under the player's offline UUID for this server, survival.
            assertEquals(code, storedCode(standIns, "Alex"));

            String newCode = standIns.codeIn(standIns.run("@Alex discordlink"));
            // Asking again gives a fresh code, and the stored row now holds the new one.
            assertNotEquals(code, newCode);
            assertEquals(newCode, storedCode(standIns, "Alex"));

            // Once a Discord user redeems the code, the same command reports the account as
            // already linked instead of issuing a code.
            StandIns.DISCORD.run("5001 /link " + newCode);
            assertTrue(standIns.run("@Alex discordlink").contains("[to Alex] " + standIns.message("account_already_linked")));
        }
    }

    @Test
    void defaultRewardsAreGivenOnceToALinkedPlayer() throws Exception {
        try (StandIns standIns = new StandIns()) {
            assertTrue(standIns.run("@Bob discordlink rewards").contains(standIns.message("account_not_linked")));
            standIns.link("Bob", "5002");

            String output = standIns.run("@Bob discordlink rewards");
            assertTrue(output.contains("Server ran: give Bob diamond 1\nServer ran: xp add Bob 10\n"), output);
            assertTrue(output.contains("[to Bob] " + standIns.message("rewards_claimed")), output);

            // Capitalised on purpose: the subcommand still matches, and the second claim runs no
            // server command.
            output = standIns.run("@Bob discordlink Rewards");
            assertTrue(output.contains(standIns.message("rewards_already_claimed")), output);
            assertFalse(output.contains("Server ran"), output);
        }
    }

    @Test
    void anEmptyRewardListIsReportedAndClaimsNothing() throws Exception {
        // With the config rewritten for serverId lobby there are no rewards to give.
        try (StandIns standIns = new StandIns("lobby", "individual")) {
            standIns.link("Cleo", "5003");
            String output = standIns.run("@Cleo discordlink rewards");
            assertTrue(output.contains(standIns.message("no_rewards_configured")), output);
            assertFalse(output.contains("Server ran") || output.contains(standIns.message("rewards_claimed")), output);
            // A second try gives the same message, so the empty claim was not recorded as claimed.
            assertTrue(standIns.run("@Cleo discordlink rewards").contains(standIns.message("no_rewards_configured")));

            // The boost subcommand also answers no_rewards_configured when it has nothing to give.
            StandIns.DISCORD.run("5003 boost");
            StandIns.await(() -> StandIns.DISCORD.run("5003 roles").endsWith("Booster-1"));
            output = standIns.run("@Cleo discordlink boost");
            assertTrue(output.contains(standIns.message("no_rewards_configured")), output);
            assertFalse(output.contains(standIns.message("booster_rewards_claimed")), output);
        }
    }

    @Test
    void wrongUseIsAnswered() throws Exception {
        try (StandIns standIns = new StandIns()) {
            assertTrue(standIns.run("@Dana discordlink nonsense").contains("[to Dana] " + standIns.message("invalid_subcommand")));
            // From the console the executor returns false, so PluginCommand adds the usage line
            // after the refusal.
            assertEquals(standIns.message("command_only_for_players") + "\n/discordlink [rewards|boost]\n", standIns.run("discordlink"));
        }
    }

    /**
     * Reads the pending code of a player on survival; the helper expects that row to exist.
     */
    private static String storedCode(StandIns standIns, String player) throws Exception {
        try (Connection connection = standIns.database();
                PreparedStatement ps = connection.prepareStatement("SELECT code FROM linkcodes WHERE uuid = ? AND serverId = 'survival'")) {
            ps.setString(1, StandIns.uuidOf(player));
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getString("code");
        }
    }
}

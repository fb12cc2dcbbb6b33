/*
 * Checks the plugin's start-up log lines, the slash commands it registers with DISCORD, the
 * linkcodes and servers tables it sets up, and that stopping the server disconnects the bot. A
 * second test starts the plugin with an unknown linkingMode and expects it reported.
 */
package com.belvotro.discordlinkrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

class StartStopTest {

    @Test
    void startSetsUpEverythingAndStopClosesTheBot() throws Exception {
        StandIns standIns = new StandIns();
        String output = StandIns.output();
        assertTrue(output.contains("Thank you for using DiscordLinkRewards!"), output);
        // Lines with a level in brackets come from the plugin logger through the handler StandIns
        // adds; the rest is server output.
        assertTrue(output.contains("[INFO] MySQL database setup completed successfully."), output);
        assertTrue(output.contains("[INFO] Linking Mode: INDIVIDUAL"), output);
        assertTrue(output.contains("DiscordLinkRewards has been successfully enabled!"), output);
        // Registration arrives over REST after the bot connects, so the test polls before
        // comparing.
        StandIns.await(() -> StandIns.DISCORD.registeredCommands().equals("link, status, servers"));
        assertEquals("link, status, servers", StandIns.DISCORD.registeredCommands());
        try (Connection connection = standIns.database()) {
            // Selecting each column by name fails if the table lacks any of them.
            connection.createStatement().executeQuery("SELECT uuid, code, discordId, rewardsClaimed, serverId FROM linkcodes").close();
            assertTrue(connection.createStatement().executeQuery("SELECT * FROM servers WHERE serverId = 'survival'").next());
        }
        // A player with no subcommand must not get the usage text, which PluginCommand sends only
        // when the executor returns false.
        assertFalse(standIns.run("@Starter discordlink").contains("/discordlink [rewards|boost]"));

        // Closed by hand rather than in try-with-resources so the state after stopping can be
        // checked; close waits for the bot to disconnect.
        standIns.close();
        assertFalse(StandIns.DISCORD.botConnected());
        assertTrue(StandIns.output().contains("DiscordLinkRewards has been successfully disabled."));
    }

    @Test
    void anInvalidLinkingModeIsReported() throws Exception {
        try (StandIns standIns = new StandIns("survival", "sometimes")) {
            assertTrue(StandIns.output().contains("[SEVERE] Invalid linking mode detected in the config!"));
        }
    }
}

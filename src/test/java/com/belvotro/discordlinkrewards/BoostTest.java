/*
 * Drives the boost flow through the shared DISCORD server, where a boost or unboost line changes
 * the member's premium status and the plugin is expected to move the member to the Booster role
 * numbered by the boost count. The discordlink boost subcommand is checked for an unlinked player,
 * a linked player who never boosted and a player who boosted twice.
 */
package com.belvotro.discordlinkrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BoostTest {

    @Test
    void boostingMovesTheBoostRoleUpAndDown() throws Exception {
        try (StandIns standIns = new StandIns()) {
            boostAndAwait("5501 boost", "Booster-1");
            boostAndAwait("5501 boost", "Booster-2");
            // Unboosting after two boosts lowers the count by one, back to Booster-1.
            boostAndAwait("5501 unboost", "Booster-1");
        }
    }

    @Test
    void boostRewardsRunOncePerBoostAndClearTheBoostRoles() throws Exception {
        try (StandIns standIns = new StandIns()) {
            assertTrue(standIns.run("@Jack discordlink boost").contains("[to Jack] " + standIns.message("account_not_linked")));
            standIns.link("Ivy", "5502");
            assertTrue(standIns.run("@Ivy discordlink boost").contains("[to Ivy] " + standIns.message("booster_rewards_not_available")));

            boostAndAwait("5502 boost", "Linked, Booster-1");
            boostAndAwait("5502 boost", "Linked, Booster-2");
            String rewards = "Server ran: give Ivy emerald 1\nServer ran: give Ivy gold_ingot 2\n";
            String output = standIns.run("@Ivy discordlink boost");
            // Each of the two boosts runs the configured reward commands once, so both lines
            // appear twice before the claim message.
            assertTrue(output.startsWith(rewards + rewards + "[to Ivy] " + standIns.message("booster_rewards_claimed")), output);
            StandIns.await(() -> StandIns.DISCORD.run("5502 roles").equals("Linked"));

            // No boost role left, so stopping the boost clamps the count at 0.
            boostAndAwait("5502 unboost", "Linked, Booster-0");
        }
    }

    private static void boostAndAwait(String line, String roles) throws Exception {
        // For "5502 boost" the first word is the user id, giving the query "5502 roles".
        String rolesLine = line.split(" ")[0] + " roles";
        StandIns.DISCORD.run(line);
        // await gives up quietly after about ten seconds, so the assertEquals below is what fails
        // when the role never arrives.
        StandIns.await(() -> StandIns.DISCORD.run(rolesLine).equals(roles));
        assertEquals(roles, StandIns.DISCORD.run(rolesLine));
    }
}

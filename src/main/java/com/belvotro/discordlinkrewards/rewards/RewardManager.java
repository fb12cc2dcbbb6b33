package com.belvotro.discordlinkrewards.rewards;

import com.belvotro.discordlinkrewards.DiscordLinkRewards;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Player-facing flows for linking, default rewards and booster rewards. Any message whose key
 * returns null is skipped without notice.
 */
public class RewardManager {
    private final DiscordLinkRewards plugin;

    public RewardManager(DiscordLinkRewards plugin) {
        this.plugin = plugin;
    }

    public void handleMainCommand(Player player) {
        UUID playerUuid = player.getUniqueId();
        if (this.plugin.getDatabaseManager().isAccountLinked(playerUuid)) {
            String message = this.plugin.getMessageUtil().getMessage("account_already_linked");
            if (message != null) {
                player.sendMessage(message);
            }
        } else {
            // Each call while unlinked issues a new code that replaces any pending code for this
            // uuid and server.
            String linkCode = this.plugin.getDatabaseManager().generateLinkCode(playerUuid);
            String linkMessage = this.plugin.getMessageUtil().getMessage("link_code");
            if (linkMessage != null) {
                player.sendMessage(linkMessage.replace("%code%", linkCode));
            }

            String sendCodeMessage = this.plugin.getMessageUtil().getMessage("send_code_to_bot");
            if (sendCodeMessage != null) {
                player.sendMessage(sendCodeMessage);
            }
        }
    }

    public void handleRewards(Player player) {
        UUID playerUuid = player.getUniqueId();
        if (!this.plugin.getDatabaseManager().isAccountLinked(playerUuid)) {
            String message = this.plugin.getMessageUtil().getMessage("account_not_linked");
            if (message != null) {
                player.sendMessage(message);
            }

        } else {
            if (!this.plugin.getDatabaseManager().hasClaimedDefaultRewards(playerUuid)) {
                // A boostCount of 1 gives exactly one round of the default reward commands. The
                // claim is recorded after the commands run, and not when none are configured.
                if (!this.giveRewards(player, false, 1)) {
                    return;
                }
                this.plugin.getDatabaseManager().markDefaultRewardClaimed(playerUuid);
                String claimedMessage = this.plugin.getMessageUtil().getMessage("rewards_claimed");
                if (claimedMessage != null) {
                    player.sendMessage(claimedMessage);
                }
            } else {
                String alreadyClaimedMessage = this.plugin.getMessageUtil()
                        .getMessage("rewards_already_claimed");
                if (alreadyClaimedMessage != null) {
                    player.sendMessage(alreadyClaimedMessage);
                }
            }

        }
    }

    public void handleBoost(Player player) {
        UUID playerUuid = player.getUniqueId();
        // This lookup ignores linkingMode, so a link made on any server allows boost claims here.
        String discordId = this.plugin.getDatabaseManager().getDiscordIdByUuid(playerUuid);
        if (discordId != null && !discordId.isEmpty()) {
            // Each current boost role gives one full round of booster rewards. The roles are then
            // removed so the same boosts cannot be claimed again; with no commands configured they
            // stay. For example, 3 boosts and 2 configured commands give 6 dispatches.
            int boostRoleCount = this.plugin.getDiscordBot().getCurrentBoostCount(discordId);
            if (boostRoleCount > 0) {
                if (!this.giveRewards(player, true, boostRoleCount)) {
                    return;
                }
                this.plugin.getDiscordBot().removeBoostRoles(discordId);
                String boosterClaimedMessage = this.plugin.getMessageUtil()
                        .getMessage("booster_rewards_claimed");
                if (boosterClaimedMessage != null) {
                    player.sendMessage(boosterClaimedMessage);
                }
            } else {
                String noBoostMessage = this.plugin.getMessageUtil()
                        .getMessage("booster_rewards_not_available");
                if (noBoostMessage != null) {
                    player.sendMessage(noBoostMessage);
                }
            }

        } else {
            String message = this.plugin.getMessageUtil().getMessage("account_not_linked");
            if (message != null) {
                player.sendMessage(message);
            }

        }
    }

    /**
     * Commands come from rewards.servers.<serverId>.default or .booster and run as the console,
     * with %player% replaced by the player's name. The whole list runs boostCount times, so a
     * count of 0 or less runs nothing. An empty list only sends a message and returns false.
     */
    public boolean giveRewards(Player player, boolean isBooster, int boostCount) {
        String serverId = this.plugin.getConfig().getString("serverId");
        String rewardType = isBooster ? "rewards.servers." + serverId + ".booster"
                : "rewards.servers." + serverId + ".default";
        List<String> rewards = this.plugin.getConfig().getStringList(rewardType);
        if (rewards.isEmpty()) {
            String noRewardsMessage = this.plugin.getMessageUtil().getMessage("no_rewards_configured");
            if (noRewardsMessage != null) {
                player.sendMessage(noRewardsMessage);
            }
            return false;
        } else {
            for (int i = 0; i < boostCount; ++i) {
                rewards.forEach((reward) -> {
                    String command = reward.replace("%player%", player.getName());
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                });
            }
            return true;
        }
    }
}

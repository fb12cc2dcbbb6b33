/*
 * Routes the player link command. With no arguments it starts linking through RewardManager, or
 * reports that the account is already linked. The first argument picks the rewards or boost claim.
 * Senders who are not players are refused.
 */
package com.belvotro.discordlinkrewards.commands;

import com.belvotro.discordlinkrewards.DiscordLinkRewards;
import com.belvotro.discordlinkrewards.rewards.RewardManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DiscordLinkCommand implements CommandExecutor {
    private final DiscordLinkRewards plugin;

    public DiscordLinkCommand(DiscordLinkRewards plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players get a message, and returning false also lets Bukkit print the command's
        // usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageUtil().getMessage("command_only_for_players"));
            return false;
        }

        if (args.length == 0) {
            RewardManager rewardManager = new RewardManager(this.plugin);
            rewardManager.handleMainCommand(player);
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so REWARDS matches rewards. Arguments
        // after the first are ignored.
        String subCommand = args[0].toLowerCase();
        RewardManager rewardManager = new RewardManager(this.plugin);

        switch (subCommand) {
            case "rewards":
                rewardManager.handleRewards(player);
                break;
            case "boost":
                rewardManager.handleBoost(player);
                break;
            default:
                player.sendMessage(plugin.getMessageUtil().getMessage("invalid_subcommand"));
                break;
        }

        return true;
    }
}

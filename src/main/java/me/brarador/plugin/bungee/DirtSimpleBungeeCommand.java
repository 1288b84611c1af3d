/*
 * Registers the BungeeCord command dsp2p, with alias dirtsimplep2p and permission
 * dirtsimplep2p.command, which prints PluginRuntime status or doctor lines to the sender as a gold
 * title followed by gray-dashed white lines.
 */
package me.brarador.plugin.bungee;

import java.util.List;
import java.util.Locale;

import me.brarador.plugin.PluginRuntime;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

final class DirtSimpleBungeeCommand extends Command {
    private final PluginRuntime runtime;

    DirtSimpleBungeeCommand(PluginRuntime runtime) {
        super("dsp2p", "dirtsimplep2p.command", "dirtsimplep2p");
        this.runtime = runtime;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // No arguments means status; the first argument is lowercased with Locale.ROOT so DOCTOR
        // also matches, and any further arguments are ignored.
        String subcommand = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "status" -> sendBlock(sender, "DirtSimpleP2P Status", runtime.statusLines());
            case "doctor" -> sendBlock(sender, "DirtSimpleP2P Doctor", runtime.doctorLines());
            default -> send(sender, ChatColor.RED + "Usage: /dsp2p status or /dsp2p doctor");
        }
    }

    private static void sendBlock(CommandSender sender, String title, List<String> lines) {
        send(sender, ChatColor.GOLD + title);
        for (String line : lines) {
            send(sender, ChatColor.GRAY + "- " + ChatColor.WHITE + line);
        }
    }

    private static void send(CommandSender sender, String message) {
        // fromLegacyText turns the ChatColor codes embedded in the string into styled chat
        // components.
        sender.sendMessage(TextComponent.fromLegacyText(message));
    }
}

/*
 * Bungee entrypoint that runs the plugin runtime in the frontend role from its data folder and
 * stops it on disable.
 */
package me.brarador.plugin.bungee;

import me.brarador.common.AgentConfig;
import me.brarador.plugin.PluginRuntime;
import net.md_5.bungee.api.plugin.Plugin;

public final class DirtSimpleBungeePlugin extends Plugin {
    /**
     * Built at construction with the plugin logger, so the command can query it even if start
     * fails.
     */
    private final PluginRuntime runtime = new PluginRuntime(getLogger());

    @Override
    public void onEnable() {
        runtime.start(getDataFolder().toPath(), "frontend-config.properties", AgentConfig.Role.FRONTEND);
        // Also after a failed start, so status and doctor say why
        getProxy().getPluginManager().registerCommand(this, new DirtSimpleBungeeCommand(runtime));
    }

    @Override
    public void onDisable() {
        runtime.stop();
    }
}

/*
 * Drives one tunnel agent's lifecycle for a server plugin and reports on it. start prepares the
 * data folder and config file, loads and validates the config, then builds a frontend or backend
 * agent and starts it. The fields agent, configPath, config and lastStartupError are shared by
 * every method: status and statusLines read them, doctorLines needs start to have set configPath,
 * and the backend's pin callback rewrites the file and refreshes config. stop may be called at any
 * time and only closes a live agent.
 */
package me.brarador.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.brarador.common.AgentConfig;
import me.brarador.common.AgentConfigIO;
import me.brarador.plugin.tls.TlsBootstrap;
import me.brarador.plugin.tunnel.BackendAgent;
import me.brarador.plugin.tunnel.FrontendAgent;
import me.brarador.plugin.tunnel.ManagedAgent;
import me.brarador.plugin.tunnel.TunnelStatus;

public final class PluginRuntime {
    private final Logger logger;
    private ManagedAgent agent;
    private Path configPath;
    private AgentConfig config;
    /**
     * An empty value means the last start did not fail; status and statusLines test it with
     * isBlank.
     */
    private String lastStartupError = "";

    public PluginRuntime(Logger logger) {
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Returns true only when every step succeeds; any exception is recorded, logged, followed by
     * stop, and turned into false.
     */
    public boolean start(Path dataFolder, String defaultConfigResource, AgentConfig.Role requiredRole) {
        try {
            Files.createDirectories(dataFolder);
            configPath = dataFolder.resolve("config.properties");
            ensureConfigExists(configPath, defaultConfigResource);
            // Runs on the file before it is loaded, so anything it writes there is what
            // AgentConfigIO then reads.
            SecretTokenBootstrap.prepare(configPath, logger);
            config = AgentConfigIO.load(configPath);
            // The returned config replaces the loaded one, so validation and the agent see
            // whatever TLS settings it produced.
            config = TlsBootstrap.prepare(dataFolder, configPath, config, logger);
            config.validateOrThrow();
            // For example, an entrypoint requiring FRONTEND with role=backend in the file throws
            // here, so start returns false and no agent is created.
            if (config.role() != requiredRole) {
                throw new IllegalArgumentException("This plugin entrypoint requires role="
                        + requiredRole.name().toLowerCase() + " but config.properties has role="
                        + config.role().name().toLowerCase());
            }
            // agent is assigned before agent.start, so if start throws, the stop call in the catch
            // block still closes it.
            agent = createAgent(config);
            agent.start();
            // Clearing the error after a successful restart removes the "Startup error" line from
            // status output.
            lastStartupError = "";
            logger.info("DirtSimpleP2P started role=" + config.role().name().toLowerCase() + " node=" + config.nodeName());
            return true;
        } catch (Exception e) {
            // A message-less exception such as a bare NullPointerException is recorded as its
            // simple class name.
            lastStartupError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            logger.log(Level.SEVERE, "DirtSimpleP2P did not start. Fix plugins/DirtSimpleP2P/config.properties and restart.", e);
            stop();
            return false;
        }
    }

    /**
     * Safe to call repeatedly; nulling agent makes status fall back to the cached config.
     */
    public void stop() {
        if (agent != null) {
            agent.close();
            agent = null;
        }
    }

    /**
     * Built from status(), so it works whether or not an agent is running, and appends the startup
     * error only when one was recorded.
     */
    public List<String> statusLines() {
        TunnelStatus status = status();
        List<String> lines = new ArrayList<>();
        lines.add("Role: " + lower(status.role()));
        lines.add("Node: " + status.nodeName());
        lines.add("Agent: " + (status.running() ? "running" : "stopped"));
        lines.add("Tunnel: " + (status.tunnelConnected() ? "connected" : "not connected"));
        lines.add("Connected tunnels: " + status.connectedTunnels());
        lines.add("Active streams: " + status.activeStreams());
        lines.add("TLS: " + (status.tlsEnabled() ? "enabled" : "disabled"));
        lines.add("Last event: " + status.lastEvent());
        if (!lastStartupError.isBlank()) {
            lines.add("Startup error: " + lastStartupError);
        }
        return lines;
    }

    /**
     * Rereads and validates the file on disk instead of the cached config, so edits made since
     * start are checked; load or validation errors become a "Config problem" line rather than
     * propagating.
     */
    public List<String> doctorLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Checking DirtSimpleP2P...");
        if (configPath == null) {
            lines.add("Config: not loaded yet");
            return lines;
        }
        lines.add("Config file: " + configPath);
        try {
            AgentConfig loaded = AgentConfigIO.load(configPath);
            loaded.validateOrThrow();
            lines.add("Config: valid");
            lines.add("Role: " + lower(loaded.role()));
            lines.add("TLS: " + (loaded.tls().enabled() ? "enabled" : "disabled"));
            lines.add("Routes: " + loaded.routes().size());
            if (loaded.role() == AgentConfig.Role.BACKEND) {
                lines.add("Frontend endpoints: " + loaded.frontends().size());
            }
            // Only the first matching branch adds a line; for example, a backend with TLS enabled
            // and a blank pin gets "not pinned yet", and a frontend with a null keystore path gets
            // no TLS line.
            if (!loaded.tls().enabled()) {
                lines.add("Security: TLS is disabled. This is okay for local testing, not ideal for paid production use.");
            } else if (loaded.role() == AgentConfig.Role.FRONTEND && loaded.tls().keyStorePath() != null) {
                lines.add("TLS keystore: " + loaded.tls().keyStorePath());
            } else if (loaded.role() == AgentConfig.Role.BACKEND && loaded.tls().pinnedCertificateSha256().isBlank()) {
                lines.add("TLS pin: not pinned yet. It will be saved after the first successful TLS connection.");
            } else if (loaded.role() == AgentConfig.Role.BACKEND) {
                lines.add("TLS pin: configured");
            }
        } catch (Exception e) {
            lines.add("Config problem: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
        lines.addAll(statusLines());
        return lines;
    }

    /**
     * Falls back in order: the live agent's status, a stopped status built from the cached config,
     * or defaults of BACKEND, "unknown" and TLS off when no config was ever loaded.
     */
    public TunnelStatus status() {
        if (agent != null) {
            return agent.status();
        }
        if (config != null) {
            return TunnelStatus.stopped(config.role(), config.nodeName(), config.tls().enabled(),
                    lastStartupError.isBlank() ? "not running" : "startup failed");
        }
        return TunnelStatus.stopped(AgentConfig.Role.BACKEND, "unknown", false,
                lastStartupError.isBlank() ? "not running" : "startup failed");
    }

    /**
     * Any role other than FRONTEND gets a BackendAgent, which alone receives the callback for
     * saving learned TLS pins.
     */
    private ManagedAgent createAgent(AgentConfig config) {
        if (config.role() == AgentConfig.Role.FRONTEND) {
            return new FrontendAgent(config);
        }
        return new BackendAgent(config, this::saveLearnedTlsFingerprint);
    }

    /**
     * Ignores calls made before a config path exists or with a null or blank fingerprint; failures
     * are only logged, so the agent keeps running.
     */
    private void saveLearnedTlsFingerprint(String endpointName, String fingerprint) {
        if (configPath == null || fingerprint == null || fingerprint.isBlank()) {
            return;
        }
        try {
            // For an endpoint named main the key written is
            // frontend.main.tls.pinnedCertificateSha256.
            ConfigFileEditor.setProperty(configPath, "frontend." + endpointName + ".tls.pinnedCertificateSha256", fingerprint);
            // With a single frontend the global pin is kept in sync as well
            if (config != null && config.frontends().size() == 1) {
                ConfigFileEditor.setProperty(configPath, "tunnel.tls.pinnedCertificateSha256", fingerprint);
            }
            // Reloads so the cached config, used by status and the single-frontend check above,
            // reflects the pin just written.
            config = AgentConfigIO.load(configPath);
            logger.info("Saved frontend TLS certificate pin for " + endpointName + " to " + configPath);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to save frontend TLS certificate pin", e);
        }
    }

    /**
     * Copies the bundled default only when no file exists, so an edited config is never
     * overwritten.
     */
    private void ensureConfigExists(Path configPath, String resourceName) throws IOException {
        if (Files.exists(configPath)) {
            return;
        }
        // The resource name is resolved from the class loader's root, and a missing resource
        // aborts start with an IOException.
        try (InputStream input = PluginRuntime.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (input == null) {
                throw new IOException("Missing bundled config resource: " + resourceName);
            }
            Files.copy(input, configPath);
        }
        logger.warning("Created default DirtSimpleP2P config at " + configPath
                + ". Edit the secret token and network settings, then restart the server.");
    }

    private static String lower(AgentConfig.Role role) {
        // Locale.ROOT keeps the lowercase role name the same regardless of the server's default
        // locale.
        return role.name().toLowerCase(Locale.ROOT);
    }
}

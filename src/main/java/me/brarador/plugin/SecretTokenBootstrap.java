/*
 * Swaps a blank or placeholder secret.token for a random one before the agent uses the config.
 */
package me.brarador.plugin;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.logging.Logger;

import me.brarador.common.AgentConfigIO;

public final class SecretTokenBootstrap {
    private SecretTokenBootstrap() {
    }

    public static void prepare(Path configPath, Logger logger) throws IOException {
        // The regex matches only an empty token or exactly change-me, and load has already trimmed
        // the value.
        if (AgentConfigIO.load(configPath).secretToken().matches("|change-me")) {
            // 32 random bytes give a 64-character lowercase hex token, which the other side must
            // be given by hand.
            ConfigFileEditor.setProperty(configPath, "secret.token", randomHex(32));
            logger.warning("Generated secret.token: the other side needs the same one");
        }
    }

    public static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return HexFormat.of().formatHex(random);
    }
}

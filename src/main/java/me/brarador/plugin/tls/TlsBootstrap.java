/*
 * Supplies TLS material for the frontend's tunnel listener. prepare makes a self-signed EC
 * keystore with the JDK keytool when a frontend has TLS on but no keystore file. It then writes
 * the path and password into the config file and reloads it. serverSockets builds the listener's
 * factory from that keystore, or a plain one when TLS is off.
 */
package me.brarador.plugin.tls;

import java.nio.file.*;
import java.security.KeyStore;
import java.util.logging.Logger;
import javax.net.ServerSocketFactory;
import javax.net.ssl.*;

import me.brarador.common.*;
import me.brarador.plugin.*;

public final class TlsBootstrap {
    private TlsBootstrap() {
    }

    public static AgentConfig prepare(Path dataFolder, Path configPath, AgentConfig config, Logger logger) throws Exception {
        String path = config.tls().keyStorePath();
        // A backend, TLS off, or an existing keystore file all return config unchanged. A
        // configured path whose file is missing gets the new keystore at that path.
        if (config.role() != AgentConfig.Role.FRONTEND || !config.tls().enabled()
                || path != null && Files.exists(Path.of(path))) {
            return config;
        }
        path = path == null ? dataFolder.resolve("frontend-tls.p12").toString() : path;
        String password = SecretTokenBootstrap.randomHex(16);
        // The store password is a fresh 32-character hex string, and keytool output goes to the
        // server console. waitFor blocks until keytool exits.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                "-dname", "CN=DirtSimpleP2P", "-keystore", path, "-storepass", password).inheritIO().start().waitFor();
        ConfigFileEditor.setProperty(configPath, "tunnel.tls.keyStorePath", path);
        ConfigFileEditor.setProperty(configPath, "tunnel.tls.keyStorePassword", password);
        // Reloading gives the caller a config that holds the new path and password.
        return AgentConfigIO.load(configPath);
    }

    public static ServerSocketFactory serverSockets(AgentConfig.Tls tls) throws Exception {
        if (!tls.enabled()) {
            return ServerSocketFactory.getDefault();
        }
        char[] password = tls.keyStorePassword().toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(Path.of(tls.keyStorePath()).toFile(), password), password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate and, by default,
        // does not ask clients for one.
        context.init(keys.getKeyManagers(), null, null);
        return context.getServerSocketFactory();
    }
}

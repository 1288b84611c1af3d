/*
 * Reads a properties file into an AgentConfig, trimming each value and reading a missing key as an
 * empty string. Routes and frontends go into TreeMaps, so they iterate sorted by name. load never
 * calls validateOrThrow.
 */
package me.brarador.common;

import java.io.*;
import java.nio.file.*;
import java.util.*;

public final class AgentConfigIO {
    private AgentConfigIO() {
    }

    public static AgentConfig load(Path path) throws IOException {
        Properties file = new Properties();
        // Reading the file as UTF-8 text through a Reader keeps non-ASCII values, unlike
        // Properties.load on a byte stream, which assumes ISO-8859-1.
        file.load(new StringReader(Files.readString(path)));
        Map<String, String> routes = new TreeMap<>();
        Map<String, AgentConfig.Frontend> frontends = new TreeMap<>();
        for (String key : file.stringPropertyNames()) {
            if (key.startsWith("route.")) {
                routes.put(key.substring(6), get(file, key));
            } else if (key.matches("frontend\\..+\\.address")) {
                // Drops the 9 characters of 'frontend.' and the 8 of '.address', so
                // 'frontend.main.address' gives the name 'main'.
                String name = key.substring(9, key.length() - 8);
                frontends.put(name, new AgentConfig.Frontend(get(file, key),
                        get(file, "frontend." + name + ".tls.pinnedCertificateSha256")));
            }
        }
        String keyStorePath = get(file, "tunnel.tls.keyStorePath");
        // An empty keystore path becomes null, which TlsBootstrap.prepare reads as use the default
        // file. Any enabled value other than true, ignoring case, turns TLS off.
        AgentConfig.Tls tls = new AgentConfig.Tls(Boolean.parseBoolean(get(file, "tunnel.tls.enabled")),
                keyStorePath.isEmpty() ? null : keyStorePath, get(file, "tunnel.tls.keyStorePassword"),
                get(file, "tunnel.tls.pinnedCertificateSha256"));
        // A missing or unknown role makes valueOf throw IllegalArgumentException.
        return new AgentConfig(AgentConfig.Role.valueOf(get(file, "role").toUpperCase(Locale.ROOT)), get(file, "node.name"),
                get(file, "secret.token"), get(file, "tunnel.listen"), tls, routes, frontends);
    }

    private static String get(Properties file, String key) {
        return file.getProperty(key, "").trim();
    }
}

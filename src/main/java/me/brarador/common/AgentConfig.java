/*
 * Holds the parsed agent settings and checks that each address in them is a usable host:port
 * before an agent starts. validateOrThrow checks tunnel.listen only for the frontend role, but
 * checks every frontend address and route for both roles, and throws on the first bad entry with
 * its key.
 */
package me.brarador.common;

import java.net.InetSocketAddress;
import java.util.Map;

public record AgentConfig(Role role, String nodeName, String secretToken, String tunnelListen, Tls tls,
        Map<String, String> routes, Map<String, Frontend> frontends) {
    public enum Role { FRONTEND, BACKEND }

    public record Tls(boolean enabled, String keyStorePath, String keyStorePassword, String pinnedCertificateSha256) {
    }

    public record Frontend(String address, String pinnedCertificateSha256) {
    }

    public void validateOrThrow() {
        if (secretToken.isBlank()) {
            throw new IllegalArgumentException("secret.token must not be blank");
        }
        if (role == Role.FRONTEND) {
            address("tunnel.listen", tunnelListen);
        }
        frontends.forEach((name, frontend) -> address("frontend." + name + ".address", frontend.address()));
        routes.forEach((name, address) -> address("route." + name, address));
    }

    /**
     * Splits at the last colon and accepts at most five digits, so the range check still matters.
     * For example, 'mc:25565' gives host mc and port 25565. The values 'mc', 'mc:0' and 'mc:70000'
     * all throw, because a value that does not match gets port 0.
     */
    public static InetSocketAddress address(String key, String value) {
        int colon = value.lastIndexOf(':');
        int port = value.matches(".+:\\d{1,5}") ? Integer.parseInt(value.substring(colon + 1)) : 0;
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException(key + " must be host:port with port 1-65535, not '" + value + "'");
        }
        return new InetSocketAddress(value.substring(0, colon), port);
    }
}

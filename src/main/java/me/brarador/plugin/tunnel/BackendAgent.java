/*
 * Backend side of the tunnel. It dials every configured frontend, each on its own thread, and
 * dials again five seconds after a tunnel ends until the agent is closed. With TLS on, it checks
 * the SHA-256 fingerprint of the frontend's certificate against a pin. An empty pin is learned on
 * first contact and passed to learnedPin along with the frontend name.
 */
package me.brarador.plugin.tunnel;

import java.security.MessageDigest;
import java.security.cert.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import javax.net.SocketFactory;
import javax.net.ssl.*;

import me.brarador.common.AgentConfig;

public final class BackendAgent extends TunnelAgent {
    private final BiConsumer<String, String> learnedPin;

    public BackendAgent(AgentConfig config, BiConsumer<String, String> learnedPin) {
        super(config);
        this.learnedPin = learnedPin;
    }

    @Override
    public void start() {
        config.frontends().forEach((name, frontend) -> new Thread(() -> {
            try {
                SocketFactory factory = config.tls().enabled()
                        ? pinned(name, frontend.pinnedCertificateSha256()).getSocketFactory() : SocketFactory.getDefault();
                // serve blocks for the life of one tunnel and returns on any failure. await
                // returns true once close counts the latch down, which ends the loop; otherwise it
                // waits 5 s and the loop dials again.
                do {
                    serve(factory.createSocket(), "frontend " + name,
                            AgentConfig.address("frontend." + name + ".address", frontend.address()));
                } while (!closed.await(5, TimeUnit.SECONDS));
            } catch (Exception stopped) {
            }
        }).start());
    }

    private SSLContext pinned(String name, String endpointPin) throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // A pin set for this frontend overrides the global tunnel.tls pin. The one-element array
        // lets the trust manager store the pin it learns, so later connections on this thread are
        // checked against it.
        String[] pin = {endpointPin.isBlank() ? config.tls().pinnedCertificateSha256() : endpointPin};
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // chain[0] is the frontend's own certificate. The fingerprint is the lowercase hex
                // of the SHA-256 of its DER encoding, 64 characters long.
                String fingerprint = HexFormat.of().formatHex(sha256.digest(chain[0].getEncoded()));
                if (pin[0].isBlank()) {
                    pin[0] = fingerprint;
                    learnedPin.accept(name, fingerprint);
                } else if (!pin[0].equals(fingerprint)) {
                    // The handshake fails, so serve ends this attempt and the loop retries after 5
                    // s.
                    throw new CertificateException("TLS pin mismatch: " + fingerprint);
                }
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }
}

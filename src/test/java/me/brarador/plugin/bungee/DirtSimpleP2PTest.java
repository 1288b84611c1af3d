/*
 * End-to-end checks on loopback. The TLS test starts a frontend and a backend runtime that share a
 * secret and waits for the tunnel. It then sends two connections through the frontend's echo route
 * to a plain echo server and checks that each gets its own byte back. Other tests check that a
 * role mismatch and the usage text reach the command sender, that the token placeholder gets
 * replaced, and that a stream-open payload with an extra byte is rejected.
 */
package me.brarador.plugin.bungee;

import static me.brarador.common.AgentConfig.Role.*;
import static net.md_5.bungee.api.chat.TextComponent.fromLegacyText;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.net.*;
import java.nio.file.*;
import java.util.logging.Logger;
import me.brarador.common.*;
import me.brarador.plugin.PluginRuntime;
import net.md_5.bungee.api.CommandSender;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public final class DirtSimpleP2PTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final InetAddress host = InetAddress.getLoopbackAddress();

    @Test(timeout = 30000)
    public void tunnelRelaysTwoConnectionsOverTls() throws Exception {
        try (ServerSocket echo = new ServerSocket(0, 9, host); ServerSocket tunnel = new ServerSocket(0, 9, host);
                ServerSocket route = new ServerSocket(0, 9, host)) {
            // Closing these two sockets frees their ports for the runtimes to bind.
            tunnel.close();
            route.close();
            String at = "=127.0.0.1:";
            PluginRuntime frontend = start(FRONTEND, "tunnel.listen" + at + tunnel.getLocalPort() + "\nroute.echo" + at
                    + route.getLocalPort());
            PluginRuntime backend = start(BACKEND, "frontend.main.address" + at + tunnel.getLocalPort() + "\nroute.echo" + at
                    + echo.getLocalPort());
            // Polls for up to about five seconds, 99 × 50 ms, for the backend to connect.
            for (int i = 0; i < 99 && !frontend.statusLines().contains("Connected tunnels: 1"); i++) {
                Thread.sleep(50);
            }
            // Each echo.accept runs before the next client connects, so first pairs with one and
            // second pairs with other.
            try (Socket first = new Socket(host, route.getLocalPort()); Socket one = echo.accept();
                    Socket second = new Socket(host, route.getLocalPort()); Socket other = echo.accept()) {
                // Writing in reverse order shows that the two streams stay separate.
                second.getOutputStream().write(2);
                first.getOutputStream().write(1);
                one.getOutputStream().write(one.getInputStream().read());
                other.getOutputStream().write(other.getInputStream().read());
                assertEquals(1, first.getInputStream().read());
                assertEquals(2, second.getInputStream().read());
                assertTrue(backend.doctorLines().contains("TLS pin: configured"));
            } finally {
                frontend.stop();
                backend.stop();
            }
        }
    }

    @Test
    public void commandsShowStartupErrorAndUsage() throws Exception {
        PluginRuntime runtime = new PluginRuntime(Logger.getGlobal());
        // Starting a backend entrypoint in an empty folder fails. The message checked below shows
        // the config.properties it found holds role=frontend.
        assertFalse(runtime.start(folder.getRoot().toPath(), "frontend-config.properties", BACKEND));
        CommandSender sender = mock(CommandSender.class);
        new DirtSimpleBungeeCommand(runtime).execute(sender, new String[0]);
        new DirtSimpleBungeeCommand(runtime).execute(sender, new String[] {"foo"});
        verify(sender).sendMessage(fromLegacyText("\u00a77- \u00a7fStartup error: This plugin entrypoint requires role=backend but "
                + "config.properties has role=frontend"));
        verify(sender).sendMessage(fromLegacyText("\u00a7cUsage: /dsp2p status or /dsp2p doctor"));
        // The placeholder token was replaced even though start failed.
        assertFalse(Files.readString(folder.getRoot().toPath().resolve("config.properties")).contains("change-me"));
    }

    @Test(expected = me.brarador.common.ProtocolException.class)
    public void rejectsStreamOpenWithTrailingByte() throws Exception {
        // One byte beyond the encoded route must make decode throw.
        StreamOpenPayload.decode(new byte[] {0, 1, 'a', 0});
    }

    private PluginRuntime start(AgentConfig.Role role, String lines) throws Exception {
        Path dataFolder = folder.newFolder().toPath();
        // Both sides share secret.token=s and turn TLS on with no pin, so the backend learns the
        // frontend's fingerprint when it connects.
        Files.writeString(dataFolder.resolve("config.properties"), "secret.token=s\ntunnel.tls.enabled=true\nrole=" + role + "\n"
                + lines);
        PluginRuntime runtime = new PluginRuntime(Logger.getGlobal());
        assertTrue(runtime.start(dataFolder, "frontend-config.properties", role));
        return runtime;
    }
}

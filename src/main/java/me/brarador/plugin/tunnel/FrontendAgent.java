/*
 * Frontend side of the tunnel. It listens on tunnel.listen for backends and on each route's
 * address for client connections. Each accepted backend is served on its own thread. A route
 * client goes to the first connected tunnel whose backend announced that route, under a new stream
 * id; if no tunnel has the route, the client is closed.
 */
package me.brarador.plugin.tunnel;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import me.brarador.common.AgentConfig;
import me.brarador.plugin.tls.TlsBootstrap;

public final class FrontendAgent extends TunnelAgent {
    /**
     * Stream ids start at 1 and are counted across all tunnels of this agent.
     */
    private final AtomicInteger nextStreamId = new AtomicInteger();

    public FrontendAgent(AgentConfig config) {
        super(config);
    }

    @Override
    public void start() throws Exception {
        listen(TlsBootstrap.serverSockets(config.tls()).createServerSocket(), "tunnel.listen", config.tunnelListen(),
                socket -> new Thread(() -> serve(socket, "backend " + socket.getRemoteSocketAddress(), null)).start());
        for (Map.Entry<String, String> route : config.routes().entrySet()) {
            String name = route.getKey();
            listen(new ServerSocket(), "route." + name, route.getValue(), client -> tunnels.stream()
                    .filter(tunnel -> tunnel.routes().contains(name)).findFirst()
                    .ifPresentOrElse(tunnel -> tunnel.relay(nextStreamId.incrementAndGet(), client, name), () -> {
                        quiet(client);
                        lastEvent = "no backend for route " + name;
                    }));
        }
    }

    private void listen(ServerSocket server, String key, String address, Consumer<Socket> handler) throws IOException {
        // Registering the socket before binding lets close shut it. accept then throws, which ends
        // the loop thread.
        open.add(server);
        server.bind(AgentConfig.address(key, address));
        new Thread(() -> {
            try {
                while (true) {
                    handler.accept(server.accept());
                }
            } catch (IOException closed) {
            }
        }).start();
    }
}

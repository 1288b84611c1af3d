/*
 * Shared tunnel engine for both roles. serve runs one tunnel connection: it swaps magic and
 * version, authenticates through an HMAC challenge, registers the tunnel, then routes incoming
 * frames to local sockets by stream id until the connection fails. Tunnel.relay pumps one local
 * socket into frames on its own thread. The open, tunnels, closed and lastEvent fields are shared
 * with listener, relay and status threads.
 */
package me.brarador.plugin.tunnel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static me.brarador.common.ProtocolConstants.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;

import me.brarador.common.*;

abstract class TunnelAgent implements ManagedAgent {
    /**
     * Each frame is a type byte, an int stream id, an int payload length, then the payload.
     */
    static final byte STREAM_OPEN = 1, STREAM_DATA = 2, STREAM_CLOSE = 3;
    final AgentConfig config;
    /**
     * Every socket and server socket that close must shut. The set is concurrent because many
     * threads add to it and remove from it.
     */
    final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    final List<Tunnel> tunnels = new CopyOnWriteArrayList<>();
    final CountDownLatch closed = new CountDownLatch(1);
    volatile String lastEvent = "started";

    TunnelAgent(AgentConfig config) {
        this.config = config;
    }

    @Override
    public TunnelStatus status() {
        int connected = tunnels.size();
        return new TunnelStatus(config.role(), config.nodeName(), closed.getCount() > 0, connected > 0, connected,
                tunnels.stream().mapToInt(tunnel -> tunnel.streams().size()).sum(), config.tls().enabled(), lastEvent);
    }

    @Override
    public void close() {
        // Counting down first stops the backend's redial loops before the sockets close under
        // them.
        closed.countDown();
        open.forEach(TunnelAgent::quiet);
    }

    void serve(Socket socket, String peer, InetSocketAddress dial) {
        open.add(socket);
        Tunnel tunnel = null;
        try (socket) {
            if (dial != null) {
                // Only the backend passes a dial address. Frontend sockets arrive already
                // connected from accept.
                socket.connect(dial, 5000);
            }
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeInt(MAGIC);
            out.writeInt(PROTOCOL_VERSION);
            out.flush();
            // Each side writes its header before reading the peer's, so neither side blocks
            // waiting for the other.
            if (in.readInt() != MAGIC || in.readInt() != PROTOCOL_VERSION) {
                throw new ProtocolException("Wrong magic or version");
            }
            // On the backend the route list is empty, so a frontend is never picked as a route
            // target there.
            tunnel = new Tunnel(out, authenticate(in, out), new ConcurrentHashMap<>());
            tunnels.add(tunnel);
            lastEvent = "tunnel connected: " + peer;
            while (true) {
                byte type = in.readByte();
                int streamId = in.readInt();
                int length = in.readInt();
                // A negative length passes this check, then makes readNBytes throw, which also
                // ends the tunnel.
                if (length > MAX_FRAME_PAYLOAD_BYTES) {
                    throw new ProtocolException("Frame too large: " + length);
                }
                byte[] payload = in.readNBytes(length);
                Socket stream = tunnel.streams().get(streamId);
                switch (type) {
                    // This side dials its own address for the named route and relays it under the
                    // peer's stream id. The null route means no open frame is sent back.
                    case STREAM_OPEN -> tunnel.relay(streamId, target(StreamOpenPayload.decode(payload).routeName()), null);
                    case STREAM_DATA -> {
                        try {
                            if (stream != null) {
                                // Data for an unknown stream id is dropped. A failed write closes
                                // the local socket, so its relay thread ends.
                                stream.getOutputStream().write(payload);
                            }
                        } catch (IOException e) {
                            quiet(stream);
                        }
                    }
                    // Removing the entry before closing makes the relay thread find it gone, so it
                    // sends no STREAM_CLOSE back.
                    case STREAM_CLOSE -> quiet(tunnel.streams().remove(streamId));
                    default -> throw new ProtocolException("Unknown frame type " + type);
                }
            }
        } catch (Exception e) {
            lastEvent = "tunnel lost: " + peer + ": " + e;
        } finally {
            open.remove(socket);
            // tunnel is still null when the failure came before authentication finished. remove
            // then returns false.
            if (tunnels.remove(tunnel)) {
                tunnel.streams().values().forEach(TunnelAgent::quiet);
            }
        }
    }

    /**
     * The frontend sends a random nonce and expects HMAC-SHA256 over AUTH_CONTEXT followed by the
     * nonce, keyed with secret.token. The backend answers, then sends its route names. The method
     * returns those routes on the frontend and an empty list on the backend.
     */
    private List<String> authenticate(DataInputStream in, DataOutputStream out) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(config.secretToken().getBytes(UTF_8), "HmacSHA256"));
        mac.update(AUTH_CONTEXT.getBytes(UTF_8));
        if (config.role() == AgentConfig.Role.BACKEND) {
            out.write(mac.doFinal(in.readNBytes(AUTH_NONCE_BYTES)));
            out.writeUTF(String.join(",", config.routes().keySet()));
            out.flush();
            return List.of();
        }
        byte[] nonce = new byte[AUTH_NONCE_BYTES];
        new SecureRandom().nextBytes(nonce);
        out.write(nonce);
        out.flush();
        if (!MessageDigest.isEqual(in.readNBytes(AUTH_RESPONSE_BYTES), mac.doFinal(nonce))) {
            throw new ProtocolException("authentication failed");
        }
        // Routes echo and lobby arrive as 'echo,lobby'. An empty route set arrives as '' and
        // becomes a list holding one empty name.
        return List.of(in.readUTF().split(","));
    }

    // A closed target makes its relay send STREAM_CLOSE
    private Socket target(String route) {
        Socket target = new Socket();
        try {
            // An unknown route looks up '', which address rejects with IllegalArgumentException.
            // That exception is caught the same way as a failed connect.
            target.connect(AgentConfig.address("route." + route, config.routes().getOrDefault(route, "")), 5000);
        } catch (IOException | IllegalArgumentException e) {
            quiet(target);
        }
        return target;
    }

    static void quiet(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * One live tunnel: its buffered output, the routes the peer announced, and the local sockets
     * keyed by stream id.
     */
    record Tunnel(DataOutputStream out, List<String> routes, Map<Integer, Socket> streams) {
        /**
         * synchronized keeps each frame's header and payload together when several relay threads
         * share one tunnel.
         */
        synchronized void send(byte type, int streamId, byte[] data, int length) {
            try {
                out.writeByte(type);
                out.writeInt(streamId);
                out.writeInt(length);
                out.write(data, 0, length);
                out.flush();
            } catch (IOException e) {
                // Closing the output closes the tunnel socket, so the read in serve fails and
                // tears the tunnel down.
                quiet(out);
            }
        }

        void relay(int streamId, Socket stream, String route) {
            // The socket is registered before its thread starts, so incoming data or a close for
            // this id can find it.
            streams.put(streamId, stream);
            new Thread(() -> {
                byte[] buffer = new byte[STREAM_DATA_CHUNK_BYTES];
                try (stream) {
                    if (route != null) {
                        byte[] open = new StreamOpenPayload(route).encode();
                        send(STREAM_OPEN, streamId, open, open.length);
                    }
                    for (int read; (read = stream.getInputStream().read(buffer)) > 0; ) {
                        send(STREAM_DATA, streamId, buffer, read);
                    }
                } catch (IOException ignored) {
                }
                // Only the side that still holds the entry sends STREAM_CLOSE, so a close that
                // came from the peer is not echoed back.
                if (streams.remove(streamId) != null) {
                    send(STREAM_CLOSE, streamId, buffer, 0);
                }
            }).start();
        }
    }
}

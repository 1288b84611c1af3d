/*
 * Shared protocol limits and auth parameters: the frame payload cap is 1024 * 1024 = 1,048,576
 * bytes and stream data chunks are 16 * 1024 = 16,384 bytes.
 */
package me.brarador.common;

public final class ProtocolConstants {
    public static final int MAGIC = 0x44535032;
    public static final int PROTOCOL_VERSION = 1;
    public static final int MAX_FRAME_PAYLOAD_BYTES = 1024 * 1024;
    public static final int STREAM_DATA_CHUNK_BYTES = 16 * 1024;
    public static final int AUTH_NONCE_BYTES = 32;
    public static final int AUTH_RESPONSE_BYTES = 32;
    public static final String AUTH_CONTEXT = "DirtSimpleP2P BraraDor Agent Auth v1";

    private ProtocolConstants() {
    }
}

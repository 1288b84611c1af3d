/*
 * An IOException for bad tunnel handshakes, frames and payloads.
 */
package me.brarador.common;

import java.io.IOException;

public final class ProtocolException extends IOException {
    public ProtocolException(String message) {
        super(message);
    }
}

/*
 * The lifecycle the runtime needs from an agent: start it, read its status, close it.
 */
package me.brarador.plugin.tunnel;

public interface ManagedAgent {
    void start() throws Exception;

    TunnelStatus status();

    void close();
}

// Stand-in for Velocity's API: a server that the proxy knows by name and address.
package com.velocitypowered.api.proxy.server;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

public class RegisteredServer {
    private final ServerInfo info;

    public RegisteredServer(String name, String host, int port) { info = new ServerInfo(name, host, port); }

    public ServerInfo getServerInfo() { return info; }

    /** Tries a TCP connection on the calling thread: the future has failed when none could be made. */
    public CompletableFuture<Void> ping() {
        // Velocity pings asynchronously and completes with a ServerPing, not null.
        try (Socket socket = new Socket(info.host, info.port)) {
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public record ServerInfo(String getName, String host, int port) {
    }
}

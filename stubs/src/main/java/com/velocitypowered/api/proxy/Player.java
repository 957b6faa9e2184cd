// Stand-in for Velocity's API: a player on the proxy; what is sent to it prints as "[<player>] <plain text>".
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.proxy.player.TabList;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.util.Optional;
import java.util.UUID;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public class Player implements Audience {
    private final ProxyServer proxy;
    private final String name;
    private final GameProfile profile;
    private final TabList tabList = new TabList();
    private volatile RegisteredServer current;

    public Player(ProxyServer proxy, String name) {
        this.proxy = proxy;
        this.name = name;
        profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()));
    }

    public String getUsername() { return name; }

    public Optional<RegisteredServer> getCurrentServer() { return Optional.ofNullable(current); }

    public GameProfile getGameProfile() { return profile; }

    public TabList getTabList() { return tabList; }

    public ConnectionRequest createConnectionRequest(RegisteredServer server) {
        // fireAndForget switches the server at once and fires the event without connecting
        // anywhere, whereas Velocity connects asynchronously.
        return () -> {
            current = server;
            proxy.fire(new ServerConnectedEvent());
        };
    }

    @Override
    public void sendMessage(Component message) { ProxyServer.print(name, message); }

    public interface ConnectionRequest {
        void fireAndForget();
    }

    public record GameProfile(UUID getId) {
    }
}

// Stand-in for Velocity's API: fired when a player sends a chat line.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public class PlayerChatEvent {
    private final Player player;
    private final String message;

    public PlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }

    public String getMessage() { return message; }
}

// Stand-in for Velocity's API: fired when a player has left the proxy.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public record DisconnectEvent(Player getPlayer) {
}

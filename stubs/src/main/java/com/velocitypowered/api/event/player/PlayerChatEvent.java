// Stand-in for Velocity's API: fired when a player sends a chat line.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public record PlayerChatEvent(Player getPlayer, String getMessage) {
}

// Stand-in for Velocity's API: fired when a player has left the proxy.
package com.velocitypowered.api.event.connection;

public class DisconnectEvent {
}

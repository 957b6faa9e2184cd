// Stand-in for Velocity's API: fired when a player has connected to a server.
package com.velocitypowered.api.event.player;

/**
 * Empty here, whereas Velocity's event carries the player and the server.
 */
public class ServerConnectedEvent {
}

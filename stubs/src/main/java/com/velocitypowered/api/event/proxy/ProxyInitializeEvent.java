// Stand-in for Velocity's API: fired when the proxy has started.
package com.velocitypowered.api.event.proxy;

public class ProxyInitializeEvent {
}

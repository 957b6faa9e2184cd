// Stand-in for Velocity's API: names a plug-in; the proxy reads these values from velocity-plugin.json.
package com.velocitypowered.api.plugin;

public @interface Plugin {
    String id();
    /**
     * Required here; in Velocity, name, version and authors have empty defaults.
     */
    String name();
    String version();
    String[] authors();
}

// Stand-in for Velocity's API: marks the parameter that gets the plug-in's data folder.
package com.velocitypowered.api.plugin.annotation;

public @interface DataDirectory {
}

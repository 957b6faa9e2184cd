/*
 * Holds the build version string as a compile-time constant.
 */
package me.mkn.ServerManagementOnDiscord;

public class BuildConstants {
    public static final String VERSION = "1.0.1";
}

// Stand-in for Velocity's API: a line of a tab list; builder() gives an entry that its setters fill in.
package com.velocitypowered.api.proxy.player;

import com.velocitypowered.api.proxy.Player;
import net.kyori.adventure.text.Component;

public class TabListEntry {
    public Player.GameProfile profile;
    public Component displayName;

    public static TabListEntry builder() { return new TabListEntry(); }

    public TabListEntry profile(Player.GameProfile profile) {
        this.profile = profile;
        return this;
    }

    public TabListEntry displayName(Component displayName) {
        this.displayName = displayName;
        return this;
    }

    public TabListEntry setDisplayName(Component displayName) { return displayName(displayName); }

    /**
     * Ignored here. Velocity's builder needs the tab list, and its build throws without one.
     */
    public TabListEntry tabList(TabList tabList) { return this; }

    public TabListEntry build() { return this; }
}

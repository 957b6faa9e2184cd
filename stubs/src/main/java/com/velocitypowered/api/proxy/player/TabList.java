// Stand-in for Velocity's API: a player's tab list, its entries kept by profile id.
package com.velocitypowered.api.proxy.player;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TabList {
    public final Map<UUID, TabListEntry> entries = new ConcurrentHashMap<>();

    public Optional<TabListEntry> getEntry(UUID id) { return Optional.ofNullable(entries.get(id)); }

    public void addEntry(TabListEntry entry) { entries.put(entry.profile.getId(), entry); }

    /**
     * Returns nothing here; Velocity's returns the removed entry as an Optional.
     */
    public void removeEntry(UUID id) { entries.remove(id); }
}

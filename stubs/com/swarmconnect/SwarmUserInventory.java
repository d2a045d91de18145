// Stand-in for the Swarm SDK's SwarmUserInventory (no Swarm service here).
package com.swarmconnect;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Swarm SDK's user inventory (com.swarmconnect.SwarmUserInventory): the items the
 * local guest owns, by store listing id. It starts empty (nothing paid); only a successful
 * purchase or a test's call to {@link Swarm#setItemOwned} adds to it.
 */
public class SwarmUserInventory {
    /** The guest account's items; every inventory handed out reads this same set. */
    private static final Set<Integer> sOwned = new HashSet<Integer>();
    private static final SwarmUserInventory sGuest = new SwarmUserInventory();

    static SwarmUserInventory guestInventory() {
        return sGuest;
    }

    static void setOwned(int itemId, boolean owned) {
        if (owned) {
            sOwned.add(itemId);
        } else {
            sOwned.remove(itemId);
        }
    }

    static void clear() {
        sOwned.clear();
    }

    public boolean containsItem(int itemId) {
        return sOwned.contains(itemId);
    }
}

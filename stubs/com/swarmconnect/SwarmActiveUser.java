// Stand-in for the Swarm SDK's SwarmActiveUser (no Swarm service here).
package com.swarmconnect;

/**
 * Stand-in for the Swarm SDK's signed-in user (com.swarmconnect.SwarmActiveUser): the local guest
 * that {@link Swarm} logs in. Its inventory comes back on the main thread, as the service's
 * answer would.
 */
public class SwarmActiveUser {
    public interface GotInventoryCB {
        void gotInventory(SwarmUserInventory inventory);
    }

    public void getInventory(final GotInventoryCB cb) {
        Swarm.post(new Runnable() {
            public void run() {
                cb.gotInventory(SwarmUserInventory.guestInventory());
            }
        });
    }
}

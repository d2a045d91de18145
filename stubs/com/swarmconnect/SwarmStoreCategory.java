// Stand-in for the Swarm SDK's SwarmStoreCategory (no Swarm service here).
package com.swarmconnect;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Swarm SDK's store category (com.swarmconnect.SwarmStoreCategory): a named group
 * of listings from the catalogue file read by {@link SwarmStore}.
 */
public class SwarmStoreCategory {
    public String name;
    public List<SwarmStoreListing> listings = new ArrayList<SwarmStoreListing>();
}

// Stand-in for the Swarm SDK's login listener (no Swarm service here).
package com.swarmconnect.delegates;

import com.swarmconnect.SwarmActiveUser;

/**
 * Stand-in for the Swarm SDK's login listener (com.swarmconnect.delegates.SwarmLoginListener):
 * the sign-in stand-in in {@link com.swarmconnect.Swarm} calls it as the service would.
 */
public interface SwarmLoginListener {
    void loginStarted();

    void loginCanceled();

    void userLoggedIn(SwarmActiveUser user);

    void userLoggedOut();
}

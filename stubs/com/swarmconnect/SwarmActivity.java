// Stand-in for the Swarm SDK's SwarmActivity (no Swarm service here).
package com.swarmconnect;

import android.app.Activity;

/**
 * Stand-in for the Swarm SDK's SwarmActivity: an Activity that tells {@link Swarm} which screen is
 * in front, so the store and login stand-ins show on it.
 */
public class SwarmActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        Swarm.setActive(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Swarm.setInactive(this);
    }
}

/*
 * Shows and loads the MoPub view, or hides it, according to SwarmConf's ad switch. A screen with
 * no ad view passes null, and nothing is done.
 */
package net.rbgrn.lightracer;

import android.view.View;

import com.mopub.mobileads.MoPubView;

/**
 * Sets up the ad view of a screen: shown and loaded, or hidden when the player has bought the
 * game free of ads.
 */
public class AdConfigurator {
    public static void configureAd(MoPubView view) {
        if (view == null) {
            return;
        }
        if (SwarmConf.adsIsDisabled()) {
            view.setVisibility(View.GONE);
        } else {
            view.loadAd();
            view.setVisibility(View.VISIBLE);
        }
    }
}

// Stand-in for the MoPub ad SDK's banner view (no ad service here).
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the MoPub ad banner (com.mopub.mobileads.MoPubView). No ad service here: it is a
 * plain grey box marked "Ad" that shows where the ad would be.
 */
public class MoPubView extends TextView {
    public MoPubView(Context context) {
        this(context, null);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.LTGRAY);
    }

    /** Where the ad would be requested: shows the placeholder. */
    public void loadAd() {
        setText("Ad");
    }

    /** Drops the ad; the box shows nothing more. */
    public void destroy() {
        setText("");
        setVisibility(View.GONE);
    }
}

// Stand-in for the Swarm SDK's Swarm (no Swarm service here).
package com.swarmconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.swarmconnect.delegates.SwarmLoginListener;

/**
 * Stand-in for the Swarm SDK's entry point (com.swarmconnect.Swarm: sign-in, store, purchases).
 * There is no Swarm service here: sign-in logs a local guest in and calls the login listener on the
 * main thread as the service would; the store is the catalogue file read by {@link SwarmStore};
 * the guest owns nothing and every purchase fails. Only a test's own call to
 * {@link #setItemOwned(int, boolean)} or {@link #setPurchasesSucceed(boolean)} changes that, and
 * {@link #reset()} puts everything back.
 */
public class Swarm {
    static final String TAG = "Swarm";

    /** The logged in user, null until the guest has logged in. */
    public static SwarmActiveUser user;

    static boolean sPurchasesSucceed = false;
    private static boolean sInitialized = false;
    /** Set once a user has logged in; the service then knows Swarm is in use on this device. */
    private static boolean sEnabled = false;
    private static SwarmLoginListener sListener;
    private static Activity sActivity;

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static boolean isLoggedIn() {
        return user != null;
    }

    /** Initialises and logs the guest in; the listener hears of it on the main thread. */
    public static void init(Activity activity, int appId, String appKey, SwarmLoginListener listener) {
        Log.i(TAG, "init app " + appId);
        sInitialized = true;
        sActivity = activity;
        sListener = listener;
        loginGuest();
    }

    /** The login screen: the guest logs straight in. */
    public static void showLogin() {
        loginGuest();
    }

    /** The store screen: a plain list of the catalogue's listings on the screen in front. */
    public static void showStore() {
        Log.i(TAG, "showStore");
        SwarmStore store = SwarmStore.load();
        if (sActivity == null || store == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (SwarmStoreCategory category : store.categories) {
            for (SwarmStoreListing listing : category.listings) {
                text.append(listing.title).append('\n');
            }
        }
        new AlertDialog.Builder(sActivity).setTitle("Store").setMessage(text.toString().trim()).show();
    }

    private static void loginGuest() {
        final SwarmLoginListener listener = sListener;
        post(new Runnable() {
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.loginStarted();
                if (user == null) {
                    user = new SwarmActiveUser();
                }
                sEnabled = true;
                Log.i(TAG, "guest logged in");
                listener.userLoggedIn(user);
            }
        });
    }

    static void setActive(Activity activity) {
        sActivity = activity;
    }

    static void setInactive(Activity activity) {
        if (sActivity == activity) {
            sActivity = null;
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** For tests: marks an item (by store listing id) owned or not in the guest's inventory. */
    public static void setItemOwned(int listingId, boolean owned) {
        SwarmUserInventory.setOwned(listingId, owned);
    }

    /** For tests: lets purchases succeed (true) or fail (false, the default). */
    public static void setPurchasesSucceed(boolean succeed) {
        sPurchasesSucceed = succeed;
    }

    /** For tests: back to a fresh start, not initialised, logged out, nothing owned. */
    public static void reset() {
        sPurchasesSucceed = false;
        sInitialized = false;
        sEnabled = false;
        sListener = null;
        sActivity = null;
        user = null;
        SwarmUserInventory.clear();
    }
}

// Stand-in for the Swarm SDK's SwarmStoreListing (no Swarm service here).
package com.swarmconnect;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Swarm SDK's store listing (com.swarmconnect.SwarmStoreListing). No payment
 * service exists here: every purchase fails, unless a test calls
 * {@link Swarm#setPurchasesSucceed(boolean)}; a successful purchase puts the listing's item in the
 * guest's inventory.
 */
public class SwarmStoreListing {
    public interface ItemPurchaseCB {
        void purchaseSuccess();

        void purchaseFailed(int errorCode);
    }

    /** What the service answers for a purchase that was not paid. */
    private static final int PURCHASE_NOT_PAID = -1;

    public int id;
    public String title;

    /**
     * In this stub the context is ignored and cb runs at once, before purchase returns, rather
     * than later when the Swarm service answers.
     */
    public void purchase(Context context, ItemPurchaseCB cb) {
        if (Swarm.sPurchasesSucceed) {
            SwarmUserInventory.setOwned(id, true);
            Log.i(Swarm.TAG, "purchase of listing " + id + " succeeded");
            cb.purchaseSuccess();
        } else {
            Log.i(Swarm.TAG, "purchase of listing " + id + " failed: no payment service");
            cb.purchaseFailed(PURCHASE_NOT_PAID);
        }
    }
}

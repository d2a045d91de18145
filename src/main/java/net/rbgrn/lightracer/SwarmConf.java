/*
 * Answers feature-unlock questions from the Swarm inventory held in static fields. Each check
 * calls owns with a store listing id. owns is false until userInventory is set, and after that it
 * is true only if the inventory contains that item. The listing fields are stored for the main
 * menu and are not read by these checks.
 */
package net.rbgrn.lightracer;

import com.swarmconnect.SwarmStoreListing;
import com.swarmconnect.SwarmUserInventory;

/**
 * What the player has bought through Swarm. The main menu stores the user's inventory and the four
 * store listings here once they have loaded; each check reads the inventory, so nothing is unlocked
 * until the inventory has loaded and holds the item.
 */
public class SwarmConf {
    /** Store listing ids, as the main menu matches them. */
    private static final int LISTING_EXTRA_CAMPAIGN_LIFE = 256;
    private static final int LISTING_MULTIPLAYER = 258;
    private static final int LISTING_VS_2_CPU = 259;
    private static final int LISTING_MEDIUM_HARD_AI = 260;

    /** The logged in user's inventory, null until it has loaded. */
    public static SwarmUserInventory userInventory;

    public static SwarmStoreListing storeListingExtraCampaignLifeIsEnabled;
    public static SwarmStoreListing storeListingMultiplayerIsEnabled;
    public static SwarmStoreListing storeListingVs2CPUIsEnabled;
    public static SwarmStoreListing storeListingMediumHardAIIsEnabled;

    private static boolean owns(int listingId) {
        // A null inventory means nothing is owned, so every feature stays locked and ads stay on
        // until the inventory loads.
        return userInventory != null && userInventory.containsItem(listingId);
    }

    public static boolean multiplayerIsEnabled() {
        return owns(LISTING_MULTIPLAYER);
    }

    public static boolean mediumHardIsEnabled() {
        return owns(LISTING_MEDIUM_HARD_AI);
    }

    public static boolean twoCPUsIsEnabled() {
        return owns(LISTING_VS_2_CPU);
    }

    public static boolean extraCampaignLifeIsEnabled() {
        return owns(LISTING_EXTRA_CAMPAIGN_LIFE);
    }

    /** A player who has bought any item plays without ads. */
    public static boolean adsIsDisabled() {
        // Any one purchase turns off ads, and the checks stop at the first owned item.
        return owns(LISTING_EXTRA_CAMPAIGN_LIFE) || owns(LISTING_MULTIPLAYER) || owns(LISTING_VS_2_CPU)
                || owns(LISTING_MEDIUM_HARD_AI);
    }
}

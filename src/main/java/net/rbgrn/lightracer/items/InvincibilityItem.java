/*
 * A pickup that, when crossed by a player, increments that player's invincibility tally and makes
 * it invincible for a fixed time; the base class handles crossing detection, animation and sound.
 */
package net.rbgrn.lightracer.items;

import net.rbgrn.lightracer.GameResources;
import net.rbgrn.lightracer.LightRacerConstants;
import net.rbgrn.lightracer.Player;

public class InvincibilityItem extends LightRacerItem {

	private static final String TAG = "InvincibilityItem";
	
	private static final int ANIMATION_DELAY = 100;
	
	public InvincibilityItem(int x, int y, GameResources gameResources) {
		super(x, y, gameResources, gameResources.invincibilityItemFrames, ANIMATION_DELAY);
	}

	/**
	 * Builds an item for an id received elsewhere; initialize(GameResources) must run before
	 * update or draw, because frames are unset until then.
	 */
	public InvincibilityItem(int id) {
		super(id);
	}

	public void initialize(GameResources gameResources) {
		super.initialize(gameResources, gameResources.invincibilityItemFrames, ANIMATION_DELAY);
	}
	
	@Override
	protected void doCollision(Player player) {
		player.invincibilityCount++;
		player.goInvincible(LightRacerConstants.INVINCIBILITY_TIME);
	}

	@Override
	public byte getType() {
		return LightRacerItem.TYPE_INVINCIBILITY;
	}
}

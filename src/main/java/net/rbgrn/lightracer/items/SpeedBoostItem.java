/*
 * A pickup that raises the collecting player's speed and makes that player blink, using the speed
 * boost frames at the same animation delay as the invincibility item.
 */
package net.rbgrn.lightracer.items;

import net.rbgrn.lightracer.GameResources;
import net.rbgrn.lightracer.Player;

public class SpeedBoostItem extends LightRacerItem {

	private static final String TAG = "SpeedBoostItem";
	
	private static final int ANIMATION_DELAY = 100;
	
	public SpeedBoostItem(int x, int y, GameResources gameResources) {
		super(x, y, gameResources, gameResources.speedBoostItemFrames, ANIMATION_DELAY);
	}

	/**
	 * Creates the item by id only; initialize(GameResources) supplies its frames later.
	 */
	public SpeedBoostItem(int id) {
		super(id);
	}

	public void initialize(GameResources gameResources) {
		super.initialize(gameResources, gameResources.speedBoostItemFrames, ANIMATION_DELAY);
	}
	
	@Override
	protected void doCollision(Player player) {
		player.increaseSpeed();
		player.blink(5, 32);
	}

	@Override
	public byte getType() {
		return LightRacerItem.TYPE_SPEED_BOOST;
	}
}

/*
 * A pickup that makes the collecting player drop its trail, animating at 50 per frame, twice the
 * rate of the other two item types.
 */
package net.rbgrn.lightracer.items;

import net.rbgrn.lightracer.GameResources;
import net.rbgrn.lightracer.Player;

public class TrailDropItem extends LightRacerItem {

	private static final String TAG = "TrailDropItem";
	
	private static final int ANIMATION_DELAY = 50;
	
	public TrailDropItem(int x, int y, GameResources gameResources) {
		super(x, y, gameResources, gameResources.trailDropItemFrames, ANIMATION_DELAY);
	}
	
	/**
	 * Requires initialize(GameResources) before use.
	 */
	public TrailDropItem(int id) {
		super(id);
	}

	public void initialize(GameResources gameResources) {
		super.initialize(gameResources, gameResources.trailDropItemFrames, ANIMATION_DELAY);
	}
	
	@Override
	protected void doCollision(Player player) {
		player.dropTrail();
	}

	@Override
	public byte getType() {
		return LightRacerItem.TYPE_TRAIL_DROP;
	}
}

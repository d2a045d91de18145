/*
 * Base class for collectible items on the arena. Each update(world) tick checks whether any
 * player's latest movement segment crossed the item's padded box, advances a looping animation,
 * then plays the pickup sound once. A crossing marks the item dead and hands the effect to the
 * subclass through doCollision. Items are either built locally with a fresh id or created by id
 * and initialized later; getNetworkObjectData and update(NetworkObjectData) write and read the
 * same x, y, alive sequence.
 */
package net.rbgrn.lightracer.items;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import net.rbgrn.lightracer.GameObject;
import net.rbgrn.lightracer.GameResources;
import net.rbgrn.lightracer.LightRacerConstants;
import net.rbgrn.lightracer.LightRacerWorld;
import net.rbgrn.lightracer.Player;
import net.rbgrn.lightracer.multiplayer.NetworkObjectData;

public abstract class LightRacerItem extends GameObject {

	private static final String TAG = "LightRacerItem";
	
	private NetworkObjectData netData;
	
	public static final byte TYPE_INVINCIBILITY = 1;
	public static final byte TYPE_SPEED_BOOST = 2;
	public static final byte TYPE_TRAIL_DROP = 3;
	
	/**
	 * Passed as the data length when the network buffer is first created.
	 */
	private static final int MAX_DATA_LENGTH = 5;

	protected GameResources gameResources;
	private Bitmap[] frames;
	private int width;
	private int height;
	private int halfWidth;
	private int halfHeight;

	private int animationDelay;
	private short nextAnimationFrameTimeLeft = 0;
	private int curAnimationFrameNumber = 0;

	private boolean pickedUp;
	private boolean playedSound = false;
		
	/**
	 * Leaves frames and sizes unset and isInitialized false, so the abstract
	 * initialize(GameResources) is required before use.
	 */
	protected LightRacerItem(int id) {
		this.id = id;
		isInitialized = false;
	}
	
	protected LightRacerItem(int x, int y, GameResources gameResources, Bitmap[] frames, int animationDelay) {
		// Pre-increments the shared counter so each locally built item gets a new id; coordinates
		// are narrowed to short.
		this.id = ++nextId;
		this.x = (short)x;
		this.y = (short)y;

		initialize(gameResources, frames, animationDelay);
	}
	
	protected void initialize(GameResources gameResources, Bitmap[] frames, int animationDelay) {
		isAlive = true;
		this.gameResources = gameResources;
		this.frames = frames;

		// Size comes from the first frame only, so frames must be non-empty and every frame is
		// centred using this size.
		width = frames[0].getWidth();
		height = frames[0].getHeight();
		halfWidth = width / 2;
		halfHeight = height / 2;

		this.animationDelay = animationDelay;

		isInitialized = true;
		
		Log.d(TAG, "Item Initialized");
	}
	
	public abstract void initialize(GameResources gameResources);
		
	@Override
	public void restartSound() {
	}
	
	public void update(LightRacerWorld world) {
		checkCollisions(world);
		updateAnimation(world);
		updateSound(world);
	}
	
	private void checkCollisions(LightRacerWorld world) {

		final int padding = LightRacerConstants.PLAYER_ITEM_TOUCH_PADDING;

		// Example: item at (100,50), 20x10, padding 2 gives left 88, right 112, top 43, bottom 57.
		int top = y - halfHeight - padding;
		int bottom = y + halfHeight + padding;
		int left = x - halfWidth - padding;
		int right = x + halfWidth + padding;

		Player[] players = world.players;
		for (int playerIndex=0; playerIndex < players.length; playerIndex++) {

			Player player = players[playerIndex];

			int lastX = player.lastX;
			int lastY = player.lastY;
			int x = player.x;
			int y = player.y;

			// vertical segment
			if (x == lastX) {
				if (x >= left && x <= right) {
					// Hits only when the segment crosses the bottom edge moving up or the top edge
					// moving down; e.g. lastY 60 to y 55 with bottom 57 collides, while a segment
					// lying wholly inside the box does not.
					if ((lastY >= bottom && y < bottom) || (y > top && lastY <= top)) {
						collide(player);
					}
				}
			}

			// horizontal segment
			else if (y == lastY) {
				if (y >= top && y <= bottom) {
					if ((lastX >= right && x < right) || (x > left && lastX <= left)) {
						collide(player);
					}
				}
			}
		}
	}

	private void collide(Player player) {
		Log.d(TAG, "Collision with player " + player.number);

		// pickedUp is what makes updateSound play the pickup sound on this same tick.
		isAlive = false;
		pickedUp = true;
		
		player.itemPickupCount++;
		
		doCollision(player);
	}
	
	protected abstract void doCollision(Player player);
	
	private void updateAnimation(LightRacerWorld world) {
		// Starts at 0, so the first tick advances to frame 1; resetting to the full delay drops
		// any overshoot. With delay 100 and tickDelta 30 the frame then changes every fourth tick.
		nextAnimationFrameTimeLeft -= world.tickDelta;

		if (nextAnimationFrameTimeLeft <= 0) {
			if (curAnimationFrameNumber == (frames.length-1)) {
				curAnimationFrameNumber = 0;
			}
			else {
				curAnimationFrameNumber++;
			}

			nextAnimationFrameTimeLeft = (short)animationDelay;
		}					
	}
	
	private void updateSound(LightRacerWorld world) {
		// playedSound keeps the sound to one play per item.
		if (pickedUp && !playedSound) {
			gameResources.soundManager.playSound(LightRacerConstants.SOUND_POWER_UP);
			playedSound = true;
		}
	}
	
	public void draw(Canvas canvas) {
		canvas.drawBitmap(frames[curAnimationFrameNumber], x-(int)(width*.5), y-(int)(height*.5), gameResources.basePaint);
	}

	@Override
	public void release() {
		// After release, a picked-up item's next update would need gameResources again.
		gameResources = null;
	}

	@Override
	public boolean checkCollision(int sx, int sy, int ex, int ey) {
		return false;
	}

	@Override
	public boolean checkRectCollision(int left, int top, int right, int bottom) {
		return false;
	}
	
	public abstract byte getType();

	@Override
	public NetworkObjectData getNetworkObjectData() {
		// One buffer is reused per item, so each call overwrites the data returned by the previous
		// call.
		if (netData == null) {
			netData = new NetworkObjectData((byte) 2, id, MAX_DATA_LENGTH);			
		}
		else {
			netData.reset();
		}
		
		netData.putShort(x);
		netData.putShort(y);
		netData.putBoolean(isAlive);
		
		return netData;	
	}

	@Override
	public void update(NetworkObjectData data) {
		// Reads must match the write order in getNetworkObjectData: x, y, then alive.
		x = data.getShort();
		y = data.getShort();
		isAlive = data.getBoolean();
	}
}

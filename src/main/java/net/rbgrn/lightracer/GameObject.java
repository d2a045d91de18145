package net.rbgrn.lightracer;

import android.graphics.Canvas;

import net.rbgrn.lightracer.multiplayer.NetworkObjectData;

/**
 * This abstract class defines the required structure for Game Objects
 */
public abstract class GameObject {
	/* Starting id for game objects */
	public static int nextId = 0;
	/* Unique id of an object in the game */
	public int id;
	/* X and Y World coordinates */
	public short x, y;
	/* Defines whether the object is alive */
	public boolean isAlive;
	/* Defines whether the object has been initialized */
	public boolean isInitialized;

	/**
	 * Called with the local world to advance this object; the NetworkObjectData overload below
	 * applies received state instead, so an object can be driven either way.
	 */
	public abstract void update(LightRacerWorld world);

	public abstract void update(NetworkObjectData objectData);

	public abstract void draw(Canvas canvas);

	public abstract boolean checkCollision(int lastX, int lastY, int curX, int curY);

    public abstract boolean checkRectCollision(int left, int top, int right, int bottom);

	public abstract void restartSound();

	public abstract NetworkObjectData getNetworkObjectData();

	public abstract void release();
}

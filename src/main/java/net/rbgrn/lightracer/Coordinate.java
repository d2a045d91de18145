/*
 * Holds a point as two shorts; the constructor narrows its int arguments to 16 bits.
 */
package net.rbgrn.lightracer;

/**
 * A point in world coordinates (a corner of a trail, an explosion location, a spawn point).
 */
public class Coordinate {
	public short x;
	public short y;

	public Coordinate(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}
}

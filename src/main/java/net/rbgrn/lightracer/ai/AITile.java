package net.rbgrn.lightracer.ai;

/**
 * Tiles are ordered by totalCost alone, so two different tiles of equal cost compare as 0.
 */
public class AITile implements Comparable<AITile>
{
	public static final int OPEN = 0;
	public static final int CLOSED = 1;
	public static final int INVALID = 2;
	
	public int state = OPEN;
	
	
	public int movementCost; //cost of moving from the source to this tile
	public float totalCost; //total cost of moving through this tile
	
	public AITile pathParent; //used internally for path-finder stuff
	
	public int x, y;
	public int width, height;
	public int topLeftX, topLeftY;
	
	//a-star specific
	public boolean isAstarClosed;
	public boolean isAstarOpen;
	public AITile openNext;
	public AITile openPrev;
	
	/**
	 * x and y are zeroed as well, so a tile's coordinates must be set again before it is searched.
	 */
	public void resetAStar()
	{
		x = 0;
		y = 0;
		pathParent = null;
		totalCost = movementCost = 0;
		isAstarClosed = isAstarOpen = false;
		openNext = openPrev = null;
	}

	@Override
	public int compareTo(AITile o)
	{
		float hc1 = this.totalCost;
	    float hc2 = o.totalCost;
	    return hc1 > hc2 ? 1 : hc2 > hc1 ? -1 : 0;
	}
}

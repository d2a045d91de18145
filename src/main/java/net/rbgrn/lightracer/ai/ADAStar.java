package net.rbgrn.lightracer.ai;

import java.util.ArrayList;

public class ADAStar
{
	/**
	 * Read from index 0 upward, so the inflation runs from the largest factor down to 1f.
	 */
	private static final float[] inflationFactors = {2.5f, 1.5f, 1f};
	private int inflationFactorIndex = 0;
	private ArrayList<AITile> path;
	
	private AITile[][] map;
	private int mapWidth, mapHeight;
	
	public ADAStar(AITile[][] map, int mapWidth, int mapHeight)
	{	
		this.path = new ArrayList<AITile>();
		this.map = map;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
	}
	
	/**
	 * Find a path and return it.
	 * 
	 * @param sx x position of source (player)
	 * @param sy y position of source (player)
	 * @param tx x position of target (opponent seeking to)
	 * @param ty y position of target (opponent seeking to)
	 */
	public ArrayList<AITile> findPath(int sx, int sy, int tx, int ty)
	{
		@SuppressWarnings("unused")
		AITile source = map[sx][sy];
		@SuppressWarnings("unused")
		AITile target = map[tx][ty];
		
		// Each search starts again from the first, largest inflation factor.
		inflationFactorIndex = 0;
		
		
		// The same list instance is returned on every call.
		return path;
	}
	
	public void computerOrImprovePath()
	{
		
	}
	
	public void updateState(AITile s)
	{
		
	}
	
	public void key(AITile s)
	{
		
	}
	
	/**
	 * Cost of the best of the four orthogonal in-bounds neighbours: step cost plus 1.02 times the
	 * straight-line distance to the goal. A neighbour 3 across and 4 down from the goal gives 1 +
	 * 5 * 1.02 = 6.1. This is Float.MAX_VALUE if no neighbour is in bounds.
	 */
	private float rhs(AITile tile, AITile goal)
	{
		//the goal itself costs nothing
		if(tile.x == goal.x && tile.y == goal.y)
			return 0;
		
		float min = Float.MAX_VALUE;
		
		for(int x = -1; x < 2; x++)
		{
			for(int y = -1; y < 2; y++)
			{
				if(x == 0 && y == 0)
					continue;
				
				if(x == 0 || y == 0)
				{
					int xp = x + tile.x;
					int yp = y + tile.y;
					
					if(xp >= 0 && yp >= 0 && xp < mapWidth && yp < mapHeight)
					{
						AITile successor = map[xp][yp];
						
						int dx = goal.x - xp;
						int dy = goal.y - yp;
						
						float val = c(tile, successor) + (float)Math.sqrt(dx * dx + dy * dy) * 1.02f;
						
						if(val < min)
						{
							min = val;
						}
					}
				}
			}
		}
		
		return min;
	}
	
	//cost
	private float c(AITile from, AITile to)
	{
		// Manhattan distance, so a single orthogonal step always costs 1.
		return Math.abs(from.x - to.x) + Math.abs(from.y - to.y);
	}
}

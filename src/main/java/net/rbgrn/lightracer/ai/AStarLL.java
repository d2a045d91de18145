package net.rbgrn.lightracer.ai;

import java.util.ArrayList;
import java.util.Collections;

/**
 * General purpose pathfinding using the A* algorithm with the use of a sorted
 * Linked List.
 */
public class AStarLL
{
	private int maxIterations;
	
	private AITile[][] map;
	private int mapWidth, mapHeight;
	
	private ArrayList<AITile> path;
	
	public AStarLL(AITile[][] map, int mapWidth, int mapHeight, int maxSearchDistance, int maxIterations)
	{
		this.map = map;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		
		this.maxIterations = maxIterations;
		this.path = new ArrayList<AITile>();
	}
	
	/**
	 * Find a path return it. Null is returned if the player can't be reached.
	 * 
	 * @param sx x position of source (player)
	 * @param sy y position of source (player)
	 * @param tx x position of target (opponent seeking to)
	 * @param ty y position of target (opponent seeking to)
	 */
	public ArrayList<AITile> findPath(int sx, int sy, int tx, int ty)
	{
		AITile[][] map = this.map;
		
		int maxIterations = this.maxIterations;
		
		int mapWidth = this.mapWidth;
		int mapHeight = this.mapHeight;
		
		AITile targetTile = map[tx][ty];
		
		//can't get to them if they're amidst a wall
		if(targetTile.state == AITile.CLOSED)
			return null;
		
		AITile sourceTile = map[sx][sy];
		sourceTile.movementCost = 0;
		sourceTile.isAstarOpen = true;
		
		// The open list is doubly linked through openNext/openPrev and sorted by ascending
		// totalCost, so openTop is always the cheapest tile.
		AITile openTop = sourceTile; //open list
		
		targetTile.pathParent = null;
		
		int iterations = 0;
		
		int xp, yp;
		
		// The search ends when the open list empties or after maxIterations expansions.
		while(iterations < maxIterations && openTop != null)
		{
			iterations += 1;
			
			AITile current = openTop;
			
			// The target is only accepted once it is the cheapest open tile.
			if(current == targetTile)
				break;
			
			current.isAstarOpen = false;
			// Unlink the current tile from the head of the list.
			openTop = current.openNext;
			if(openTop != null)
				openTop.openPrev = null;
			
			current.isAstarClosed = true;
			
			AITile neighbor;
			
			for(int x = -1; x < 2; x++)
			{
				// The label lets the append case skip the insert-before code and move on to the
				// next neighbour.
				neighbors:
				for(int y = -1; y < 2; y++)
				{
					if(x == 0 && y == 0)
						continue;
					
					if(x == 0 || y == 0)
					{
						// xp and yp are assigned inside the call and used below.
						if(!isValidLocation(map, sx, sy, xp = x + current.x, yp = y + current.y, mapWidth, mapHeight))
							continue;
						
						int nextStepCost = current.movementCost + 1;
						
						neighbor = map[xp][yp];
						
						if((neighbor.isAstarClosed || neighbor.isAstarOpen) == false)
						{
							//set cost, heuristic, and add heuristic to cost
							neighbor.movementCost = nextStepCost;
							neighbor.totalCost = nextStepCost + getHeuristicCost(xp, yp, tx, ty);
							neighbor.pathParent = current;
							
							float hc = neighbor.totalCost;
							neighbor.isAstarOpen = true;
							
							/* ======= insert into open list ======= */

							if(openTop != null)
							{
								//keep the open list sorted by total cost
								AITile tile = openTop;
								// The >= places a new tile after existing tiles of equal cost, so
								// ties are expanded in arrival order. Inserting 5 into 3,5,5 puts
								// it after both 5s.
								while(hc >= tile.totalCost)
								{
									if(tile.openNext == null)
									{
										//append at the end of the list
										tile.openNext = neighbor;
										neighbor.openPrev = tile;
										continue neighbors;
									}
									else
										tile = tile.openNext;
								}
								//insert before the first tile with a higher cost
								neighbor.openNext = tile;
								neighbor.openPrev = tile.openPrev;
								// No previous tile means the new tile becomes the head.
								if(tile.openPrev == null)
									openTop = neighbor;
								else
									tile.openPrev.openNext = neighbor;
								tile.openPrev = neighbor;
							}
							else
							{
								openTop = neighbor;
							}
						}
					}
				}
			}
		}
		
		//failure to find the path means that player was unreachable
		if(targetTile.pathParent == null)
			return null;
		
		//clear the destination path from last findPath
		path.clear();
		
		//we simply build it backwards and then reverse it (end to beginning)
		//loop until we reach the source tile
		AITile target = targetTile;
		while(target.x != sx || target.y != sy)
		{
			path.add(target);
			target = target.pathParent;
		}
		Collections.reverse(path);
		
		return path;
	}
	
	/**
	 * Check if the location is valid for pathfinding
	 */
	protected boolean isValidLocation(AITile[][] map, int sx, int sy, int x, int y, int mapWidth, int mapHeight)
	{
		boolean invalid = x < 0 || y < 0 || x >= mapWidth || y >= mapHeight;

		// The source square is exempt from the wall test.
		if(!invalid && ((sx != x) || (sy != y)))
		{
			invalid = map[x][y].state == AITile.CLOSED;
		}

		return !invalid;
	}
	
	public float getHeuristicCost(int x, int y, int tx, int ty)
	{
		int dx = tx - x;
		int dy = ty - y;
		
		// This is the same 1.02-weighted straight-line heuristic as AStarBHeap.
		return (float) Math.sqrt(dx * dx + dy * dy) * 1.02f;
	}
}

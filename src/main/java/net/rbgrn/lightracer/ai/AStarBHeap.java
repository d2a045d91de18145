package net.rbgrn.lightracer.ai;

import android.util.FloatMath;

import java.util.ArrayList;
import java.util.Collections;

/**
 * General purpose pathfinding using the A* algorithm with the use of a Binary
 * Min-Heap.
 */
public class AStarBHeap
{
	/**
	 * The heap is reused by every search and cleared at the start of each one.
	 */
	private BinaryHeap openHeap;
	private int maxIterations;
	private ArrayList<AITile> path;
	
	private AITile[][] map;
	private int mapWidth, mapHeight;
	
	public AStarBHeap(AITile[][] map, int mapWidth, int mapHeight, int maxIterations)
	{
		openHeap = new BinaryHeap();
		path = new ArrayList<AITile>();
		this.maxIterations = maxIterations;
		this.map = map;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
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
		
		ArrayList<AITile> path = this.path;
		
		BinaryHeap openHeap = this.openHeap;
		
		int maxIterations = this.maxIterations;
		
		int mapWidth = this.mapWidth;
		int mapHeight = this.mapHeight;
		
		// The map is indexed [x][y]. Coordinates outside it throw ArrayIndexOutOfBoundsException.
		AITile targetTile = map[tx][ty];
		
		//can't get to them if they're amidst a wall
		if(targetTile.state == AITile.CLOSED)
			return null;
		
		AITile sourceTile = map[sx][sy];
		sourceTile.movementCost = 0;
		sourceTile.totalCost = 0;
		
		openHeap.clear();
		openHeap.add(sourceTile);
		
		// A parent left over from an earlier search would otherwise look like success.
		targetTile.pathParent = null;
		
		int iterations = 0;
		
		int xp, yp;
		
		// Success is judged by pathParent, so a target that was reached as a neighbour but never
		// popped before the cap still yields a path.
		while(iterations < maxIterations)
		{
			iterations += 1;
			
			AITile current = openHeap.deleteMin();
			
			// A null from deleteMin also ends the search.
			if(current == targetTile || current == null)
				break;
			
			current.isAstarOpen = false;
			current.isAstarClosed = true;
			
			AITile neighbor;
			
			for(int x = -1; x < 2; x++)
			{
				for(int y = -1; y < 2; y++)
				{
					if(x == 0 && y == 0)
						continue;
					
					// Only the four orthogonal neighbours are expanded. Diagonals are skipped.
					if(x == 0 || y == 0)
					{										
						xp = x + current.x;
						yp = y + current.y;
						
						if(xp < 0 || yp < 0 || xp >= mapWidth || yp >= mapHeight)
							continue;
						
						neighbor = map[xp][yp];
						
						// The source square counts as passable even when CLOSED. INVALID tiles are
						// passable here, since only CLOSED is excluded.
						if( (sx == xp && sy == yp) || neighbor.state != AITile.CLOSED)
						{
							int nextStepCost = current.movementCost + 1;
							
							// A tile keeps the first cost it was given, even if a cheaper route
							// appears later. findPath never clears these flags, so tiles must be
							// reset between searches or earlier visits block them.
							if((neighbor.isAstarClosed || neighbor.isAstarOpen) == false)
							{
								//set cost, heuristic, and add heuristic to cost
								neighbor.movementCost = nextStepCost;
								int dx = tx - xp;
								int dy = ty - yp;
								// For a tile 3 across and 4 down from the target, the heuristic is
								// 5 * 1.02 = 5.1. The 1.02 weight slightly favours tiles nearer
								// the target.
								neighbor.totalCost = nextStepCost + FloatMath.sqrt(dx * dx + dy * dy) * 1.02f;
								neighbor.pathParent = current;
								neighbor.isAstarOpen = true;
								openHeap.add(neighbor);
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
		
		// The walk back matches the source by coordinates. The built path leaves out the source
		// and ends at the target.
		while(target.x != sx || target.y != sy)
		{
			path.add(target);
			target = target.pathParent;
		}
		// Reversed so that the first element is the first step away from the source.
		Collections.reverse(path);
		
		// This shared list is overwritten by the next call.
		return path;
	}
	
	public float getHeuristicCost(int xp, int yp, int tx, int ty)
	{
		int dx = tx - xp;
		int dy = ty - yp;
		
		return FloatMath.sqrt(dx * dx + dy * dy) * 1.02f;
	}
}

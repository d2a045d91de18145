package net.rbgrn.lightracer;

import java.util.ArrayList;

import net.rbgrn.lightracer.maps.MapObject;

/**
* Collision constants and static utility functions
*
*/

public class Collisions {
// movement collisions

	public static final byte NO_COLLISION 		= 0;
	public static final byte MAP_COLLISION 		= 1;
	public static final byte PLAYER_COLLISION 	= 2;
	public static final byte TRAIL_COLLISION 	= 3;
	public static final byte NPC_COLLISION 		= 4;
		
// collision functions

	/**
	* Check collision between line movement
	*
	* @param	curX X coord current
	* @param	curY Y coord current
	* @param	newX X coord to check
	* @param	newY Y coord to check
	* @param	isInvincible Invincible player only collides with walls
	* @param	world
	* @return  	collision type, NO_COLLISION if none
	*/
    
    public static byte checkCollision(int curX, int curY, int newX, int newY, boolean isInvincible, LightRacerWorld world) {
	    
	    // The wall test runs before any invincibility check, so it applies to every player. A
	    // target point below 5 or above the world size minus 5 on either axis is a hit. Exactly 5
	    // is still clear.
	    int mapObjectsLength;
	    
    // collide with walls
    
		if (newX < LightRacerConstants.WALL_INSET || newY < LightRacerConstants.WALL_INSET || newX > world.width - LightRacerConstants.WALL_INSET || newY > world.height - LightRacerConstants.WALL_INSET)
			return MAP_COLLISION;
    
    // if player isn't in invincible mode... 
    
		if (!isInvincible) {
	            	
	    // test for collisions with map objects
	    
			MapObject[] mapObjects = world.mapObjects;
			
	       	// Map object hits return MAP_COLLISION.
	       	if (mapObjects != null) {
				mapObjectsLength = mapObjects.length;
				for (int i = 0; i < mapObjectsLength; i++) {
					if (mapObjects[i].checkCollision(curX, curY, newX, newY))
							return MAP_COLLISION;
				}
			}
    
    // test player collisions
    
    		int x, y;
				
			// Players, then the decimator, then trails are checked in that order, and the first
			// hit is returned. So a move that hits both a racer and a trail reports
			// PLAYER_COLLISION.
			Player[] players = world.players;
			int playersLength = players.length;
			for (int i = 0; i < playersLength; i++)	{

				Player player = players[i];
	    		
	    		// Dead players are skipped for body hits, but their trails are still tested below.
	    		if (!player.isAlive)
	    			continue; 
	    		
	    		if (player.checkCollision(curX, curY, newX, newY))
					return PLAYER_COLLISION;
			}
			
	    // test decimator collisions
	    
	    	if (world.decimator != null) {   			
	    		if (world.decimator.checkCollision(curX, curY, newX, newY))
					return NPC_COLLISION;
	    	}
	    
	    // test trail collisions...
			
			for (int i = 0; i < playersLength; i++) {
		  	
	    		Player player = players[i];
				ArrayList<TrailSegment> trails = player.trails;
				
				for (int t = 0; t < trails.size(); t++) {
	                  
					TrailSegment trail = trails.get(t);
					ArrayList<Coordinate> path = trail.path;
				
					if (!trail.isPathActive)
						continue;
					
					int pathSize = path.size();
					// -1 means no previous point yet. The first point only seeds lastX/lastY and
					// is not tested as a segment.
					int lastX = -1, lastY = -1;
					boolean isCurrentPath = false;
	            
		      	// if we're processing the player's current trail, treat the
                // current player coordinates as another point on the path
                
					if (t == trails.size() - 1) {
						// Only the last trail in the list gets the extra point. It adds the open
						// segment from its final node to the player's live position.
						pathSize++;
						isCurrentPath = true;
					}
					
					for (int p = 0; p < pathSize; p++) {
					
					// if we're processing the player's current trail, fetch 
                    // the current player x/y , not the last node on the trail
                    
						if (isCurrentPath && p == pathSize - 1) {
							x = player.x;
							y = player.y;
						}
						else {
							Coordinate coord = path.get(p);
							x = coord.x;
							y = coord.y;
						}

						// Hit when the move passes the trail point's x, strictly past curX and up
						// to and including newX, and newY lies between lastY and y inclusive.
						if (lastX != -1) {
		
		// check collision with segment of trail with movement line 
		//  - check against both horizontal and vertical  lines
		            	
							if ((curX < x && x <= newX) || (curX > x && x >= newX)) {
								if (lastY > y) {
									if (newY <= lastY && newY >= y)
										return TRAIL_COLLISION;
								}
								else if (newY >= lastY && newY <= y)
									return TRAIL_COLLISION;
							}
	        		
							// This is the same test with the axes swapped: the move passes y, and
							// newX lies within the segment's x range.
							if ((curY < y && y <= newY) || (curY > y && y >= newY)) {
								if (lastX > x) {
									if (newX <= lastX && newX >= x)
										return TRAIL_COLLISION;
								}
								else if (newX >= lastX && newX <= x)
									return TRAIL_COLLISION;
							}
						}
	
						lastX = x;
						lastY = y;
					}
				}
			}
		} 

		return NO_COLLISION;
    }
    
	/**
	* Check collision for a point ahead of the given location in the given direction
	*
	* @param	direction direction to test (1 up, 2 down, 3 right, 4 left)
	* @param	x X coord current
	* @param	y Y coord current
	* @param	movementRate player movement rate (to check ahead 1/10 of movementRate*1.5)
	* @param	isInvincible Invincible player only collides with walls
	* @param	world
	* @return  	collision type, NO_COLLISION if none
	*/
	
	public static int aiTestDirection(int direction, int x, int y, int movementRate, boolean isInvincible, LightRacerWorld world) {
	
		int testX = 0;
		int testY = 0;
		
		// Look-ahead is 1.5 times a tenth of movementRate, using integer math, plus 8. For
		// example, movementRate 100 gives 10, then 15, so the point tested is 23 units ahead.
		int ahead = (movementRate / 10);
		ahead += ahead / 2;
		
		switch (direction) {
		
			// Direction 1 subtracts from y, so y grows downward. Any direction other than 1 to 4
			// leaves the test point at (0,0), which falls inside the wall margin and reports
			// MAP_COLLISION.
			case LightRacerConstants.NORTH:
				testX = x;
				testY = y - (ahead) - LightRacerConstants.HALF_RACER;
				break;
			case LightRacerConstants.SOUTH:
				testX = x;
				testY = y + (ahead) + LightRacerConstants.HALF_RACER;
				break;
			case LightRacerConstants.EAST:
				testX = x + (ahead) + LightRacerConstants.HALF_RACER;
				testY = y;
				break;
			case LightRacerConstants.WEST:
				testX = x - (ahead) - LightRacerConstants.HALF_RACER;
				testY = y;
				break;
		}
	
	
		return checkCollision(x, y, testX, testY, isInvincible, world);
	}
	
	/**
	* Check collision between line movement by invincible player 
	* 		- trails that are hit get broken
	*
	* @param	curX X coord current
	* @param	curY Y coord current
	* @param	newX X coord to check
	* @param	newY Y coord to check
	* @param	world
	* @return  	collision type, NO_COLLISION if none
	*/
	
	public static byte checkInvincibleCollision(int curX, int curY, int newX, int newY, LightRacerWorld world) {
	    
    // collide with walls
    
		if (newX < LightRacerConstants.WALL_INSET || newY < LightRacerConstants.WALL_INSET || newX > world.width - LightRacerConstants.WALL_INSET || newY > world.height - LightRacerConstants.WALL_INSET)
			return MAP_COLLISION;
			
    // test for collisions with map objects
    
		MapObject[] mapObjects = world.mapObjects;
			
	   	if (mapObjects != null) {
			int mapObjectsLength = mapObjects.length;
			for (int i = 0; i < mapObjectsLength; i++) {
				if (mapObjects[i].checkCollision(curX, curY, newX, newY))
						return MAP_COLLISION;
			}
		}
    
    // test decimator collisions
    
    	if (world.decimator != null) {   			
    	
    		if (world.decimator.checkCollision(curX, curY, newX, newY))
				return NPC_COLLISION;
    	}
    
    // test trail collisions...
        
        boolean trailCollision = false;
    	// There is no player body test here, so invincible movement passes through racers. Unlike
    	// checkCollision, it does not stop at the first trail hit. It keeps scanning every player,
    	// and each trail it hits is broken.
    	int x, y;
		
		Player[] players = world.players;
		int playersLength = players.length;
		for (int i = 0; i < playersLength; i++) {
		
			Player player = players[i];
			ArrayList<TrailSegment> trails = player.trails;
		
			// Flags are cleared for this player only, so each trail is tested at most once per
			// call.
			for (int t = 0; t < trails.size(); t++)
				trails.get(t).visited = false;
		
			// The size is re-read on every pass rather than cached, so the loop follows any change
			// breakTrail makes to the list.
			for (int t = 0; t < trails.size(); t++) {
			  
				TrailSegment trail = trails.get(t);
				ArrayList<Coordinate> path = trail.path;
				
				if (trail.visited || !trail.isPathActive)
					continue;
              
				trail.visited = true;
				
				int pathSize = path.size();
				int lastX = -1, lastY = -1;
				boolean isCurrentPath = false;
            
	      	// if we're processing the player's current trail, treat the
                // current player coordinates as another point on the path
                
				if (t == trails.size() - 1) {
					pathSize++;
					isCurrentPath = true;
				}
				
				for (int p = 0; p < pathSize; p++) {
				
				// if we're processing the player's current trail, fetch 
                // the current player x/y , not the last node on the trail
                
					if (isCurrentPath && p == pathSize - 1) {
						x = player.x;
						y = player.y;
					}
					else {
						Coordinate coord = path.get(p);
						x = coord.x;
						y = coord.y;
					}

					if (lastX != -1) {
	          	// check collision with segment of trail with movement line 
	                // - check against both horizontal and vertical  lines
	            	
						if ((curX < x && x <= newX) || (curX > x && x >= newX)) {
							if (lastY > y) {
								if (newY <= lastY && newY >= y) {
									// Breaking at index p ends the scan of this trail. The outer
									// loops go on to the remaining trails.
									player.breakTrail(trail, p);
									trailCollision = true;
									break;
								}
							}
							else if (newY >= lastY && newY <= y) {
								player.breakTrail(trail, p);
								trailCollision = true;
								break;
							}
						}
	            	
						if ((curY < y && y <= newY) || (curY > y && y >= newY)) {
							if (lastX > x) {
								if (newX <= lastX && newX >= x) {
									player.breakTrail(trail, p);
									trailCollision = true;
									break;
								}
							}
							else if (newX >= lastX && newX <= x) {
								player.breakTrail(trail, p);
								trailCollision = true;
								break;
							}
						}
					}

					lastX = x;
					lastY = y;
				}
			}
		}

		return trailCollision ? TRAIL_COLLISION : NO_COLLISION;
    }
    
	/**
	* Check collision for a rectangle 
	*
	* @param	rect1X rectangle's left
	* @param	rect1Y rectangle's top
	* @param	rect1Right rectangle's right
	* @param	rect1Bottom rectangle's bottom
	* @param	world
	* @return  	collision type, NO_COLLISION if none
	*/
	
	public static int checkRectCollision(int rect1X, int rect1Y, int rect1Right, int rect1Bottom, LightRacerWorld world) {

		// Only the edge facing each wall is tested, using the same 5-unit margin as the movement
		// checks.
		if (rect1X < LightRacerConstants.WALL_INSET || rect1Y < LightRacerConstants.WALL_INSET || rect1Right > world.width - LightRacerConstants.WALL_INSET || rect1Bottom > world.height - LightRacerConstants.WALL_INSET)
			return MAP_COLLISION;

		Player[] players = world.players;
		
		int pathSize, lastX = -1, lastY = -1, x, y;
		
		boolean isCurrentPath;
		
		int playersLength = players.length;
		for (int i = 0; i < playersLength; i++) {

			Player player = players[i];
	    	
	    	if (player.isAlive && player.checkRectCollision(rect1X, rect1Y, rect1Right, rect1Bottom))
					return PLAYER_COLLISION;
			
			ArrayList<TrailSegment> trails = player.trails;
			
			int trailsSize = trails.size();
			for (int t = 0; t < trailsSize; t++) {
	                  
				TrailSegment trail = trails.get(t);
				ArrayList<Coordinate> path = trail.path;
				
				if (!trail.isPathActive)
					continue;
				
				pathSize = path.size();
				// Reset for each trail so no segment joins the end of one trail to the start of
				// the next.
				lastX = -1;
				lastY = -1;
				isCurrentPath = false;
	            
		      	// if we're processing the player's current trail, treat the
                // current player coordinates as another point on the path
                
				if (t == trails.size() - 1) {
					pathSize++;
					isCurrentPath = true;
				}
				
				for (int p = 0; p < pathSize; p++) {
				
				// if we're processing the player's current trail, fetch 
                    // the current player x/y , not the last node on the trail
                    
					if (isCurrentPath && p == pathSize - 1) {
						x = player.x;
						y = player.y;
					}
					else {
						Coordinate coord = path.get(p);
						x = coord.x;
						y = coord.y;
					}
	
					if (lastX != -1) {

						// A segment counts when its x goes from left of the rectangle to on or
						// past its left edge. The other coordinate is taken from the segment's
						// start point, and the range excludes the top edge itself.
						if (lastX < rect1X && x >= rect1X) {
							if (lastY > rect1Y && lastY <= rect1Bottom)
								return TRAIL_COLLISION;
						}
						// This is the mirror case: the segment enters the rectangle across its
						// right edge while moving left.
						if (lastX > rect1Right && x <= rect1Right) {
							if (lastY > rect1Y && lastY <= rect1Bottom)
								return TRAIL_COLLISION;
						}
						if (lastY < rect1Y && y >= rect1Y) {
							if (lastX > rect1X && lastX <= rect1Right)
								return TRAIL_COLLISION;
						}
						if (lastY > rect1Bottom && y <= rect1Bottom) {
							if (lastX > rect1X && lastX <= rect1Right)
								return TRAIL_COLLISION;
						}
					}
					
					lastX = x;
					lastY = y;
				}
			}
		}
	
		// Map objects are tested last, so a player or trail hit takes precedence over
		// MAP_COLLISION.
		MapObject[] mapObjects = world.mapObjects;
		if (mapObjects != null) {
			
			int mapObjectsLength = mapObjects.length;
			for (int i = 0; i < mapObjectsLength; i++) {
				
				MapObject mapObject = mapObjects[i];
				
				if (mapObject.checkRectCollision(rect1X, rect1Y, rect1Right, rect1Bottom))
						return MAP_COLLISION;
			}
		}
		
		return NO_COLLISION;
	}
	
	/**
	* Test if a point falls within given rectangle 
	*
	* @param	pointX 
	* @param	pointY 
	* @param	rectX1 rectangle's left
	* @param	rectY1 rectangle's top
	* @param	rectX2 rectangle's right
	* @param	rectY2 rectangle's bottom
	* @return  	true if point is within rect
	*/

	public static boolean isPointInRect(int pointX, int pointY, int rectX1, int rectY1, int rectX2, int rectY2) {
		// All bounds are inclusive, so points on the edge count as inside.
		return pointX >= rectX1 && pointX <= rectX2 && pointY >= rectY1 && pointY <= rectY2;
	}
	
	/**
	* Check if two rects intersect
	* Returns true also if rects touch
	*
	* @return true if they do
	*/
	
	public static boolean areRectsIntersecting(int rect1X1, int rect1Y1, int rect1X2, int rect1Y2, int rect2X1, int rect2Y1, int rect2X2, int rect2Y2) {
		// The comparisons are inclusive, so rectangles that only share an edge or a corner count
		// as intersecting.
		return (rect1X1 <= rect2X2 && rect1X2 >= rect2X1 && rect1Y1 <= rect2Y2 && rect1Y2 >= rect2Y1);
	}
}

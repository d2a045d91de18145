package net.rbgrn.lightracer.ai;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;

import net.rbgrn.lightracer.Collisions;
import net.rbgrn.lightracer.Coordinate;
import net.rbgrn.lightracer.GameObject;
import net.rbgrn.lightracer.GameResources;
import net.rbgrn.lightracer.LightRacerAI;
import net.rbgrn.lightracer.LightRacerConstants;
import net.rbgrn.lightracer.LightRacerUtil;
import net.rbgrn.lightracer.LightRacerWorld;
import net.rbgrn.lightracer.Player;
import net.rbgrn.lightracer.TrailSegment;
import net.rbgrn.lightracer.items.LightRacerItem;
import net.rbgrn.lightracer.maps.MapObject;

public class MediumHardAI implements LightRacerAI {
   private static final String TAG                               = "MediumAI";
   private static final float CHANGE_DEFAULT_DIRECTION_PROBABILITY = 0.08F;
   private static final boolean drawDebug                        = false;
   // Maximum number of A* iterations
   private static final int MAX_ITERATIONS                       = 20 * 8;

   // Modes of operation for the AI controller
   private static final int MODE_DEFAULT                         = 0;
   private static final int MODE_SEEK                            = 1;	
   
   // Milliseconds to stay in seek mode/default mode
   private static final int SEEK_MODE_MIN_TIME                   = 2 * 1000;
   private static final int SEEK_MODE_MAX_TIME                   = 5 * 1000;
   private static final int DEFAULT_MODE_MIN_TIME                = 250;
   private static final int DEFAULT_MODE_MAX_TIME                = 750;
   
   private GameObject target;
   private AStarBHeap aStar;
   private AITile[][] tiles;
   private int tilesWidth, tilesHeight;
   // Directions: 1 = up, 2 = down, 3 = right, 4 = left
   private int nextDirection                                     = LightRacerConstants.NORTH;
   public Player playerAttached;
   private boolean isHard, alwaysTargetHuman;
   
   private Canvas debugCanvas;
   private Bitmap debugBitmap;
   private GameResources gameResources;
   
   // Current mode of operation (see the MODE_ fields).
   // This field is only used if isHard is set to false.
   private int mode;
   
   // Milliseconds left from which to switch to the other mode
   private int modeSwitchTimeLeft;
      
   public MediumHardAI(GameResources gameResources, LightRacerWorld world, boolean isHard,
	               	   boolean alwaysTargetHuman) {
      this.gameResources = gameResources;
      this.isHard = isHard;
      this.alwaysTargetHuman = alwaysTargetHuman;
      initTiles(world);
      // MAX_ITERATIONS (160) is passed as the search's iteration cap, which limits the per-tick
      // cost.
      aStar = new AStarBHeap(tiles, tilesWidth, tilesHeight, MAX_ITERATIONS);
      
      if (isHard) {
         mode = MODE_SEEK;
      } else {
         // Medium AI starts in a random mode, 0 or 1.
         mode = LightRacerWorld.RNG.nextInt(2);
      }
   }
   
   private void initTiles(LightRacerWorld world) {
	  // Assume the minimum movement rate to be at least this much
      final int minMovement = 8;
      // The tile arrays keep this 8-pixel sizing for the object's lifetime. The per-tick
      // minMovement in update only changes how pixels map onto them.
      tilesWidth = world.width / minMovement;
      tilesHeight = world.height / minMovement;
      tiles = new AITile[tilesWidth][tilesHeight];
      
      // Create all the tile instances
      for (int x = 0; x < tilesWidth; x++) {
         for (int y = 0; y < tilesHeight; y++) {
            tiles[x][y] = new AITile();
         }
      }
      
      Log.d(TAG, "Initializing " + (tilesWidth * tilesHeight) + " tiles");
   }
   
   public void update(Player player, LightRacerWorld world) {
	  if (!isHard) { // Update mode of operation
	     // modeSwitchTimeLeft starts at 0, so the first update always flips the mode chosen in the
	     // constructor.
	     modeSwitchTimeLeft -= world.tickDelta;
	     if (modeSwitchTimeLeft < 1) {
	        if (mode == MODE_DEFAULT) {
	           mode = MODE_SEEK;
	           // nextInt's bound is exclusive, so seek mode lasts 2000 to 4999 ms.
	           modeSwitchTimeLeft =  SEEK_MODE_MIN_TIME + 
			                    	 LightRacerWorld.RNG.nextInt(SEEK_MODE_MAX_TIME - SEEK_MODE_MIN_TIME);
	        } else {
	           mode = MODE_DEFAULT;
	           // Default mode lasts 250 to 749 ms.
	           modeSwitchTimeLeft = DEFAULT_MODE_MIN_TIME + 
	        		                LightRacerWorld.RNG.nextInt(DEFAULT_MODE_MAX_TIME - DEFAULT_MODE_MIN_TIME);
	        }
	     }
	  }
	   
      // Tile size derived from the player's movement rate.
      final int minMovement = player.movementRate / 10 + 1;
      
      // Update the state of each AITile based on the current state of the trails.
      updateTileStates(player, world, minMovement);
      
      // Pick a new target if there is none or it is dead
      GameObject target = this.target;
      final Player[] players = world.players;
      final int playersLength = players.length;
      if (target == null || !target.isAlive) {
         // The first branch runs when there is no target or the target has died.
         if (isHard) {	// Hard AI targets either a random item or an opponent
            final boolean targetBonusItem = LightRacerWorld.RNG.nextBoolean();      	   
            // If there are no items, target keeps its previous value for this tick.
            if (targetBonusItem) {
               LightRacerItem[] items = world.items;               
               if (items != null && items.length > 0){
                  target = items[LightRacerWorld.RNG.nextInt(items.length)];    // pick an item at random
               }
            } 
            else {
               target = chooseNewOpponent(players, player, playersLength, alwaysTargetHuman);
            }
         } 
         else {	// Medium AI always picks a new opponent
            target = chooseNewOpponent(players, player, playersLength, alwaysTargetHuman);
         }
      }
      
      this.target = target;
      
      if (target != null) {
         // Try to pick the next direction by running A* or closing in on the selected opponent
         int dir = -1;
         // Hard AI ignores mode and always seeks. Medium AI seeks only while in MODE_SEEK.
         if (isHard || mode == MODE_SEEK) {
        	 dir = seekGameObject(target, player, minMovement, tiles);
         }
         
         if (dir == -1) {
            // Clearing the target forces a new choice on the next update.
            this.target = null;                                  // A* fail, try another player later
            // The random turn happens on about 8% of failed ticks. Otherwise nextDirection keeps
            // its previous value.
            if (LightRacerWorld.RNG.nextFloat() <                // Maybe choose a new direction
            		CHANGE_DEFAULT_DIRECTION_PROBABILITY) { 
               int dirOrder[] = LightRacerUtil.generateRandomOrder(4);
                 
               int x = player.x;
               int y = player.y;
               final int movementRate = player.movementRate;
               final boolean isInvincible = player.isInvincible;
            	
               for (int tries = 0; tries < 4; tries++) {
                  int newDirection = dirOrder[tries] + 1;
                  final int currentDirection = player.curDirection;
                  
                  // Prevent taking the opposite direction
                  if (newDirection == LightRacerConstants.NORTH && currentDirection != LightRacerConstants.SOUTH) {
                    if (Collisions.aiTestDirection(newDirection, x, y, movementRate, isInvincible, 
                    		world) == Collisions.NO_COLLISION) {
                      nextDirection = newDirection;
                      break;
                    }
                  } else if (newDirection == LightRacerConstants.SOUTH && currentDirection != LightRacerConstants.NORTH) {
                    if (Collisions.aiTestDirection(newDirection, x, y, movementRate, isInvincible, 
                    		world) == Collisions.NO_COLLISION) {
                      nextDirection = newDirection;
                      break;
                    }
                  } else if (newDirection == LightRacerConstants.EAST && currentDirection != LightRacerConstants.WEST) {
                    if (Collisions.aiTestDirection(newDirection, x, y, movementRate, isInvincible, 
                    		world) == Collisions.NO_COLLISION) {
                      nextDirection = newDirection;
                      break;
                    }
                  } else if (newDirection == LightRacerConstants.WEST && currentDirection != LightRacerConstants.EAST) {
                    if (Collisions.aiTestDirection(newDirection, x, y, movementRate, isInvincible, 
                    		world) == Collisions.NO_COLLISION) {
                      nextDirection = newDirection;
                      break;
                    }
                  }
               }
            }            
         } else {	// seeking algorithm was successful, use the next direction provided by it             
            nextDirection = dir;
         }
      }
      
      // Never turn into a wall - either use provided direction or choose a new one randomly
      nextDirection = updateSmartAvoidance(player, nextDirection, world);
   }
   
   private int seekGameObject(GameObject gameObject, Player player, 
	   				   	      int minMovement, AITile[][] tiles) {
	  AITile target = null;
	  
      // Tile adjustments in case the player is not perfectly left/top aligned,
      // since we are essentially downsizing (by dividing trough a constant)
      // the player's position so it fits to the tiles array. This will later
      // decide the search bounds when running the A* algorithm.
      int tileXAdjust, tileYAdjust;
      final int half = minMovement / 2;
      final int playerCurX = player.x, playerCurY = player.y;
      
      // Same grid as updateTileStates: the adjust here equals startXOffset there, so a pixel maps
      // to the same tile index in both. Example with minMovement 8 (movementRate 70 gives 70 / 10
      // + 1 = 8): half = 4, player.x = 13, mod = 17 % 8 = 1, adjust = 7, startX = (13 + 7) / 8 =
      // 2.
      int mod = (playerCurX + half) % minMovement;
      tileXAdjust = mod == 0 ? 0 : minMovement - mod;
      mod = (playerCurY + half) % minMovement;
      tileYAdjust = mod == 0 ? 0 : minMovement - mod;
      
      // Source and target tile coordinates
      int startX = (playerCurX + tileXAdjust) / minMovement;
      int startY = (playerCurY + tileYAdjust) / minMovement;
      // The target is mapped with the player's adjust, not its own, so both ends of the search use
      // one grid.
      int targetX = (gameObject.x + tileXAdjust) / minMovement;
      int targetY = (gameObject.y + tileYAdjust) / minMovement;
      
      // If the target is a player, try to target a tile in front of it
      if (gameObject instanceof Player) {
         // Aiming ahead of an opponent's heading tries to cut it off. A null result skips A* this
         // tick.
         target = getTargetTile(tiles, tiles[targetX][targetY], 
        		                ((Player) gameObject).curDirection);
      } else {
         target = tiles[targetX][targetY];
      }
      
      int ret = -1;
      if (target != null) {
         long start = System.currentTimeMillis();
         ArrayList<AITile> aStarPath = aStar.findPath(startX, startY, target.x, target.y);
         long end = System.currentTimeMillis() - start;
         
         // The first path node decides the next step. An empty or null path leaves ret at -1,
         // meaning the search failed.
         if (aStarPath != null && aStarPath.size() > 0) {
            AITile node = aStarPath.get(0);
            ret = getDirection(startX, startY, node.x, node.y);
         }
      }
	  
	  return ret;
   }
   
   /**
    * Method used to test that the new direction provided by the
    * AI doesn't make the opponent enter an obstacle, if so
    * a new direction is chosen at random.
    * 
    * @param player
    * @param newDirection
    * @param world
    * @return
    */
   private static int updateSmartAvoidance(Player player, int newDirection, LightRacerWorld world) {	  
	  final int x = player.x;
	  final int y = player.y;
	  final int movementRate = player.movementRate;
	  final boolean isInvincible = player.isInvincible;
      // Only when the requested direction is blocked is an alternative searched for.
      if (Collisions.aiTestDirection(newDirection, x, y, movementRate, isInvincible, world) != Collisions.NO_COLLISION) {
         // Position wasn't OK, choose new direction
         int directionOrder[] = LightRacerUtil.generateRandomOrder(4);
         int currentDirection = player.curDirection;
         
         // Choose first direction possible which doesn't make us die..
         for (int tries = 0; tries < 4; tries++) {
            int tryDirection = directionOrder[tries] + 1;
            // If we will turn into a wall, keep trying.. Another optimization
            // is to not turn in the opposite direction to save cycles
            if (tryDirection == newDirection 
            	|| (tryDirection == LightRacerConstants.NORTH && currentDirection == LightRacerConstants.SOUTH) 
            	|| (tryDirection == LightRacerConstants.SOUTH && currentDirection == LightRacerConstants.NORTH)
            	|| (tryDirection == LightRacerConstants.WEST && currentDirection == LightRacerConstants.EAST)
            	|| (tryDirection == LightRacerConstants.EAST && currentDirection == LightRacerConstants.WEST)){
               continue;
            }
            
            if (Collisions.aiTestDirection(tryDirection, x, y, movementRate, isInvincible, world) == Collisions.NO_COLLISION) {
               // This direction didnt make us die.. set it and break the loop
               newDirection = tryDirection;
               break;
            }
            
         }
      }
      
      // If every candidate is blocked, the original direction is returned unchanged.
      return newDirection;
   }

   /**
    * Method used to update the AI tiles based on the player's
    * current position and state. This marking of the tiles ensures
    * that the A* algorithm will follow a path that will prevent
    * us from entering any known obstacles.
    * 
    * @param player
    * @param world
    * @param minMovement
    */
   private void updateTileStates(Player player, LightRacerWorld world, final int minMovement) {
      // Offsets in case the player is not perfectly left/top aligned,
      // since we are essentially downsizing (by dividing trough a constant)
      // the trail's start/end coordinates so it fits to the tiles array.
	  final int half = minMovement / 2;
      final int playerCurX = player.x, playerCurY = player.y;
      
      final AITile[][] tiles = this.tiles;
      final int tilesWidth = this.tilesWidth, tilesHeight = this.tilesHeight;
      final int worldWidth = world.width, worldHeight = world.height;
      
      // Width of the partial first column. With minMovement 8 and player.x 13 this is 1: column 0
      // spans [0,1), column 1 starts at 8 + 1 - 8 = 1, and column 2 starts at 9. Pixel 9 then maps
      // to (9 + 7) / 8 = 2 in markTilesClosed.
      final int tileXAdjust = (playerCurX + half) % minMovement;
      
      final int tileYAdjust = (playerCurY + half) % minMovement;
      
      // Every tile is rebuilt each tick: bounds, state, A* data and x/y indices. States are 0
      // open, 1 closed, 2 out of bounds.
      for (int x = 0; x < tilesWidth; x++) {
         
         // Calculate the left edge and width of the tile column
         int tileX;
         boolean tileOutOfBounds = false;
         int tileWidth = 0;
         
         if (x == 0) {	// optimization
            tileX = 0;
            tileWidth = tileXAdjust == 0 ? minMovement : tileXAdjust;
         } else {
            // Calculate the tile bounding rectangle for real world
            // coordinates, we dont take the offset into account yet.
            tileX = x * minMovement + (tileXAdjust > 0 ? tileXAdjust - minMovement : 0);
            
            // Somewhere along the way, we might have created a
            // too large value.. then this tile is never to be used,
            // simply skip it.
            if (tileX > worldWidth) {
               tileOutOfBounds = true;
            } else if ((tileX + minMovement) > worldWidth) {
               tileWidth = worldWidth;
            } else {
               tileWidth = minMovement;
            }
         }
         
         for (int y = 0; y < tilesHeight; y++) {
            final AITile tile = tiles[x][y];

            // If we are out of bounds, set a special marker flag.
            if (tileOutOfBounds) {
               tile.state = AITile.INVALID; // out of bounds
               continue;
            }

            int tileY, tileHeight;
            
            if (y == 0) {
            	tileY = 0;
            	tileHeight = tileYAdjust == 0 ? minMovement : tileYAdjust;
            } else {
               tileY = y * minMovement + (tileYAdjust > 0 ? 
            		   					  tileYAdjust - minMovement : 0);
               
               if (tileY > worldHeight) {
                  tile.state = AITile.INVALID; // out of bounds
                  continue;
               } 
               else if ((tileY + minMovement) > worldHeight) {
                  tileHeight = worldHeight;
               } 
               else {
                  tileHeight = minMovement;
               }
            }
            
            // Initialize the values for this tile            
            tile.topLeftX = tileX;
            tile.topLeftY = tileY;
            tile.width = tileWidth;
            tile.height = tileHeight;
            
            // Make sure this object doesn't go along the edge
            if (tileX < LightRacerConstants.WALL_INSET || tileY < LightRacerConstants.WALL_INSET || tileX + tileWidth > worldWidth - LightRacerConstants.WALL_INSET || 
            	tileY + tileHeight > worldHeight - LightRacerConstants.WALL_INSET) {
               tile.state = AITile.CLOSED; // closed
            } else {
               tile.state = AITile.OPEN; // open
            }

            // The A* data must be cleared before the next findPath, because tiles are reused
            // between ticks.
            tile.resetAStar();
            tile.x = x;
            tile.y = y;
         }
      }      
      
      // These offsets equal tileXAdjust/tileYAdjust in seekGameObject, which keeps closed tiles
      // aligned with the A* start and target tiles.
      final int startXOffset = tileXAdjust == 0 ? 0 : minMovement - tileXAdjust;
      final int startYOffset = tileYAdjust == 0 ? 0 : minMovement - tileYAdjust;
      // Now that each tile has been initialized, close the currently opened tiles
      // underneath each trail (taking trail gaps into account).
      if (!player.isInvincible) {
         Player[] players = world.players;
         final int playersLength = players.length;
         for (int p = 0; p < playersLength; p++) {
            Player currPlayer = players[p];
            ArrayList<TrailSegment> trail = currPlayer.trails;
            for (int i = 0; i < trail.size(); i++) {
               TrailSegment segment = trail.get(i);
               // Inactive segments (trail gaps) leave their tiles open.
               if (!segment.isPathActive) {
                  continue;
               }
                  
               // Update tile states with trail points
               Coordinate trailLast = null;
               ArrayList<Coordinate> trailPoints = segment.path;
                  
               for (int z = 0; z < trailPoints.size(); z++) {
                  Coordinate point = trailPoints.get(z);
                  if (trailLast != null) {                                   
                    markTilesClosed(tiles, point.x, point.y, trailLast.x, 
                    				trailLast.y, startXOffset, startYOffset, minMovement);
                  }
                  trailLast = point;
               }
                  
               // Mark the stretch from the last trail point to the player's
               // current position as blocked.
               if (trailLast != null && segment == currPlayer.currentTrail) {
            	  markTilesClosed(tiles, currPlayer.x, currPlayer.y, trailLast.x, 
            			          trailLast.y, startXOffset, startYOffset, minMovement);
               }
            } // trail list loop
         } // players loop
      }
      
      // Mark all map objects as blocked position along their edges.
      // Because all map objects are rectangles, this is easy to do
      MapObject[] mapObjects = world.mapObjects;
      if (mapObjects != null) {
         final int mapObjectsLength = mapObjects.length;
         for (int i = 0; i < mapObjectsLength; i++) {
            final MapObject currObject = mapObjects[i];
            Rect[] objectBounds = currObject.getBounds();
            if (objectBounds != null) {
               final int rectsLength = objectBounds.length;
               for (int z = 0; z < rectsLength; z++) {
                  final Rect rect = objectBounds[z];
                  // Make sure the whole edge of the object is marked
                  final int left = rect.left, right = rect.right;
                  final int top = rect.top, bottom = rect.bottom;
                  // Only the four edges are closed, not the interior. For axis-aligned rectangles
                  // that is enough to block entry from outside.
                  markTilesClosed(tiles, left, top, right, top, 
                		          startXOffset, startYOffset, minMovement);	// top edge
                  markTilesClosed(tiles, right, top, right, bottom, 
                		          startXOffset, startYOffset, minMovement); // right edge
                  markTilesClosed(tiles, left, bottom, right, bottom, 
                		          startXOffset, startYOffset, minMovement); // bottom edge
                  markTilesClosed(tiles, left, top, left, bottom, 
                		          startXOffset, startYOffset, minMovement); // left edge
               }
            }
         }
      }
   }
   
   /**
    * Method used in the method above to mark tiles given two
    * endpoint coordinates and offset data.
    * 
    * @param tiles
    * @param x1
    * @param y1
    * @param x2
    * @param y2
    * @param startXOffset
    * @param startYOffset
    * @param minMovement
    */
   private static void markTilesClosed(AITile[][] tiles, int x1, int y1, int x2, int y2,
		   					   		               int startXOffset, int startYOffset, int minMovement) {
      // The closed area is the inclusive tile rectangle spanning both endpoints. For horizontal or
      // vertical segments, this is exactly the tiles the line crosses.
      final int startX = (x1 + startXOffset) / minMovement;
      final int startY = (y1 + startYOffset) / minMovement;
      final int endX = (x2 + startXOffset) / minMovement;
      final int endY = (y2 + startYOffset) / minMovement;
      
      final int tmpStartX = startX < endX ? startX : endX;
      final int tmpEndX = startX > endX ? startX : endX;
      final int tmpStartY = startY < endY ? startY : endY;
      final int tmpEndY = startY > endY ? startY : endY;
      
      // Mark all tiles between the two endpoints as closed
      for (int x1t = tmpStartX; x1t <= tmpEndX; x1t++) {
         for (int y1t = tmpStartY; y1t <= tmpEndY; y1t++) {
            tiles[x1t][y1t].state = AITile.CLOSED;
         }
      }
   }
   
   /**
    * Method used to return the tile in front of the given passed tile based on the given direction
    * 
    * @param tiles
    * @param tile
    * @param direction
    * @return
    */
   private static AITile getTargetTile(AITile[][] tiles, AITile tile, int direction) {
      // A direction outside 1 to 4 leaves both indices at -1, which leads to null.
      int newX, newY, targetTileX = -1, targetTileY = -1;
      final int tileX = tile.x, tileY = tile.y;
      
      final int xLength = tiles.length, yLength = tiles[0].length;
      
      for (int i = 2; i > -1; i--) {	// try two tiles ahead, then one, then the tile itself
         switch (direction) {
            case LightRacerConstants.NORTH:
            newX = tileX;
            newY = tileY - i;
            targetTileX = newX;
            targetTileY = newY;
            break;
         case LightRacerConstants.SOUTH: 
            newX = tileX;
            newY = tileY + i;
            targetTileX = newX;
            targetTileY = newY;
            break;
         case LightRacerConstants.EAST:
            newX = tileX + i;
            newY = tileY;
            targetTileX = newX;
            targetTileY = newY;
            break;
         case LightRacerConstants.WEST:
            newX = tileX - i;
            newY = tileY;
            targetTileX = newX;
            targetTileY = newY;
            break;
         }
         
         // Off the tile grid
         if (targetTileX < 0 || targetTileY < 0 || 
        	 targetTileX >= xLength || targetTileY >= yLength) {
            continue;
         }
         
         AITile returnTile = tiles[targetTileX][targetTileY];
         // Only open tiles are accepted. Closed or out-of-bounds candidates fall through to the
         // next nearer one.
         if (returnTile.state == AITile.OPEN) {
            return returnTile;
         }
      }
         
		return null;
   }
   
   /**
    * Method used to find the direction relative to the given
    * start and target coordinates.
    * 
    * @param startX
    * @param startY
    * @param targetX
    * @param targetY
    * @return
    */
   private static int getDirection(int startX, int startY, int targetX, int targetY) {
      // Vertical movement wins over horizontal. When start and target are the same tile, 1 (up) is
      // returned.
      if (targetY - startY < 0) { 
          return LightRacerConstants.NORTH;
      } else if (targetY - startY > 0) {
          return LightRacerConstants.SOUTH;
      } else {
          if (targetX - startX < 0) {
              return LightRacerConstants.WEST;
          } else if (targetX - startX > 0) {
              return LightRacerConstants.EAST;
          } else {
        	  return LightRacerConstants.NORTH;
          }
      }
   }


   public int getNextDirection() {
      return nextDirection;
   }
   
   public void drawDebug(Canvas canvas) {
      if (debugBitmap != null) {
         canvas.drawBitmap(debugBitmap, 0, 0, gameResources.basePaint);
      }
   }

   public void reset() {
      // Not implemented
   }
   
   /**
    * Method used to return a new opponent which may be attacked
    * 
    * @param players
    * @param player
    * @return
    */
	private static Player chooseNewOpponent(Player[] players, Player player, 
	                                       final int playersLength, boolean alwaysTargetHuman) {
		// Choose a new random player to hunt down.
		int[] randomPlayers = LightRacerUtil.generateRandomOrder(playersLength);

		// Hunt a real human if modus is set
		if(alwaysTargetHuman) {
			for(int i = 0; i < playersLength; i++) {
				Player opponent = players[randomPlayers[i]];
				// Players are compared by number to exclude ourselves. The random order makes ties
				// pick a random opponent.
				if (opponent.number != player.number && opponent.isAlive && !opponent.isAI) {
					return opponent;
				}
			}
		}

		// Otherwise pick a random living opponent other than us
		for (int i = 0; i < playersLength; i++) {
			Player opponent = players[randomPlayers[i]];
			if (opponent.number != player.number && opponent.isAlive) {
				return opponent;
			}
		}

		// No valid player found. All of them are dead except
		// us. 
		return null;
	}

	@Override
	public void setPlayerAttached(Player currentPlayer) {
		playerAttached = currentPlayer;
	}
	
	/**
	 * After release, update must not be called, since it dereferences tiles.
	 */
	public void release(){
		gameResources = null;
		debugBitmap = null;
		debugCanvas = null;
		tiles = null;
	}

}

package net.rbgrn.lightracer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.FloatMath;
import android.util.Log;

import java.util.ArrayList;

import net.rbgrn.lightracer.multiplayer.NetworkObjectData;

/**
 * A hovering enemy that takes one action per tick: pick a live player, fly to where that player
 * was, drop from TOP_Z to BOTTOM_Z, cut trails under it, wait, rise back to TOP_Z and fly off
 * screen, where it dies.
 */
public class Decimator extends GameObject {
	//
	// ***** Decimator Actions *****
	//
    private static final byte ACTION_NONE = 0;
    private static final byte ACTION_TARGET = 1;
    private static final byte ACTION_DROP = 2;
    private static final byte ACTION_RISE = 3;
    private static final byte ACTION_FLEE = 4;
    private static final byte ACTION_ATTACK = 5;
    
	//
	// ***** Decimator Constants *****
	//
    public static final int SPRITE_SIZE = 50;
    /**
     * z runs from BOTTOM_Z to TOP_Z, and drawing scales by z / 100, so the sprite shows at 75% to
     * 100% size. Both values fit in the byte z.
     */
    private static final int BOTTOM_Z = 75;
    private static final int TOP_Z = 100;
    public static final int SPRITE_HALF = SPRITE_SIZE / 2;
    private static final float SOUND_MIN_VOLUME = .25f;
    private static final String TAG = "Decimator";
    private static final short ATTACK_TIME = 750;
    private static final int XY_MOVEMENT_RATE = 250;  // Pixels travelled per second in the X, Y plane.
    private static final int Z_MOVEMENT_RATE = 100;  // Pixels travelled per second in the Z plane.
    private static final int DATA_LENGTH = 20;
    
    //
	// ***** Decimator Variables *****
	//
    private GameResources gameResources;
    private Matrix reusableMatrix;
    private int soundStreamId = -1;
    private float lastSoundRate = 1.0f;
    private byte action;
    private short targetX;  // Target x (Either flee or chasing).
    private short targetY;
    private byte z;
    /**
     * Holds thousandths of a pixel (ms times pixels per second). The step code keeps it between
     * -499 and 500. XY and Z movement share it.
     */
    private short movementCarryOver;  // A counter that keeps track of decimals to eliminate “rounding errors”.
    private byte targetPlayerNumber;  // The player that the Decimator is chasing.
    private short attackTimeLeft;  // Milliseconds left in the attacking routine.
    private float directionDegrees;
    private NetworkObjectData netData;
    
    /**
     * Server-side constructor. It takes a fresh id and starts off screen.
     */
    public Decimator(LightRacerWorld world, GameResources gameResources) {
    	id = ++nextId;
		Coordinate c = LightRacerUtil.chooseOffScreenLocation(world, SPRITE_SIZE);
		x = c.x;
		y = c.y;
    	initialize(world, gameResources);
    }
    
    /**
     * Constructor used by clients.
     */
    public Decimator(int id) {
    	// gameResources and reusableMatrix stay null until initialize is called, so draw, sound
    	// and update need it first.
    	this.id = id;
    }
  
    public void initialize(LightRacerWorld world, GameResources gameResources) {
        z = TOP_Z;
        this.gameResources = gameResources;
        reusableMatrix = new Matrix();
        isInitialized = true;
        isAlive = true;
    }
    
    @Override
    public void restartSound() {
    	soundStreamId = gameResources.soundManager.playLoopingSound(LightRacerConstants.SOUND_DECIMATOR, -1);
    }

    @Override
    public void update(LightRacerWorld world) {
    	// Don't update if the game is paused.
    	if (world.gameState == LightRacerConstants.STATE_RUNNING) {
    		// A missing or dead target sends the decimator back to choosing, and the looping sound
    		// is restarted if it was stopped.
    		if (action == ACTION_NONE || (action == ACTION_TARGET && !isTargetValid(world))) {
    			// The target we were chasing has died.  Let's find a new one.
    			determineTarget(world);
    			
    			if (soundStreamId == -1) {
    				soundStreamId = gameResources.soundManager.playLoopingSound(LightRacerConstants.SOUND_DECIMATOR, -1);
    			}
    		}
    			
    		// These are separate ifs, not else-ifs, so a state change runs the next state in the
    		// same tick. A drop that reaches BOTTOM_Z attacks, and the attack timer then loses
    		// this tick's delta at once.
    		if (action == ACTION_TARGET) {
        		// Check if we've reached the target.
        		if (x == targetX && y == targetY) {
        			// Exact equality is reachable because moveTowardsTarget snaps onto the target
        			// once it is closer than one step.
        			action = ACTION_DROP;
        		} else {
        			moveTowardsTarget(world);
        		}
        		
        		// Update the target x, y.  (We target the current x, y of the targeted player, so its location may change as we approach).
        		if (LightRacerWorld.RNG.nextFloat() < 0.10) {
        			updateTarget(world);
        		}
			}
    		
    		if (action == ACTION_DROP) {
				if (z > BOTTOM_Z) {
					drop(world);
				} else {
					attack(world);
				}
			} 
       		
       		if (action == ACTION_ATTACK) {
       			attackTimeLeft = (short) (attackTimeLeft - world.tickDelta);
       			if (attackTimeLeft <= 0) {
       				action = ACTION_RISE;
       			}
       		}
       		
       		if (action == ACTION_RISE) {
       			if (z < TOP_Z) {
       				rise(world);
       			} else {
       				flee(world);
       			}
       		}
       		
       		if (action == ACTION_FLEE) {
       			if (x == targetX && y == targetY) {
       				isAlive = false;  // We successfully fled.
       				stopSound();
       			} else {
       				moveTowardsTarget(world);
       			}
       		}
       	} else {
       		if (soundStreamId != -1) {
       			stopSound();
       		}
       	}
    	updateSound(world);
    }
    
    private void stopSound() {
    	if (soundStreamId != -1) {
    		gameResources.soundManager.stopLoopingSound(soundStreamId);
    	}
    	soundStreamId = -1;
    }
    
    private void updateSound(LightRacerWorld world) {
    	if (world.gameState == LightRacerConstants.STATE_RUNNING) {
	    	if (soundStreamId != -1) {
	    		float next; 
	    		// The rate goes linearly from 0.5 at BOTTOM_Z to 1.0 at the top. For example, z =
	    		// 90 gives p = 15 / 25 = 0.6 and a rate of 0.8.
	    		if (z < TOP_Z) {
	    			int n = z - BOTTOM_Z;
	    			float p = (float)n / 25;
	    			next = .5f + (p / 2);
	    		} else {
	    			next = 1.0f;
	    		}
	    		
	    		// Only call into the sound manager when the rate actually changes.
	    		if (next != lastSoundRate) {
	    			gameResources.soundManager.setStreamRate(soundStreamId, next);
	    			lastSoundRate = next;
	    		}
	    	}
    	} else {
    		// Shut it off.
    		if (soundStreamId != -1) {
    			gameResources.soundManager.stopLoopingSound(soundStreamId);
    			soundStreamId = -1;
    		}
    	}
    }
    
    /**
     * Adjusts sound volume based on how far the decimator's X, Y lies outside the world bounds.
     */
    private void updateSoundVolume(LightRacerWorld world) {
    	int playerX = x;
    	int playerY = y;
    	
    	int worldWidth = world.width;
    	int worldHeight = world.height;
    	
    	if (playerX < 0 || playerY < 0 || playerX > worldWidth || playerY > worldHeight) {
    		int zerosAt = 50;
    		int n;
    		
    		if (playerX < 0) {
    			n = 0 - playerX;
    		} else if (playerX > worldWidth) {
				n = playerX - worldWidth;
    		} else if (playerY < 0) {
    			n = 0 - playerY;
    		} else if (playerY > worldHeight) {
    			n = playerY - worldHeight;
    		} else {
    			n = 0;
    		}
    		
    		float p = 1 - n / zerosAt;  // Percentage is active.
    		float range = 1 - SOUND_MIN_VOLUME;
    		float percentage = SOUND_MIN_VOLUME + range * p;
    		gameResources.soundManager.setStreamVolume(soundStreamId, percentage);
    	} else {
    		gameResources.soundManager.setStreamVolume(soundStreamId, 1.0f);
    	}
    }
    
    /**
     * Ensures that the current target of the decimator is "available".
     */
    private boolean isTargetValid(LightRacerWorld world) {
    	Player targetPlayer = world.getPlayer(targetPlayerNumber);
    	return (targetPlayer != null && targetPlayer.isAlive);
    }
    
    private void determineTarget(LightRacerWorld world) {
    	Log.d(TAG, "Determining Target");
    	Player[] playersArray = world.players;
    	int playersCount = playersArray.length;
    	
    	int[] playerOrder = LightRacerUtil.generateRandomOrder(playersCount);
    	// The log reads playerOrder[1], so this expects at least two players.
    	Log.d(TAG, "Players Order - " + playerOrder[0] + ", " + playerOrder[1]);    	
    	
    	Player foundPlayer = null;
    	
    	// There is no break, so the last live player in the random order wins. The pick stays
    	// random.
    	for (int i = 0; i < playersCount; i++) {
    		Player p = playersArray[playerOrder[i]];
    		if (p.isAlive) {
    			foundPlayer = p;
    		}
    	}
    	
    	if (foundPlayer != null) {
    		action = ACTION_TARGET;
    	} else {
    		flee(world);
    	}
    	
    	targetPlayerNumber = (foundPlayer != null) ? foundPlayer.number : 0;
    	updateTarget(world);
    }
    
    private void updateTarget(LightRacerWorld world) {
    	Player targetPlayer = world.getPlayer(targetPlayerNumber);
    	if (targetPlayer != null) {  // The target may have left while we're following.
    		targetX = targetPlayer.x;
        	targetY = targetPlayer.y;
    	}
    }
    
    /**
     * Moves one "step" towards the target x, y.
     */
    private void moveTowardsTarget(LightRacerWorld world) {
    	// For example, with tickDelta 33 and no carry: 8250 gives 8 px with 250 left over. With
    	// 8700 it gives 8 px and 700 left over, which the next step rounds to 9 px and -300.
    	long targetMovementAmount = (world.tickDelta * XY_MOVEMENT_RATE) + movementCarryOver;
    	int pixelsToMove = (int)(targetMovementAmount / 1000);  // Figure out how many pixels to move.
    	movementCarryOver = (short)(targetMovementAmount % 1000);  // Save any decimals for the next run.
    	
    	if (movementCarryOver > 500) {
    		movementCarryOver -= 1000;
    		pixelsToMove++;
    	}
    	
    	// Set up the distance we're going to travel.
    	int targetLengthX, targetLengthY;
    	
    	short targetX = this.targetX;  // Local copies.
    	short targetY = this.targetY;
    	short curX = this.x;
    	short curY = this.y;
    	
    	float distance = FloatMath.sqrt((targetX - curX) * (targetX - curX) + (targetY - curY) * (targetY - curY));
    	
    	// Snapping avoids overshooting and lets the equality checks in update succeed. The carry
    	// is cleared because the leftover distance was already consumed.
    	if (distance < pixelsToMove) {  // We'll move the max number of pixels, so set our x, y to x, y first, and set our carryover to 0.
    		x = targetX;
    		y = targetY;
    		movementCarryOver = 0;
    	} else {  // We're not moving the max distance, so we can use our fraction-of-pixel-based slope approach.
    		targetLengthX = targetX - curX;
    		targetLengthY = targetY - curY;
    		
    		float radians = LightRacerUtil.fastatan2(targetLengthY, targetLengthX);
    		directionDegrees = LightRacerUtil.toDegrees(radians);
    				
    		float xMovement = FloatMath.cos(radians) * pixelsToMove;
    		float yMovement = FloatMath.sin(radians) * pixelsToMove;
    				
    		// The casts truncate toward zero, and the dropped fraction is not carried. An 8 px
    		// step at 45 degrees moves 5 px on each axis.
    		x += (int)xMovement;
    		y += (int)yMovement;
    	}
    }
        
    private void drop(LightRacerWorld world) {
    	long targetMovementAmount = (world.tickDelta * Z_MOVEMENT_RATE) + movementCarryOver;
    	int pixelsToMove = (int)(targetMovementAmount / 1000);  // Figure out how many pixels to move.
    	movementCarryOver = (short)(targetMovementAmount % 1000);  // Save any decimals for the next run.
    	
    	if (movementCarryOver > 500) {
    		movementCarryOver -= 1000;
    		pixelsToMove++;
    	}
    	
    	// Clamp at BOTTOM_Z so the z == BOTTOM_Z tests in update and collision hold exactly. The
    	// carry is reset for the next movement phase.
    	if (z - pixelsToMove < BOTTOM_Z) {
    		z = BOTTOM_Z;
    		movementCarryOver = 0;
    	} else {
    		z -= pixelsToMove;
    	}
    }
    
    private void rise(LightRacerWorld world) {
    	long targetMovementAmount = (world.tickDelta * Z_MOVEMENT_RATE) + movementCarryOver;
    	int pixelsToMove = (int)(targetMovementAmount / 1000);  // Figure out how many pixels to move.
    	movementCarryOver = (short)(targetMovementAmount % 1000);  // Save any decimals for the next run.
    	
    	if (movementCarryOver > 500) {
    		movementCarryOver -= 1000;
    		pixelsToMove++;
    	}
    	
    	// Compared in int before storing, so z is set to TOP_Z rather than overflowing past it.
    	if (z + pixelsToMove > TOP_Z) {
    		z = TOP_Z;
    		movementCarryOver = 0;
    	} else {
    		z += pixelsToMove;
    	}
    }
    
    private void attack(LightRacerWorld world) {
    	Log.d(TAG, "Attacking " + x + ", " + y);
    	// Our bounding box is centered on x, y and scaled by our height.
    	float scale = (float)z / 100;
    	// attack only runs at BOTTOM_Z, so scale is 0.75 and halfSize is (int)18.75 = 18, giving a
    	// 36x36 box around x, y.
    	int halfSize = (int)(SPRITE_HALF * scale);
    	int startX = x - halfSize;
    	int startY = y - halfSize;
    	int offsetX = halfSize * 2;
    	int offsetY = halfSize * 2;
    	int endX = startX + offsetX;
    	int endY = startY + offsetY;
    	
    	// We can use the Decimator.decimate method to break trails.
    	Decimator.decimate(startX, startY, endX, endY, world);
    	
    	// Find our next target.
    	targetPlayerNumber = 0;
    	
    	attackTimeLeft = ATTACK_TIME;
    	action = ACTION_ATTACK;
    }
    
    private void flee(LightRacerWorld world) {
    	Coordinate c = LightRacerUtil.chooseOffScreenLocation(world, SPRITE_SIZE);
    	targetX = c.x;
    	targetY = c.y;
    	
    	action = ACTION_FLEE;
    }
    
    @Override
    public void draw(Canvas canvas) {
    	GameResources gameResources = this.gameResources;
		Matrix m = reusableMatrix;
		m.reset();  // Reset the matrix.
		float scale = (float)z / 100;
		// The rotation comes before the scale, so its pivot is in unscaled bitmap pixels. The 90
		// is added to the atan2 heading.
		m.postRotate(directionDegrees + 90, SPRITE_HALF, SPRITE_HALF);
		m.postScale(scale, scale);
		// Offsets by the scaled half size so the sprite's center lands on x, y.
		m.postTranslate(x - (SPRITE_HALF * scale), y - (SPRITE_HALF * scale));
		canvas.drawBitmap(gameResources.decimator, m, gameResources.basePaint);
    }
    
    @Override
    public void release() {
    	stopSound();
    	gameResources = null;
    }
    
    //
	// ***** Class-specific Static Methods (for use during gameplay) *****
	//
    
    /**
     * Decimates player trails contained within the bounding box specified.
     */
    public static void decimate(int left, int top, int right, int bottom, LightRacerWorld world) {
    	Log.d(TAG, "Decimating " + left + " " + top + " " + right + " " + bottom);
    	Player[] playersArray = world.players;
    	int playerCount = playersArray.length;
    	for (int p = 0; p < playerCount; p++) {
			Player player = playersArray[p];
			ArrayList<TrailSegment> trails = player.trails;
    		int i;

			// Clear the marks first so every segment can be checked in this call.
			for (i = 0; i < trails.size(); i++) {
    			trails.get(i).visited = false;
			}

			// Breaking a trail may change the list, so its size is read on every pass.
			for (i = 0; i < trails.size(); i++) {
    			TrailSegment trail = trails.get(i);
    			ArrayList<Coordinate> path = trail.path;
    			
    			if (!trail.visited && trail.isPathActive) {
    				trail.visited = true;
					int pathLength = path.size();
					int lastX = -1;
					int lastY = -1;
					boolean trailIsActive = false;

					// The last segment also gets the player's live position as a final point, so
					// the leg still being drawn can be cut.
					if (i == trails.size() - 1) {  // This is the last trail.  Include the path + current point.
						pathLength += 1;
						trailIsActive = true;
					}

					for (int j = 0; j < pathLength; j ++) {
						int myX, myY;							
	        			
	        			if (trailIsActive && j == pathLength - 1) {  // We are one our last point in the actively drawring trail, so the X, Y is the player's X, Y.
	        				myX = player.x;
	        				myY = player.y;
	        			} else {
	        				Coordinate c = path.get(j);
	        				myX = c.x;
	        				myY = c.y;
	        			}
	        			
	        			if (lastX != -1) {  // Not first, so check the intersections.
	        				boolean destroyThis = false;
	        				
	        				// A leg crosses an edge when it starts outside that edge and ends on
	        				// or past it, while its start lies within the box's span on the other
	        				// axis.
	        				if (lastX < left && myX >= left && lastY > top && lastY <= bottom) {  // Left
	        					destroyThis = true;
	        				} else if (lastX > right && myX <= right && lastY > top && lastY <= bottom) {  // Right
	        					destroyThis = true;
	        				} else if (lastY < top && myY >= top && lastX > left && lastX <= right) {  // Top
	        					destroyThis = true;
	        				} else if (lastY > bottom && myY <= bottom && lastX > left && lastX <= right) {  // Bottom
	        					destroyThis = true;
	        				}

	        				if (destroyThis) {
	        					// Cut at point j and stop scanning this segment, since its path
	        					// has changed.
	        					player.breakTrail(trail, j);
	        					break;
	        				}
	        			}
	        			lastX = myX;
	        			lastY = myY;
					}
    			}
    		}
    	}
    }

    //
	// ***** Collision-checking *****
	//
    
    /**
     * Check to see if our x, y is in the supplied rect.
     */
    @Override
    public boolean checkCollision(int oldX, int oldY, int newX, int newY) {
    	// The decimator can only be hit while it sits at BOTTOM_Z. The hit box is the unscaled
    	// 50x50, larger than the 0.75-scale sprite drawn there.
    	boolean destroyed = (z == BOTTOM_Z && Collisions.isPointInRect(newX, newY, x - SPRITE_HALF, y - SPRITE_HALF, x + SPRITE_HALF, y + SPRITE_HALF));
    	return destroyed;
    }
    
    /**
     * Returns true if the supplied rect is intersecting our bounding box.
     */
    @Override
    public boolean checkRectCollision(int left, int top, int right, int bottom) {
    	boolean destroyed = (z == BOTTOM_Z && Collisions.areRectsIntersecting(left, top, right, bottom, x - SPRITE_HALF, y - SPRITE_HALF, x + SPRITE_HALF, y + SPRITE_HALF));
    	return destroyed;
    }
    
	@Override public NetworkObjectData getNetworkObjectData() {
		NetworkObjectData netData = this.netData;
		if (netData == null) {
			// One buffer is made once and then reset for every later snapshot.
			this.netData = netData = new NetworkObjectData((byte) 4, id, DATA_LENGTH);
		} else {
			netData.reset();
		}
		

		// Six shorts (12), three bytes (3) and a float (4), plus the boolean, fill DATA_LENGTH of
		// 20. Any new field must raise it, and update(NetworkObjectData) must read in this exact
		// order.
		netData.putShort(x);
		netData.putShort(y);
		netData.putBoolean(isAlive);
		netData.putByte(z);
		netData.putByte(action);
		netData.putShort(targetX);
		netData.putShort(targetY);
		netData.putByte(targetPlayerNumber);
		netData.putShort(movementCarryOver);
		netData.putFloat(directionDegrees);
		netData.putShort(attackTimeLeft);
		return netData;
	}
	
	/**
	 * Reads fields in the same order getNetworkObjectData writes them.
	 */
	@Override public void update(NetworkObjectData data) {
		x = data.getShort();
		y = data.getShort();
		isAlive = data.getBoolean();
		z = data.getByte();
		action = data.getByte();
		targetX = data.getShort();
		targetY = data.getShort();
		targetPlayerNumber = data.getByte();
		movementCarryOver = data.getShort();
		directionDegrees = data.getFloat();
		attackTimeLeft = data.getShort();
	}
}

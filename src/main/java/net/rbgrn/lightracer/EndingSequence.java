/*
 * Plays the closing animation as a timed chain of phases driven by update calls from the game
 * thread. Each tick subtracts tickDelta from a countdown; when it goes negative the action
 * advances one step and that phase's setup runs once. The phases run in order: clear the trails,
 * add a big explosion, reset the player to drive east with the motor sound, then speed up, then
 * stop. During both drive phases the player is moved each tick with the same per-second rate and
 * carry-over rounding used for other movement. Reaching the end phase quits the game thread.
 */
package net.rbgrn.lightracer;

import net.rbgrn.lightracer.maps.BigExplosion;
import net.rbgrn.lightracer.maps.MapObject;

public class EndingSequence extends ActionSequence {
	private static final int SPEED_1 = 3;
    private static final int SPEED_2 = 10;
	private short movementCarryOver;
	private int speed = SPEED_1;
	private byte action = ACTION_NONE;
	/**
	 * Starting at zero means the first tick with a positive tickDelta goes below zero and
	 * immediately enters the first phase.
	 */
	private short timeLeftToNextAction = 0;  // Number of milliseconds to wait to perform the next action.
	private GameResources gameResources;
	private static final byte ACTION_NONE = 0;
    private static final byte ACTION_REMOVE_TRAILS = 1;
    private static final byte ACTION_EXPLODE = 2;
    private static final byte ACTION_DRIVE = 3;
    private static final byte ACTION_DRIVE_AND_FADE = 4;
    private static final byte ACTION_END = 5;

	
	public EndingSequence(GameResources gameResources) {
		this.gameResources = gameResources;
	}
	
	@Override
	public void init(LightRacerGameThread gameThread, LightRacerWorld world) {
		gameThread.setText("");  // Clear the text.
		MusicManager.pause();
	}
	
	@Override
	public void update(LightRacerGameThread gameThread, LightRacerWorld world) {
		// Are we ready to perform an action now?  If ready, "perform" means set to the next action, and immediately play that action.
		timeLeftToNextAction -= world.tickDelta;

		if (timeLeftToNextAction < 0) {
			// Phases follow the numeric order of the ACTION_ constants, so reordering or
			// renumbering them changes the sequence.
			action++;  // Advance to the next phase.
			switch (action) {
				case ACTION_REMOVE_TRAILS: {
					gameThread.thisPlayer.dropTrail();
					gameThread.thisPlayer.removeAllButCurrentTrail(0);
					timeLeftToNextAction = 1000;
					break;
				}
				case ACTION_EXPLODE: {
					// The array is grown by one, copying the existing entries and appending the
					// explosion; a null array becomes a one-element array.
					MapObject[] old = world.mapObjects;
					if (old == null) {
						world.mapObjects = new MapObject[1];
						world.mapObjects[0] = new BigExplosion(gameResources, world);
					} else {
						MapObject[] newObjects = new MapObject[old.length + 1];
						System.arraycopy(old, 0, newObjects, 0, old.length);
						newObjects[newObjects.length - 1] = new BigExplosion(gameResources, world);
						world.mapObjects = newObjects;
					}
					timeLeftToNextAction = 3000;
					break;
				}
				case ACTION_DRIVE: {
					MapObject[] mapObjects = world.mapObjects;

					// Each object is released before the array is dropped, which includes the
					// explosion added in the previous phase.
					if (mapObjects != null) {
						for (int i = 0; i < mapObjects.length; i++) {
							mapObjects[i].release();
						}

						world.mapObjects = null;
						mapObjects = null;
					}

		            gameThread.thisPlayer.trails.clear();
		            gameThread.thisPlayer.currentTrail = null;
		            gameThread.thisPlayer.curDirection = LightRacerConstants.EAST;

		            gameResources.soundManager.startMotor(gameThread.thisPlayer, SPEED_1);
		            speed = SPEED_1;
		            gameThread.thisPlayer.motorSpeed = LightRacerConstants.MOTOR_SPEED_DEFAULT;

		            timeLeftToNextAction = 3000;
					break;
		        }
		        case ACTION_DRIVE_AND_FADE: {
		        	speed = SPEED_2;
		        	// The motor sound is stopped before restarting it so the new, faster speed
		        	// takes effect.
		        	gameResources.soundManager.stopMotor(gameThread.thisPlayer);
		        	gameResources.soundManager.startMotor(gameThread.thisPlayer, speed);
		        	gameThread.thisPlayer.motorSpeed = LightRacerConstants.MOTOR_SPEED_DEFAULT;
		        	timeLeftToNextAction = 1000;
		        	break;
		        }
				case ACTION_END: {
					gameResources.soundManager.stopMotor(gameThread.thisPlayer);
					break;
				}
			}
		}
				
		if (action == ACTION_DRIVE || action == ACTION_DRIVE_AND_FADE) {
            // Worked example with a rate of 400 px/s: at tickDelta 16, 6400/1000 gives 6 px with
            // 400 carried; the next tick gives 6800, so 6 px with 800 left, which is above 500, so
            // 7 px are moved and the carry becomes -200.
            int movementRate = (LightRacerConstants.DEFAULT_MOVEMENT_RATE + (speed * LightRacerConstants.MOVEMENT_RATE_INCREASE_AMOUNT));
			long targetMovementAmount = (world.tickDelta * movementRate) + movementCarryOver;
			short pixelsToMove = (short)(targetMovementAmount / 1000);  // Figure out how many pixels to move.
			movementCarryOver = (short)(targetMovementAmount % 1000);  // Save any decimals for the next run.
		
			if (movementCarryOver > 500) {
				movementCarryOver -= 1000;
				pixelsToMove++;
			}
			
			Player thisPlayer = gameThread.thisPlayer;
			thisPlayer.x += pixelsToMove;
			if (action == ACTION_DRIVE) {
				// While driving, the view offset moves by the same amount in the opposite
				// direction; in the fade phase it is left fixed and only the player moves.
				world.viewX -= pixelsToMove;
			}
			thisPlayer.updateSound(world);
		} else if (action == ACTION_END) {
			// Quitting happens on the same tick that the end phase stops the motor.
			gameThread.quit();
		}
	}
	
	@Override
	public void release() {
        gameResources = null;
	}
}

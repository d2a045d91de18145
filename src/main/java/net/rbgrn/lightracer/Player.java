/*
 * Models one racer in the arena. Each tick it takes a direction from an AI or input source and
 * advances by a speed-scaled number of pixels, carrying the sub-pixel remainder to the next tick.
 * It then checks the move's front point against the world and either turns, moves and lays trail,
 * or dies and starts exploding. The trail is a list of TrailSegment polylines whose last element
 * is kept as the live segment the racer extends; breakTrail, dropTrail and warp split or retire
 * segments while keeping that order. The same tick drives motor sound, explosion frames, blinking
 * and invincibility, which the draw methods render. getNetworkObjectData and
 * update(NetworkObjectData) serialize and restore the full state in one fixed field order, so the
 * two must change together.
 */
package net.rbgrn.lightracer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;

import net.rbgrn.lightracer.multiplayer.NetworkObjectData;

public class Player extends GameObject {

	private static final String TAG = "Player";

	/**
	 * Vibration lengths passed to the vibration manager: a short pulse for each turn by a local
	 * player and a long one when it crashes.
	 */
	private static final long TURN_VIBRATION_LENGTH = 25L;
	private static final long EXPLOSION_VIBRATION_LENGTH = 500L;
	/**
	 * Starting byte capacity of the network buffer; getNetworkObjectData grows it by
	 * DATA_LENGTH_INCREMENT until BASE_DATA_LENGTH plus the trail bytes fit.
	 */
	private static final int DEFAULT_DATA_LENGTH = 279;
	private static final int DATA_LENGTH_INCREMENT = 50;
	private static final int BASE_DATA_LENGTH = 49;

	// directions: 1 = up, 2 = down, 3 = right, 4 = left
	public byte nextDirection = LightRacerConstants.NORTH;
	/**
	 * curDirection is the heading the racer moves in; nextDirection is the requested heading,
	 * which updatePhysics adopts only after a move with no fatal collision and which updateInput
	 * never sets to the reverse of curDirection.
	 */
	public byte curDirection = LightRacerConstants.NORTH;
	/**
	 * One-based player number, used as number - 1 to index the per-player sprite and paint arrays,
	 * and checked to be 1 to 3 when read from the network.
	 */
	public byte number;

	public boolean isAI = false;

	/**
	 * Speed that updatePhysics multiplies by tickDelta and divides by 1000; derived from speed as
	 * (speed - 1) * MOVEMENT_RATE_INCREASE_AMOUNT + DEFAULT_MOVEMENT_RATE.
	 */
	public short movementRate = LightRacerConstants.DEFAULT_MOVEMENT_RATE;
	public boolean isInvincible = false;
	private boolean isExploding = false;
	/**
	 * -1 means no explosion frame is shown yet; updateAnimation advances the index each time the
	 * frame timer drops below zero.
	 */
	private short explosionFrameTimeLeft = 0;
	private byte curExplosionFrameNumber = -1;

	public int itemPickupCount = 0;
	public int invincibilityCount = 0;

	/**
	 * Motor sound pitch: raised by one per updateSound call up to MOTOR_SPEED_MAX, lowered by 50
	 * on each turn, reset to MOTOR_SPEED_DEFAULT after a speed increase. speed is the one-based
	 * level that sets movementRate.
	 */
	public byte motorSpeed = 0;
	private byte speed = 0;

	/**
	 * blinkRepeat counts remaining on/off cycles, blinkInterval is the length of each phase,
	 * nextBlinkTimeLeft counts down to the next toggle and showBlink selects the white sprite.
	 */
	private short blinkRepeat = 0;
	private short blinkInterval = 0;
	private short nextBlinkTimeLeft = 0;
	private boolean showBlink = false;

	/**
	 * Trail polylines of this racer; the last element is kept as the segment being extended to the
	 * racer's position, which drawFullTrail relies on.
	 */
	public ArrayList<TrailSegment> trails = new ArrayList<TrailSegment>(10);
	public TrailSegment currentTrail;

	/**
	 * Collision kind recorded when the racer crashes; only set on a crash in updatePhysics.
	 */
	public byte collisionType = 0;

	/**
	 * lastAiUpdate is the world time of the last AI run, movementCarryOver holds the sub-pixel
	 * remainder between ticks, and speedIncreased asks updateSound to restart the motor at the new
	 * speed.
	 */
	private long lastAiUpdate;
	private short movementCarryOver;
	private boolean speedIncreased;
	/**
	 * Label built from PLAYER_INDICATOR_TEXT and the player number.
	 */
	public String indicatorText;
	private GameResources gameResources;
	/**
	 * For AI racers this is the same object as inputSource; only the main constructor sets it.
	 */
	private LightRacerAI ai;
	private PlayerInputSource inputSource;
	/**
	 * True for a racer given a non-AI input source; only such racers vibrate the device on turns
	 * and crashes.
	 */
	private boolean isLocalPlayer;
	/**
	 * Motor loop stream, -1 when none; updateSound ramps the pitch or stops the motor only while
	 * it is not -1.
	 */
	public int motorSoundStreamId = -1;

	private Matrix reusableMatrix;
	/**
	 * Scratch buffer for drawTrailUpdate: four lines of four coordinates each.
	 */
	private float[] trailUpdatePoints = new float[16];
	public int score;
	/**
	 * Remaining invincibility time, counted down by tickDelta in updateInvincibility.
	 */
	private short invincibleTimeLeft;
	private NetworkObjectData netData;
	/**
	 * Reused by update(NetworkObjectData) to collect the trail ids in a packet, so that trails
	 * missing from it can be removed.
	 */
	private TIntHashSet seenTrailIds = new TIntHashSet(10);
	/**
	 * Position before the last successful move; also sent over the network.
	 */
	public short lastX;
	public short lastY;
	/**
	 * Game state seen on the previous updateSound call, so the motor starts and stops only when
	 * the state changes.
	 */
	private int lastState;

	/**
	 * Creates an empty shell that carries only the sender's id; update(NetworkObjectData) fills
	 * its state, and initialize supplies the resources and matrix that drawing needs.
	 */
	public Player(int id) {
		// create an uninitialized player just for network object data update
		this.id = id;
	}

	/**
	 * Creates a live racer at (x, y). A LightRacerAI source makes this an AI racer whose AI both
	 * decides and reports the next direction; any other source marks it local. The first trail
	 * segment starts at the spawn point.
	 */
	public Player(int x, int y, int number, int startingSpeed, int direction, PlayerInputSource inputSource, GameResources gameResources) {
		// unique id for each newly created object
		this.id = ++nextId;
		this.isInitialized = true;
		this.isAlive = true;
		this.x = (short)x;
		this.y = (short)y;
		this.lastX = (short)x;
		this.lastY = (short)y;
		this.curDirection = (byte)direction;
		this.nextDirection = (byte)direction;
		this.speed = (byte)startingSpeed;
		this.number = (byte)number;
		this.inputSource = inputSource;
		this.inputSource.setPlayerAttached(this);
		if (inputSource instanceof LightRacerAI) {
			isAI = true;
			ai = (LightRacerAI)inputSource;
		} else {
			isLocalPlayer = true;
		}
		this.gameResources = gameResources;
		// Example: speed 1 gives DEFAULT_MOVEMENT_RATE and speed 3 adds 2 *
		// MOVEMENT_RATE_INCREASE_AMOUNT.
		movementRate = (short)((speed - 1) * LightRacerConstants.MOVEMENT_RATE_INCREASE_AMOUNT + LightRacerConstants.DEFAULT_MOVEMENT_RATE);

		// The first segment starts with one vertex; its live leg runs from there to the racer's
		// current position.
		currentTrail = new TrailSegment(gameResources, x, y);
		trails.add(currentTrail);

		reusableMatrix = new Matrix();
		indicatorText = LightRacerConstants.PLAYER_INDICATOR_TEXT + number;
	}

	/**
	 * Completes a network-created racer with local resources. A non-null source is attached and
	 * marks the racer local for vibration; a null source leaves it driven only by network updates.
	 * ai is not set here, so updateAI does nothing for such a racer.
	 */
	public void initialize(PlayerInputSource inputSource, GameResources gameResources) {
		this.gameResources = gameResources;
		if (inputSource != null) {
			inputSource.setPlayerAttached(this);
			isLocalPlayer = true;
		}
		reusableMatrix = new Matrix();
		indicatorText = LightRacerConstants.PLAYER_INDICATOR_TEXT + number;
		isInitialized = true;
	}

    /**
     * Lowers motor pitch by 50 on a turn, clamped at 0; e.g. 30 becomes -20 and then 0. For any
     * non-negative motorSpeed the difference fits in a byte, so the clamp sees the true value.
     */
    private void dropMotorSpeedForTurn() {
        motorSpeed -= 50;
        if (motorSpeed < 0) {
            motorSpeed = 0;
        }
    }

	/**
	 * Runs one tick. Steering and movement happen only while the game is running and the racer is
	 * alive, with the AI run first so updateInput reads the direction it just chose. A failed move
	 * stops the motor and plays the explosion. Sound, trails, animation and invincibility update
	 * on every tick, so fades and explosions keep playing after death.
	 */
	@Override
	public void update(LightRacerWorld world) {

		// game state 3 is running
		if (world.gameState == LightRacerConstants.STATE_RUNNING && isAlive) {
			// update next direction from the AI or the input source
			if (isAI) {
				updateAI(world);
			}

			updateInput();

			if (!updatePhysics(world)) {
                gameResources.soundManager.stopMotor(this);
                gameResources.soundManager.playSound(LightRacerConstants.SOUND_EXPLOSION);

				// only vibrate explosion for local player
                if (isLocalPlayer) {
					// make larger vibration for explosion
					gameResources.vibrationManager.vibrate(EXPLOSION_VIBRATION_LENGTH);
				}
            }
		}

		updateSound(world);
		updateTrails(world);
		updateAnimation(world);
		updateInvincibility(world);
	}

	/**
	 * Copies the source's request into nextDirection. A request that reverses curDirection (e.g.
	 * SOUTH while heading NORTH) is ignored, as is any value that is not one of the four
	 * directions. The turn itself is applied in updatePhysics.
	 */
	private void updateInput() {
		if (inputSource != null) {
			int inputDirection = inputSource.getNextDirection();
			final int curDirection = this.curDirection;

			// accept the direction unless it reverses the current one
			if (inputDirection == LightRacerConstants.NORTH && curDirection != LightRacerConstants.SOUTH) {
				nextDirection = LightRacerConstants.NORTH;
			} else if (inputDirection == LightRacerConstants.SOUTH && curDirection != LightRacerConstants.NORTH) {
				nextDirection = LightRacerConstants.SOUTH;
			} else if (inputDirection == LightRacerConstants.EAST && curDirection != LightRacerConstants.WEST) {
				nextDirection = LightRacerConstants.EAST;
			} else if (inputDirection == LightRacerConstants.WEST && curDirection != LightRacerConstants.EAST) {
				nextDirection = LightRacerConstants.WEST;
			}
		}
	}

    /**
     * Starts the motor loop again at the current speed, for live racers only.
     */
    @Override
    public void restartSound() {
        if (isAlive) {
            gameResources.soundManager.startMotor(this, speed);
        }
    }

	/**
	 * Throttles the AI: it runs only once more than AI_UPDATE_DELAY has passed since its last run,
	 * and lastAiUpdate moves only when it does.
	 */
	private void updateAI(LightRacerWorld world) {
		// update the ai and choose next direction
		// AI runs every 100 milliseconds
		if (ai != null && world.curTickMs - lastAiUpdate > LightRacerConstants.AI_UPDATE_DELAY) {
			ai.update(this, world);
			lastAiUpdate = world.curTickMs;
		}
	}

	/**
	 * Moves the racer one tick toward nextDirection and returns false on a crash. The point
	 * HALF_RACER ahead of the new centre is tested, so the nose finds collisions rather than the
	 * centre. On a crash the racer dies, its trails start fading and its position stays unchanged.
	 */
	private boolean updatePhysics(LightRacerWorld world) {
		short locationX = x;
		short locationY = y;

		short newX = 0;
		short newY = 0;
		short newFrontX = 0;
		short newFrontY = 0;

		// movement rate is in pixels per second, so the distance is computed in thousandths of a pixel.
		// x and y are short datatype, so no decimal values can be stored.  The remainder is carried over
		// to the next frame; a remainder over 500 rounds up to a full pixel and carries a negative remainder
		long targetMovementAmount = (world.tickDelta * movementRate) + movementCarryOver;
		short pixelsToMove = (short)(targetMovementAmount / 1000);
		movementCarryOver = (short)(targetMovementAmount % 1000);
		if (movementCarryOver > 500) {
			movementCarryOver -= 1000;
			pixelsToMove++;
		}

		// Score counts the pixels attempted this tick and is added before the collision test.
		score += pixelsToMove;

		switch (nextDirection) {
			case LightRacerConstants.NORTH: // up
				newX = locationX;
				newFrontX = newX;
				newY = (short)(locationY - pixelsToMove);
				newFrontY = (short)(newY - LightRacerConstants.HALF_RACER);
				break;
			case LightRacerConstants.SOUTH: // down
				newX = locationX;
				newFrontX = newX;
				newY = (short)(locationY + pixelsToMove);
				newFrontY = (short)(newY + LightRacerConstants.HALF_RACER);
				break;

			case LightRacerConstants.WEST: // left
				newX = (short)(locationX - pixelsToMove);
				newFrontX = (short)(newX - LightRacerConstants.HALF_RACER);
				newY = locationY;
				newFrontY = newY;
				break;

			case LightRacerConstants.EAST: // right
				newX = (short)(locationX + pixelsToMove);
				newFrontX = (short)(newX + LightRacerConstants.HALF_RACER);
				newY = locationY;
				newFrontY = newY;
				break;
		}

		byte collisionType;
		// Invincible racers use a separate collision test; its result is still filtered below.
		if (isInvincible) {
			collisionType = Collisions.checkInvincibleCollision(locationX, locationY, newFrontX, newFrontY, world);
		} else {
			collisionType = Collisions.checkCollision(locationX, locationY, newFrontX, newFrontY, false, world);
		}

		boolean moved = true;

		// check for collisions; an invincible player passes through collision type 3
		if (collisionType != Collisions.NO_COLLISION && (!isInvincible || collisionType != Collisions.TRAIL_COLLISION)) {
			// Any other collision kills the racer, an invincible one included, and isExploding
			// starts the explosion animation.
			this.collisionType = collisionType;
			isAlive = false;
			isExploding = true;

			// remove trail with a fade
			removeTrails(LightRacerConstants.PLAYER_CRASH_PATH_REMOVAL_DELAY);
			moved = false;
		} else {
			// A turn closes the straight leg by adding the old position as a path vertex; the live
			// leg then runs from that vertex to the new position.
			if (curDirection != nextDirection) {
				// create a trail point
                currentTrail.path.add(new Coordinate(locationX, locationY));
                dropMotorSpeedForTurn();

                // only vibrate for local player
                if (isLocalPlayer) {
					// vibrate once for turning
					gameResources.vibrationManager.vibrate(TURN_VIBRATION_LENGTH);
				}
			}
			curDirection = nextDirection;
			// lastX/lastY keep the position from before this move.
			lastX = x;
			lastY = y;
			x = newX;
			y = newY;
		}
		return moved;
	}

    /**
     * Redraws only the leg from the current trail's last vertex to the racer. Four side-paint
     * lines, offset diagonally by 4 down to 1 pixel, give depth, and a top-paint line at the true
     * position sits on top. An empty path draws nothing.
     */
    public void drawTrailUpdate(Canvas canvas) {
        TrailSegment currentTrail = this.currentTrail;
        if (currentTrail != null) {

            // draw only the newest trail segment in the current trail
            int pathSize = currentTrail.path.size();
            if (pathSize > 0) {
                Coordinate lastTrailCoord = currentTrail.path.get(pathSize - 1);
                float[] points = trailUpdatePoints;
                int pointIndex = 0;
                int lastTrailCoordX = lastTrailCoord.x;
                int lastTrailCoordY = lastTrailCoord.y;
                int curX = x;
                int curY = y;

                for (int i = 4; i > 0; i--) {
                    points[pointIndex++] = lastTrailCoordX + i;
                    points[pointIndex++] = lastTrailCoordY + i;
                    points[pointIndex++] = curX + i;
                    points[pointIndex++] = curY + i;
                }
                GameResources gameResources = this.gameResources;
                canvas.drawLines(points, gameResources.trailPaintSide[number - 1]);
                canvas.drawLine(lastTrailCoordX, lastTrailCoordY, curX, curY, gameResources.trailPaintTop[number - 1]);
            }
        }
    }

    /**
     * Draws every active segment from scratch, each leg between consecutive vertices drawn as in
     * drawTrailUpdate. The last segment gets one extra virtual vertex at the racer's position, so
     * its live leg is included.
     */
    public void drawFullTrail(Canvas canvas) {
        ArrayList<TrailSegment> trails = this.trails;

        GameResources gameResources = this.gameResources;
        Paint sidePaint = gameResources.trailPaintSide[number - 1];
        Paint topPaint = gameResources.trailPaintTop[number - 1];

        int trailSize = trails.size();
        for (int trailsIndex = 0; trailsIndex < trailSize; trailsIndex++) {
            TrailSegment trail = trails.get(trailsIndex);
            if (trail.isPathActive) {
                int pathSize = trail.path.size();

                // fade effect works by reducing the 3d effect to nothing
                int offSet = trail.pathRemovalFrameNumber == -1 ? 0 : trail.pathRemovalFrameNumber;
                int trailDepth = 4 - offSet;
                float[] points = new float[trailDepth * 4];

                // draw between the points of each trail; the last trail
                // also gets a line from its last point to the player's location
                int lastPathX = -1;
                int lastPathY = -1;
                boolean isCurrentTrail = false;
                if (trailsIndex == trailSize - 1) {
                    pathSize++;
                    isCurrentTrail = true;
                }

                for (int pathIndex = 0; pathIndex < pathSize; pathIndex++) {

                    int curPathX;
                    int curPathY;

                    // The extra virtual index reads the racer's position instead of the path.
                    if (isCurrentTrail && pathIndex == pathSize - 1) {
                        curPathX = x;
                        curPathY = y;
                    } else {
                        Coordinate c = trail.path.get(pathIndex);
                        curPathX = c.x;
                        curPathY = c.y;
                    }

                    if (lastPathX != -1) {
                        int pointIndex = 0;
                        for (int i = trailDepth; i > 0; i--) {
                            points[pointIndex++] = lastPathX + i + offSet;
                            points[pointIndex++] = lastPathY + i + offSet;
                            points[pointIndex++] = curPathX + i + offSet;
                            points[pointIndex++] = curPathY + i + offSet;
                        }
                        // Skips the side lines once a fade has brought the depth to zero.
                        if (points.length > 0) {
                            canvas.drawLines(points, sidePaint);
                        }

                        canvas.drawLine(lastPathX + offSet, lastPathY + offSet, curPathX + offSet, curPathY + offSet, topPaint);
                    }
                    lastPathX = curPathX;
                    lastPathY = curPathY;
                }
            }
        }
    }

    /**
     * Draws the racer sprite centred on (x, y), white while showBlink is on. The sprite art faces
     * north; other headings rotate it about its own centre before the translation puts that centre
     * on the racer position.
     */
    public void drawRacer(Canvas canvas) {
        GameResources gameResources = this.gameResources;

        // draw the player bike sprite
        Bitmap sprite;
        if (this.showBlink) {
            sprite = gameResources.racerWhite;
        } else {
            sprite = gameResources.racerSprites[number - 1];
        }

        // define the rotations based on the direction and game coordinates
        Matrix m = reusableMatrix;
        m.reset();
        float offsetX = sprite.getWidth() / 2;
        float offsetY = sprite.getHeight() / 2;

        switch (this.curDirection) {
            case LightRacerConstants.NORTH: // up
                // nothing to do
                break;
            case LightRacerConstants.SOUTH: // down
                m.postRotate(180, offsetX, offsetY);
                break;
            case LightRacerConstants.WEST: // left
                m.postRotate(270, offsetX, offsetY);
                break;
            case LightRacerConstants.EAST: // right
                m.postRotate(90, offsetX, offsetY);
                break;
            default:
                break;
        }
        // anchor the sprite to bitmap middle
        m.postTranslate(this.x - offsetX, this.y - offsetY);
        canvas.drawBitmap(sprite, m, gameResources.basePaint);
    }

    /**
     * Draws the current explosion frame centred on the racer, using the first frame's size for
     * every frame. Nothing is drawn before the first frame or past the last.
     */
    public void drawExplosion(Canvas canvas) {
        if (isExploding && curExplosionFrameNumber > -1) {
            GameResources gameResources = this.gameResources;
            Bitmap[] explosionFrames = gameResources.explosionFrames;
            if (curExplosionFrameNumber >= explosionFrames.length) {
                return;
            }
            int explosionLocationX = x - explosionFrames[0].getWidth() / 2;
            int explosionLocationY = y - explosionFrames[0].getHeight() / 2;
            canvas.drawBitmap(explosionFrames[curExplosionFrameNumber], explosionLocationX, explosionLocationY, gameResources.basePaint);
        }
    }

	/**
	 * Keeps the motor sound in step with game state and speed. Start and stop fire once, on the
	 * transitions into STATE_RUNNING and STATE_LEVEL_RESULT, by comparing with lastState. A dead
	 * racer with a motor stream still open has it stopped.
	 */
	public void updateSound(LightRacerWorld world) {
        if (isAlive) {
            // start the motor sound when the game starts running (3)
            // and stop it when the game state turns to 5
            int gameState = world.gameState;
            if (gameState == LightRacerConstants.STATE_RUNNING && lastState != LightRacerConstants.STATE_RUNNING) {
                gameResources.soundManager.startMotor(this, speed);
            } else if (gameState == LightRacerConstants.STATE_LEVEL_RESULT && lastState != LightRacerConstants.STATE_LEVEL_RESULT) {
                gameResources.soundManager.stopMotor(this);
            }
            // lastState only advances while alive, so after death it holds the state from the last
            // living tick.
            this.lastState = gameState;

            // handle restarting motor sound after a speed increase
            if (speedIncreased) {
                gameResources.soundManager.stopMotor(this);
                gameResources.soundManager.startMotor(this, speed);
                this.motorSpeed = LightRacerConstants.MOTOR_SPEED_DEFAULT;
                speedIncreased = false;
            }

            // if motor speed has not increased to max, keep increasing it
            if (motorSpeed < LightRacerConstants.MOTOR_SPEED_MAX && motorSoundStreamId != -1) {
                motorSpeed++;
                gameResources.soundManager.updateMotorSpeed(this, speed, motorSpeed);
            }
        } else if (motorSoundStreamId != -1){
            gameResources.soundManager.stopMotor(this);
        }
	}

	/**
	 * Raises the speed level by one until MAX_PLAYER_SPEED, recomputes movementRate with the
	 * constructor's formula and flags updateSound to restart the motor. A dead racer keeps its
	 * speed.
	 */
	public void increaseSpeed() {
		if (isAlive && speed != LightRacerConstants.MAX_PLAYER_SPEED) {
			speed++;
			movementRate = (short)((speed - 1) * LightRacerConstants.MOVEMENT_RATE_INCREASE_AMOUNT + LightRacerConstants.DEFAULT_MOVEMENT_RATE);
			speedIncreased = true;
		}
	}

	/**
	 * Advances explosion and blink timers. Starting from frame -1 with 0 time left, the first tick
	 * drives the timer negative and shows frame 0. Each later expiry shows the next frame; after
	 * the last frame the explosion ends.
	 */
	private void updateAnimation(LightRacerWorld world) {
		if (isExploding) {
			explosionFrameTimeLeft -= world.tickDelta;
			if (explosionFrameTimeLeft < 0) {
				if (curExplosionFrameNumber == gameResources.explosionFrames.length - 1) {
					curExplosionFrameNumber = -1;
					explosionFrameTimeLeft = 0;
					isExploding = false;
				} else {
					curExplosionFrameNumber++;
					explosionFrameTimeLeft = LightRacerConstants.ANIMATION_DELAY;
				}
			}
		}

		// blinkRepeat drops only when the white sprite is switched off, so each repeat is one on
		// phase plus one off phase. With repeat 2 the sequence is on, off (1 left), on, off (0
		// left), and blinking stops with showBlink false.
		if (blinkRepeat > 0) {
			if (nextBlinkTimeLeft <= 0) {
				if (showBlink) {
					blinkRepeat--;
				}

				// toggle blink
				showBlink = !showBlink;

				if (blinkRepeat > 0) {
					nextBlinkTimeLeft = blinkInterval;
				} else {
					nextBlinkTimeLeft = 0;
					blinkInterval = 0;
				}
			} else {
				nextBlinkTimeLeft -= world.tickDelta;
			}
		}
	}

	/**
	 * Counts invincibility down. In the final PLAYER_INVINCIBLE_SHORT_BLINK_TIME, blinkRepeat is
	 * set back to 7 on every tick, so fast blinking goes on until time runs out. At zero,
	 * invincibility and all blink state are cleared together, so the racer ends on its normal
	 * sprite.
	 */
	private void updateInvincibility(LightRacerWorld world) {
		if (invincibleTimeLeft > 0) {
			invincibleTimeLeft -= world.tickDelta;

			if (invincibleTimeLeft <= LightRacerConstants.PLAYER_INVINCIBLE_SHORT_BLINK_TIME) {
				blinkInterval = LightRacerConstants.PLAYER_INVINCIBLE_SHORT_BLINK_INTERVAL;
				blinkRepeat = 7;
			}

			if (invincibleTimeLeft <= 0) {
				isInvincible = false;
				invincibleTimeLeft = 0;
				blinkInterval = 0;
				blinkRepeat = 0;
				nextBlinkTimeLeft = 0;
				showBlink = false;
			}
		}
	}

    /**
     * Drops segments whose path is no longer active and updates every segment. The path-removal
     * sound plays at most once per tick, even when several segments ask for it.
     */
    private void updateTrails(LightRacerWorld world) {
        boolean playRemovalSound = false;
        ArrayList<TrailSegment> trails = this.trails;

        // delete inactive trails from the list
        // update all trails
        for (int i = 0; i < trails.size(); i++) {
            TrailSegment trail = trails.get(i);

            if (!trail.isPathActive) {
                // Stepping i back keeps the loop on the element that slid into this slot; the
                // removed segment still gets this last update below.
                trails.remove(i--);
            }

            trail.update(world);
            if (trail.playRemovalSound) {
                playRemovalSound = true;
                trail.playRemovalSound = false;
            }
        }

        if (playRemovalSound) {
            gameResources.soundManager.playSound(LightRacerConstants.SOUND_PATH_REMOVE);
        }
    }

	/**
	 * Starts removal with the given delay on every segment, the current one included.
	 */
	public void removeTrails(int delay) {
        ArrayList<TrailSegment> trails = this.trails;
        int trailsSize = trails.size();
        for (int i = 0; i < trailsSize; i++) {
            TrailSegment trail = trails.get(i);
            trail.remove(delay);
        }
    }

	/**
	 * Like removeTrails, but leaves the segment the racer is extending.
	 */
	public void removeAllButCurrentTrail(int delay) {
        ArrayList<TrailSegment> trails = this.trails;
        int trailsSize = trails.size();
        for (int i = 0; i < trailsSize; i++) {
            TrailSegment ts = trails.get(i);
            if (ts != currentTrail) {
                ts.remove(delay);
            }
        }
	}

	/**
	 * Reports whether any segment asked for a full redraw; resetTrailRedraw clears those flags
	 * afterwards.
	 */
	public boolean checkTrailRedraw() {
        ArrayList<TrailSegment> trails = this.trails;
        int trailsSize = trails.size();
        for (int i = 0; i < trailsSize; i++) {
            TrailSegment ts = trails.get(i);
            if (ts.redrawPaths) {
                return true;
            }
        }

		return false;
	}

	/**
	 * Ends the current segment at the racer's position and starts its removal at once. A new
	 * segment with visited set begins at the same point and is appended so it stays the live one.
	 */
	public void dropTrail() {
		Log.d(TAG, "Player " + number + " dropping trail");

		// close the current trail at the player's location, remove it
		// and start a new trail from the same location
		currentTrail.path.add(new Coordinate(x, y));
		currentTrail.remove(0);
		currentTrail = new TrailSegment(gameResources, x, y);
		currentTrail.visited = true;
		trails.add(currentTrail);
	}

	/**
	 * Place a player at a new location with a new direction, removing the current
	 * trail and starting a new one at the new location.
	 * (No movement for vector or angle calculation will be done here.  Position
	 * is set instantly)
	 */
	public void warp(int x, int y, byte direction) {
		// Unlike dropTrail, the old segment gets no closing vertex at the old position. The new
		// segment is appended so it becomes the live one.
		gameResources.soundManager.playSound(LightRacerConstants.SOUND_TELEPORT);
		currentTrail.remove(0);
		this.x = (short)x;
		this.y = (short)y;
		this.curDirection = direction;
		this.nextDirection = direction;
		currentTrail = new TrailSegment(gameResources, this.x, this.y);
		trails.add(currentTrail);
	}

	/**
	 * Removes the leg ending at vertex index, where index equal to the path size means the live
	 * leg from the last vertex to the racer. Legs before the break become standing segments at the
	 * front of the list; the broken leg becomes its own segment and is removed at once. Example:
	 * on P0..P4 with index 3, P0-P1-P2 stands, P2-P3 is removed and the original keeps P3-P4.
	 */
	public void breakTrail(TrailSegment trailSegment, int index) {
        // A one-vertex path has only the live leg, so only the current trail is handled, by
        // dropping it; a one-vertex standing segment is left alone.
        if (trailSegment.path.size() == 1) {
            // handle case where trail has one point
            if (trailSegment == currentTrail) {
                dropTrail();
            }
        } else if (trailSegment.path.size() == 2) {
            // handle case where trail has two points
            if (trailSegment == currentTrail) {
                // Index 1 is leg P0-P1: it is split off and removed, and the current trail
                // continues from P1.
                if (index == 1) {
					// break the first leg off into a standing segment
					breakOffEndOfTrail(trailSegment);
				} else {
                    // otherwise move the first leg into a standing segment
                    // and drop the current trail
                    Coordinate c1 = trailSegment.path.remove(0);
                    Coordinate c2 = trailSegment.path.get(0);
                    TrailSegment seg = new TrailSegment(gameResources, c1.x, c1.y);
                    seg.path.add(new Coordinate(c2.x, c2.y));
                    trails.add(0, seg);
                    dropTrail();
                }
            } else {
                // remove the whole segment
                trailSegment.remove(0);
            }
        } else {
            // break a trail over two or more points
            if (index == trailSegment.path.size()) {
				// break at the end point of the trail
				Coordinate c = trailSegment.path.get(index - 1);

				// create a new trail at the end point as the current trail and drop it
				currentTrail = new TrailSegment(gameResources, c.x, c.y);
				trails.add(currentTrail);
				dropTrail();

			} else if (index != 1) {
				// move the points before the break into a new standing segment
				Coordinate c = trailSegment.path.remove(0);
				TrailSegment newStandingSeg = new TrailSegment(gameResources, c.x, c.y);

				// Moves vertices 1 to index-2 too. Vertex index-1 is then shared: it ends the
				// standing segment and starts what remains.
				for (int i = 1; i < index - 1; i++) {
					newStandingSeg.path.add(trailSegment.path.remove(0));
				}
				newStandingSeg.path.add(trailSegment.path.get(0));
				// Segments other than the live one go to the front, so the last list element stays
				// the live trail.
				trails.add(0, newStandingSeg);

				// now split off the next leg of the trail
				breakOffEndOfTrail(trailSegment);
			} else {
				// this is a normal trail break off the front of the trail
				breakOffEndOfTrail(trailSegment);
			}
		}
	}

	/**
	 * Breaks the first leg off a trail, removing its first point and
	 * creating a new standing segment from that leg which is removed right away
	 *
	 * @param trailSegment TrailSegment
	 */
	private void breakOffEndOfTrail(TrailSegment trailSegment) {
        // Needs at least two vertices. The new segment gets a copy of the second vertex, so later
        // changes to trailSegment's path do not move it.
        Coordinate c1 = trailSegment.path.remove(0);
        Coordinate c2 = trailSegment.path.get(0);
        TrailSegment seg = new TrailSegment(gameResources, c1.x, c1.y);
        seg.path.add(new Coordinate(c2.x, c2.y));
        trails.add(0, seg);

        // start removing the broken off segment
        seg.remove(0);
    }

	/**
	 * Clears every segment's redraw flag once the caller has handled checkTrailRedraw.
	 */
	public void resetTrailRedraw() {
		ArrayList<TrailSegment> trails = this.trails;
        int trailsSize = trails.size();
        for (int i = 0; i < trailsSize; i++) {
            TrailSegment ts = trails.get(i);
            ts.redrawPaths = false;
        }
	}

	/**
	 * Starts invincibility for timeMs. blinkRepeat 0 stops toggling, so the white sprite shows
	 * steadily until updateInvincibility switches to fast blinking.
	 */
	public void goInvincible(int timeMs) {
		isInvincible = true;
		invincibleTimeLeft = (short)timeMs;
		blinkRepeat = 0;
		showBlink = true;
	}

	/**
	 * Sets up repeat on/off cycles of timeMs each, unless invincible, so an ordinary blink cannot
	 * override the invincibility display.
	 */
	public void blink(int repeat, int timeMs) {
		if (!isInvincible) {
			blinkRepeat = (short)repeat;
			blinkInterval = (short)timeMs;
		}
	}

	/**
	 * Draws the AI's debug overlay, for AI racers only.
	 */
	public void drawAIDebug(Canvas canvas) {
		if (ai != null) {
			ai.drawDebug(canvas);
		}
	}

	/**
	 * Releases the AI and network buffer and drops references to resources, trails and buffers;
	 * nothing should use the racer afterwards, since its trails and resources are null.
	 */
	@Override
	public void release() {
		currentTrail = null;
		if (ai != null) {
			ai.release();
		}
		ai = null;
		inputSource = null;
		gameResources = null;
		trailUpdatePoints = null;

		if (trails != null) {
			trails.clear();
			trails = null;
		}
		reusableMatrix = null;
		indicatorText = null;
		if (netData != null) {
			netData.release();
		}
		netData = null;
		seenTrailIds = null;
	}

	/**
	 * Tests whether a straight move from (lastX, lastY) to (curX, curY) enters this racer's body
	 * rectangle, which reaches HALF_RACER along the heading and HALF_RACER_WIDTH across it on each
	 * side of the centre. A hit needs the move to start outside an edge and end past it, with the
	 * end coordinate strictly inside that edge's span, so touching an edge or sliding along it
	 * does not count.
	 */
	@Override
	public boolean checkCollision(int lastX, int lastY, int curX, int curY) {
		int collisionRectXL = 0;
		int collisionRectYL = 0;
		int collisionRectXR = 0;
		int collisionRectYR = 0;

        // get the collision rect based on the player location and direction
		int direction = this.curDirection;
        int playerX = x;
        int playerY = y;

		if (direction == LightRacerConstants.NORTH || direction == LightRacerConstants.SOUTH) {
			collisionRectXL = playerX - LightRacerConstants.HALF_RACER_WIDTH;
			collisionRectYL = playerY - LightRacerConstants.HALF_RACER;
			collisionRectXR = playerX + LightRacerConstants.HALF_RACER_WIDTH;
			collisionRectYR = playerY + LightRacerConstants.HALF_RACER;
		} else if (direction == LightRacerConstants.EAST || direction == LightRacerConstants.WEST) {
			collisionRectXL = playerX - LightRacerConstants.HALF_RACER;
			collisionRectYL = playerY - LightRacerConstants.HALF_RACER_WIDTH;
			collisionRectXR = playerX + LightRacerConstants.HALF_RACER;
			collisionRectYR = playerY + LightRacerConstants.HALF_RACER_WIDTH;
		}

		// a collision is a move that crosses an edge of the collision rect
		// top and bottom of collision rect
		return ((curX > collisionRectXL && curX < collisionRectXR) &&
				(lastY > collisionRectYR && curY < collisionRectYR)) ||
				((curX > collisionRectXL && curX < collisionRectXR) &&
						(lastY < collisionRectYL && curY > collisionRectYL)) ||
				// left and right sides of collision rect
				((curY > collisionRectYL && curY < collisionRectYR) &&
						(lastX < collisionRectXL && curX > collisionRectXL)) ||
				((curY > collisionRectYL && curY < collisionRectYR) &&
						(lastX > collisionRectXR && curX < collisionRectXR));
	}

	/**
	 * Builds the same heading-dependent body rectangle as checkCollision and tests it for overlap
	 * with the rectangle (x1, y1)-(x2, y2).
	 */
	@Override
	public boolean checkRectCollision(int x1, int y1, int x2, int y2) {
		int direction = this.curDirection;
        int x = this.x;
        int y = this.y;

        int collisionRectXL = 0;
        int collisionRectYL = 0;
        int collisionRectXR = 0;
        int collisionRectYR = 0;

        if (direction == LightRacerConstants.NORTH || direction == LightRacerConstants.SOUTH) {
			collisionRectXL = x - LightRacerConstants.HALF_RACER_WIDTH;
			collisionRectYL = y - LightRacerConstants.HALF_RACER;
			collisionRectXR = x + LightRacerConstants.HALF_RACER_WIDTH;
			collisionRectYR = y + LightRacerConstants.HALF_RACER;
		} else if (direction == LightRacerConstants.EAST || direction == LightRacerConstants.WEST) {
			collisionRectXL = x - LightRacerConstants.HALF_RACER;
			collisionRectYL = y - LightRacerConstants.HALF_RACER_WIDTH;
			collisionRectXR = x + LightRacerConstants.HALF_RACER;
			collisionRectYR = y + LightRacerConstants.HALF_RACER_WIDTH;
		}

		return Collisions.areRectsIntersecting(x1, y1, x2, y2, collisionRectXL, collisionRectYL, collisionRectXR, collisionRectYR);
	}

	/**
	 * Rendering goes through drawFullTrail, drawTrailUpdate, drawRacer and drawExplosion instead.
	 */
	@Override
	public void draw(Canvas canvas) {
		// do nothing
	}

	/* ------------------------------- Network object data ------------------------------- */

	@Override
	public NetworkObjectData getNetworkObjectData() {
		// Serializes the full racer state into one reused NetworkObjectData.
		// update(NetworkObjectData) reads the fields back purely by position, so any change to the
		// write order here must be mirrored there.
		if (netData == null) {
			netData = new NetworkObjectData((byte) 1, this.id, DEFAULT_DATA_LENGTH);
		} else {
			netData.reset();
		}

		// determine ahead of time the length required for this player
		int tDataSize = 0;
		ArrayList<TrailSegment> trails = this.trails;
		int trailsSize = trails.size();
		for (int trailsIndex = 0; trailsIndex < trailsSize; trailsIndex++) {
			TrailSegment seg = trails.get(trailsIndex);

			// Each segment needs 12 bytes for the fixed fields written below (id, flags, fade
			// state and path count), plus 4 per vertex for its two shorts.
			tDataSize += 12;
			tDataSize += seg.path.size() * 4;
		}

		// if we're too big
		while (tDataSize + BASE_DATA_LENGTH > netData.objectData.length) {
			netData.objectData = new byte[netData.objectData.length + DATA_LENGTH_INCREMENT];
			Log.d(TAG, "Increasing data length by " + DATA_LENGTH_INCREMENT);
		}

		netData.putShort(this.x);
		netData.putShort(this.y);
		netData.putBoolean(this.isAlive);
		netData.putByte(this.curDirection);
		netData.putByte(this.nextDirection);
		netData.putShort(this.lastX);
		netData.putShort(this.lastY);

		netData.putShort((short)trailsSize);

		for (int trailsIndex = 0; trailsIndex < trailsSize; trailsIndex++) {
			TrailSegment seg = trails.get(trailsIndex);

			netData.putShort(seg.id);
			netData.putBoolean(seg.isPathActive);
			netData.putBoolean(seg.redrawPaths);

			//fade removal info
            netData.putByte(seg.pathRemovalFrameNumber);
			netData.putShort(seg.pathRemovalTimeLeft);
			netData.putShort(seg.nextPathRemovalFrameTime);
			netData.putBoolean(seg.remove);

			ArrayList<Coordinate> path = seg.path;
			int pathSize = path.size();
			netData.putShort((short)pathSize);

			for (int pathIndex = 0; pathIndex < pathSize; pathIndex++) {
				Coordinate c = path.get(pathIndex);
				netData.putShort(c.x);
				netData.putShort(c.y);
			}
		}
		// The live segment's id lets the receiver restore currentTrail.
		netData.putShort(currentTrail.id);

		netData.putByte(number);
		netData.putBoolean(isAI);
		netData.putShort(movementRate);
		// Score is sent in three bytes.
		netData.putU24Int(score);
		netData.putBoolean(speedIncreased);
		netData.putBoolean(isExploding);
		netData.putBoolean(isInvincible);
		netData.putShort(explosionFrameTimeLeft);
		netData.putByte(curExplosionFrameNumber);
		netData.putByte(motorSpeed);
		netData.putByte(speed);
		netData.putShort(movementCarryOver);
		netData.putShort(blinkRepeat);
		netData.putShort(blinkInterval);
		netData.putShort(nextBlinkTimeLeft);
		netData.putBoolean(showBlink);
		netData.putShort(invincibleTimeLeft);

		return netData;
	}

	@Override
	public void update(NetworkObjectData data) {
		// Restores the state written by getNetworkObjectData, in the same order. Trails are
		// matched by id, so existing segments and coordinate objects are reused; unknown ids
		// create segments, and local segments missing from the packet are removed afterwards.
		this.x = data.getShort();
		this.y = data.getShort();

		isAlive = data.getBoolean();
        curDirection = data.getByte();
		nextDirection = data.getByte();
		lastX = data.getShort();
		lastY = data.getShort();

		TIntHashSet seenTrailIds = this.seenTrailIds;
		ArrayList<TrailSegment> trails = this.trails;

		short uTrailsSize = data.getShort();
		seenTrailIds.clear();
        // Each received id is looked up by a linear scan over the local trails.
        for (int uTrailsIndex = 0; uTrailsIndex < uTrailsSize; uTrailsIndex++) {
            short trailId = data.getShort();

            // keep track of the trails we've seen to delete obsolete trails
            seenTrailIds.add(trailId);

            TrailSegment trail = null;
            int trailsSize = trails.size();
            for (int i = 0; i < trailsSize; i++) {
                TrailSegment t;
                t = trails.get(i);

                if (t.id == trailId) {
                    trail = t;
                    break;
                }
            }

            if (trail == null) {
                trail = new TrailSegment(gameResources, trailId);
                // A new segment goes in at its index in the sender's list, or at the end if the
                // local list is shorter.
                trails.add(Math.min(uTrailsIndex, trails.size()), trail);
            }

            trail.isPathActive = data.getBoolean();
            trail.redrawPaths = data.getBoolean();

            // the fade information for determining which points to stop drawing in the active trail
            trail.pathRemovalFrameNumber = data.getByte();
            trail.pathRemovalTimeLeft = data.getShort();
            trail.nextPathRemovalFrameTime = data.getShort();

            trail.remove = data.getBoolean();

            short pathSize = data.getShort();

            // reuse existing coordinates, add missing ones and trim the rest
            ArrayList<Coordinate> trailPath = trail.path;
            for (int pathIndex = 0; pathIndex < pathSize; pathIndex++) {
                short x = data.getShort();
                short y = data.getShort();

                // Vertices past the local path length are appended; the others are overwritten in
                // place.
                if (pathIndex > trailPath.size() - 1) {
                    trailPath.add(new Coordinate(x, y));
                } else {
                    Coordinate c = trailPath.get(pathIndex);
                    c.x = x;
                    c.y = y;
                }
            }

            // Trims extra local vertices left from a longer previous path.
            while (trailPath.size() > pathSize) {
                trailPath.remove(trailPath.size() - 1);
            }
        }

		// get the id of the current trail
		short currentTrailId = data.getShort();
		// Only logs the change; currentTrail is reassigned in the loop below. If no local segment
		// has this id, currentTrail keeps its old value.
		if (currentTrail == null || currentTrail.id != currentTrailId) {
			Log.d(TAG, "Current trail id changed to " + currentTrailId);
		}

		// delete obsolete trails and keep track of current trail
		for (int i = 0; i < trails.size(); i++) {
			TrailSegment ts = trails.get(i);

			short trailId = ts.id;

			if (!seenTrailIds.contains(trailId)) {
				trails.remove(i);
				i--;
			} else if (trailId == currentTrailId) {
				currentTrail = ts;
			}
		}

		number = data.getByte();
		isAI = data.getBoolean();
		movementRate = data.getShort();
		score = data.getU24Int();
		speedIncreased = data.getBoolean();
		isExploding = data.getBoolean();
		isInvincible = data.getBoolean();
		explosionFrameTimeLeft = data.getShort();
		curExplosionFrameNumber = data.getByte();
		motorSpeed = data.getByte();
		speed = data.getByte();
		movementCarryOver = data.getShort();
		blinkRepeat = data.getShort();
		blinkInterval = data.getShort();
		nextBlinkTimeLeft = data.getShort();
		showBlink = data.getBoolean();
		invincibleTimeLeft = data.getShort();

		// player numbers are 1 to 3; anything else means corrupt data
        if (number != 1 && number != 2 && number != 3) {
            // Dumps every decoded field and the raw bytes, then throws, so the caller sees the bad
            // packet instead of this update returning normally.
            Log.e(TAG, "Player Data Error!!");
            Log.d(TAG, "x=" + x);
            Log.d(TAG, "y=" + y);
            Log.d(TAG, "isAlive=" + isAlive);
            Log.d(TAG, "curDirection=" + curDirection);
            Log.d(TAG, "nextDirection=" + nextDirection);
            Log.d(TAG, "lastX=" + lastX);
            Log.d(TAG, "lastY=" + lastY);
            Log.d(TAG, "number=" + number);
            Log.d(TAG, "isAI=" + isAI);
            Log.d(TAG, "movementRate=" + movementRate);
            Log.d(TAG, "score=" + score);
            Log.d(TAG, "speedIncreased=" + speedIncreased);
            Log.d(TAG, "isExploding=" + isExploding);
            Log.d(TAG, "isInvincible=" + isInvincible);
            Log.d(TAG, "explosionFrameTimeLeft=" + explosionFrameTimeLeft);
            Log.d(TAG, "curExplosionFrameNumber=" + curExplosionFrameNumber);
            Log.d(TAG, "motorSpeed=" + motorSpeed);
            Log.d(TAG, "speed=" + speed);
            Log.d(TAG, "movementCarryOver=" + movementCarryOver);
            Log.d(TAG, "blinkRepeat=" + blinkRepeat);
            Log.d(TAG, "blinkInterval=" + blinkInterval);
            Log.d(TAG, "nextBlinkTimeLeft=" + nextBlinkTimeLeft);
            Log.d(TAG, "showBlink=" + showBlink);
            Log.d(TAG, "invincibleTimeLeft=" + invincibleTimeLeft);
            Log.d(TAG, "raw data=" + Arrays.toString(data.objectData));
            throw new RuntimeException("Player Data Error");
        }
    }
}

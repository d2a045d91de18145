package net.rbgrn.lightracer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;

import net.rbgrn.lightracer.items.InvincibilityItem;
import net.rbgrn.lightracer.items.LightRacerItem;
import net.rbgrn.lightracer.items.SpeedBoostItem;
import net.rbgrn.lightracer.items.TrailDropItem;
import net.rbgrn.lightracer.maps.MapObject;
import net.rbgrn.lightracer.multiplayer.MultiplayerGameConfiguration;
import net.rbgrn.lightracer.multiplayer.RealtimeNetworkClient;
import net.rbgrn.lightracer.multiplayer.RealtimeNetworkHost;

public class LightRacerGameThread extends Thread implements
		SensorListener {
	private static final String TAG = "LightRacerGameThread"; // the string to
																// use when
																// logging
																// events from
																// this class

	private static final boolean SHOW_FPS = false; // displays fps on screen
													// (for debugging)

	public static final int FIXED_WIDTH = 320; // fixed logical width the
												// rendering engine uses to draw
												// to (should always draw to
												// this width)
	public static final int FIXED_HEIGHT = 480; // fixed logical height

	public static final boolean SHOW_AI_DEBUG = false; // shows AI debugging
														// info

	public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888; // bitmap
																				// config
																				// for
																				// bitmaps
																				// that
																				// need
																				// alpha
	public static final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565; // bitmap
																					// config
																					// for
																					// backgrounds

	private long lastFrameDraw = 0; // keeps track of the last time we drew a
									// frame
	private int frameSamplesCollected = 0; // for calculating avg. fps (for
											// display purposes)
	private int frameSampleTime = 0; // same as above
	private int fps = 0; // the frames per second we're currently getting
	private StringBuffer fpsText = new StringBuffer(10); // the text for the fps
															// display
	private char[] fpsChars = new char[2]; // buffer for the above

	private boolean isSurfaceCreated; // keeps track of whether or not our
										// surface has been created and is ready
										// to be drawn (and updated)
	private boolean isRunning; // false stops the thread

	private SurfaceHolder surfaceHolder; // the surface bound to this instance
											// of LightRacerGameThread (provides
											// access to the canvas/surface)
	private Context context; // the context this instance of LightRacerGameThread
								// is attached to
	public Player thisPlayer;
	private LightRacerWorld world; // the world object (draws and calculates game
									// state)
	private GameResources gameResources; // encapsulates the resources for the
											// game

	private Bitmap bgCleanBitmap; // the static, non-updating background bitmap
									// buffer (for drawing)
	private Bitmap bgDynamicBitmap; // the dynamic, interior-redrawing
									// background bitmap buffer (for drawing)
	private Canvas bgCleanCanvas; // canvas over bgCleanBitmap (for drawing)
	private Canvas bgDynamicCanvas; // canvas over bgDynamicBitmap (for drawing)

	/**
	 * Milliseconds until the next item spawn; 0 or less means the timer is not running.
	 */
	private int itemSpawnTimeLeft;

	/**
	 * The score at the end of the last completed level; initNewGame gives it to the rebuilt player
	 * in modes 0 and 1.
	 */
	private int lastRoundEndingScore;

	private Bitmap textBoxBitmap; // the bitmap buffer for the text box (for
									// drawing)
	private Canvas textBoxCanvas; // canvas over textBoxBitmap (for drawing)
	private boolean displayTextBox; // switch to turn the text box on and off
									// (on means state transitioning and
									// whatnot)

	private boolean soundEnabled = true; // true if sound is enabled
	private boolean tiltEnabled = false; // true if tilt controls are enabled

	private SensorManager sensorMgr; // the accelerometer manager
	private RunningAverageFloat sensorWEAngleAvg, sensorNSAngleAvg; // data
																	// structures
																	// for
																	// accelerometer
																	// smoothing

	private boolean npcEnabled = true; // true if we have NPCs
	private boolean itemsEnabled = true; // true if we use items

	private MultiplayerGameConfiguration mpGameConfig; // the multiplayer game
														// settings (when
														// applicable)

	private LevelBuilder levelBuilder; // knows how to build levels for us, and
										// knows what levels exist

	private boolean isPaused = false; // true if we're paused
	private int countDown = LightRacerConstants.COUNT_DOWN; // the count down before level start
	private String levelText = ""; // the text for the current level (displayed
									// in the info bar)

	private int mode = 0; // selects the game mode the engine will run
	/**
	 * 1 selects swipe steering; any other value selects tap steering.
	 */
	private int touchInputMode = 0;
	private int difficulty = 0; // selects the difficulty of the level (AI,
								// speed, etc)
	private int lives = LightRacerConstants.DEFAULT_LIVES; // number of lives the player has
	private int cpuPlayers = -1; // number of cpu players when in speed trial
									// mode (-1 == random)

	private boolean isShowingLivesRemaining = false; // true if we should
														// display the number
														// of lives remaining at
														// next state transition
	private boolean isContinue = false; // true if we're continuing play

	/**
	 * -1 never equals a real state, so the first tick always counts as a transition.
	 */
	private int lastGameState = -1; // records state transitions

	private int playerNumber = 1; // the player number for this device

	private int gestureStartX, gestureStartY; // for gesture detection

	private ActionSequence actionSequence;

	private Matrix reusableMatrix; // avoids redundant object creation

	private String curText = ""; // the text shown in the text box

	private StringBuffer scoreText = new StringBuffer(13); // the text for the
															// score part of the
															// info bar (for
															// drawing)
	private char[] scoreChars = new char[1]; // buffer for the above

	private AchievementsCalculator achievementCalculator = new AchievementsCalculator();

	private ArrayBlockingQueue<InputObject> inputQueue = new ArrayBlockingQueue<InputObject>(
			LightRacerConstants.INPUT_QUEUE_SIZE);
	private Object inputQueueMutex = new Object(); // guards the input queue
	/**
	 * Held for a whole tick of update and draw. Setters that change world contents take it too.
	 */
	private Object tickMutex = new Object();
	private boolean pauseAfterTick = false;

	private HumanInputSource humanInput; // maps dpad and accelerometer to
											// Player objects
	private RealtimeNetworkHost netHost;
	private RealtimeNetworkClient netClient;

	private GameOverHandler gameOverHandler;

	/**
	 * Constructor. Performs initial setup.
	 * 
	 * @param surfaceHolder
	 *            The surface holder for the game's drawing surface (as provided
	 *            by a SurfaceView)
	 * @param context
	 *            The context within which the game engine operates
	 */
	public LightRacerGameThread(SurfaceHolder surfaceHolder, Context context) {
		Log.d(TAG, "New Instance");

		if (surfaceHolder == null) {
			Log.e(TAG, "surfaceHolder is null!");
		}

		this.surfaceHolder = surfaceHolder;
		this.context = context;

		gameResources = new GameResources();
		gameResources.loadResources(context);

		world = new LightRacerWorld();
		humanInput = new HumanInputSource();

		levelBuilder = new LevelBuilder(humanInput, gameResources);

		// The accelerometer listener and its averages are created only if tiltEnabled is true at
		// construction.
		if (tiltEnabled) {
			sensorMgr = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);

			try {
				sensorMgr.registerListener(this, SensorManager.SENSOR_ACCELEROMETER,
						SensorManager.SENSOR_DELAY_GAME);
			} catch (UnsupportedOperationException e) {
				Log.i(TAG,
						"Accelerometer is not available on this device.");
			}

			sensorWEAngleAvg = new RunningAverageFloat(LightRacerConstants.TILT_AVERAGE_LENGTH);
			sensorNSAngleAvg = new RunningAverageFloat(LightRacerConstants.TILT_AVERAGE_LENGTH);
		}

		reusableMatrix = new Matrix();
	}

	public void setNetHost(RealtimeNetworkHost host) {
		netHost = host;
	}

	public void setNetClient(RealtimeNetworkClient client) {
		netClient = client;
		humanInput.setRealtimeNetworkClient(client);
	}

	public void setMultiplayerGameConfiguration(
			MultiplayerGameConfiguration config) {
		this.mpGameConfig = config;
		if (config != null) {
			// A rounds setting of 0, 1 or 2 means a match of 3, 5 or 7 levels; any other value
			// leaves world.levels as it was.
			if (config.getRounds() == 0) {
				world.levels = 3;
			} else if (config.getRounds() == 1) {
				world.levels = 5;
			} else if (config.getRounds() == 2) {
				world.levels = 7;
			}
		}
	}

	public void setSurfaceCreated(boolean isCreated) {
		isSurfaceCreated = isCreated;
	}

	public void setMode(int newMode) {
		mode = newMode;
	}

	public void setTouchInputMode(int newMode) {
		touchInputMode = newMode;
	}

	public void setPlayerNumber(int playerNumber) {
		this.playerNumber = playerNumber;
	}

	public void setDifficulty(int newDifficulty) {
		difficulty = newDifficulty;
	}

	public void setLives(int newLives) {
		lives = newLives;
	}

	public void setCPUPlayers(int newCPUPlayers) {
		cpuPlayers = newCPUPlayers;
	}

	/**
	 * Enable or disable AI opponents.
	 * 
	 * @param enabled
	 *            true to enable NPCs, otherwise false
	 */
	public void setNPCsEnabled(boolean enabled) {
		// Held under tickMutex so no tick runs while the decimator is being released. Disabling
		// removes the current decimator at once; enabling only lets the next one spawn.
		synchronized (tickMutex) {
			Log.d(TAG, "NPCs enabled = " + enabled);
			npcEnabled = enabled;

			if (!npcEnabled && world != null && world.decimator != null) {
				world.decimator.release();
				world.decimator = null;
			}
		}
	}

	/**
	 * Enable or disable items.
	 * 
	 * @param enabled
	 *            true to enable items, otherwise false
	 */
	public void setItemsEnabled(boolean enabled) {
		// Held under tickMutex so no tick walks world.items while it is released and cleared.
		synchronized (tickMutex) {
			Log.d(TAG, "items enabled = " + enabled);
			itemsEnabled = enabled;

			if (!itemsEnabled && world != null && world.items != null) {
				for (int i = 0; i < world.items.length; i++) {
					world.items[i].release();
				}
				world.items = null;
			}
		}
	}

	/**
	 * Restarts all of the sounds for the game. Used primarily to restart sounds
	 * after game pause.
	 */
	private void restartSounds() {
		Player[] players = world.players;

		if (players == null || world.gameState != LightRacerConstants.STATE_RUNNING) {
			return;
		}

		for (int i = 0; i < players.length; i++) {
			Player p = players[i];
			p.restartSound();
		}
	}

	/**
	 * Initializes a new game. Used to create the contents of and restart a new
	 * game. Requires that surfaceWidth and surfaceHeight be set.
	 */
	public void initNewGame() {
		// blackOut makes doDraw paint a black screen until the intro clears it.
		world.blackOut = true;
		world.clear();
		humanInput.playerAttached = null;

		itemSpawnTimeLeft = 0;

		decimatorEntryTimeLeft = 0;

		System.gc();
		if (netClient != null) {
			netClient.clearCache();
		}

		Log.d(TAG, "Initializing New Game");

		// setSurfaceSize must have run first. Modes 0 and 1 depend on the level builder attaching
		// a human player, and the background copy below needs bgCleanBitmap.
		if (mode == LightRacerConstants.MODE_SOLO) {
			levelBuilder.buildSoloLevel(difficulty, world);
			thisPlayer = humanInput.playerAttached;

			// The score carries over from lastRoundEndingScore, so a retried level restarts from
			// the score the level began with.
			thisPlayer.score = lastRoundEndingScore;

		} else if (mode == LightRacerConstants.MODE_SPEED_TRIAL) {
			levelBuilder.buildSpeedTrialLevel(difficulty, world, cpuPlayers);
			thisPlayer = humanInput.playerAttached;

			thisPlayer.score = lastRoundEndingScore;

			// Speed trial wipes any trails drawn into the clean background and redraws it with the
			// standard grid and classic wall paint.
			bgCleanBitmap.eraseColor(Color.BLACK); // need to wipe out any
													// paths first
			drawGrid(bgCleanCanvas, false);
			drawWalls(bgCleanCanvas, gameResources.classicWallPaint);

		} else if (mode == LightRacerConstants.MODE_MULTIPLAYER_HOST) {
			// Mode 2 needs netHost set; its input sources 2 and 3 drive the other players.
			levelBuilder.buildMultiplayerLevel(mpGameConfig, world,
					netHost.getInputSource(2), netHost.getInputSource(3));
			thisPlayer = humanInput.playerAttached;
		}

		if (mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT) {
			// Every mode but 3 starts the round with no items.
			world.items = new LightRacerItem[0];

			// The first decimator arrives 4000 to 7499 ms into play.
			decimatorEntryTimeLeft = LightRacerWorld.RNG.nextInt(LightRacerConstants.DECIMATOR_MAX_ENTRY_TIME - LightRacerConstants.DECIMATOR_MIN_ENTRY_TIME) + LightRacerConstants.DECIMATOR_MIN_ENTRY_TIME;
		}

		humanInput.reset();

		if (netHost != null) {
			PlayerInputSource input1 = netHost.getInputSource(2);
			if (input1 != null) {
				input1.reset();
			}

			PlayerInputSource input2 = netHost.getInputSource(3);
			if (input2 != null) {
				input2.reset();
			}
		}

		gestureStartX = -1;
		gestureStartY = -1;

		// The dynamic buffer is created once, at world size. Copying the clean background into it
		// erases the previous round's trails.
		if (bgDynamicBitmap == null) {
			bgDynamicBitmap = Bitmap.createBitmap(world.width, world.height,
					LightRacerGameThread.FAST_BITMAP_CONFIG);
			bgDynamicCanvas = new Canvas(bgDynamicBitmap);
			bgDynamicCanvas.drawBitmap(bgCleanBitmap, 0, 0,
					gameResources.basePaint);
		} else {
			bgDynamicCanvas.drawBitmap(bgCleanBitmap, 0, 0,
					gameResources.basePaint);
		}

		if (soundEnabled) {
			gameResources.soundManager.reInit();
		}

		Log.d(TAG, "New Game Initialized");
	}

	/**
	 * Sets the surface size to draw to (used for game logic and viewport
	 * determination).
	 * 
	 * @param surfaceWidth
	 *            the surface's physical width
	 * @param surfaceHeight
	 *            the surface's physical height
	 * @param screenWidth
	 *            the logical width of the View we're inside
	 * @param screenHeight
	 *            the logical height of the View we're inside
	 */
	public void setSurfaceSize(int surfaceWidth, int surfaceHeight,
			int screenWidth, int screenHeight) {
		synchronized (tickMutex) {
			// Buffers are rebuilt when the width or the height differs from the current world size
			// (the world is 30px shorter than the surface).
			if (surfaceWidth != world.width || surfaceHeight - LightRacerConstants.INFO_HEADER_HEIGHT != world.height) {
				world.width = (short) surfaceWidth;
				// leave room for the 30px info bar
				world.height = (short) (surfaceHeight - LightRacerConstants.INFO_HEADER_HEIGHT);

				world.viewportWidth = screenWidth;
				world.viewportHeight = screenHeight;

				// do initial draw calls for bitmap buffers
				textBoxBitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight,
						LightRacerGameThread.BITMAP_CONFIG);
				textBoxCanvas = new Canvas(textBoxBitmap);

				bgCleanBitmap = Bitmap.createBitmap(surfaceWidth,
						surfaceHeight, LightRacerGameThread.FAST_BITMAP_CONFIG);
				bgCleanCanvas = new Canvas(bgCleanBitmap);

				drawGrid(bgCleanCanvas, true);
				drawWalls(bgCleanCanvas, gameResources.wallPaint);

				// Redraws the current text into the new text box bitmap.
				setText(curText);
			}
		}
	}

	/**
	 * Set whether our game loop is running. To stop the game loop, set this to
	 * false.
	 * 
	 * @param running
	 *            true for running, otherwise false
	 */
	public void setRunning(boolean running) {
		isRunning = running;
	}

	/**
	 * Returns whether our game loop is running. If this is false, a new game
	 * loop can be started.
	 * 
	 * @return true if game loop is running, otherwise false
	 */
	public boolean getIsRunning() {
		return isRunning;
	}

	/**
	 * Returns whether the game is paused.
	 * 
	 * @return true if the game is paused, otherwise false
	 */
	public boolean getIsPaused() {
		return isPaused;
	}

	/**
	 * Resumes the game if it is currently paused. This must be called to leave
	 * the pause screen.
	 */
	public void unpause() {
		// Sound is loaded again before each player's sound restarts. restartSounds does nothing
		// outside state 3.
		if (soundEnabled) {
			gameResources.soundManager.init();
			restartSounds();
		}

		pauseAfterTick = false;

		isPaused = false;
	}

	public void pause() {
		// The run loop calls doPause at the end of the current tick.
		pauseAfterTick = true;
	}

	public void doPause() {
		if (gameResources != null) {
			gameResources.soundManager.release();
		}

		isPaused = true;
	}

	/**
	 * Feed an InputObject into the engine. This MUST be called to process user
	 * input.
	 * 
	 * @param input
	 *            The InputObject to feed in.
	 */
	public void feedInput(InputObject input) {
		synchronized (inputQueueMutex) {
			try {
				inputQueue.put(input);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Pulls InputObjects from the input queue and processes them. The flip side
	 * of feedInput().
	 */
	private void processInput() {
		synchronized (inputQueueMutex) {
			ArrayBlockingQueue<InputObject> queue = inputQueue;
			while (!queue.isEmpty()) {
				try {
					// The queue is drained only here, under inputQueueMutex, so take() gets the
					// element that isEmpty reported.
					InputObject input = queue.take();
					// 1 = key event, 2 = motion event
					if (input.eventType == 1) {
						processKeyEvent(input);
					} else if (input.eventType == 2) {
						processMotionEvent(input);
					}

					// Input objects go back to a pool after use and must not be kept.
					input.returnToPool();
				} catch (InterruptedException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Processes key events from a device (physical or software). Separated from
	 * processMotionEvent() because they require different processing.
	 * 
	 * @param input
	 *            The InputObject containing the key event information.
	 */
	public void processKeyEvent(InputObject input) {
		int inputAction = input.action;

		// only react on key up
		if (inputAction != KeyEvent.ACTION_UP) {
			return;
		}

		int keyCode = input.keyCode;
		if (isRunning && !isPaused) {
			int gameState = world.gameState;
			if (gameState == LightRacerConstants.STATE_RUNNING) {
				// Direction codes used throughout: 1 up, 2 down, 3 right, 4 left.
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					humanInput.setNextDirection(LightRacerConstants.NORTH);
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					humanInput
							.setNextDirection(LightRacerConstants.SOUTH);
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					humanInput
							.setNextDirection(LightRacerConstants.WEST);
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					humanInput
							.setNextDirection(LightRacerConstants.EAST);
				}
			}
		} else if (isPaused) {
			// While paused, the center key or any arrow key resumes.
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
					|| keyCode == KeyEvent.KEYCODE_DPAD_UP
					|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
					|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				unpause();
			}
		}
	}

	/**
	 * Processes motion events: touches and clicks. Separated from
	 * processKeyEvent() because they require different processing.
	 * 
	 * @param input
	 *            The InputObject containing the event information.
	 */
	public void processMotionEvent(InputObject input) {
		if (isRunning && !isPaused) {
			if (world.gameState == LightRacerConstants.STATE_RUNNING) {
				if (touchInputMode == LightRacerConstants.TOUCH_INPUT_MODE_SWIPE) {
					processSwipeInput(input);
				} else {
					processTapInput(input);
				}
			}
		} else if (isPaused) {
			// While paused, any motion event resumes play, whatever its action.
			unpause();
		}
	}

	private void processTapInput(InputObject input) {
		LightRacerWorld w = world;

		if (input.action != 3 || w == null) {
			return;
		}

		Player p = thisPlayer;
		byte direction = p.curDirection;

		// convert viewport coordinates to logical coordinates
		int touchX = (int) (input.x * ((float) FIXED_WIDTH / w.viewportWidth));
		int touchY = (int) (input.y * ((float) FIXED_HEIGHT / w.viewportHeight));

		int diffX = touchX - p.x;
		int diffY = touchY - p.y;

		// Only a turn at right angles to the current heading is ever requested. Moving up or down,
		// the tap's side picks left or right; moving sideways, it picks up or down. A tap exactly
		// level with the racer counts as right or down.
		if (direction == LightRacerConstants.NORTH || direction == LightRacerConstants.SOUTH) {
			if (diffX < 0) {
				// need to go left
				humanInput
						.setNextDirection(LightRacerConstants.WEST);
			} else {
				// need to go right
				humanInput
						.setNextDirection(LightRacerConstants.EAST);
			}
		} else if (direction == LightRacerConstants.EAST || direction == LightRacerConstants.WEST) {
			if (diffY < 0) {
				// need to go up
				humanInput
						.setNextDirection(LightRacerConstants.NORTH);
			} else {
				humanInput
						.setNextDirection(LightRacerConstants.SOUTH);
			}
		}
	}

	private void processSwipeInput(InputObject event) {
		int x = (int) (event.x * ((float) FIXED_WIDTH / world.viewportWidth));
		int y = (int) (event.y * ((float) FIXED_HEIGHT / world.viewportHeight));

		// 3 = touch down, 4 = drag, 5 = touch up
		if (event.action == 3) {
			gestureStartX = x;
			gestureStartY = y;
		} else if (event.action == 4) {
			int origX = gestureStartX;
			int origY = gestureStartY;
			// -1 marks that no gesture is in progress. It is set on touch up and by initNewGame,
			// so a drag with no touch down before it is ignored.
			if (origX > -1 && origY > -1) {
				int deltaX = x - origX;
				int deltaY = y - origY;

				int sumDeltas = Math.abs(deltaX) + Math.abs(deltaY);
				// A drag must move more than 10 logical pixels (Manhattan distance) from its
				// origin before it counts, so small jitter while the finger is held never turns
				// the racer.
				if (sumDeltas > LightRacerConstants.TOUCH_SENSITIVITY) {
					// atan2 gets (deltaX, deltaY), so the angle is measured from the downward +Y
					// axis: 0 is straight down, ±π straight up, +π/2 right and -π/2 left. Each
					// quarter-turn band around those axes maps to one direction. Example: deltaX 0
					// and deltaY -20 give π, which is above 2.356, so the racer turns up.
					float angle = (float) Math.atan2(deltaX, deltaY);
					if (angle < -2.3561945f || angle > 2.3561945f) {
						humanInput
								.setNextDirection(LightRacerConstants.NORTH);
					} else if (angle > 0.7853982f) {
						humanInput.setNextDirection(LightRacerConstants.EAST);
					} else if (angle > -0.7853982f) {
						humanInput
								.setNextDirection(LightRacerConstants.SOUTH);
					} else if (angle > -2.3561945f) {
						humanInput.setNextDirection(LightRacerConstants.WEST);
					}

					// Moving the origin to the current point after a turn lets one continuous drag
					// make further turns, each needing another 10 pixels of travel.
					origX = x;
					origY = y;
				}
			}

			gestureStartX = origX;
			gestureStartY = origY;
		} else if (event.action == 5) {
			gestureStartX = -1;
			gestureStartY = -1;
		}
	}

	/**
	 * Sets the gaming state (intro, playing, dead, etc).
	 * 
	 * @param newState
	 *            the state to set
	 */
	public void setState(byte newState) {
		// tickMutex is null after release(), which makes this a no-op. Java locks are reentrant,
		// so calls from inside a tick, which already holds tickMutex, do not block. In mode 3 the
		// state is never changed here.
		if (tickMutex != null) {
			if (mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT) {
				synchronized (tickMutex) {
					world.gameState = newState;
				}
			}
		}
	}

	/**
	 * Sets the text to display in the text box. To "clear" the text box, pass
	 * in null or a blank String.
	 * 
	 * @param text
	 *            the text to display
	 */
	public void setText(final String text) {
		// curText is kept so setSurfaceSize can redraw it into a new bitmap.
		curText = text;
		int height = world.height;
		int width = world.width;

		if (height <= 0 || width <= 0) {
			Log.w(TAG, "Unable to set text, worldHeight=" + height
					+ ", worldWidth=" + width);
			displayTextBox = false; // safety
			return;
		}

		if (textBoxBitmap == null) {
			textBoxBitmap = Bitmap.createBitmap(width, height,
					LightRacerGameThread.BITMAP_CONFIG);
			textBoxCanvas = new Canvas(textBoxBitmap);
		} else {
			// Clearing to fully transparent lets the game show around the box.
			textBoxBitmap.eraseColor(Color.TRANSPARENT); // clear our text bitmap
		}

		drawTextBox(textBoxCanvas, text);

		if (text == null || "".equals(text)) {
			displayTextBox = false;
		} else {
			displayTextBox = true;
		}
	}

	/**
	 * Updates the game world state based upon objects' attributes.
	 * 
	 * @return true if the update should be drawn, otherwise false
	 */
	private boolean update() {
		if (isPaused) {
			return false;
		}

		if (netClient != null) {
			// When updateWorld returns true, this tick only initializes newly received objects.
			// Players, NPCs and map objects are not updated until the next tick.
			if (netClient.updateWorld(world)) {
				initializeNetObjects();
			} else {
				updatePlayers();
				updateNPCs();
				updateMapObjects();
			}

			updateItems();
			updateState();

			// A client draws only once it has received a players array.
			return world.players != null;

		} else {
			// check the clock
			long curTimeMs = (System.nanoTime() / 1000000);
			// Ticks use whole milliseconds from System.nanoTime. If the clock has not moved at
			// least 1 ms, nothing updates or draws, so on this path tickDelta is at least 1.
			if ((curTimeMs - world.lastTickMs) > 0) {
				world.curTickMs = curTimeMs;
				world.tickDelta = (world.curTickMs - world.lastTickMs);

				// do tick
				updatePlayers();
				updateItems();
				updateNPCs();
				updateMapObjects();
				updateState();

				if (netHost != null) {
					// Clients receive the world after all of this tick's updates and state
					// changes, before lastTickMs moves forward.
					netHost.updateClients(world);
				}

				world.lastTickMs = world.curTickMs;
			} else {
				return false;
			}
		}

		return true;
	}

	private void initializeNetObjects() {
		LightRacerWorld world = this.world;
		Player[] players = world.players;

		if (players != null) {
			for (int i = 0, limit = players.length; i < limit; i++) {
				Player p = players[i];
				// Objects from the host arrive uninitialized. The player whose number matches this
				// device gets the human input and becomes thisPlayer; the others get none.
				if (!p.isInitialized) {
					Log.d(TAG, "Initializing player " + p.number);

					if (p.number == playerNumber) {
						p.initialize(humanInput, gameResources);
						thisPlayer = p;
					} else {
						p.initialize(null, gameResources);
					}
				}

				p.updateSound(world);
			}
		}

		LightRacerItem[] items = world.items;
		if (items != null) {
			for (int i = 0, limit = items.length; i < limit; i++) {
				LightRacerItem item = items[i];
				if (!item.isInitialized) {
					Log.d(TAG, "Initializing item id=" + item.id);

					item.initialize(gameResources);
				}
			}
		}

		MapObject[] mapObjects = world.mapObjects;
		if (mapObjects != null) {
			for (int i = 0, limit = mapObjects.length; i < limit; i++) {
				MapObject mapObject = mapObjects[i];
				if (!mapObject.isInitialized) {
					Log.d(TAG, "Initializing map object id=" + mapObject.id);

					mapObject.initialize(gameResources, world);
				}
			}
		}

		Decimator decimator = world.decimator;
		if (decimator != null) {
			if (!decimator.isInitialized) {
				Log.d(TAG, "Initializing decimator");
				decimator.initialize(world, gameResources);
			}
		}
	}

	/**
	 * Milliseconds until the decimator appears; 0 or less means a new wait is drawn.
	 */
	private int decimatorEntryTimeLeft;

	/**
	 * Update decimator if it exists. Otherwise set countdown to spawn
	 * decimator.
	 */
	private void updateNPCs() {
		Decimator decimator = world.decimator;

		if (world.gameState == LightRacerConstants.STATE_RUNNING
				&& mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT
				&& npcEnabled) {
			LightRacerWorld world = this.world;
			// The entry timer runs only during play, outside mode 3, with NPCs enabled. When it is
			// not running, a new wait of 1000 to 3999 ms is drawn, so each later decimator arrives
			// within that range.
			if (decimator == null) {
				if (decimatorEntryTimeLeft > 0) {
					decimatorEntryTimeLeft -= world.tickDelta;

					if (decimatorEntryTimeLeft < 1) {
						world.decimator = new Decimator(world, gameResources);
					}
				} else {
					decimatorEntryTimeLeft = LightRacerWorld.RNG.nextInt(LightRacerConstants.DECIMATOR_MAX_RE_ENTRY_TIME - LightRacerConstants.DECIMATOR_MIN_RE_ENTRY_TIME) + LightRacerConstants.DECIMATOR_MIN_RE_ENTRY_TIME;
				}
			}
		}

		// This uses the decimator read at the start of the method, so one spawned this tick is
		// first updated on the next. A dead decimator is released and removed in any state.
		if (decimator != null) {
			if (!decimator.isAlive) {
				decimator.release();
				world.decimator = null;
			} else {
				decimator.update(world);
			}
		}
	}

	private void updateMapObjects() {
		LightRacerWorld world = this.world;
		MapObject[] mapObjects = world.mapObjects;

		if (mapObjects != null) {
			for (int i = 0, limit = mapObjects.length; i < limit; i++) {
				mapObjects[i].update(world);
			}
		}
	}

	/**
	 * Updates the game world state based upon the game's state (either welcome,
	 * playing, dead, etc..)
	 */
	private void updateState() {

		int gameState = world.gameState;

		// record state transitions (for init)
		boolean stateTransition = (gameState != lastGameState);
		lastGameState = gameState;

		if (stateTransition) {
			Log.d(TAG, "GameState changed to " + gameState);
			world.stateTransitioning = false;
			world.stateTransitionTimeLeft = 0;
		}

		// ////////////////
		// Welcome State //
		// ////////////////
		if (gameState == LightRacerConstants.STATE_READY) {
			// A nonzero world size means setSurfaceSize has run; until then the game stays in
			// state 1.
			if (world.height > 0 && world.width > 0
					&& mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT) {
				world.level = LightRacerConstants.DEFAULT_LEVEL;

				setState(LightRacerConstants.STATE_STARTING);
			}

		// ////////////////
		// Playing State //
		// ////////////////
		} else if (gameState == LightRacerConstants.STATE_RUNNING) {
			if (stateTransition) {
				world.zoom = LightRacerConstants.ZOOM_MIN;
				world.isPlayerIndicatorBlinking = false;
				world.showPlayerIndicator = false;
				world.playerIndicatorBlinkTimeLeft = 0;
				setText("");
			}

			if (mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT) {
				int playersAlive = 0;
				Player[] players = world.players;
				for (int i = 0; i < players.length; i++) {
					Player p = players[i];

					if (p.isAlive) {
						playersAlive++;
					}
				}

				// A single survivor wins the round. In mode 2 the win adds to p1Score, p2Score or
				// p3Score by player number. No survivors is a draw, with winningPlayerNumber 0.
				if (playersAlive == 1) {
					for (int i = 0; i < players.length; i++) {
						Player p = players[i];
						if (p.isAlive) {
							byte playerNumber = p.number;

							world.winningPlayerNumber = playerNumber;

							if (mode == LightRacerConstants.MODE_MULTIPLAYER_HOST) {
								if (playerNumber == 1) {
									world.p1Score++;
								} else if (playerNumber == 2) {
									world.p2Score++;
								} else if (playerNumber == 3) {
									world.p3Score++;
								}

							}

							setState(LightRacerConstants.STATE_LEVEL_RESULT);
						}
					}
				} else if (playersAlive == 0) {
					world.winningPlayerNumber = 0;
					setState(LightRacerConstants.STATE_LEVEL_RESULT);
				}
			}

		// //////////////
		// Intro State //
		// //////////////
		} else if (gameState == LightRacerConstants.STATE_STARTING
				|| gameState == LightRacerConstants.STATE_NEXT_ROUND
				|| gameState == LightRacerConstants.STATE_CONTINUE) {
			boolean initialized = true;
			if (stateTransition) {
				if (gameState == LightRacerConstants.STATE_STARTING) {
					if (mode == LightRacerConstants.MODE_SOLO) {
						levelText = context.getString(R.string.level) + " "
								+ world.level;
					} else if (mode == LightRacerConstants.MODE_SPEED_TRIAL) {
						levelText = context.getString(R.string.speed) + " "
								+ world.level;
					} else if (mode == LightRacerConstants.MODE_MULTIPLAYER_HOST
							|| mode == LightRacerConstants.MODE_MULTIPLAYER_CLIENT) {
						levelText = context.getString(R.string.round) + " "
								+ world.level;
					}
				}

				// State 6 starts a new level. Past level 10 in mode 0 it goes to the ending
				// sequence (state 10). Past 60 in mode 1, or past world.levels in modes 2 and 3,
				// it goes to game over (state 9). initialized is then false, so no level is built.
				if (gameState == LightRacerConstants.STATE_NEXT_ROUND) {
					isContinue = false;
					if (mode == LightRacerConstants.MODE_SOLO && world.level > LightRacerConstants.MAX_SOLO_LEVELS) {
						initialized = false;
						setState(LightRacerConstants.STATE_ENDING_SEQUENCE);
					} else if (mode == LightRacerConstants.MODE_SPEED_TRIAL
							&& world.level > LightRacerConstants.MAX_SPEEDS) {
						initialized = false;
						setState(LightRacerConstants.STATE_GAME_OVER);
					} else if ((mode == LightRacerConstants.MODE_MULTIPLAYER_HOST || mode == LightRacerConstants.MODE_MULTIPLAYER_CLIENT)
							&& world.level > world.levels) {
						initialized = false;
						setState(LightRacerConstants.STATE_GAME_OVER);
					} else {
						if (thisPlayer != null) {
							// The score reached so far is kept so initNewGame can give it back to
							// the rebuilt player.
							lastRoundEndingScore = thisPlayer.score;
						}

						if (mode == LightRacerConstants.MODE_SOLO) {
							levelText = context.getString(R.string.level) + " "
									+ world.level;
						} else if (mode == LightRacerConstants.MODE_SPEED_TRIAL) {
							levelText = context.getString(R.string.speed) + " "
									+ world.level;
						} else if (mode == LightRacerConstants.MODE_MULTIPLAYER_HOST
								|| mode == LightRacerConstants.MODE_MULTIPLAYER_CLIENT) {
							levelText = context.getString(R.string.round) + " "
									+ world.level;
						}
					}
				} else if (gameState == LightRacerConstants.STATE_CONTINUE) {
					// State 7 replays the round with the short intro, which has no zoom.
					isContinue = true;
				}

				if (initialized) {
					if (mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT) {
						// Restarting the clock before initNewGame keeps the time spent building
						// the level, including its System.gc(), out of the next tickDelta.
						world.lastTickMs = (System.nanoTime() / 1000000);
					}

					initNewGame();

					if (mode == LightRacerConstants.MODE_SOLO) {
						setText(context.getResources()
								.getString(R.string.level)
								+ " "
								+ world.level);
					} else if (mode == LightRacerConstants.MODE_SPEED_TRIAL) {
						setText(context.getResources().getString(
								R.string.speed_label)
								+ " " + world.level);
					} else if (mode == LightRacerConstants.MODE_MULTIPLAYER_HOST
							|| mode == LightRacerConstants.MODE_MULTIPLAYER_CLIENT) {
						setText(context.getResources().getString(
								R.string.round_label)
								+ " " + world.level);
					}
				}
			}

			if (initialized) {
				if (!world.stateTransitioning) {
					world.stateTransitioning = true;

					// Full intro: 1000 ms at zoom 3, then a 3000 ms window in which zoom drops by
					// 1.0 per second and reaches 1 after 2000 ms. The indicator blinks every 500
					// ms until zoom reaches 1. A continue intro waits 2000 ms at zoom 1.
					if (!isContinue) {
						world.stateTransitionTimeLeft = 1000;
						world.zoom = LightRacerConstants.ZOOM_MAX;
						world.preZoomPause = true;
						world.playerIndicatorBlinkTimeLeft = LightRacerConstants.PLAYER_INDICATOR_BLINK_DELAY;
						world.showPlayerIndicator = true;
						world.isPlayerIndicatorBlinking = true;
					} else {
						world.stateTransitionTimeLeft = 2000;
						world.zoom = LightRacerConstants.ZOOM_MIN;
						world.preZoomPause = false;
					}
					world.blackOut = false;
				} else {
					long tickDelta = world.tickDelta;
					world.stateTransitionTimeLeft -= tickDelta;

					if (world.isPlayerIndicatorBlinking) {
						world.playerIndicatorBlinkTimeLeft -= tickDelta;

						if (world.playerIndicatorBlinkTimeLeft <= 0) {
							world.showPlayerIndicator = !world.showPlayerIndicator;
							world.playerIndicatorBlinkTimeLeft = LightRacerConstants.PLAYER_INDICATOR_BLINK_DELAY;
						}
					}

					if (world.preZoomPause) {
						if (world.stateTransitionTimeLeft < 0) {
							world.preZoomPause = false;
							world.stateTransitionTimeLeft = 3000;
						}
					} else {
						if (world.zoom > LightRacerConstants.ZOOM_MIN) {
							world.zoom -= ((LightRacerConstants.ZOOM_OUT_RATE * tickDelta) / 1000.0f);

							if (world.zoom <= LightRacerConstants.ZOOM_MIN) {
								world.zoom = LightRacerConstants.ZOOM_MIN;

								world.isPlayerIndicatorBlinking = false;
								world.showPlayerIndicator = false;
								world.playerIndicatorBlinkTimeLeft = 0;
							}
						}

						// After the intro window, each further 1000 ms shows one step. While
						// countDown is positive it shows the "starting" text with the count; at 0
						// it shows the begin text and plays sound 11; one step later it enters
						// state 3. With countDown at 0, play starts one second after the begin
						// text.
						if (world.stateTransitionTimeLeft <= 0) {
							if (countDown > 0) {
								setText(context.getResources().getString(
										R.string.starting_label)
										+ " " + countDown);

								countDown--;
							} else if (countDown == 0) {
								setText(context.getResources().getString(
										R.string.begin));

								gameResources.soundManager
										.playSound(LightRacerConstants.SOUND_BEGIN);

								countDown--;
							} else {
								countDown = LightRacerConstants.COUNT_DOWN;

								if (mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT) {
									setState(LightRacerConstants.STATE_RUNNING);
								}
							}

							world.stateTransitionTimeLeft = 1000;
						}
					}
				}
			}

		// ////////////////////
		// Complete State //
		// ////////////////////
		} else if (gameState == LightRacerConstants.STATE_LEVEL_RESULT) {
			if (stateTransition) {
				int winningPlayer = world.winningPlayerNumber;
				String text = null;
				if (winningPlayer == 0) {
					text = context.getResources().getText(R.string.no_winner)
							.toString();
				} else if (winningPlayer == playerNumber) {
					text = context.getResources().getText(R.string.you_win)
							.toString();
					gameResources.soundManager
							.playSound(LightRacerConstants.SOUND_YOU_WIN);
				} else {
					text = context.getResources().getText(R.string.you_lose)
							.toString();
					gameResources.soundManager
							.playSound(LightRacerConstants.SOUND_YOU_LOSE);
					// A loss costs a life only in modes 0 and 1, and lives of -1 is never
					// decremented.
					if ((mode == LightRacerConstants.MODE_SOLO || mode == LightRacerConstants.MODE_SPEED_TRIAL)
							&& lives != -1) {
						lives--;
					}
				}

				if (mode == LightRacerConstants.MODE_MULTIPLAYER_HOST
						|| mode == LightRacerConstants.MODE_MULTIPLAYER_CLIENT) {
					text += "\nPlayer 1 Score: " + world.p1Score;

					// In a two-player match whose second player is number 3, player 3's score is
					// shown instead of player 2's.
					if (world.players.length == 2
							&& world.players[1].number == 3) {
						text += "\nPlayer 3 Score: " + world.p3Score;
					} else {
						text += "\nPlayer 2 Score: " + world.p2Score;
					}
					if (world.players.length == 3) {
						text += "\nPlayer 3 Score: " + world.p3Score;
					}
				}
				setText(text);
			}

			if (!world.stateTransitioning) {
				world.stateTransitioning = true;

				if (mode == LightRacerConstants.MODE_MULTIPLAYER_HOST
						|| mode == LightRacerConstants.MODE_MULTIPLAYER_CLIENT) {
					// The last round of a match holds the result for 5000 ms; other rounds hold it
					// for 3000 ms.
					if (world.level == world.levels) {
						world.stateTransitionTimeLeft = 5000;
					} else {
						world.stateTransitionTimeLeft = 3000;
					}
				} else {
					world.stateTransitionTimeLeft = 3000;
				}
			} else {
				world.stateTransitionTimeLeft -= world.tickDelta;

				if (world.stateTransitionTimeLeft <= 0) {
					// Modes 0 and 1 go on to achievements (state 8). Mode 2 goes up a level after
					// a win and replays the round (state 7) after a draw. Mode 3 never leaves this
					// state here.
					if (mode == LightRacerConstants.MODE_SOLO
							|| mode == LightRacerConstants.MODE_SPEED_TRIAL) {
						setState(LightRacerConstants.STATE_ACHIEVEMENTS);
					} else if (mode == LightRacerConstants.MODE_MULTIPLAYER_HOST) {
						if (world.winningPlayerNumber != 0) {
							world.level++;
							setState(LightRacerConstants.STATE_NEXT_ROUND);
						} else {
							setState(LightRacerConstants.STATE_CONTINUE); // draw game
						}
					}
				}
			}
		// //////////////////
		// Game Over State //
		// //////////////////
		} else if (gameState == LightRacerConstants.STATE_GAME_OVER) {
			if (stateTransition) {
				setText(context.getResources().getText(R.string.game_over)
						.toString());

				gameResources.soundManager
						.playSound(LightRacerConstants.SOUND_GAME_OVER);
			}

			if (!world.stateTransitioning) {
				world.stateTransitioning = true;
				world.stateTransitionTimeLeft = 3000;
			} else {
				world.stateTransitionTimeLeft -= world.tickDelta;

				if (world.stateTransitionTimeLeft <= 0) {
					// quit() runs after the game-over text has shown for 3000 ms.
					quit();
				}
			}
		// ////////////////
		// Achievements //
		// ////////////////
		} else if (gameState == LightRacerConstants.STATE_ACHIEVEMENTS) {
			short newTimeLeft = 3000;

			if (stateTransition) {
				ArrayList<String> newAchievements = calcNewAchievements();
				int numAchievements = newAchievements.size();
				if (numAchievements > 0) {
					StringBuffer sb = new StringBuffer();
					sb.append(context.getString(R.string.achievements_label))
							.append("\n");

					for (int i = 0; i < numAchievements; i++) {
						String text = newAchievements.get(i);
						sb.append(text);

						if (i < (numAchievements - 1)) {
							sb.append("\n");
						}
					}

					setText(sb.toString());
				} else {
					// With no new achievements the state lasts zero time and moves on at the next
					// tick.
					newTimeLeft = 0;
				}
			}

			if (!world.stateTransitioning) {
				world.stateTransitioning = true;
				world.stateTransitionTimeLeft = newTimeLeft;
			} else {
				world.stateTransitionTimeLeft -= world.tickDelta;

				if (world.stateTransitionTimeLeft <= 0) {
					// Only a win by player 1 advances the level; any other result goes through the
					// lives check.
					if (world.winningPlayerNumber == 1) {
						world.level++;
						setState(LightRacerConstants.STATE_NEXT_ROUND);
					} else {
						// The lives message is shown once per loss, for 2000 ms.
						// isShowingLivesRemaining makes the next expiry fall through: with no
						// lives left (and lives not -1) the game goes to state 9, otherwise the
						// level is retried through state 7.
						if (lives > 0 && !isShowingLivesRemaining) {
							isShowingLivesRemaining = true;
							world.stateTransitionTimeLeft = 2000;
							setText("Lives Remaining: " + lives);
						} else {
							isShowingLivesRemaining = false;

							if (lives != -1 && lives <= 0) {
								setState(LightRacerConstants.STATE_GAME_OVER);
							} else {
								setState(LightRacerConstants.STATE_CONTINUE);
							}
						}
					}
				}
			}
		// ////////////////////
		// Action Sequence //
		// ////////////////////
		} else if (gameState == LightRacerConstants.STATE_ENDING_SEQUENCE) {
			if (stateTransition) {
				// The ending sequence is created when the state is entered and updated on every
				// later tick; release() frees it.
				actionSequence = new EndingSequence(gameResources);
				actionSequence.init(this, world);
			} else {
				actionSequence.update(this, world);
			}
		}
	}

	/**
	 * Ends the current play session and reports the result to the game over
	 * handler.
	 */
	public void quit() {
		world.blackOut = true;

		isRunning = false;
		if (mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT && mode != LightRacerConstants.MODE_MULTIPLAYER_HOST) {
			// The result qualifies in mode 0 with lives left, or in mode 1 past level 10 with
			// lives not below -1.
			boolean isQualified = false;
			if (mode == LightRacerConstants.MODE_SOLO && lives > 0) {
				isQualified = true;
			} else if (mode == LightRacerConstants.MODE_SPEED_TRIAL
					&& lives > -1 && world.level > LightRacerConstants.MINIMUM_LEADERBOARD_SPEED_TRIAL_LEVEL) {
				isQualified = true;
			}
			gameOverHandler.gameOver(thisPlayer.score, lives, world.level,
					isQualified);
		} else {
			gameOverHandler.matchOver(world.p1Score, world.p2Score,
					world.p3Score);
		}
	}

	@Override
	public void run() {
		// Begin main game loop

		while (!isSurfaceCreated) {
			if (!isRunning) {
				break;
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}

		RealtimeNetworkHost netHost = this.netHost;
		RealtimeNetworkClient netClient = this.netClient;

		if (netHost != null) {
			// wait on clients
			Log.d(TAG, "Waiting for clients to connect...");
			while (isRunning && !netHost.allClientsConnected) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}

			if (isRunning) {
				Log.d(TAG, "All clients connected");
			}
		}

		if (netClient != null) {
			// wait on host
			Log.d(TAG, "Waiting for host connection...");
			while (isRunning && !netClient.isConnected) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}

			if (isRunning) {
				Log.d(TAG, "Connected to host");
			}
		}

		// Taken after the connection waits, so the first tickDelta does not include the time spent
		// waiting.
		world.lastTickMs = (System.nanoTime() / 1000000);

		while (isRunning) {
			processInput(); // processes queued input events

			// While paused, the loop only redraws the pause screen every 100 ms and drains input,
			// because a key or touch handled in processInput may unpause.
			while (isPaused && isRunning) {
				Canvas c = null;
				try {
					synchronized (tickMutex) {
						c = surfaceHolder.lockCanvas();
						if (isSurfaceCreated) {
							drawPaused(c);
						}
					}
				} catch (Throwable t) {
					if (c != null) {
						surfaceHolder.unlockCanvasAndPost(c);
					}
					throw new RuntimeException(t);
				}

				try {
					if (c != null) {
						surfaceHolder.unlockCanvasAndPost(c);
					}

					processInput();

					Thread.sleep(100);
				} catch (InterruptedException e) {

				}

				world.lastTickMs = (System.nanoTime() / 1000000); // keep the
																	// paused
																	// time out
																	// of the
																	// next tick
			}

			Canvas c = null;
			try {
				synchronized (tickMutex) {
					// update() returns false while paused or when less than a millisecond has
					// passed. The canvas is then never locked and nothing is posted on that pass.
					if (update()) {
						c = surfaceHolder.lockCanvas();
						if (isSurfaceCreated) {
							doDraw(c);
						}
					}

					// pause() only raises this flag. The real pause happens here, after a complete
					// update and draw and still under tickMutex, so sounds are released between
					// ticks and never partway through one.
					if (pauseAfterTick) {
						pauseAfterTick = false;
						doPause();
					}
				}
			} catch (Throwable t) {
				// Any failure in update or draw is rethrown unchecked, which ends the thread. The
				// finally block still posts a locked canvas, so the surface is not left locked.
				throw new RuntimeException(t);
			} finally {
				if (c != null) {
					surfaceHolder.unlockCanvasAndPost(c);
				}
			}

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}

		// Reached once isRunning is false, whether from quit(), setRunning(false) or release().
		cleanUp();
	}

	/**
	 * Updates each of the players's state based upon their attributes.
	 */
	private void updatePlayers() {
		LightRacerWorld world = this.world;
		Player[] players = world.players;

		if (players != null) {
			for (int i = 0, limit = players.length; i < limit; i++) {
				players[i].update(world);
			}
		}
	}

	private void updateItems() {
		if (world.gameState != LightRacerConstants.STATE_RUNNING || !itemsEnabled) {
			return;
		}

		LightRacerWorld world = this.world;
		LightRacerItem[] items = world.items;
		if (items != null) {
			int numItems = items.length;
			boolean needArrayClean = false;
			for (int i = 0; i < numItems; i++) {
				LightRacerItem item = items[i];

				if (item.isAlive) {
					item.update(world);
				} else {
					Log.d(TAG, "Removing dead item id=" + item.id);
					// In mode 3 a dead item still gets one last update before release.
					if (mode == LightRacerConstants.MODE_MULTIPLAYER_CLIENT) {
						item.update(world);
					}
					item.release();
					// The first dead item triggers one rebuild of world.items holding every item
					// alive at that moment. Dead items found later in this pass are released but
					// are already left out. The loop keeps walking the old array.
					if (!needArrayClean) {
						int numItemsNew = 0;
						for (int j = 0; j < numItems; j++) {
							if (items[j].isAlive) {
								numItemsNew++;
							}
						}

						world.items = new LightRacerItem[numItemsNew];
						int curArrayPos = 0;
						for (int k = 0; k < numItems; k++) {
							if (items[k].isAlive) {
								world.items[curArrayPos] = items[k];
								curArrayPos++;
							}
						}

						needArrayClean = true;
					}
				}
			}

			// update number of items
			items = world.items;
			numItems = items.length;
			// Items spawn only while fewer than two exist. When the timer is not running, a new
			// wait of 1000 to 1999 ms starts.
			if (numItems < LightRacerConstants.MAX_ITEMS) {
				if (itemSpawnTimeLeft > 0) {
					itemSpawnTimeLeft -= world.tickDelta;

					if (itemSpawnTimeLeft <= 0) {
						itemSpawnTimeLeft = 0;

						// need to randomly spawn item
						Random rng = LightRacerWorld.RNG;
						int padding = 20;
						int range = 10;
						int minX = 15;
						// Spawn x is nextInt(maxX) + 15, so the world must be wider than 30.
						// Example: width 320 gives maxX 290 and x from 15 to 304.
						int maxX = world.width - range - padding;
						int minY = 15;
						int maxY = world.height - range - padding;

						int numTries = 0;
						int maxTries = LightRacerConstants.ITEM_SPAWN_MAX_TRIES;
						int itemX = rng.nextInt(maxX) + minX;
						int itemY = rng.nextInt(maxY) + minY;
						int increment = 5;
						// The 20x20 square around the spot must be free of collisions. Each retry
						// steps 5 px diagonally and rolls a new value for an axis that overshoots.
						// After 20 failed tries nothing spawns, and a new wait starts on the next
						// tick.
						while (Collisions.checkRectCollision(itemX - range,
								itemY - range, itemX + range, itemY + range,
								world) != Collisions.NO_COLLISION) {
							numTries++;

							if (numTries > maxTries) {
								break;
							}

							itemX += increment;
							itemY += increment;

							if (itemX > maxX + minX) {
								itemX = rng.nextInt(maxX) + minX;
								continue;
							} else if (itemY > maxY + minY) {
								itemY = rng.nextInt(maxY) + minY;
							}
						}

						if (numTries <= maxTries) {
							// three item types
							int type = rng.nextInt(3);

							LightRacerItem newItem = null;
							if (type == 0) {
								newItem = new SpeedBoostItem(itemX, itemY,
										gameResources);
							} else if (type == 1) {
								newItem = new TrailDropItem(itemX, itemY,
										gameResources);
							} else if (type == 2) {
								newItem = new InvincibilityItem(itemX, itemY,
										gameResources);
							}

							if (newItem != null) {
								// world.items is replaced by a new array one element longer, never
								// changed in length in place.
								world.items = new LightRacerItem[numItems + 1];
								if (numItems > 0) {
									System.arraycopy(items, 0, world.items, 0,
											numItems);
								}
								world.items[numItems] = newItem;
							}
						}
					}
				} else {
					itemSpawnTimeLeft = LightRacerWorld.RNG.nextInt(LightRacerConstants.MAX_ITEM_SPAWN_TIME - LightRacerConstants.MIN_ITEM_SPAWN_TIME) + LightRacerConstants.MIN_ITEM_SPAWN_TIME;
				}
			}
		}
	}

	/**
	 * Draws the paused screen to a given canvas. Used by the run() method.
	 * 
	 * @param canvas
	 *            the canvas to draw to
	 */
	public void drawPaused(Canvas canvas) {
		LightRacerWorld world = this.world;

		int width = world.width;
		int height = world.height;

		GameResources gameResources = this.gameResources;

		Paint basePaint = gameResources.basePaint;

		// Covers the world plus the 30 px info bar.
		canvas.drawRect(0, 0, width,
				height + LightRacerConstants.INFO_HEADER_HEIGHT, basePaint);

		drawTextBox(canvas, context.getString(R.string.mode_pause));
	}

	/**
	 * Draws the current frame of the game to the canvas with the given limit.
	 * 
	 * @param canvas
	 *            the canvas to draw to
	 */
	public void doDraw(Canvas canvas) {
		LightRacerWorld world = this.world;

		int width = world.width;
		int height = world.height;

		GameResources gameResources = this.gameResources;

		Paint basePaint = gameResources.basePaint;

		// The black-out also covers the 30 px info bar.
		if (world.blackOut) {
			canvas.drawRect(0, 0, width, height + LightRacerConstants.INFO_HEADER_HEIGHT,
					basePaint);
		} else {
			short absX = world.viewX;
			short absY = world.viewY;

			Matrix reusableMatrix = this.reusableMatrix;
			reusableMatrix.reset();

			// A negative horizontal view offset leaves an uncovered strip on the right, which is
			// filled with the base paint.
			if (absX < 0) {
				canvas.drawRect(width + absX, LightRacerConstants.INFO_HEADER_HEIGHT,
						width, height + LightRacerConstants.INFO_HEADER_HEIGHT,
						basePaint);
			}

			// shift below the 30px info bar
			reusableMatrix.postTranslate(
					absX, absY + LightRacerConstants.INFO_HEADER_HEIGHT);

			Player focal = thisPlayer;
			float zoom = world.zoom;

			// Worked case, ignoring the view offset: at zoom 3 the player's point f maps to 3f +
			// 3(c - f) - 2c = c, the center, when the zoom begins.
			if (focal != null && zoom > LightRacerConstants.ZOOM_MIN) {
				// we have a focussed player and are zooming
				int centerOffsetX = width / 2;
				int centerOffsetY = height / 2;

				// do the padding shift
				float preShiftAmount = (zoom - 1.0f) / 2;
				float postShiftX = (centerOffsetX - focal.x) * preShiftAmount;
				float postShiftY = (centerOffsetY - focal.y) * preShiftAmount;
				reusableMatrix.postTranslate(postShiftX, postShiftY);

				// scale
				reusableMatrix.postScale(zoom, zoom);

				// pull the scaling effect toward 0,0
				reusableMatrix.postTranslate(-centerOffsetX * (zoom - 1.0f),
						-centerOffsetY * (zoom - 1.0f));
			}

			canvas.setMatrix(reusableMatrix);

			int gameState = world.gameState;
			Player[] players = world.players;
			// A players array must exist whenever blackOut is off.
			int numPlayers = players.length;

			if (gameState == LightRacerConstants.STATE_RUNNING
					|| gameState == LightRacerConstants.STATE_STARTING
					|| gameState == LightRacerConstants.STATE_NEXT_ROUND
					|| gameState == LightRacerConstants.STATE_LEVEL_RESULT
					|| gameState == LightRacerConstants.STATE_CONTINUE
					|| gameState == LightRacerConstants.STATE_ACHIEVEMENTS
					|| gameState == LightRacerConstants.STATE_ENDING_SEQUENCE) {
				// First check for deltas...
				boolean deltaDetected = false;

				Player p = null;
				for (int i = 0; i < numPlayers; i++) {
					p = players[i];

					// If any player needs a full redraw, redrawPaths redraws everyone with their
					// latest segments, so the incremental pass is skipped.
					if (p.checkTrailRedraw()) {
						redrawPaths(); // this will handle deltas for everyone
										// (so we break)
						deltaDetected = true;
						break;
					}
				}

				if (!deltaDetected) {
					Canvas bgDynamicCanvas = this.bgDynamicCanvas;

					// ...then update
					for (int i = 0; i < numPlayers; i++) {
						p = players[i];

						if (p.isAlive) {
							p.drawTrailUpdate(bgDynamicCanvas);
						}
					}
				}
			}

			if (bgDynamicBitmap != null) {
				canvas.drawBitmap(bgDynamicBitmap, 0, 0, basePaint);
			}

			if (gameState == LightRacerConstants.STATE_RUNNING
					|| gameState == LightRacerConstants.STATE_STARTING
					|| gameState == LightRacerConstants.STATE_NEXT_ROUND
					|| gameState == LightRacerConstants.STATE_LEVEL_RESULT
					|| gameState == LightRacerConstants.STATE_CONTINUE
					|| gameState == LightRacerConstants.STATE_ACHIEVEMENTS
					|| gameState == LightRacerConstants.STATE_ENDING_SEQUENCE) {
				LightRacerItem[] items = world.items;
				if (items != null) {
					for (int i = 0, limit = items.length; i < limit; i++) {
						items[i].draw(canvas);
					}
				}

				// now trails have been refreshed, go through and draw
				// cycles and rectangles
				for (int i = 0; i < numPlayers; i++) {
					Player p = players[i];

					if (p.isAlive) {
						p.drawRacer(canvas);
					}
				}

				if (world.mapObjects != null) {
					MapObject[] mapObjects = world.mapObjects;
					for (int i = 0, limit = mapObjects.length; i < limit; i++) {
						mapObjects[i].draw(canvas);
					}
				}

				for (int i = 0; i < numPlayers; i++) {
					Player p = players[i];
					p.drawExplosion(canvas);
				}

				if (world.decimator != null) {
					world.decimator.draw(canvas);
				}

				if (world.showPlayerIndicator) {
					drawPlayerIndicator(canvas, thisPlayer);
				}
			}

			// now check to see if we draw a "state" bitmap
			if (displayTextBox && zoom == LightRacerConstants.ZOOM_MIN) {
				canvas.drawBitmap(textBoxBitmap, 0, 0, basePaint);
			}

			// Clearing the matrix draws the info bar at the top of the screen, with no offset or
			// zoom.
			reusableMatrix.reset(); // clean up
			canvas.setMatrix(reusableMatrix);

			drawInfoHeader(canvas);
		}
	}

	/**
	 * Draws the information header (current level and score).
	 * 
	 * @param canvas
	 *            the canvas to draw to
	 */
	private void drawInfoHeader(Canvas canvas) {
		GameResources gameResources = this.gameResources;
		LightRacerWorld world = this.world;
		int timeScore = 0;
		if (thisPlayer != null) {
			timeScore = thisPlayer.score;
		}

		// draw black rect for level info/score
		canvas.drawRect(0, 0, world.width,
				LightRacerConstants.INFO_HEADER_HEIGHT, gameResources.basePaint);

		// draw text for level info
		canvas.drawText(levelText, 0, 20, gameResources.levelInfoTextPaint);

		// draw text for score
		int strLength = LightRacerUtil.getSize(timeScore);
		// The digit buffer is reallocated only when the score's length changes and the
		// StringBuffer is reused, so a steady score allocates nothing per frame.
		if (scoreChars.length != strLength) {
			scoreChars = new char[strLength];
		}
		char[] charBuff = scoreChars;
		LightRacerUtil.getChars(timeScore, strLength, charBuff);
		StringBuffer scoreText = this.scoreText;
		scoreText.delete(0, scoreText.length());
		scoreText.append(charBuff).append(LightRacerConstants.POINTS_TEXT);
		canvas.drawText(scoreText, 0, scoreText.length(), world.width, 20,
				gameResources.scoreInfoTextPaint);
	}

	/**
	 * Draws a text box to a given canvas. You must pass in the text to display;
	 * the text and background paints come from the game resources.
	 * 
	 * @param canvas
	 *            the canvas to draw to
	 * @param text
	 *            the text to display
	 */
	private void drawTextBox(Canvas canvas, String text) {
		if (text == null || "".equals(text)) {
			return;
		}

		GameResources gameResources = this.gameResources;
		LightRacerWorld world = this.world;
		Paint textPaint = gameResources.textPaint;

		// StringTokenizer drops empty tokens, so consecutive newlines add no blank lines.
		StringTokenizer st = new StringTokenizer(text, "\n");

		int numLines = st.countTokens();
		if (numLines == 0) {
			numLines = 1;
		}

		String[] lines = new String[numLines];
		int curLine = 0;
		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			lines[curLine] = line;

			curLine++;
		}

		int maxLineWidth = 0;
		for (int i = 0; i < numLines; i++) {
			int stringWidth = (int) textPaint.measureText(lines[i]);
			if (stringWidth > maxLineWidth) {
				maxLineWidth = stringWidth;
			}
		}

		// string height
		int stringHeight = (int) (textPaint.descent() - textPaint.ascent());
		int totalStringHeight = numLines * stringHeight;

		int centerX = world.width / 2;
		int centerY = world.height / 2;

		int paddingX = 15;
		int paddingY = 15;

		// The box is the widest line plus 15 px on each side, centered on the world. Its fill and
		// then its border are drawn with 10 px rounded corners.
		int boxCornerX1 = centerX - (maxLineWidth / 2) - paddingX;
		int boxCornerY1 = centerY - (totalStringHeight / 2) - paddingY;
		int boxCornerX2 = centerX + (maxLineWidth / 2) + paddingX;
		int boxCornerY2 = centerY + (totalStringHeight / 2) + paddingY;

		RectF rr = new RectF(boxCornerX1, boxCornerY1, boxCornerX2,
				boxCornerY2);
		canvas.drawRoundRect(rr, 10, 10, gameResources.textBgPaint);
		canvas.drawRoundRect(rr, 10, 10, gameResources.textBorderPaint);

		int textX = centerX;
		// ascent() is negative, so subtracting it puts the first baseline where the top of the
		// text meets the top of the text block.
		int textY = (int) (centerY - (totalStringHeight / 2) - textPaint
				.ascent()); // start at top

		for (int i = 0; i < numLines; i++) {
			canvas.drawText(lines[i], textX, ((i * stringHeight) + textY),
					textPaint);
		}
	}

	/**
	 * Draws the walls of the level.
	 * 
	 * @param canvas
	 *            the canvas to draw to
	 */
	private void drawWalls(Canvas canvas, Paint wallPaint) {
		// The wall rectangle is inset 5 px, matching the ends of the grid lines.
		canvas.drawRect(LightRacerConstants.WALL_INSET, LightRacerConstants.WALL_INSET, world.width - LightRacerConstants.WALL_INSET, world.height - LightRacerConstants.WALL_INSET,
				wallPaint);
	}

	/**
	 * Draws the background grid to a given canvas. useBlueGrid = true uses the
	 * blue grid paint, otherwise the default grid paint.
	 * 
	 * @param canvas
	 *            the canvas to draw to
	 * @param useBlueGrid
	 *            the paint scheme to use
	 */
	private void drawGrid(Canvas canvas, boolean useBlueGrid) {
		int curWidth = world.width;
		int curHeight = world.height;

		GameResources gameResources = this.gameResources;

		Paint gridPaint;
		if (useBlueGrid) {
			gridPaint = gameResources.blueBackgroundGridPaint;
		} else {
			gridPaint = gameResources.backgroundGridPaint;
		}
		
		canvas.drawRect(new Rect(0, 0, curWidth, curHeight), gameResources.basePaint);

		final int GRID_SIZE = 20;

		// Shift to the first division on the grid after the corner.
		int startX = GRID_SIZE;
		int startY = GRID_SIZE;

		// Draw the vertical lines.
		for (int x = startX; x < curWidth; x += GRID_SIZE) {
			canvas.drawLine(x, LightRacerConstants.WALL_INSET, x, (curHeight - LightRacerConstants.WALL_INSET), gridPaint);
		}

		// Draw the horizontal lines.
		for (int y = startY; y < curHeight; y += GRID_SIZE) {
			canvas.drawLine(LightRacerConstants.WALL_INSET, y, (curWidth - LightRacerConstants.WALL_INSET), y, gridPaint);
		}
	}

	private void drawPlayerIndicator(Canvas canvas, Player p) {
		if (p == null) {
			return;
		}

		GameResources gameResources = this.gameResources;
		// Player numbers start at 1, and playerIndicators is indexed from 0.
		Bitmap arrowBitmap = gameResources.playerIndicators[p.number - 1];

		int arrowWidth = arrowBitmap.getWidth();
		int arrowHeight = arrowBitmap.getHeight();

		Matrix reusableMatrix = this.reusableMatrix;
		reusableMatrix.reset();

		float cx = arrowWidth / 2;
		float cy = arrowHeight / 2;

		int distanceFromPlayer = LightRacerConstants.PLAYER_INDICATOR_DISTANCE;
		int textDistanceFromPlayer = 43;

		int padX = 0;
		int padY = 0;
		int textPadX = 0;
		int textPadY = 0;
		// 1 = up, 2 = down, 3 = right, 4 = left
		switch (p.curDirection) {
		case LightRacerConstants.NORTH:
			textPadY -= textDistanceFromPlayer;
			padY -= distanceFromPlayer;
			break;
		case LightRacerConstants.SOUTH:
			reusableMatrix.postRotate(180, cx, cy);

			textPadY += textDistanceFromPlayer;
			padY += distanceFromPlayer;
			break;
		case LightRacerConstants.EAST:
			reusableMatrix.postRotate(90, cx, cy);

			textPadX += textDistanceFromPlayer;
			padX += distanceFromPlayer;
			break;
		case LightRacerConstants.WEST:
			reusableMatrix.postRotate(270, cx, cy);

			padX -= distanceFromPlayer;
			textPadX -= textDistanceFromPlayer;
			break;
		}

		int x = p.x;
		int y = p.y;

		reusableMatrix.postTranslate(x - cx + padX, y - cy + padY);
		canvas.drawBitmap(arrowBitmap, reusableMatrix, gameResources.basePaint);

		Paint ppt = gameResources.playerIndicatorTextPaint;
		canvas.drawText(p.indicatorText, x + textPadX, y + textPadY
				+ ppt.descent(), ppt);
	}

	/**
	 * Completely redraws paths for all players and puts them into the dynamic
	 * background bitmap buffer.
	 */
	private void redrawPaths() {
		Player[] players = world.players;
		int numPlayers = players.length;

		// clear the canvas
		Canvas dynamicBgCanvas = bgDynamicCanvas;
		// Starting from the clean background removes all trail pixels. Each full trail is then
		// drawn and its redraw flag cleared.
		dynamicBgCanvas.drawBitmap(bgCleanBitmap, 0, 0,
				gameResources.basePaint);

		// redraw
		for (int i = 0; i < numPlayers; i++) {
			Player p = players[i];

			p.resetTrailRedraw();
			p.drawFullTrail(dynamicBgCanvas);
		}
	}

	private ArrayList<String> calcNewAchievements() {
		return achievementCalculator.calcNewAchievements(context, mode, world,
				difficulty, thisPlayer, lives, lastRoundEndingScore);
	}

	public void setGameOverHandler(GameOverHandler handler) {
		gameOverHandler = handler;
	}

	/**
	 * Cleans up after the game has ended (frees resources for gc).
	 */
	private void cleanUp() {
		Log.d(TAG, "Cleaning Up");

		// The last frame blanks the world area before resources are released.
		Canvas canvas = surfaceHolder.lockCanvas();
		if (canvas != null) {
			canvas.drawRect(0, 0, world.width, world.height,
					gameResources.basePaint);
			surfaceHolder.unlockCanvasAndPost(canvas);
		}

		release();
	}

	/**
	 * Release all objects' resources (sounds, etc) and set them to null.
	 */
	public void release() {
		// nulling out objects to save memory since the whole activity
		// can stop (and be restarted)
		Log.d(TAG, "Releasing Resources");

		if (isRunning) {
			isRunning = false;
		}

		surfaceHolder = null;
		context = null;
		gameOverHandler = null;

		if (levelBuilder != null) {
			levelBuilder.release();
			levelBuilder = null;
		}

		if (world != null) {
			world.release();
			world = null;
		}

		bgCleanBitmap = null;
		bgCleanCanvas = null;

		bgDynamicBitmap = null;
		bgDynamicCanvas = null;

		textBoxBitmap = null;
		textBoxCanvas = null;

		if (gameResources != null) {
			gameResources.release();
		}
		gameResources = null;

		if (sensorMgr != null) {
			sensorMgr.unregisterListener(this);
			sensorMgr = null;
		}

		if (humanInput != null) {
			humanInput.release();
		}
		humanInput = null;

		reusableMatrix = null;

		scoreText = null;
		scoreChars = null;

		fpsText = null;
		fpsChars = null;

		netHost = null;
		netClient = null;

		if (achievementCalculator != null) {
			achievementCalculator.release();
		}

		achievementCalculator = null;

		if (actionSequence != null) {
			actionSequence.release();
		}

		actionSequence = null;

		tickMutex = null;
	}

	/**
	 * Sets whether sound is enabled.
	 * 
	 * @param enabled
	 *            true to enable sound, otherwise false
	 */
	public void setSoundEnabled(boolean enabled) {
		// Only a change does anything. Turning sound on loads it again and restarts player sounds
		// during play.
		if (soundEnabled != enabled) {
			soundEnabled = enabled;

			gameResources.soundManager.setEnabled(soundEnabled);
			if (soundEnabled) {
				gameResources.soundManager.init();
				restartSounds();
			} else {
				gameResources.soundManager.release();
			}
		}
	}

	public void setVibrationEnabled(boolean enabled) {
		gameResources.vibrationManager.setEnabled(enabled);
	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(int sensor, float[] values) {
		int gameState = world.gameState;

		// Samples are also taken during the intro (state 2), so the averages fill before play;
		// turns are requested only in state 3.
		if ((gameState != LightRacerConstants.STATE_STARTING && gameState != LightRacerConstants.STATE_RUNNING)) {
			return;
		}

		float x = values[0];
		float y = values[1];
		float z = values[2];

		RunningAverageFloat sensorWEAngleAvg = this.sensorWEAngleAvg;
		RunningAverageFloat sensorNSAngleAvg = this.sensorNSAngleAvg;

		float angleWE = LightRacerUtil.fastatan2(z, x);
		float angleNS = LightRacerUtil.fastatan2(z, y);

		if (angleWE < 0) {
			angleWE += 6.283f;
		}
		if (angleNS < 0) {
			angleNS += 6.283f;
		}

		sensorWEAngleAvg.addSample(angleWE); // will use this as the current
												// value for comparing against
												// the average
		sensorNSAngleAvg.addSample(angleNS);

		if (sensorWEAngleAvg.isReady) {
			float weAngle = sensorWEAngleAvg.calcAverage();
			float nsAngle = sensorNSAngleAvg.calcAverage();

			if (gameState == LightRacerConstants.STATE_RUNNING) {
				// The direction comes from how far the newest sample lies from the running
				// average, which already includes it. West-east tilt beyond 0.38 rad is checked
				// before north-south tilt beyond 0.16 rad.
				float weDiff = weAngle - angleWE;
				float nsDiff = nsAngle - angleNS;

				float dirThreshWE = LightRacerConstants.TILT_WE_THRESHOLD;
				float dirThreshNS = LightRacerConstants.TILT_NS_THRESHOLD;

				if (weDiff > dirThreshWE) {
					humanInput.setNextDirection(LightRacerConstants.WEST);
				} else if (-weDiff > dirThreshWE) {
					humanInput.setNextDirection(LightRacerConstants.EAST);
				} else if (nsDiff > dirThreshNS) {
					humanInput.setNextDirection(LightRacerConstants.SOUTH);
				} else if (-nsDiff > dirThreshNS) {
					humanInput.setNextDirection(LightRacerConstants.NORTH);
				}
			}
		}
	}
}

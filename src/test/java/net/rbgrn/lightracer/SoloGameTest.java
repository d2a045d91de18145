/*
 * Drives the Solo game end to end under Robolectric, and also checks the Play Solo menu's locked
 * and unlocked buttons. menu() turns a Play Solo button press into the game's intent. play()
 * builds the game activity, seeds its random numbers and runs a test body while holding the game
 * thread's tickMutex. Inside the body, tick() performs one input, update and draw pass on the test
 * thread, then snapshots the frame into the frame field. count() and assertItemsDrawn() read
 * pixels from that snapshot. survive(), crash() and winRound() steer the racer with d-pad keys,
 * using room() to measure free space through the game's own collision check.
 */
package net.rbgrn.lightracer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Play Solo as a user plays it. The game thread really starts, but waits on its tick lock, which
 * the test holds: each tick is the thread's own input, update and draw, run with a chosen clock
 * step, and the frame lands in the view's surface where its pixels are checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = "w320dp-h480dp-mdpi")
public class SoloGameTest {
	/**
	 * count() compares only the red, green and blue channels, so the alpha byte of these constants
	 * never affects a match.
	 */
	private static final int BLUE = 0xff0050ff, TRAIL_LO = 0xff000064, YELLOW = 0xffffff00, GREY_BORDER = 0xff808080;

	/**
	 * These fields are filled by play() and read by the helpers. They are only valid while a body
	 * runs, except threadDied, which play() checks after the thread has been joined.
	 */
	private LightRacerGameActivity activity;
	private LightRacerGameThread thread;
	private LightRacerWorld world;
	private ActivityController<LightRacerGameActivity> controller;
	/**
	 * This is taken from the view's shadow after the activity is visible, so tick() must not run
	 * before play() reaches the body.
	 */
	private ShadowBitmapSurfaceView.BitmapHolder holder;
	/**
	 * Set by the uncaught exception handler installed in play(). It stays null unless the game
	 * thread threw, and play() asserts on it after join.
	 */
	private Throwable threadDied;
	/**
	 * Replaced at the end of every tick(), so pixel assertions always see the most recent pass.
	 */
	private Bitmap frame;

	/**
	 * A Runnable that may throw checked exceptions, so test bodies can call tick() and the
	 * reflection helpers directly.
	 */
	interface Body {
		void run() throws Exception;
	}

	// ---------------------------------------------------------------- whole games

	@Test
	public void firstRunDialogsThenEasyLevel1IsWonWhenTheAiCrashesAndLevel2Starts() throws Exception {
		// firstRun is true here, so play() leaves the preferences alone and the input-mode and
		// how-to dialogs appear before any play.
		play(menu(R.id.easy_button), true, () -> {
			Dialog input = ShadowDialog.getLatestDialog();
			assertTrue(input instanceof InputModeDialog);
			input.findViewById(R.id.tap_button).performClick();
			idle();
			Dialog howTo = ShadowDialog.getLatestDialog();
			assertTrue(howTo instanceof HowToPlayDialog);
			assertEquals(activity.getString(R.string.how_to_play_tap_text),
					((TextView) howTo.findViewById(R.id.how_to_play_short_text)).getText().toString());
			// The game thread is not started until the how-to dialog is dismissed, even though the
			// activity is already resumed.
			assertFalse(thread.isAlive());
			howTo.findViewById(R.id.ok_button).performClick();
			idle();
			assertTrue(thread.isAlive());

			introToPlay();
			assertEquals(1, world.level);
			assertTrue("racer drawn", count(BLUE) > 20);
			assertTrue("AI racer drawn", count(YELLOW) > 20);
			winRound();
			Player ai = world.players[1];
			assertFalse(ai.isAlive);
			assertNotEquals(0, ai.collisionType);
			assertEquals(1, world.winningPlayerNumber);
			// Advancing the clock once lets the result box be drawn over the finished round.
			tick(50);
			assertTrue("result box", count(GREY_BORDER) > 50);
			// Time is stepped until the world reaches state 6, by which point the level has
			// advanced to 2. Play then resumes at state 3 on the new level.
			runUntil(100, () -> world.gameState == 6);
			assertEquals(2, world.level);
			runUntil(100, () -> world.gameState == 3);
			assertTrue(count(BLUE) > 20);
			assertTrue("level 2's power line", count(0xff5070a0) > 1000);
		});
	}

	@Test
	public void cancellingTheFirstRunInputModeDialogLeavesTheGame() throws Exception {
		play(menu(R.id.easy_button), true, () -> {
			// Cancelling the input-mode dialog without choosing a mode finishes the activity. The
			// thread never starts, and no touch-mode preference is saved.
			ShadowDialog.getLatestDialog().cancel();
			idle();
			assertTrue(activity.isFinishing());
			assertFalse(thread.isAlive());
			assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("pref_touch_input_mode"));
		});
	}

	@Test
	public void winningLevel10PlaysTheEndingAndTheEndScreenOffersTheUpgrade() throws Exception {
		// play() returns the activity started next, which here must be the end screen. Its extras
		// are then used to build that screen.
		Intent end = play(menu(R.id.easy_button), false, () -> {
			introToPlay();
			winRound();
			world.level = 10;         // levels 2 to 9 skipped: the round just won counts as level 10's
			// With level set to 10, the win goes through state 8 (achievements), then state 10,
			// whose frames must show over 100 pixels in the red-to-yellow range.
			runUntil(100, () -> world.gameState == 8);   // the achievements just earned
			tick(100);
			assertTrue(String.valueOf(field(thread, "curText").get(thread))
					.contains(activity.getString(R.string.achievement_lightracing_permit)));
			runUntil(100, () -> world.gameState == 10);
			runUntil(100, () -> world.mapObjects != null         // the big explosion's frames
					&& count(0xffff0f00, 0xfffff000) > 100);
			runUntil(100, () -> activity.isFinishing());
		});
		assertEquals(EndGameActivity.class.getName(), end.getComponent().getClassName());
		EndGameActivity endGame = Robolectric.buildActivity(EndGameActivity.class, end).setup().get();
		assertEquals("Easy", text(endGame, R.id.difficulty_completed));
		// No life was lost during the one round played, so all three lives remain.
		assertEquals("3", text(endGame, R.id.lives_remaining));
		assertEquals(Integer.toString(end.getIntExtra("Score", -1)), text(endGame, R.id.final_score));
		assertTrue(end.getIntExtra("Score", 0) > 0);

		endGame.findViewById(R.id.submit_score_button).performClick();
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(endGame.getString(R.string.upgrade_needed), shadowOf(upgrade).getTitle().toString());
		upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(endGame).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("market://"));

		endGame.findViewById(R.id.back_to_menu_button).performClick();
		assertTrue(endGame.isFinishing());
	}

	@Test
	public void losingEveryLifeShowsGameOverAndReturnsToTheSoloMenu() throws Exception {
		Intent next = play(menu(R.id.easy_button), false, () -> {
			// Each pass plays one life: wait for play, drive into the nearest obstacle, then wait
			// for state 7 (another life) or 9 (game over). After three passes the game must be
			// over.
			for (int life = 3; life > 0; life--) {
				introToPlay();
				crash();
				runUntil(100, () -> world.gameState == 7 || world.gameState == 9);
			}
			assertEquals(9, world.gameState);
			assertTrue("game over box", count(GREY_BORDER) > 50);
			runUntil(100, () -> activity.isFinishing());
			controller.pause().stop().destroy();             // the thread, done, cleans up alone
		});
		// Game over finishes the activity without starting another screen.
		assertNull("no end screen", next);
	}

	@Test
	public void speedTrialRunsWithItemsAndTheDecimator() throws Exception {
		play(menu(R.id.speed_trials_button), false, () -> {
			assertEquals(LightRacerGameActivity.MODE_SPEED_TRIAL, activity.getIntent().getStringExtra("Mode"));
			introToPlay();
			assertEquals(2, world.players.length);
			// Play continues until items exist and the decimator is inside the area the assertions
			// sample, 30 pixels clear of the left, right and top edges, so it is fully drawn.
			survive(() -> world.items.length > 0 && world.decimator != null
					&& world.decimator.x > 30 && world.decimator.x < 290 && world.decimator.y > 30);
			assertItemsDrawn();
			assertTrue("decimator drawn", count(0xffff00ff) > 50);
		});
	}

	@Test
	public void classicVs1CpuFollowsTheSettingsAndHasInfiniteLives() throws Exception {
		// These preferences are written before play(), so the classic game reads them when it sets
		// up. Decimator on, items off.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_classic_mode_decimator", true).putBoolean("pref_classic_mode_items", false).commit();
		play(menu(R.id.vs_1_cpu_button), false, () -> {
			introToPlay();
			survive(() -> world.decimator != null && world.decimator.x > 30 && world.decimator.x < 290
					&& world.decimator.y > 30);
			assertTrue("decimator drawn", count(0xffff00ff) > 50);
			assertEquals("no items, as set", 0, world.items.length);
			// In this mode world.level holds the current speed. After a crash the same value must
			// come back at state 7.
			int speed = world.level;
			crash();
			runUntil(100, () -> world.gameState == 7);       // the speed is replayed, never game over
			assertEquals(speed, world.level);
		});
	}

	@Test
	public void tapSwipeAndDpadTurnTheRacer() throws Exception {
		play(menu(R.id.easy_button), false, () -> {
			introToPlay();
			// The heading is right on level 1, so a tap above the racer turns it up, to direction
			// 1.
			Player me = thread.thisPlayer;                     // heading right on level 1
			touch(MotionEvent.ACTION_DOWN, me.x, me.y - 100);  // a tap above the racer
			tick(500);
			assertEquals(1, me.curDirection);
			// The count boxes are in frame coordinates, which sit 30 pixels below world
			// coordinates. For example, y+42 to y+68 covers world rows y+12 to y+38, just behind a
			// racer now heading up.
			assertTrue("trail below", count(TRAIL_LO, BLUE, me.x - 1, me.y + 42, me.x + 2, me.y + 68) > 20);
			key(KeyEvent.KEYCODE_DPAD_LEFT);
			tick(500);
			// A left d-pad press while heading up gives direction 4. The trail box that follows
			// spans world rows y-1 to y+2, to the right of the racer.
			assertEquals(4, me.curDirection);
			assertTrue("trail right", count(TRAIL_LO, BLUE, me.x + 12, me.y + 29, me.x + 38, me.y + 32) > 20);

			assertTrue(shadowOf(activity).clickMenuItem(2));  // settings: swipe steering
			// The touch mode is switched while paused, then the activity is resumed. The game
			// comes back paused and waits for a touch before it moves again.
			controller.pause();
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putInt(activity.getString(R.string.key_pref_touch_input_mode), 1).commit();
			controller.resume();
			tick(50);
			assertTrue(thread.getIsPaused());
			touch(MotionEvent.ACTION_DOWN, 100, 300);          // a touch resumes
			tick(50);
			assertFalse(thread.getIsPaused());
			touch(MotionEvent.ACTION_DOWN, 100, 300);
			// A 20-pixel upward drag after the down event is read as a swipe and turns the racer
			// up.
			touch(MotionEvent.ACTION_MOVE, 100, 280);          // a short drag up
			tick(50);
			assertEquals(1, me.curDirection);
		});
	}

	@Test
	public void menuKeyPausesResumeResumesAndBackAsksToQuit() throws Exception {
		play(menu(R.id.easy_button), false, () -> {
			introToPlay();
			key(KeyEvent.KEYCODE_MENU);
			tick(50);
			assertTrue(thread.getIsPaused());
			int x = thread.thisPlayer.x;
			tick(500);
			// Half a second of paused ticks must not move the racer.
			assertEquals(x, thread.thisPlayer.x);
			assertEquals("paused screen hides the game", 0, count(BLUE));
			assertTrue("pause box", count(GREY_BORDER) > 50);

			// Menu item 1 resumes the game. The next tick must then move the racer and draw it
			// again.
			assertTrue(shadowOf(activity).clickMenuItem(1));
			tick(100);
			assertFalse(thread.getIsPaused());
			assertTrue(thread.thisPlayer.x > x);
			assertTrue(count(BLUE) > 20);

			// Back opens the quit dialog. "No" keeps the game running, and "yes" finishes the
			// activity and stops the thread's run flag.
			key(KeyEvent.KEYCODE_BACK);
			Dialog quit = ShadowDialog.getLatestDialog();
			assertTrue(quit instanceof QuitGameDialog);
			quit.findViewById(R.id.no_button).performClick();
			idle();
			assertFalse(activity.isFinishing());
			key(KeyEvent.KEYCODE_BACK);
			ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
			idle();
			assertTrue(activity.isFinishing());
			assertFalse(thread.getIsRunning());
		});
	}

	@Test
	public void mediumHardAndTwoCpusStayLockedUntilBought() throws Exception {
		// Giving these listings ids makes the menu treat the Medium, Hard and vs-2-CPU buttons as
		// locked. Each press starts nothing until purchases succeed.
		SwarmConf.storeListingMediumHardAIIsEnabled = new com.swarmconnect.SwarmStoreListing();
		SwarmConf.storeListingMediumHardAIIsEnabled.id = 260;
		SwarmConf.storeListingVs2CPUIsEnabled = new com.swarmconnect.SwarmStoreListing();
		SwarmConf.storeListingVs2CPUIsEnabled.id = 259;
		assertNull(menu(R.id.medium_button));
		assertNull(menu(R.id.hard_button));
		assertNull(menu(R.id.vs_2_cpu_button));
		// While item 256 is not owned, the Easy game is started without the extra life.
		assertFalse(menu(R.id.easy_button).getBooleanExtra("ExtraLife", true));
		com.swarmconnect.Swarm.setPurchasesSucceed(true);
		try {
			Intent hard = menu(R.id.hard_button);
			assertEquals("Hard", hard.getStringExtra("Difficulty"));
			Intent two = menu(R.id.vs_2_cpu_button);
			assertEquals(2, two.getIntExtra("CpuPlayers", 0));
			com.swarmconnect.Swarm.setItemOwned(256, true);
			SwarmConf.userInventory = new com.swarmconnect.SwarmUserInventory();
			assertTrue(menu(R.id.easy_button).getBooleanExtra("ExtraLife", false));
		} finally {
			com.swarmconnect.Swarm.reset();
			SwarmConf.userInventory = null;
			SwarmConf.storeListingMediumHardAIIsEnabled = SwarmConf.storeListingVs2CPUIsEnabled = null;
		}
	}

	// ---------------------------------------------------------------- driving

	/** Opens Play Solo, presses a button and gives the game it starts (null if none). */
	private Intent menu(int buttonId) {
		// The click handler may post work to the main looper, so the looper is idled before
		// reading the started intent. A locked button gives null.
		PlaySoloActivity solo = Robolectric.buildActivity(PlaySoloActivity.class).setup().get();
		solo.findViewById(buttonId).performClick();
		idle();
		return shadowOf(solo).getNextStartedActivity();
	}

	/**
	 * Starts the game from its intent and runs the body holding the thread's tick lock; returns
	 * the next screen the game started, if any.
	 */
	private Intent play(Intent intent, boolean firstRun, Body body) throws Exception {
		// For a returning player the input mode is preset to 0 and the how-to screen is turned
		// off, so no first-run dialog blocks play.
		if (!firstRun) {
			PreferenceManager.getDefaultSharedPreferences(
					org.robolectric.RuntimeEnvironment.getApplication()).edit()
					.putInt("pref_touch_input_mode", 0).putBoolean("pref_show_how_to_play", false).commit();
		}
		// Only create() runs here, so the thread, world and random seeds can be prepared before
		// the activity starts the thread.
		ActivityController<LightRacerGameActivity> c = controller =
				Robolectric.buildActivity(LightRacerGameActivity.class, intent).create();
		activity = c.get();
		LightRacerView view = (LightRacerView) activity.findViewById(R.id.lightracer);
		thread = view.getThread();
		// The handler must be set before start(). An exception on the game thread is recorded in
		// threadDied instead of being lost.
		thread.setUncaughtExceptionHandler((t, e) -> threadDied = e);
		world = (LightRacerWorld) field(thread, "world").get(thread);
		// same moves every run: the shared and the easy AI's random numbers are seeded
		LightRacerWorld.RNG.setSeed(7);
		Field aiRng = net.rbgrn.lightracer.ai.EasyAI.class.getDeclaredField("RNG");
		aiRng.setAccessible(true);
		((Random) aiRng.get(null)).setSeed(7);
		// The lock is held from before the thread starts until the body ends. The thread therefore
		// blocks at its first tick, and only tick() advances the game.
		synchronized (field(thread, "tickMutex").get(thread)) {
			c.start().resume().visible();
			idle();
			holder = ((ShadowBitmapSurfaceView) Shadow.extract(view)).getBitmapHolder();
			body.run();
			// Pausing and clearing the running flag before the lock is released lets the thread
			// fall out of its loop. join() then has up to 5 seconds to see it end.
			thread.doPause();
			thread.setRunning(false);
		}
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertNull("game thread ended cleanly", threadDied);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * One pass of the thread's loop with the clock moved on by ms: its input, update and draw, and
	 * a pause asked for during it.
	 */
	private void tick(int ms) throws Exception {
		// The wait ends when the thread is blocked on the lock, not yet started, or finished. It
		// gives up after 5 seconds of real time, so no pass runs while the thread is still busy.
		long until = System.currentTimeMillis() + 5000;
		while (thread.getState() != Thread.State.BLOCKED && thread.getState() != Thread.State.NEW
				&& thread.getState() != Thread.State.TERMINATED) {
			assertTrue("thread waits on its tick lock", System.currentTimeMillis() < until);
			Thread.sleep(1);
		}
		call("processInput");
		if (world.players != null) {
			for (Player p : world.players) {
				// Clearing each player's lastAiUpdate makes the AI decide on every tick, whatever
				// ms is.
				field(p, "lastAiUpdate").setLong(p, 0);     // the AI thinks on every tick
			}
		}
		// Setting the last tick ms milliseconds in the past makes update() see exactly that much
		// elapsed time. For example, tick(100) advances the world by 100 ms.
		world.lastTickMs = System.nanoTime() / 1000000 - ms;
		Canvas c = holder.lockCanvas();
		try {
			// update() returning false means nothing new to draw. A paused game is still drawn,
			// through drawPaused.
			if ((Boolean) call("update")) {
				thread.doDraw(c);
			} else if (thread.getIsPaused()) {
				thread.drawPaused(c);
			}
		} finally {
			holder.unlockCanvasAndPost(c);
		}
		// A pause requested during the pass is applied only after the frame has been posted, with
		// the flag cleared first so it happens once.
		Field pause = field(thread, "pauseAfterTick");
		if (pause.getBoolean(thread)) {
			pause.setBoolean(thread, false);
			thread.doPause();
		}
		frame = holder.snapshot();
	}

	private void runUntil(int ms, BooleanSupplier done) throws Exception {
		// This allows at most 400 ticks. For example, at 250 ms each that is 100 seconds of game
		// time before the assertion fails.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			tick(ms);
		}
		assertTrue("reached in time", done.getAsBoolean());
	}

	private void introToPlay() throws Exception {
		runUntil(250, () -> world.gameState == 3);
		// One short tick after reaching state 3 makes the frame show the game in play, not the
		// intro.
		tick(20);
	}

	/** The AI drives into its end while the racer turns up and keeps clear of the walls. */
	private void winRound() throws Exception {
		// Turning up takes the racer off its starting line. survive() then steers until the round
		// leaves state 3.
		key(KeyEvent.KEYCODE_DPAD_UP);
		survive(() -> world.gameState != 3);
		assertTrue(thread.thisPlayer.isAlive);
	}

	/** Steers (d-pad) away from what is ahead until done; the racer must live through it. */
	private void survive(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Player me = thread.thisPlayer;
			assertTrue("racer alive", me.isAlive);
			// Turns happen only when under 30 pixels remain ahead. A vertical heading (1 or 2)
			// chooses between right (3) and left (4), and a horizontal heading chooses between up
			// (1) and down (2). For example, heading up with room 20, right 120 and left 60
			// presses DPAD_RIGHT.
			if (room(me, me.curDirection) < 30) {
				int a = me.curDirection < 3 ? 3 : 1;
				key(KEYS[room(me, a) >= room(me, a + 1) ? a : a + 1]);
			}
			tick(100);
		}
		assertTrue("reached in time", done.getAsBoolean());
	}

	/**
	 * Indexed by direction number, 1 up, 2 down, 3 right and 4 left, matching how room() moves x
	 * and y. Index 0 is unused.
	 */
	private static final int[] KEYS = { 0, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
			KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT };

	/** Free pixels ahead of the racer in a direction, as the game's collisions see them. */
	private int room(Player p, int dir) {
		// The probe grows by 10 pixels until the collision check reports a hit, stopping at 300.
		// The result is the first distance that hits, or 300. For example, a wall 45 pixels ahead
		// passes 10 to 40 and returns 50.
		int d = 10;
		while (d < 300 && Collisions.checkCollision(p.x, p.y, p.x + (dir == 3 ? d : dir == 4 ? -d : 0),
				p.y + (dir == 2 ? d : dir == 1 ? -d : 0), false, world) == 0) {
			d += 10;
		}
		return d;
	}

	/** Each item shows its sprite: arrows green, bolt cyan, black orb grey. */
	private void assertItemsDrawn() {
		for (net.rbgrn.lightracer.items.LightRacerItem it : world.items) {
			// Each item is sampled at its position plus 30 rows, the info bar offset. The pixel
			// passes if green is 255 with red at most 0x80 and blue equal to red or 255, or if it
			// is a grey between 0x20 and 0x78.
			int p = frame.getPixel(it.x, it.y + 30), r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
			assertTrue("item drawn", g == 255 && r <= 0x80 && (b == r || b == 255)
					|| r == g && g == b && r >= 0x20 && r <= 0x78);
		}
	}

	/** Turns the racer at what is nearest and drives into it. */
	private void crash() throws Exception {
		Player me = thread.thisPlayer;
		// back is the reverse of the current heading (1↔2, 3↔4), which is never chosen. Because
		// the comparison is strict, a tie keeps the current heading.
		int worst = me.curDirection, back = worst % 2 == 1 ? worst + 1 : worst - 1;
		for (int d = 1; d <= 4; d++) {
			if (d != back && room(me, d) < room(me, worst)) {
				worst = d;
			}
		}
		key(KEYS[worst]);
		runUntil(100, () -> !thread.thisPlayer.isAlive);
	}

	private void key(int code) {
		// Down and up are sent through the decor view, so the activity's key handling sees a full
		// press. Idling then runs anything it posted.
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	private void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// The coordinates are converted from world to screen before dispatch.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y + 30, 0);  // world y sits below the info bar
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	// ---------------------------------------------------------------- pixels and plumbing

	/** Pixels of the last frame that have this colour (or lie between two colours channel-wise). */
	private int count(int color) {
		return count(color, 0, 0, frame.getWidth(), frame.getHeight());
	}

	private int count(int color, int x1, int y1, int x2, int y2) {
		return count(color, color, x1, y1, x2, y2);
	}

	private int count(int lo, int hi) {
		return count(lo, hi, 0, 0, frame.getWidth(), frame.getHeight());
	}

	/**
	 * x2 and y2 are exclusive, and the bounds are clipped to the frame. Each RGB channel must lie
	 * between the two colours' channel values, in either order. For example, TRAIL_LO to BLUE
	 * accepts red 0, green 0 to 0x50 and blue 0x64 to 0xff.
	 */
	private int count(int lo, int hi, int x1, int y1, int x2, int y2) {
		int n = 0;
		for (int y = Math.max(0, y1); y < Math.min(y2, frame.getHeight()); y++) {
			for (int x = Math.max(0, x1); x < Math.min(x2, frame.getWidth()); x++) {
				int p = frame.getPixel(x, y);
				boolean in = true;
				for (int s = 0; s < 24; s += 8) {
					int v = (p >> s) & 255;
					in &= v >= Math.min((lo >> s) & 255, (hi >> s) & 255) && v <= Math.max((lo >> s) & 255, (hi >> s) & 255);
				}
				n += in ? 1 : 0;
			}
		}
		return n;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private Object call(String method) throws Exception {
		// Private no-argument methods of the game thread are looked up and invoked by name. tick()
		// uses this for processInput and update.
		Method m = LightRacerGameThread.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(thread);
	}

	private static Field field(Object o, String name) throws Exception {
		// Only the object's own class is searched, so inherited fields are not found.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * This runs every task queued on the main looper at the current time, without advancing the
	 * clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

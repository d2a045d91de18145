/*
 * Turns an ended level, or an ended network match, into the achievements it newly earns. Both
 * public methods get the preferences through getPrefs and run each rule through award. award
 * stages a true flag and collects the title only when the stored flag is still false. The editor
 * is committed once at the end, and only if something was added. The preferences object is cached
 * across calls until release() drops it, which is why every call still passes a Context to rebuild
 * it.
 */
package net.rbgrn.lightracer;

import java.util.ArrayList;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Works out which achievements a level end or a multiplayer match end has newly earned. Each one
 * is kept as a boolean under its PREF_ACHIEVEMENT_* key in the SPAchievements preferences and is
 * earned only once. The rules are the ones stated in the achievement_*_about strings.
 */
public class AchievementsCalculator implements LightRacerConstants {

	// speed trial levels to beat
	private static final int HOLDOUT_SPEED = MINIMUM_LEADERBOARD_SPEED_TRIAL_LEVEL;
	/**
	 * Thresholds are compared to world.level with >=, so one level can earn several at once. For
	 * example, level 35 earns True Patience and Speeding Bullet, but not Time Traveler.
	 */
	private static final int TRUE_PATIENCE_SPEED = 20;
	private static final int SPEEDING_BULLET_SPEED = 30;
	private static final int TIME_TRAVELER_SPEED = 40;
	private static final int IN_THE_WRISTS_SPEED = MAX_SPEEDS;

	/**
	 * All item, invincibility, point and match thresholds below are inclusive.
	 */
	private static final int COLLECTOR_ITEMS = 10;
	private static final int BORIS_INVINCIBILITIES = 3;
	private static final int L337_LEVEL_POINTS = 1337;
	private static final int COMPETITOR_MATCHES = 10;

	/**
	 * The SPAchievements preferences, looked up on first use and kept until release().
	 */
	private SharedPreferences prefs;

	/**
	 * Called by the game thread at the end of each solo or speed trial level, after the result has
	 * taken a life for a loss.
	 * 
	 * @param mode MODE_SOLO or MODE_SPEED_TRIAL
	 * @param world the world of the level just ended (level and winning player)
	 * @param difficulty DIFFICULTY_EASY, _MEDIUM or _HARD
	 * @param player the local player
	 * @param lives lives left, -1 for infinite
	 * @param lastRoundEndingScore the player's score when the level began
	 * @return the titles of the achievements earned now, empty if none
	 */
	public ArrayList<String> calcNewAchievements(Context context, int mode, LightRacerWorld world,
			int difficulty, Player player, int lives, int lastRoundEndingScore) {
		// This local shadows the cached field, and every check below reads from it.
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		ArrayList<String> newAchievements = new ArrayList<String>();
		// A level counts as won only when player number 1 wins, so the local player is taken to be
		// number 1 here.
		boolean won = world.winningPlayerNumber == 1;

		// The campaign awards need a win at the last solo level or past it. Each difficulty awards
		// its own achievement.
		if (mode == MODE_SOLO && won && world.level >= MAX_SOLO_LEVELS) {
			// campaign complete
			if (difficulty == DIFFICULTY_EASY) {
				award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_LIGHTRACING_PERMIT,
						R.string.achievement_lightracing_permit);
			} else if (difficulty == DIFFICULTY_MEDIUM) {
				award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_LIGHTRACING_LICENSE,
						R.string.achievement_lightracing_license);
			} else if (difficulty == DIFFICULTY_HARD) {
				award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_LIGHTRACING_TROPHY,
						R.string.achievement_lightracing_trophy);
			}
			// Infinite lives (-1) never meet this threshold, so only a finish that keeps at least
			// DEFAULT_LIVES lives qualifies.
			if (lives >= DEFAULT_LIVES) {
				award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_LIFERACER,
						R.string.achievement_liferacer);
			}
		}

		// speed trials count only with limited lives (classic games have infinite lives)
		if (mode == MODE_SPEED_TRIAL && won && lives != -1) {
			// In speed trials the level number is the speed.
			int speed = world.level;
			if (speed >= HOLDOUT_SPEED) {
				award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_HOLDOUT,
						R.string.achievement_holdout);
			}
			if (speed >= TRUE_PATIENCE_SPEED) {
				award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_TRUE_PATIENCE,
						R.string.achievement_true_patience);
			}
			if (speed >= SPEEDING_BULLET_SPEED) {
				award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_SPEEDING_BULLET,
						R.string.achievement_speeding_bullet);
			}
			if (speed >= TIME_TRAVELER_SPEED) {
				award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_TIME_TRAVELER,
						R.string.achievement_time_traveler);
			}
			if (speed >= IN_THE_WRISTS_SPEED) {
				award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_IN_THE_WRISTS,
						R.string.achievement_in_the_wrists);
			}
		}

		// This check and the checks below run in both modes and whether the level was won or lost.
		if (player.collisionType == Collisions.NPC_COLLISION) {
			award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_DECIMATED,
					R.string.achievement_decimated);
		}
		if (player.itemPickupCount >= COLLECTOR_ITEMS) {
			award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_COLLECTOR,
					R.string.achievement_collector);
		}
		if (player.invincibilityCount >= BORIS_INVINCIBILITIES) {
			award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_BORIS_GRISHENKO,
					R.string.achievement_boris);
		}
		// The gain is measured for this level only. For example, starting the level at 500 and
		// ending at 1900 gains 1400, which is at least 1337, so it earns the achievement.
		if (player.score - lastRoundEndingScore >= L337_LEVEL_POINTS) {
			award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_1337RACER,
					R.string.achievement_1337racer);
		}

		// Puts happen only inside award, so skipping the commit when nothing is new loses nothing.
		if (newAchievements.size() > 0) {
			editor.commit();
		}
		return newAchievements;
	}

	/**
	 * Called by the game activity when a network match is over, after it has counted the match
	 * under PREF_ACHIEVEMENT_MP_MATCH_COUNT.
	 * 
	 * @param winner the winning player number, 0 for a tie
	 * @param playerNumber the local player's number
	 * @return the titles of the achievements earned now, empty if none
	 */
	public ArrayList<String> calcNewMPMatchEndAchievements(Context context, int winner, int playerNumber) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		ArrayList<String> newAchievements = new ArrayList<String>();

		// The count is read as stored, so the caller must already have committed this match's
		// increment.
		if (prefs.getInt(PREF_ACHIEVEMENT_MP_MATCH_COUNT, 0) >= COMPETITOR_MATCHES) {
			award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_COMPETITOR,
					R.string.achievement_competitor);
		}
		// A tie has winner 0; the first test keeps a playerNumber of 0 from matching a tie.
		if (winner != 0 && winner == playerNumber) {
			award(context, prefs, editor, newAchievements, PREF_ACHIEVEMENT_CHAMPION,
					R.string.achievement_champion);
		}

		if (newAchievements.size() > 0) {
			editor.commit();
		}
		return newAchievements;
	}

	/**
	 * Drops the preferences reference; the game thread calls this when it cleans up.
	 */
	public void release() {
		// After this, the next calc call fetches the preferences again from its Context.
		prefs = null;
	}

	private SharedPreferences getPrefs(Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(SHARED_PREFERENCES_ACHIEVEMENTS, Context.MODE_PRIVATE);
		}
		return prefs;
	}

	/**
	 * Marks the achievement earned and adds its title, unless it was earned before.
	 */
	private void award(Context context, SharedPreferences prefs, SharedPreferences.Editor editor,
			ArrayList<String> newAchievements, String key, int titleId) {
		// The check reads the stored value, not the editor's staged puts. Each key is awarded at
		// most once per call, so that never double-counts.
		if (!prefs.getBoolean(key, false)) {
			editor.putBoolean(key, true);
			newAchievements.add(context.getString(titleId));
		}
	}
}

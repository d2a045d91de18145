/*
 * Checks the achievement rules and the Achievements screen. levelEnd() builds a world and player
 * one from plain numbers and asks AchievementsCalculator which achievements a level end newly
 * earns. Earned ones persist in the SPAchievements preferences, so a second identical call returns
 * nothing, and the screen reached through Statistics colours labels from that same store. The
 * match-end tests seed the stored match count directly before each call.
 */
package net.rbgrn.lightracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Achievements: level-end and match-end rules, the screen reached through Statistics, clearing. */
@RunWith(RobolectricTestRunner.class)
public class StatsAchievementsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AchievementsCalculator calc = new AchievementsCalculator();

    /** The level end as the game thread reports it: mode, level, winner, player values. */
    private List<String> levelEnd(int mode, int level, int winner, int difficulty, int lives,
            int startScore, int score, int items, int invincibilities, int collision) {
        LightRacerWorld world = new LightRacerWorld();
        world.level = level;
        world.winningPlayerNumber = winner;
        // Player 1 is the racer evaluated, and winner 1 means that player won the level. lives -1
        // is used for classic mode, with infinite lives.
        Player p = new Player(1);
        p.score = score;
        p.itemPickupCount = items;
        p.invincibilityCount = invincibilities;
        p.collisionType = (byte) collision;
        return calc.calcNewAchievements(ctx, mode, world, difficulty, p, lives, startScore);
    }

    private String s(int id) {
        return ctx.getString(id);
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("SPAchievements", Context.MODE_PRIVATE);
    }

    private Activity openAchievementsThroughStatistics() {
        // This reuses the leaderboard test's route through the main menu and Statistics dialog, so
        // the screen is opened as a user reaches it.
        return StatsLeaderboardTest.throughStatistics(R.id.achievements_button, AchievementsActivity.class);
    }

    private int colorOf(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void campaignEndEarnsPermitShownEarnedInAchievementsScreen() {
        // Finishing level 10 on Easy (difficulty 0) with 3 lives earns the permit, and the full
        // lives also earn liferacer, in that order.
        assertEquals(Arrays.asList(s(R.string.achievement_lightracing_permit), s(R.string.achievement_liferacer)),
                levelEnd(0, 10, 1, 0, 3, 0, 900, 0, 0, 0));
        Activity a = openAchievementsThroughStatistics();
        int enabled = ctx.getResources().getColor(R.color.achievement_enabled);
        int disabled = ctx.getResources().getColor(R.color.achievement_disabled);
        assertEquals(enabled, colorOf(a, R.id.achievement_permit_label));
        assertEquals(disabled, colorOf(a, R.id.achievement_license_label));
        // A hidden achievement that has not been earned shows the hidden text in place of its
        // name.
        assertEquals(s(R.string.achievement_hidden),
                ((TextView) a.findViewById(R.id.achievement_boris_label)).getText().toString());
    }

    @Test
    public void campaignRules() {
        // level 9 won, lost level 10, Medium done with 1 life left, Hard done with 3
        assertEquals(Collections.emptyList(), levelEnd(0, 9, 1, 1, 3, 0, 900, 0, 0, 0));
        assertEquals(Collections.emptyList(), levelEnd(0, 10, 2, 1, 2, 0, 900, 0, 0, 0));
        assertEquals(Arrays.asList(s(R.string.achievement_lightracing_license)),
                levelEnd(0, 10, 1, 1, 1, 0, 900, 0, 0, 0));
        assertEquals(Arrays.asList(s(R.string.achievement_lightracing_trophy), s(R.string.achievement_liferacer)),
                levelEnd(0, 10, 1, 2, 3, 0, 900, 0, 0, 0));
        // earned once
        assertEquals(Collections.emptyList(), levelEnd(0, 10, 1, 2, 3, 0, 900, 0, 0, 0));
        assertTrue(prefs().getBoolean(LightRacerConstants.PREF_ACHIEVEMENT_LIGHTRACING_TROPHY, false));
    }

    @Test
    public void speedTrialAndPlayerRules() {
        // classic (infinite lives) and a lost speed give no speed achievement
        assertEquals(Collections.emptyList(), levelEnd(1, 60, 1, 0, -1, 0, 900, 0, 0, 0));
        assertEquals(Collections.emptyList(), levelEnd(1, 30, 2, 0, 2, 0, 900, 0, 0, 0));
        assertEquals(Arrays.asList(s(R.string.achievement_holdout), s(R.string.achievement_true_patience)),
                levelEnd(1, 20, 1, 0, 3, 0, 900, 0, 0, 0));
        assertEquals(Arrays.asList(s(R.string.achievement_speeding_bullet), s(R.string.achievement_time_traveler),
                s(R.string.achievement_in_the_wrists)), levelEnd(1, 60, 1, 0, 1, 0, 900, 0, 0, 0));
        // per level: 1336 points, 9 items, 2 invincibilities, a trail crash earn nothing
        assertEquals(Collections.emptyList(), levelEnd(0, 3, 2, 0, 2, 5000, 6336, 9, 2, Collisions.TRAIL_COLLISION));
        assertEquals(Arrays.asList(s(R.string.achievement_decimated), s(R.string.achievement_collector),
                s(R.string.achievement_boris), s(R.string.achievement_1337racer)),
                levelEnd(0, 3, 2, 0, 2, 5000, 6337, 10, 3, Collisions.NPC_COLLISION));
    }

    @Test
    public void matchEndRulesForLostAndWonMatches() {
        // The stored match count is set directly, so the tenth-match rule can be checked without
        // playing.
        prefs().edit().putInt(LightRacerConstants.PREF_ACHIEVEMENT_MP_MATCH_COUNT, 9).commit();
        // a lost match and a tie: nothing before the 10th match
        assertEquals(Collections.emptyList(), calc.calcNewMPMatchEndAchievements(ctx, 2, 1));
        assertEquals(Collections.emptyList(), calc.calcNewMPMatchEndAchievements(ctx, 0, 0));
        prefs().edit().putInt(LightRacerConstants.PREF_ACHIEVEMENT_MP_MATCH_COUNT, 10).commit();
        // With the count at 10, one call earns competitor and another earns champion. Repeating
        // the champion call returns nothing because it is already stored.
        assertEquals(Arrays.asList(s(R.string.achievement_competitor)), calc.calcNewMPMatchEndAchievements(ctx, 1, 3));
        assertEquals(Arrays.asList(s(R.string.achievement_champion)), calc.calcNewMPMatchEndAchievements(ctx, 3, 3));
        assertEquals(Collections.emptyList(), calc.calcNewMPMatchEndAchievements(ctx, 3, 3));
    }

    @Test
    public void clearAsksAndOnlyYesClears() {
        // Three invincibilities on this level end also earn boris, so the hidden label shows as
        // enabled until it is cleared.
        levelEnd(0, 10, 1, 0, 3, 0, 900, 0, 3, 0);
        Activity a = openAchievementsThroughStatistics();
        int enabled = ctx.getResources().getColor(R.color.achievement_enabled);
        assertEquals(enabled, colorOf(a, R.id.achievement_boris_label));

        shadowOf(a).clickMenuItem(1);
        // "No" leaves every stored achievement in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.no_button).performClick();
        assertTrue(prefs().getBoolean(LightRacerConstants.PREF_ACHIEVEMENT_LIGHTRACING_PERMIT, false));
        assertEquals(enabled, colorOf(a, R.id.achievement_permit_label));

        shadowOf(a).clickMenuItem(1);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.clear_achievements_dialog_assurance),
                ((TextView) ask.findViewById(R.id.clear_achievements_dialog_assurance)).getText().toString());
        ask.findViewById(R.id.yes_button).performClick();
        // "Yes" empties the whole achievements preference file, and the open screen redraws at
        // once: the permit turns disabled and boris hides again.
        assertTrue(prefs().getAll().isEmpty());
        int disabled = ctx.getResources().getColor(R.color.achievement_disabled);
        assertEquals(disabled, colorOf(a, R.id.achievement_permit_label));
        assertEquals(s(R.string.achievement_hidden),
                ((TextView) a.findViewById(R.id.achievement_boris_label)).getText().toString());
    }
}

/*
 * Shows every achievement from the achievements preferences file. onCreate builds a full-screen
 * layout and calls showAchievements, which walks ACHIEVEMENTS row by row and colours or masks that
 * row's two views. The clear option opens a dialog; its yes button wipes the file and calls
 * showAchievements again. The lifecycle and key handlers share the continueMusic flag: back or
 * settings sets it so that onPause leaves MusicManager playing, and onResume resets it and
 * restarts the music when the music preference is on.
 */
package net.rbgrn.lightracer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Lists every achievement, earned ones in the enabled colour and the rest in the disabled colour.
 * A hidden achievement keeps its name and rule secret until it is earned. The options menu can
 * clear all achievements after asking.
 */
public class AchievementsActivity extends Activity implements LightRacerConstants
{
	// menu
	private static final int MENU_SETTINGS = 0;
	/**
	 * Used as item ids in onCreateOptionsMenu and matched in onOptionsItemSelected, so the two
	 * values must differ.
	 */
	private static final int MENU_CLEAR_ACHIEVEMENTS = 1;

	/**
	 * Preference key, label view, about view, and whether it is hidden until earned; in the order
	 * of the layout.
	 */
	private static final Object[][] ACHIEVEMENTS = {
		{ PREF_ACHIEVEMENT_LIGHTRACING_PERMIT, R.id.achievement_permit_label, R.id.achievement_permit_about, false },
		{ PREF_ACHIEVEMENT_LIGHTRACING_LICENSE, R.id.achievement_license_label, R.id.achievement_license_about, false },
		{ PREF_ACHIEVEMENT_LIGHTRACING_TROPHY, R.id.achievement_trophy_label, R.id.achievement_trophy_about, false },
		{ PREF_ACHIEVEMENT_HOLDOUT, R.id.achievement_holdout_label, R.id.achievement_holdout_about, false },
		{ PREF_ACHIEVEMENT_TRUE_PATIENCE, R.id.achievement_patience_label, R.id.achievement_patience_about, false },
		{ PREF_ACHIEVEMENT_IN_THE_WRISTS, R.id.achievement_wrists_label, R.id.achievement_wrists_about, false },
		{ PREF_ACHIEVEMENT_SPEEDING_BULLET, R.id.achievement_bullet_label, R.id.achievement_bullet_about, false },
		{ PREF_ACHIEVEMENT_TIME_TRAVELER, R.id.achievement_traveller_label, R.id.achievement_traveller_about, false },
		{ PREF_ACHIEVEMENT_COMPETITOR, R.id.achievement_competitor_label, R.id.achievement_competitor_about, false },
		{ PREF_ACHIEVEMENT_CHAMPION, R.id.achievement_champion_label, R.id.achievement_champion_about, false },
		{ PREF_ACHIEVEMENT_DECIMATED, R.id.achievement_decimated_label, R.id.achievement_decimated_about, false },
		{ PREF_ACHIEVEMENT_LIFERACER, R.id.achievement_liferacer_label, R.id.achievement_liferacer_about, false },
		{ PREF_ACHIEVEMENT_COLLECTOR, R.id.achievement_collector_label, R.id.achievement_collector_about, false },
		{ PREF_ACHIEVEMENT_BORIS_GRISHENKO, R.id.achievement_boris_label, R.id.achievement_boris_about, true },
		{ PREF_ACHIEVEMENT_1337RACER, R.id.achievement_1337racer_label, R.id.achievement_1337racer_about, true },
	};

	/**
	 * True only while leaving for another screen of the app (back or settings). onPause then skips
	 * pausing the music, and onResume sets it back to false.
	 */
	private boolean continueMusic = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws, so this
		// order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.achievements);

		// The font is loaded from the assets on every create and is applied only to the title.
		Typeface digital = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
		TextView title = (TextView)findViewById(R.id.achievements_title);
		title.setTypeface(digital);

		showAchievements();
	}

	/**
	 * Colours each achievement by whether it is earned and hides the hidden ones not yet earned.
	 */
	private void showAchievements()
	{
		// This is the same file AchievementsCalculator writes, so an achievement earned in play
		// shows here the next time this method runs.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_ACHIEVEMENTS, MODE_PRIVATE);
		int enabledColor = getResources().getColor(R.color.achievement_enabled);
		int disabledColor = getResources().getColor(R.color.achievement_disabled);
		View layout = findViewById(R.id.achievements_layout);
		for (Object[] a : ACHIEVEMENTS)
		{
			// A key that was never written reads as false, so every achievement shows as not
			// earned on a new install or after a clear.
			boolean earned = prefs.getBoolean((String)a[0], false);
			// The casts depend on the row layout: indexes 1 and 2 must hold Integer view ids and
			// index 3 a Boolean, or a ClassCastException is thrown.
			TextView label = (TextView)layout.findViewById((Integer)a[1]);
			TextView about = (TextView)layout.findViewById((Integer)a[2]);
			// The layout holds the real texts; a hidden one not yet earned shows the hidden texts.
			if ((Boolean)a[3] && !earned)
			{
				label.setText(R.string.achievement_hidden);
				about.setText(R.string.achievement_hidden_about);
			}
			// The colour applies to masked and real texts alike. For example, after a clear, an
			// earned hidden achievement reads false, gets the hidden texts and turns to the
			// disabled colour.
			label.setTextColor(earned ? enabledColor : disabledColor);
			about.setTextColor(earned ? enabledColor : disabledColor);
		}
	}

	/**
	 * Asks before clearing; only yes clears.
	 */
	private void askClearAchievements()
	{
		// The buttons are looked up in the dialog's own content view, not in the activity's
		// layout.
		final Dialog dialog = new Dialog(this, R.style.LightRacerDialogTheme);
		dialog.setContentView(R.layout.achievements_clear_dialog);
		Button yesButton = (Button)dialog.findViewById(R.id.yes_button);
		yesButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// clear() removes every key in this file. That includes the multiplayer match
				// count, which AchievementsCalculator reads from the same file, so that count also
				// starts again from zero.
				SharedPreferences.Editor editor = getSharedPreferences(SHARED_PREFERENCES_ACHIEVEMENTS, MODE_PRIVATE).edit();
				editor.clear();
				// commit() writes before it returns, so the showAchievements call just after reads
				// the cleared values.
				editor.commit();
				showAchievements();
				dialog.dismiss();
			}
		});
		Button noButton = (Button)dialog.findViewById(R.id.no_button);
		noButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The music keeps playing only when another screen of the app is being opened.
		if (!continueMusic)
		{
			MusicManager.pause();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		continueMusic = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Music defaults to on when the preference has never been set.
		boolean playMusic = prefs.getBoolean(getString(R.string.key_pref_music), true);
		if (playMusic)
		{
			MusicManager.start(this, 0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The flag is set before the default handling, which finishes the activity, so the
			// onPause that follows leaves the music playing.
			continueMusic = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item = menu.add(0, MENU_SETTINGS, 0, R.string.settings);
		item.setIcon(R.drawable.ico_settings);
		item = menu.add(0, MENU_CLEAR_ACHIEVEMENTS, 1, R.string.clear_achievements);
		item.setIcon(R.drawable.ico_delete);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// An unknown item returns false, so the system can still handle it.
		boolean handled = false;
		switch(item.getItemId())
		{
			case MENU_SETTINGS:
				handled = true;
				continueMusic = true;
				startActivity(new Intent(this, LightRacerPreferencesActivity.class));
				break;
			case MENU_CLEAR_ACHIEVEMENTS:
				handled = true;
				askClearAchievements();
				break;
		}
		return handled;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// AppStatsMgr only logs the start and stop, so the statistics cost nothing beyond a log
		// line.
		AppStatsMgr.start(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		AppStatsMgr.stop(this);
	}
}

/*
 * onCreate builds the titled frame, puts a status TextView in tabfiller and starts a thread that
 * calls LeaderboardGateway.getScores for the chosen dateType. The thread turns any failure into a
 * string id and posts the outcome to the UI thread. There, showScores replaces the status view
 * with the inflated table, or the status text shows the error. The music and the continueMusic
 * flag work as on the other screens.
 */
package net.rbgrn.lightracer;

import java.util.ArrayList;

import net.rbgrn.lightracer.leaderboard.ClientUpgradeRequiredException;
import net.rbgrn.lightracer.leaderboard.GatewayException;
import net.rbgrn.lightracer.leaderboard.LeaderboardGateway;
import net.rbgrn.lightracer.leaderboard.LeaderboardScore;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Shows one leaderboard, chosen by the DateType extra: 0 this week, 1 this month, 2 all time.
 * The scores are fetched from the leaderboard server on a background thread; meanwhile, and on a
 * failure, a message stands in the place of the table.
 */
public class LeaderboardActivity extends Activity
{
	/**
	 * A missing extra gives the all-time board.
	 */
	public static final String INTENT_EXTRA_DATE_TYPE = "DateType";

	// menu
	private static final int MENU_SETTINGS = 0;

	private boolean continueMusic = false;
	/**
	 * Set once in onCreate, before the fetch thread starts, which reads it.
	 */
	private int dateType;
	private FrameLayout tabFiller;
	private TextView statusText;
	private Typeface digital;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.leaderboard);

		// Any value other than week or month gets the all-time title, but the value itself is
		// passed unchanged to getScores.
		dateType = getIntent().getIntExtra(INTENT_EXTRA_DATE_TYPE, LeaderboardGateway.DATE_TYPE_ALL_TIME);
		digital = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");

		TextView title = (TextView)findViewById(R.id.title);
		title.setTypeface(digital);
		if (dateType == LeaderboardGateway.DATE_TYPE_WEEK)
		{
			title.setText(R.string.this_week);
		}
		else if (dateType == LeaderboardGateway.DATE_TYPE_MONTH)
		{
			title.setText(R.string.this_month);
		}
		else
		{
			title.setText(R.string.all_time);
		}

		tabFiller = (FrameLayout)findViewById(R.id.tabfiller);
		// Built in code and kept in a field, so the result callback can change its text or remove
		// it.
		statusText = new TextView(this);
		statusText.setTextColor(getResources().getColor(R.color.game_table_data));
		statusText.setText(R.string.retrieving_leaderboard_scores);
		tabFiller.addView(statusText);

		new Thread("LeaderboardFetch")
		{
			public void run()
			{
				// On success, scores is non-null and errorId stays 0; on failure, scores stays
				// null. Exactly one of the two is used.
				ArrayList<LeaderboardScore> scores = null;
				int errorId = 0;
				try
				{
					// A new gateway is made for each fetch. The thread runs on even if the screen
					// closes.
					scores = new LeaderboardGateway().getScores(dateType);
				}
				catch (ClientUpgradeRequiredException e)
				{
					errorId = R.string.upgrade_required;
				}
				catch (GatewayException e)
				{
					// No answer at all means the service is down; a wrong answer is the server's error.
					errorId = e.getCause() != null ? R.string.service_unavailable : R.string.server_error;
				}
				final ArrayList<LeaderboardScore> result = scores;
				final int error = errorId;
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// A result that arrives after the screen has started finishing is dropped.
						if (!isFinishing())
						{
							if (result != null)
							{
								showScores(result);
							}
							else
							{
								// setText with an int takes it as a string resource id, which is
								// why errorId holds R.string values.
								statusText.setText(error);
							}
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Replaces the status text with the score table, one row per score in the server's order.
	 */
	private void showScores(ArrayList<LeaderboardScore> scores)
	{
		// The status view is removed before the table is inflated; attachToRoot true adds the
		// inflated table to tabfiller.
		tabFiller.removeAllViews();
		LayoutInflater.from(this).inflate(R.layout.leaderboardscore_list, tabFiller, true);
		// Found through the activity, which works only because the inflate above has already
		// attached the table.
		TableLayout table = (TableLayout)findViewById(R.id.stats_table);
		int dataColor = getResources().getColor(R.color.game_table_data);
		for (LeaderboardScore score : scores)
		{
			TableRow row = new TableRow(this);
			// Each score becomes one TableRow with rank, name and score, in that order. An empty
			// list adds no rows.
			row.addView(makeCell(String.valueOf(score.rank), dataColor));
			row.addView(makeCell(score.name, dataColor));
			row.addView(makeCell(String.valueOf(score.score), dataColor));
			table.addView(row);
		}
	}

	private TextView makeCell(String text, int color)
	{
		TextView cell = new TextView(this);
		cell.setText(text);
		cell.setTextColor(color);
		// Padding is in pixels, not dp.
		cell.setPadding(4, 4, 4, 4);
		cell.setTypeface(digital);
		return cell;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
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
			// Set before the default handling finishes the activity, so onPause keeps the music
			// playing.
			continueMusic = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item = menu.add(0, MENU_SETTINGS, 0, R.string.settings);
		item.setIcon(R.drawable.ico_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items other than settings return false, so the system may handle them.
		boolean handled = false;
		switch(item.getItemId())
		{
			case MENU_SETTINGS:
				handled = true;
				continueMusic = true;
				startActivity(new Intent(this, LightRacerPreferencesActivity.class));
				break;
		}
		return handled;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AppStatsMgr.start(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		AppStatsMgr.stop(this);
	}
}

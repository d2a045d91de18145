/*
 * Shows the leaderboard menu. Three buttons open LeaderboardActivity with a week, month or
 * all-time "DateType" extra, a fourth shows an upgrade dialog, and the options menu opens the
 * preferences screen. The layout and ad are rebuilt in every onStart rather than in onCreate, and
 * the ad is destroyed again in onDestroy. The continueMusic flag ties startLRActivity, onKeyDown,
 * onPause and onResume together, so music keeps playing while the user moves to another of this
 * app's screens and pauses on any other pause.
 */
package net.rbgrn.lightracer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import com.mopub.mobileads.MoPubView;
import net.rbgrn.lightracer.leaderboard.LeaderboardGateway;

public class LeaderboardsActivity extends Activity
{
	private static final String TAG = "LeaderboardsActivity";

	// menu
	private static final int MENU_SETTINGS = 0;

	/**
	 * Set true just before leaving through startLRActivity or the Back key; onPause reads it to
	 * skip pausing music, and onResume clears it again.
	 */
	private boolean continueMusic = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set, and here the content is
		// only set later, in onStart.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void configureContentView()
	{
		setContentView(R.layout.leaderboards);
		
		Button thisWeekButton = (Button)this.findViewById(R.id.this_week_button);
		thisWeekButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent i = new Intent(LeaderboardsActivity.this, LeaderboardActivity.class);
				i.putExtra("DateType", LeaderboardGateway.DATE_TYPE_WEEK); // this week
				startLRActivity(i);
			}
		});
		
		Button thisMonthButton = (Button)this.findViewById(R.id.this_month_button);
		thisMonthButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent i = new Intent(LeaderboardsActivity.this, LeaderboardActivity.class);
				i.putExtra("DateType", LeaderboardGateway.DATE_TYPE_MONTH); // this month
				startLRActivity(i);
			}
		});
		
		Button allTimeButton = (Button)this.findViewById(R.id.all_time_button);
		allTimeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent i = new Intent(LeaderboardsActivity.this, LeaderboardActivity.class);
				i.putExtra("DateType", LeaderboardGateway.DATE_TYPE_ALL_TIME); // all time
				startLRActivity(i);
			}
		});
		
		Button howToSubmitButton = (Button)this.findViewById(R.id.how_to_submit_scores_button);
		howToSubmitButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				new AlertDialog.Builder(LeaderboardsActivity.this)
				 .setTitle(getString(R.string.upgrade_needed))
				 .setMessage(getString(R.string.score_submissions_available_in_lre))
				 .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				 {
					    public void onClick(DialogInterface dialog, int whichButton)
					    {
					        dialog.dismiss();
					    }
				 }).show();
			}
		});
		
		TextView title = (TextView)this.findViewById(R.id.title);
		
		// The font is loaded from assets again on every call, so once per onStart.
		Typeface digital = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
		thisWeekButton.setTypeface(digital);
		thisMonthButton.setTypeface(digital);
		allTimeButton.setTypeface(digital);
		title.setTypeface(digital);
		howToSubmitButton.setTypeface(digital);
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
		// Music counts as on when the preference has never been saved.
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
			continueMusic = true;
		}
		
		// Back still gets its default handling after the flag is set, so the activity closes with
		// the music left running.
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
		boolean handled = false;
		switch(item.getItemId())
		{
			case MENU_SETTINGS: handled = true; startLRActivity(new Intent(this, LightRacerPreferencesActivity.class)); break;
		}
		// Any other item returns false, so the framework's default handling still runs.
		return handled;
	}
	
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	public void startLRActivity(Intent intent)
	{
		// The flag is set first, so the onPause that follows startActivity leaves the music
		// playing.
		continueMusic = true;
		startActivity(intent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		AppStatsMgr.start(this);
		
		// Rebuilds the layout and listeners each time the activity becomes visible, not once in
		// onCreate. The ad view of the last start is destroyed first.
		MoPubView oldAd = (MoPubView)findViewById(R.id.ad);
		// On the first start no layout has been set yet, so the lookup finds nothing and there is
		// no ad to destroy.
		if (oldAd != null)
		{
			oldAd.destroy();
		}
		configureContentView();
		
		MoPubView mpv = (MoPubView)findViewById(R.id.ad);
		// The ad is configured only after the fresh layout exists, since it is the view in that
		// new layout.
		AdConfigurator.configureAd(mpv);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Paired with the AppStatsMgr.start call in onStart.
		AppStatsMgr.stop(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
        
		MoPubView mpv = (MoPubView)findViewById(R.id.ad);
		// onStop leaves the ad alone, so the ad view from the last layout, if any, is destroyed
		// here.
		if (mpv != null)
		{
			mpv.destroy();
		}
	}
}

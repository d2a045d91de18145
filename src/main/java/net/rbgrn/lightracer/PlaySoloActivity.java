/*
 * Solo menu that launches the game activity with extras for mode, difficulty, CPU count, infinite
 * lives and extra life. Medium, hard and two-CPU modes depend on unlock flags in SwarmConf. When a
 * mode is locked, a click starts a store purchase whose success callback launches that same game,
 * and unlocked buttons are drawn in a highlight colour. continueMusic decides whether onPause
 * stops the menu music: startLRActivity sets it so the settings screen keeps the music playing,
 * and onResume clears it and restarts the music if the music preference is on. The layout and ad
 * view are rebuilt on every onStart and the ad is destroyed in onDestroy.
 */
package net.rbgrn.lightracer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.swarmconnect.SwarmActivity;
import com.swarmconnect.SwarmStoreListing;

public class PlaySoloActivity extends SwarmActivity {
	/**
	 * Item id for the only options menu entry, matched in onOptionsItemSelected.
	 */
	private static final int MENU_SETTINGS = 0;

	/**
	 * True only while an activity started by startLRActivity is opening; it tells onPause to leave
	 * the music running.
	 */
	private boolean continueMusic = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView; here the content is only set later
		// in onStart.
		requestWindowFeature(Window.FEATURE_NO_TITLE);    
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * With speedTrials the mode is TimeTrial, CpuPlayers is added only when numCpus is above -1,
	 * and InfLives is added; otherwise the mode is Solo and neither is sent. For example, the
	 * two-CPU button gives TimeTrial, 2 CPUs, infinite lives, difficulty Easy and no extra life.
	 */
	private void startGame(String difficulty, boolean speedTrials, int numCpus, boolean infLives, boolean extraLife) {
		Intent intent = new Intent(PlaySoloActivity.this, LightRacerGameActivity.class);
		if (speedTrials) {
			intent.putExtra("Mode", "TimeTrial");
			if(numCpus > -1) {
				intent.putExtra("CpuPlayers", numCpus);
			}
			intent.putExtra("InfLives", infLives);
		} else {
			intent.putExtra("Mode", "Solo");
		}
		intent.putExtra("Difficulty", difficulty);
		intent.putExtra("ExtraLife", extraLife);
		// Music is paused before the game starts; continueMusic is left false, so onPause pauses
		// as well.
		MusicManager.pause();
		startActivity(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(!continueMusic)
			MusicManager.pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Cleared on return so that a later pause stops the music again.
		continueMusic = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				this);
		// The preference defaults to true, so music plays when it has never been set.
		if(prefs.getBoolean(
				getString(R.string.key_pref_music), true)) {
			MusicManager.start(this, 0);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, R.string.settings)
		    .setIcon(R.drawable.ico_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for unknown ids leaves them to the default menu handling.
		boolean result = true;
		
		switch(item.getItemId()) {
			case MENU_SETTINGS:
				// Goes through startLRActivity so the music keeps playing in settings.
				startLRActivity(new Intent(this, LightRacerPreferencesActivity.class));
				break;
			default:
				result = false;
		}
		
		return result;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Sets continueMusic before starting, so the onPause that follows leaves the music running.
	 */
	public void startLRActivity(Intent intent) {
		continueMusic = true;
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Rebuilt on every start, so button colours are re-read from the unlock flags after a
		// purchase elsewhere. The ad view of the last start is destroyed first.
		MoPubView oldAd = (MoPubView) findViewById(R.id.ad);
		if (oldAd != null) {
			oldAd.destroy();
		}
		// Replaces the whole layout, so every button and listener below is new on each start.
		configureContentView();
		MoPubView mpv = (MoPubView) findViewById(R.id.ad);
		// The ad is configured after the new layout exists, because the view is looked up again by
		// id.
		AdConfigurator.configureAd(mpv);
		AppStatsMgr.start(this);
	}

	private void configureContentView() {
		setContentView(R.layout.solo_menu);

		Button easyButton = (Button) findViewById(R.id.easy_button);
		easyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Easy is always available; only its extra life depends on an unlock flag.
				startGame("Easy", false, -1, false, SwarmConf.extraCampaignLifeIsEnabled());
			}
		});
		
		final Button mediumButton = (Button) findViewById(R.id.medium_button);
		mediumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Context context = PlaySoloActivity.this;
				if (SwarmConf.mediumHardIsEnabled()) {
					startGame("Medium", false, -1, false, SwarmConf.extraCampaignLifeIsEnabled());
				} else {
					// When medium and hard are locked, a purchase is offered; on failure nothing
					// happens and the menu stays as it is.
					SwarmConf.storeListingMediumHardAIIsEnabled.purchase(context, new SwarmStoreListing.ItemPurchaseCB() {
						@Override
						public void purchaseSuccess() {
							startGame("Medium", false, -1, false, SwarmConf.extraCampaignLifeIsEnabled());
						}
	
						@Override
						public void purchaseFailed(int errorCode) {
							// do nothing
						}
	
					});
				}
			}
		});
	
		final Button hardButton = (Button) findViewById(R.id.hard_button);
		hardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Context context = PlaySoloActivity.this;
				if (SwarmConf.mediumHardIsEnabled()) {
					startGame("Hard", false, -1, false, SwarmConf.extraCampaignLifeIsEnabled());
				} else {
					// Hard uses the same store listing as medium, so one purchase unlocks both.
					SwarmConf.storeListingMediumHardAIIsEnabled.purchase(context, new SwarmStoreListing.ItemPurchaseCB() {
						@Override
						public void purchaseSuccess() {
							startGame("Hard", false, -1, false, SwarmConf.extraCampaignLifeIsEnabled());
						}
	
						@Override
						public void purchaseFailed(int errorCode) {
							// do nothing
						}
	
					});
				}
			}
		});

		Button speedTrialsButton = (Button) findViewById(R.id.speed_trials_button);
		speedTrialsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Speed trials use 1 CPU, finite lives and no extra life; the 1-CPU classic button
				// differs only in infinite lives.
				startGame("Easy", true, 1, false, false);
			}

		});
		
		Button classic1Button = (Button) findViewById(R.id.vs_1_cpu_button);
		classic1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGame("Easy", true, 1, true, false);
			}
		});
		
		final Button classic2Button = (Button) findViewById(R.id.vs_2_cpu_button);
		classic2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Context context = PlaySoloActivity.this;
				if (SwarmConf.twoCPUsIsEnabled()) {
					startGame("Easy", true, 2, true, false);
				} else {
					// The two-CPU mode has its own listing, separate from the one for medium and
					// hard.
					SwarmConf.storeListingVs2CPUIsEnabled.purchase(context, new SwarmStoreListing.ItemPurchaseCB() {
						@Override
						public void purchaseSuccess() {
							startGame("Easy", true, 2, true, false);
						}
	
						@Override
						public void purchaseFailed(int errorCode) {
							// do nothing
						}
	
					});
				}
			}
		});
		
		if (SwarmConf.mediumHardIsEnabled()) {
			// Only unlocked buttons get this opaque yellow; locked ones keep the colour from the
			// layout.
			mediumButton.setTextColor(Color.parseColor("#ffffeb00"));
			hardButton.setTextColor(Color.parseColor("#ffffeb00"));
		}

		if (SwarmConf.twoCPUsIsEnabled()) {
			classic2Button.setTextColor(Color.parseColor("#ffffeb00"));
		}

		TextView title = (TextView) findViewById(R.id.title);
		TextView classicModesLabel = (TextView) findViewById(R.id.classic_light_racer_modes_text);
		TextView classicModesText = (TextView) findViewById(R.id.classic_modes_desc_text);
		TextView campaignModesLabel = (TextView) findViewById(R.id.solo_campaign_modes_label);
		TextView campaignModesText = (TextView) findViewById(R.id.campaign_modes_desc_text);
		
		// One asset typeface is applied to every button and label on the menu.
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
		easyButton.setTypeface(typeFace);
		mediumButton.setTypeface(typeFace);
		hardButton.setTypeface(typeFace);
		speedTrialsButton.setTypeface(typeFace);
		classic1Button.setTypeface(typeFace);
		classic2Button.setTypeface(typeFace);
		title.setTypeface(typeFace);
		classicModesLabel.setTypeface(typeFace);
		classicModesText.setTypeface(typeFace);
		campaignModesLabel.setTypeface(typeFace);
		campaignModesText.setTypeface(typeFace);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Paired with AppStatsMgr.start in onStart.
		AppStatsMgr.stop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The ad from the last onStart may still exist; it is destroyed when found.
		MoPubView mpv = (MoPubView) findViewById(R.id.ad);
		if (mpv != null) {
			mpv.destroy();
		}
	}
}

/*
 * Shows the end-of-game summary screen: difficulty, remaining lives and score are read from the
 * launching intent, shown in a custom typeface, and paired with a back button that finishes the
 * activity and a submit button that only opens an upgrade dialog. A retained Bundle carries the
 * scoreSubmitted flag across configuration changes, so the submit button stays disabled in the
 * recreated activity. The continueMusic flag links the options menu, onPause and onResume: music
 * keeps playing while the preferences screen is open and is restarted on resume when the music
 * preference is on.
 */
package net.rbgrn.lightracer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class EndGameActivity extends Activity {
	private static final int MENU_SETTINGS = 0;
	private boolean scoreSubmitted;
	private Button submitScoreButton;
	private static final String CONFIG_SCORE_SUBMITTED = "ScoreSubmitted";
	public static final String INTENT_EXTRA_KEY_DIFFICULTY = "Difficulty";
	public static final String INTENT_EXTRA_KEY_LIVES = "Lives";
	public static final String INTENT_EXTRA_KEY_SCORE = "Score";
	/**
	 * Set true only when the settings item is picked, read by onPause to skip pausing the music,
	 * and cleared again in onResume.
	 */
	private boolean continueMusic = false;
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		MenuItem item = menu.add(0, MENU_SETTINGS, 1, R.string.settings);
		item.setIcon(R.drawable.ico_settings);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		
		// Returning false for any other item id leaves that item to the framework's default
		// handling.
		if (id == MENU_SETTINGS) {
			continueMusic = true;
			startActivity(new Intent(this, LightRacerPreferencesActivity.class));
		} else {
			result = false;
		}
		
		return result;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.end_game);
        
        // Retrieve info sent over from previous activity.
        final Intent intent = getIntent();
        int difficulty = intent.getIntExtra(INTENT_EXTRA_KEY_DIFFICULTY, 0);
        int remainingLives = intent.getIntExtra(INTENT_EXTRA_KEY_LIVES, 3);
        
        // When the extra campaign life check is enabled, the fallback becomes 4 instead of 3; an
        // explicit lives extra in the intent wins in either case.
        if (SwarmConf.extraCampaignLifeIsEnabled()) {
        	remainingLives = intent.getIntExtra(INTENT_EXTRA_KEY_LIVES, 4);
        }
        
        int score = intent.getIntExtra(INTENT_EXTRA_KEY_SCORE, 0);
        
        // Get View references.
        TextView congrats = (TextView)findViewById(R.id.congrats);
        
        TextView difficultyCompletedLabel = (TextView)findViewById(R.id.difficulty_completed_label);
        TextView difficultyCompleted = (TextView)findViewById(R.id.difficulty_completed);

        TextView livesRemainingLabel = (TextView)findViewById(R.id.lives_remaining_label);
        TextView livesRemaining = (TextView)findViewById(R.id.lives_remaining);
               
        TextView finalScoreLabel = (TextView)findViewById(R.id.final_score_label);
        TextView finalScore = (TextView)findViewById(R.id.final_score);
        
        // Add onClickListener to submit score, back to menu buttons.
        submitScoreButton = (Button)findViewById(R.id.submit_score_button);
        // Nothing is submitted here; the dialog offers cancel, or an ACTION_VIEW intent to a
        // market search page, and dismisses itself after either choice.
        submitScoreButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Context context = EndGameActivity.this;
				new AlertDialog.Builder(context)
	        	.setTitle(getString(R.string.upgrade_needed))
	        	.setMessage(getString(R.string.score_submissions_available_in_lre))
	        	.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
	        	.setPositiveButton(getString(R.string.upgrade_to_elite), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(Intent.ACTION_VIEW); 
						intent.setData(Uri.parse("market://search?q=pname:com.example.lightracerelite")); 
						startActivity(intent);
						dialog.dismiss();
					}
				})
	    		.show();
			}
		});
        
        Button backToMenuButton = (Button)findViewById(R.id.back_to_menu_button);
        backToMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
        
        // Set typefaces.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
        submitScoreButton.setTypeface(typeface);
        backToMenuButton.setTypeface(typeface);
        congrats.setTypeface(typeface);
        difficultyCompletedLabel.setTypeface(typeface);
        livesRemainingLabel.setTypeface(typeface);
        finalScoreLabel.setTypeface(typeface);
        
        difficultyCompleted.setTypeface(typeface);
        livesRemaining.setTypeface(typeface);
        finalScore.setTypeface(typeface);
        
        // Any difficulty code other than the three known ones leaves the label empty instead of
        // showing a stale value.
        if (difficulty == LightRacerConstants.DIFFICULTY_EASY) {
        	difficultyCompleted.setText(R.string.easy);
        } else if (difficulty == LightRacerConstants.DIFFICULTY_MEDIUM) {
        	difficultyCompleted.setText(R.string.medium);
        } else if (difficulty == LightRacerConstants.DIFFICULTY_HARD) {
        	difficultyCompleted.setText(R.string.hard);
        } else {
        	difficultyCompleted.setText(null);
        }
     	        
        livesRemaining.setText(Integer.toString(remainingLives));
        finalScore.setText(Integer.toString(score));
        
        // If the activity is starting up after an orientation change, retrieve whether the score has been submitted.
        Bundle b = (Bundle)getLastNonConfigurationInstance();
        // The framework returns the Bundle built by onRetainNonConfigurationInstance of the
        // previous instance, or null on a fresh start, so a missing bundle means the flag stays
        // false.
        if (b != null) {
        	if (b.getBoolean(CONFIG_SCORE_SUBMITTED)) {
        		scoreSubmitted = true;
        	}
        }
        
        if (scoreSubmitted) {
        	submitScoreButton.setEnabled(false);
        }
	}
	
	/**
	 * Packs the flag into a Bundle so onCreate of the next instance can restore it after a
	 * rotation.
	 */
	@Override public Object onRetainNonConfigurationInstance() {
		Bundle b = new Bundle();
		b.putBoolean(CONFIG_SCORE_SUBMITTED, scoreSubmitted);
		return b;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Leaving for the settings screen keeps the music going; any other pause stops it.
		if (!continueMusic) {
			MusicManager.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		continueMusic = false;  // Set it to false in case the user came here after pressing "settings".
		
		Context context = this;    	    	    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// The music preference defaults to true when it has never been set, so music plays unless
    	// the user turned it off.
    	boolean enableMusic = prefs.getBoolean(getString(R.string.key_pref_music), true);
    	if (enableMusic) {
    		MusicManager.start(context, 2, true);
    	}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// Drops the activity's reference to the button view once the activity is destroyed.
		submitScoreButton = null;
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
    	// Stats tracking is started here and stopped in onStop, so it covers only the time the
    	// activity is visible.
    	AppStatsMgr.start(this);
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	AppStatsMgr.stop(this);
    }	
}

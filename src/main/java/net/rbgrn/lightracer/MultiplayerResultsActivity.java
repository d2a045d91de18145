/*
 * Shows the scores, winner and new achievements of a finished network match from intent extras.
 * While resumed it binds to the multiplayer service so that a gameStarting callback can launch the
 * next game as a network client. onResume calls bind, which builds a fresh connection and
 * callback, then starts and binds the service; onServiceConnected registers the callback. onPause
 * calls unbind, which unregisters the callback and releases the binding, so the callback is live
 * only between resume and pause.
 */
package net.rbgrn.lightracer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.rbgrn.lightracer.multiplayer.IMultiplayerService;
import net.rbgrn.lightracer.multiplayer.MultiplayerCallbackAdapter;
import net.rbgrn.lightracer.multiplayer.MultiplayerService;

/**
 * Shows the scores of a network match.
 * Starts the next game when the multiplayer service reports one starting,
 * or returns to the previous screen.
 * 
 */
public class MultiplayerResultsActivity extends Activity {
	
	private static final String TAG = "MultiplayerResultsActivity";
	
	public static final String INTENT_EXTRA_KEY_P1_NAME = "P1Name";
	public static final String INTENT_EXTRA_KEY_P2_NAME = "P2Name";
	public static final String INTENT_EXTRA_KEY_P3_NAME = "P3Name";
	public static final String INTENT_EXTRA_KEY_P1_SCORE = "P1Score";
	public static final String INTENT_EXTRA_KEY_P2_SCORE = "P2Score";
	public static final String INTENT_EXTRA_KEY_P3_SCORE = "P3Score";
	public static final String INTENT_EXTRA_KEY_WINNING_PLAYER_NUMBER = "Winner";
	public static final String INTENT_EXTRA_KEY_TIE = "Tie";
	public static final String INTENT_EXTRA_ACHIEVEMENTS = "Achievements";
	
	private IMultiplayerService mpService;
	private MultiplayerCallbackAdapter callback;
    private ServiceConnection serviceConnection;
    private boolean bound = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.multiplayer_results);
		
		Intent intent = getIntent();
		// A missing score defaults to -1, which the checks below treat as an absent player whose
		// row is skipped.
		int p1Score = intent.getIntExtra(INTENT_EXTRA_KEY_P1_SCORE, -1);
		int p2Score = intent.getIntExtra(INTENT_EXTRA_KEY_P2_SCORE, -1);
		int p3Score = intent.getIntExtra(INTENT_EXTRA_KEY_P3_SCORE, -1);
		String p1Name = intent.getStringExtra(INTENT_EXTRA_KEY_P1_NAME);
		String p2Name = intent.getStringExtra(INTENT_EXTRA_KEY_P2_NAME);
		String p3Name = intent.getStringExtra(INTENT_EXTRA_KEY_P3_NAME);
		// The default of 0 matches no branch, so without a tie or a winner of 1 to 3 the winner
		// text keeps its layout value.
		int winner = intent.getIntExtra(INTENT_EXTRA_KEY_WINNING_PLAYER_NUMBER, 0);
		boolean tie = intent.getBooleanExtra(INTENT_EXTRA_KEY_TIE, false);
		String newAchievements = intent.getStringExtra(INTENT_EXTRA_ACHIEVEMENTS);
		
		TextView title = (TextView) findViewById(R.id.title);
		
		Button returnToMenuButton = (Button) findViewById(R.id.back_to_menu_button);
		returnToMenuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// just return to previous screen
				finish();
			}
		});
		
		TextView scoresText = (TextView) findViewById(R.id.scores_text);
		StringBuffer buf = new StringBuffer();
		// Only later rows get a leading newline; if player 1 is absent but player 2 scored 3, the
		// text begins with a newline followed by the player 2 label and 3.
		if(p1Score > -1) {
			buf.append(getString(R.string.player_1_score_label))
				.append(" ")
				.append(p1Score);
		}
		if(p2Score > -1) {
			buf.append("\n")
				.append(getString(R.string.player_2_score_label))
				.append(" ")
				.append(p2Score);
		}
		if(p3Score > -1) {
			buf.append("\n")
				.append(getString(R.string.player_3_score_label))
				.append(" ")
				.append(p3Score);
		}
		scoresText.setText(buf);
		
		TextView winnerText = (TextView) findViewById(R.id.winner_text);
		// A tie wins over any winner number that was also passed.
		if(tie) {
			winnerText.setText(getString(R.string.the_match_resulted_in_a_tie));
		} else if(winner == 1) {
			// String.valueOf turns a missing name extra into the text "null" rather than throwing.
			winnerText.setText(new StringBuilder(String.valueOf(p1Name))
				.append(" ")
				.append(getString(R.string.won_the_match))
				.toString());
		} else if(winner == 2) {
			winnerText.setText(new StringBuilder(String.valueOf(p2Name))
				.append(" ")
				.append(getString(R.string.won_the_match))
				.toString());
		} else if(winner == 3) {
			winnerText.setText(new StringBuilder(String.valueOf(p3Name))
				.append(" ")
				.append(getString(R.string.won_the_match))
				.toString());
		}
		
		TextView achievementsText = (TextView) findViewById(R.id.achievements_text);
		// The achievements view is filled only when the extra exists; otherwise it keeps its
		// layout text.
		if(newAchievements != null) {
			achievementsText.setText(new StringBuilder()
				.append(getText(R.string.achievements_label))
				.append("\n")
				.append(newAchievements)
				.toString());
		}
		
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
		returnToMenuButton.setTypeface(typeFace);
		title.setTypeface(typeFace);
		
	}

	private void createServiceConnection() {
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, 
	 			IBinder service) {
				// The callback is registered only if one exists; otherwise the binding is released
				// at once through unbind.
				if(callback != null) {
					mpService = IMultiplayerService.Stub.asInterface(service);
					try {
						// A RemoteException here is ignored, and bound is still set below.
						mpService.registerCallback(callback);
					} catch (RemoteException re) {}
					// Set only here, once a connection has arrived.
					bound = true;
				} else {
					unbind();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				Log.d(TAG, "unbound");
				// The binding stays until unbind releases it.
				bound = false;
			}
	    };
	}

	private void createCallback() {
		callback = new MultiplayerCallbackAdapter() {
			@Override
			public void gameStarting() throws RemoteException {
				// Launches the game in network client mode, then finishes so back does not return
				// to these results; finishing also runs onPause and so unbind.
				Intent intent = new Intent(MultiplayerResultsActivity.this, 
						LightRacerGameActivity.class);
				intent.putExtra("Mode", "NetClient");
				MultiplayerResultsActivity.this.startActivity(intent);
				finish();
			}
		};
	}
	
	/**
	 * The connection and callback are built before bindService because onServiceConnected reads
	 * callback. startService comes first so the service keeps running after this activity unbinds.
	 */
	private void bind() {
		createServiceConnection();
		createCallback();

		startService(new Intent(this, MultiplayerService.class));
		bindService(new Intent(this, MultiplayerService.class), 
				serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Unregisters the callback before unbinding; repeat calls do nothing once mpService and
	 * serviceConnection are null.
	 */
	private void unbind() {
		// Unregistering happens before unbindService, while the remote interface is still usable.
		if(mpService != null) {
			try {
				mpService.unregisterCallback(callback);
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			mpService = null;

		}
		if(serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
			bound = false;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Paired with unbind in onPause, so each resume gets a new connection and callback.
		bind();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
		unbind();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// unbind in onPause has normally cleared this already; this covers a destroy without one.
		mpService = null;
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Paired with AppStatsMgr.stop in onStop.
		AppStatsMgr.start(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		AppStatsMgr.stop(this);
	}
}

/*
 * Runs one game of light racing on a full-screen view. It reads the mode, difficulty, lives and
 * CPU player count from the launching intent, configures the game thread taken from the view, and
 * starts that thread. Key and touch events reach the thread through a fixed pool of reusable
 * InputObjects. Solo and speed trial games start from onStart, after the touch-input-mode and
 * how-to-play dialogs. Network games start in a different way: onResume binds to
 * MultiplayerService, and when it connects the activity reads the game configuration and player
 * number and opens a client or host connection before startGame. The game-over callbacks run on
 * the UI thread, drop the view and thread references, open a results screen where one applies, and
 * finish the activity.
 */
package net.rbgrn.lightracer;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

import net.rbgrn.lightracer.multiplayer.IMultiplayerService;
import net.rbgrn.lightracer.multiplayer.MultiplayerCallbackAdapter;
import net.rbgrn.lightracer.multiplayer.MultiplayerGameConfiguration;
import net.rbgrn.lightracer.multiplayer.MultiplayerService;
import net.rbgrn.lightracer.multiplayer.RTClientCallback;
import net.rbgrn.lightracer.multiplayer.RTHostCallback;
import net.rbgrn.lightracer.multiplayer.RealtimeNetworkClient;
import net.rbgrn.lightracer.multiplayer.RealtimeNetworkHost;

/**
 * The GameOverListener method gameOver() nulls the view and thread fields, so the lifecycle
 * methods that null-check them skip them once a game has ended.
 */
public class LightRacerGameActivity extends Activity implements GameOverListener {

	private final static String TAG = "LightRacerGameActivity";
		
	/**
	 * Intent extra keys read by onCreate, startGame and isClassicMode; a missing extra falls back
	 * to the default passed at each read.
	 */
	public final static String INTENT_EXTRA_KEY_MODE = "Mode";
	public final static String INTENT_EXTRA_KEY_CPU_PLAYERS = "CpuPlayers";
	public final static String INTENT_EXTRA_KEY_DIFFICULTY = "Difficulty";
	public final static String INTENT_EXTRA_KEY_INF_LIVES = "InfLives";
	public final static String INTENT_EXTRA_EXTRA_LIFE = "ExtraLife";
	
	/**
	 * Values of the mode extra, compared against the mode field; startGame maps them to the
	 * numeric LightRacerConstants modes.
	 */
	public static final String MODE_SOLO = "Solo";
	public static final String MODE_SPEED_TRIAL = "TimeTrial";
	public static final String MODE_NET_CLIENT = "NetClient";
	public static final String MODE_NET_HOST = "NetHost";	
	
	/**
	 * Difficulty extra values; startGame treats a missing or unknown value as easy.
	 */
	public static final String DIFFICULTY_EASY = "Easy";
	public static final String DIFFICULTY_MEDIUM = "Medium";
	public static final String DIFFICULTY_HARD = "Hard";	

	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_HOW_TO_PLAY = 0;		
	private static final int DIALOG_QUIT_GAME = 1;
	private static final int DIALOG_CHOOSE_TOUCH_INPUT_MODE = 2;
	
	private static final int MENU_RESUME = 1;	
	private static final int MENU_SETTINGS = 2;
		
	private LightRacerView lightRacerView;
	private LightRacerGameThread lightRacerThread;
		
	/**
	 * Holds INPUT_QUEUE_SIZE InputObjects, each built with a reference to this queue; event
	 * handlers take() from it, which blocks the UI thread while it is empty.
	 */
	private ArrayBlockingQueue<InputObject> inputObjectPool;
	
	/**
	 * Set in onCreate, defaulting to speed trial, and nulled in onDestroy; isClassicMode calls
	 * equals on it, so it must be set first.
	 */
	private String mode;
	
	private RealtimeNetworkClient netClient;
	private RealtimeNetworkHost netHost;
	private MultiplayerGameConfiguration mpGameConfig;
	private IMultiplayerService mpService;
	private ServiceConnection serviceConnection;

	private MultiplayerCallbackAdapter callback;	
	private boolean soundEnabled = true;
	
	/**
	 * Starts at 1 and is replaced by the service's value in network games; it goes to the thread,
	 * the network client and the achievement calculation.
	 */
	private int playerNumber = 1;
	
	/**
	 * Set when settings are opened so that onPause leaves the music running; onResume clears it.
	 */
	private boolean continueMusic = false;
	
	/**
	 * Makes onServiceConnected fetch the configuration and start networking only once per binding;
	 * disconnect and unbind clear it.
	 */
	private boolean bound = false;

	/**
	 * This method is called when the Activity is created.
	 * It performs all of the necessary activity initialization.
	 * @param savedInstanceState
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, so this precedes the layout
        // call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(
        		AudioManager.STREAM_MUSIC);        
        
        setContentView(R.layout.game);
        
        mode = getIntent().getStringExtra(INTENT_EXTRA_KEY_MODE);
        
        if (mode == null) {
        	mode = MODE_SPEED_TRIAL;
        }
                        
        // Only the view is fetched here; its thread is read in onStart.
        lightRacerView = (LightRacerView) findViewById(R.id.lightracer);
        
        createInputObjectPool();                
    }

    /**
     * Creates the menu items
     * @param menu
     * @return
     */    
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	menu.add(0, MENU_RESUME, 0, R.string.resume).setIcon(R.drawable.ico_resume);
        menu.add(1, MENU_SETTINGS, 1, R.string.settings).setIcon(R.drawable.ico_settings);

        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Opening the menu pauses the game; only the Resume item unpauses it.
    	lightRacerView.pause();
    	
    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the user selects an item from the app's option list
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean result = true;
        
    	if (item.getItemId() == MENU_RESUME) {
        	lightRacerView.unpause();
        } else if (item.getItemId() == MENU_SETTINGS) {
        	// Keeps the music playing through the onPause this activity gets when the preferences
        	// screen covers it.
        	continueMusic = true;
        	startActivity(new Intent(this, LightRacerPreferencesActivity.class));
        } else {
        	result = false;
        }
        
        return result;
    }
    
	/**
	 * The adapter only delegates to its superclass; the same instance must be used for
	 * registerCallback and unregisterCallback.
	 */
	private void createCallback() {    	
    	callback = new MultiplayerCallbackAdapter() {
    	    
			public void hostConnectionLost() throws RemoteException {
				super.hostConnectionLost();
			}
    	};
    }
    
    /**
     * Creates a new callback and connection on each bind. Starting the service as well as binding
     * keeps it alive after unbind.
     */
    private void bind() {
     	createCallback();
     	createServiceConnection();
     	
     	startService(new Intent(this, MultiplayerService.class));
    	bindService(new Intent(this, MultiplayerService.class), serviceConnection, 
    			Service.BIND_AUTO_CREATE);    	
    }
    
    private void unbind() {
    	if (mpService != null) {
	    	try {
				// The callback is unregistered before the service reference is dropped, because
				// the unregister call goes through that reference.
				mpService.unregisterCallback(callback);
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
			}	    	
			mpService = null;
    	}
	    
	    // A binding still waiting for its connection, or one whose service disconnected, is
	    // released too.
	    if (serviceConnection != null) {
	    	unbindService(serviceConnection);
	    	serviceConnection = null;
	    	bound = false;
	    }
    }
      
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start, because gameOver may have nulled the field.
        lightRacerThread = lightRacerView.getThread();
        
        SharedPreferences prefs;
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        
        // On first run no touch mode is stored, so the dialog comes first; its OK path calls
        // checkStart, and any other result finishes.
        if (! prefs.contains(getString(R.string.key_pref_touch_input_mode))) {	
        	showDialog(LightRacerGameActivity.DIALOG_CHOOSE_TOUCH_INPUT_MODE);
        } else {
        	checkStart();
        }
                
        AppStatsMgr.start(this);
    }
    
    private void checkStart() {
        // Network games are started by the service connection instead, and a thread that is
        // already running is not configured again.
        if (!lightRacerThread.getIsRunning() && !MODE_NET_CLIENT.equals(mode) && 
        			! MODE_NET_HOST.equals(mode) ) {
        			 
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	// Shows the how-to-play dialog unless the user turned it off; the dialog's handler
        	// calls startGame for any message.
        	if (prefs.getBoolean(getString(R.string.key_pref_show_how_to_play), true)) {
         	    this.showDialog(DIALOG_HOW_TO_PLAY);
        	} else {
         		startGame();
        	}        	
        } 
    }
    
    private void startGame() {		    	
    	// Clearing and then requesting focus moves key input to the game view; the checks below
    	// only log the result.
    	lightRacerView.clearFocus();
    	lightRacerView.requestFocus();

    	if (lightRacerView.hasFocus()) {
    		Log.d(TAG, "View has focus");
    	} else {
    		Log.d(TAG, "View does not have focus!!");
    	}
    	
    	if (lightRacerView.hasWindowFocus()) {
    		Log.d(TAG, "View has window focus");    		
    	} else {
    		Log.d(TAG, "View does not have window focus!!");
    	}

    	// The thread reports the end of a game through this handler; each path posts to the UI
    	// thread and calls gameOver before starting another screen.
    	lightRacerThread.setGameOverHandler(new GameOverHandler() {
			@Override
			public void gameOver( final int score, final int livesRemaining, final int speed, final boolean success) {
				runOnUiThread(new Runnable() {
					public void run() { 
						LightRacerGameActivity.this.gameOver();
						// A solo success opens EndGameActivity, and a speed-trial success just
						// finishes. A failure finishes in every mode, while a success in any other
						// mode leaves the activity open.
						if (success) {
							if (MODE_SOLO.equals(mode)) {
				    			// Same string-to-constant mapping as startGame uses, repeated here
				    			// for the end screen's extra.
				    			int difficulty = LightRacerConstants.DIFFICULTY_EASY;
				    			String difficultyString = getIntent().getStringExtra(INTENT_EXTRA_KEY_DIFFICULTY);
				    			if (DIFFICULTY_MEDIUM.equals(difficultyString)) {
				    				difficulty = LightRacerConstants.DIFFICULTY_MEDIUM;
				    			} else if (DIFFICULTY_HARD.equals(difficultyString)) {
				    				difficulty = LightRacerConstants.DIFFICULTY_HARD;
				    			}
				    			Intent i = new Intent(LightRacerGameActivity.this,EndGameActivity.class);
								i.putExtra("Lives", livesRemaining);
				    			i.putExtra("Score", score);
				    			i.putExtra("Difficulty", difficulty);
								startActivity(i);
								finish();
							}  else if (MODE_SPEED_TRIAL.equals(mode)) {
								finish();
							}
						} else
						finish(); 
					}				        			
				});
			}
			public void matchOver(final int p1Score, final int p2Score, final int p3Score) {
				runOnUiThread(new Runnable() {
					public void run() {
						LightRacerGameActivity.this.gameOver();
						// Without a configuration the match count and results screen are skipped,
						// but the activity still finishes.
						if (mpGameConfig != null) {
							incrementAchievementsMatchCount();
							String p1Name = mpGameConfig.getHostName();
							String p2Name = mpGameConfig.getP2Name();
							// States 2, 3 and 4 mean the player finished under CPU control
							if (mpGameConfig.getP2State() == 2 ||
								mpGameConfig.getP2State() == 3 ||
								mpGameConfig.getP2State() == 4
							) {
								p2Name = "CPU";
							}
							String p3Name = mpGameConfig.getP3Name();
							if (mpGameConfig.getP3State() == 2
								|| mpGameConfig.getP3State() == 3 ||
								mpGameConfig.getP3State() == 4
							) {
								p3Name = "CPU";
							}
							Intent i = new Intent(LightRacerGameActivity.this, MultiplayerResultsActivity.class);
							// A player whose name is null gets neither a name nor a score extra.
							if (p1Name != null ) { 
								i.putExtra("P1Name", p1Name); 
								i.putExtra("P1Score", p1Score);
							}
							if (p2Name != null ) { 
								i.putExtra("P2Name", p2Name);
								i.putExtra("P2Score", p2Score);
							}
							if (p3Name != null ) { 
								i.putExtra("P3Name", p3Name);
								i.putExtra("P3Score", p3Score);
							}
							
							// Each score is compared only with the highest so far: equal means a
							// tie with winner 0, and greater means a new leader. For 5, 7, 3 the
							// result is winner 2 with no tie. For 0, 4, 4, player 1 ties at 0,
							// player 2 leads at 4, and player 3 ties, giving winner 0 and a tie. A
							// tie is cleared by any later higher score.
							int score = 0;
							int winner = 0;
							boolean tie = false;
							
							if (p1Score == score) {
								winner = 0;
								tie = true;
							} else if (p1Score > score) {
								score = p1Score;
								winner = 1;
								tie = false;
							}
							if (p2Score == score) {
								winner = 0;
								tie = true;
							} else if (p2Score > score) {
								score = p2Score;
								winner = 2;
								tie = false;
							}
							if (p3Score == score) {
								winner = 0;
								tie = true;
							} else if (p3Score > score) {
								score = p3Score;
								winner = 3;
								tie = false;
							}
							i.putExtra("Winner", winner);
							i.putExtra("Tie", tie);
							// New achievements are joined with newlines, with none after the last,
							// into a single string extra.
							AchievementsCalculator calc = new AchievementsCalculator();
							ArrayList<String> newAchievements = calc.calcNewMPMatchEndAchievements(
								LightRacerGameActivity.this, winner, playerNumber);
							
							if (newAchievements != null && newAchievements.size() > 0) {
								StringBuffer buf = new StringBuffer();
								for (int j=0; j<newAchievements.size(); j++) {
									buf.append(newAchievements.get(j));
									if (j < newAchievements.size() -1) {
			    						buf.append("\n");
									}
								}
								
								i.putExtra("Achievements", buf.toString()); 
							}							
							
							startActivity(i);
						}
						finish();
					}
				});
			}			
		});
    	// Network objects and configuration are null in local games; all setters run before the
    	// thread is started below.
    	lightRacerThread.setNetClient(netClient);
    	lightRacerThread.setNetHost(netHost);
    	lightRacerThread.setPlayerNumber(playerNumber);
    	lightRacerThread.setMultiplayerGameConfiguration(mpGameConfig);

    	int difficulty = LightRacerConstants.DIFFICULTY_EASY;
    	String difficultyString = getIntent().getStringExtra(INTENT_EXTRA_KEY_DIFFICULTY);
    	if (DIFFICULTY_MEDIUM.equals(difficultyString)) {
    		difficulty = LightRacerConstants.DIFFICULTY_MEDIUM;
    	} else if (DIFFICULTY_HARD.equals(difficultyString)) {
    		difficulty = LightRacerConstants.DIFFICULTY_HARD;
    	}
    	
    	// Local numeric mode: Solo or any other value 0, speed trial 1, host 2, client 3. It is
    	// read from the mode field, which is speed trial when the intent has no mode extra.
    	int mode = LightRacerConstants.MODE_SOLO;    	
    	String modeString = this.mode;
    	if (MODE_SPEED_TRIAL.equals(modeString)) {
    		mode = LightRacerConstants.MODE_SPEED_TRIAL;
    	} else if (MODE_NET_CLIENT.equals(modeString)) {
    		mode = LightRacerConstants.MODE_MULTIPLAYER_CLIENT;
    	} else if (MODE_NET_HOST.equals(modeString)) {
    		mode = LightRacerConstants.MODE_MULTIPLAYER_HOST;
    	}
    	
		lightRacerThread.setMode(mode);
    	    	  		    	
    	lightRacerThread.setDifficulty(difficulty);
    	    	
    	// Infinite lives is passed as -1 and the extra life as 4; with neither extra the thread
    	// keeps its own lives value.
    	if (getIntent().getBooleanExtra(INTENT_EXTRA_KEY_INF_LIVES, false)) {
    		lightRacerThread.setLives(-1);
    	} else if (getIntent().getBooleanExtra(INTENT_EXTRA_EXTRA_LIFE, false)) {
    		lightRacerThread.setLives(4);
    	}
    	
    	// -1 is passed when the intent has no CPU player count.
    	lightRacerThread.setCPUPlayers(getIntent().getIntExtra(INTENT_EXTRA_KEY_CPU_PLAYERS, 
    			-1));
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	lightRacerThread.setSoundEnabled(prefs.getBoolean(getString(R.string.key_pref_sound), true));
    	lightRacerThread.setVibrationEnabled(
    			prefs.getBoolean(getString(R.string.key_pref_vibration), true));
    	
    	// Decimator and item preferences apply only to classic mode; see isClassicMode.
    	if (isClassicMode()) {
    		lightRacerThread.setNPCsEnabled(prefs.getBoolean(
    				getString(R.string.key_pref_classic_mode_decimator), false));
    		lightRacerThread.setItemsEnabled(prefs.getBoolean(
    				getString(R.string.key_pref_classic_mode_items), true));
    	}
    	
    	int touchInputMode = prefs.getInt(
    			getString(R.string.key_pref_touch_input_mode),
    			LightRacerConstants.PREF_DEFAULT_TOUCH_INPUT_MODE);
    	lightRacerThread.setTouchInputMode(touchInputMode);

		// A Java Thread can be started only once, so a running thread is left as it is. The ready
		// state is set before the thread runs.
		if (!lightRacerThread.getIsRunning()) {
			lightRacerThread.setState(LightRacerConstants.STATE_READY);
			lightRacerThread.setRunning(true);
			lightRacerThread.start();
		}			        
        Log.d(TAG, "Launched thread - UI thread should be available now");		
    }
    
    private void incrementAchievementsMatchCount() {
		// The counter lives in its own preferences file, separate from the default preferences;
		// commit writes synchronously.
		SharedPreferences achievementPrefs = getSharedPreferences("SPAchievements", MODE_PRIVATE);
		int mpMatchCount = achievementPrefs.getInt("MPMatchCount", 0);
		mpMatchCount++;
		
		SharedPreferences.Editor editor = achievementPrefs.edit();
		editor.putInt("MPMatchCount", mpMatchCount);
		editor.commit();        	
    }
    
	public void gameOver() {
		// After this, onPause, onResume and onDestroy skip the view and thread.
		lightRacerView = null;
		lightRacerThread = null;		
	}
		   
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // Network links are torn down on every pause; onResume binds again, and a fresh connection
        // then creates new client or host objects.
        if (MODE_NET_CLIENT.equals(mode) || MODE_NET_HOST.equals(mode)) {
        	unbind();
        }
    	if (lightRacerView != null) {
    		lightRacerView.pause();
    	}
    	
    	if (netClient != null ) {
    		netClient.close();
    	}
    	
    	if (netHost != null) {
    		netHost.endHosting();
    	}

    	// Music pauses unless the pause came from opening settings.
    	if (! continueMusic) {
        	MusicManager.pause();
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The preferences are applied again so that changes made in the settings screen take
    	// effect on return.
    	continueMusic = false;
        if (MODE_NET_CLIENT.equals(mode) || MODE_NET_HOST.equals(mode)) {
        	bind();
        }     
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	if (prefs.getBoolean(getString(R.string.key_pref_music), true)) {
    		MusicManager.start(this, 1, true);
    	}
    	if (lightRacerThread != null) {
    		lightRacerThread.setSoundEnabled(prefs.getBoolean(getString(R.string.key_pref_sound), true));
    		lightRacerThread.setVibrationEnabled(
    				prefs.getBoolean(getString(R.string.key_pref_vibration), true));
        	if (isClassicMode()) {
        		lightRacerThread.setNPCsEnabled(prefs.getBoolean(
        				getString(R.string.key_pref_classic_mode_decimator), false));
        		lightRacerThread.setItemsEnabled(prefs.getBoolean(
        				getString(R.string.key_pref_classic_mode_items), true));
        	}        	
        	int touchInputMode = prefs.getInt(
        			getString(R.string.key_pref_touch_input_mode),
        			LightRacerConstants.PREF_DEFAULT_TOUCH_INPUT_MODE);
        	lightRacerThread.setTouchInputMode(touchInputMode);
    	}
    }
        
    private void createInputObjectPool() {
    	inputObjectPool = new ArrayBlockingQueue<InputObject>(LightRacerConstants.INPUT_QUEUE_SIZE);
    	for (int i=0; i<LightRacerConstants.INPUT_QUEUE_SIZE; i++) {
    		// The pool starts full; its capacity bounds how many inputs can be outstanding at
    		// once.
    		inputObjectPool.add(new InputObject(inputObjectPool));
    	}    	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        
        // Back pauses the game and asks first; the quit dialog's Yes stops the thread and
        // finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (lightRacerView != null) {
        		lightRacerView.pause();
        	}
        	showDialog(DIALOG_QUIT_GAME);
        } 
        else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || 
        		 keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || 
        		 keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode== KeyEvent.KEYCODE_DPAD_UP) {
        	try {
        		// Blocks until a pooled object is free; if interrupted, the key event is dropped.
        		InputObject input = inputObjectPool.take();
        		input.useEvent(event);        		
        		lightRacerThread.feedInput(input);
        	} catch (InterruptedException e) {}	
        }       
        else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The thread turns the racer on key up, so d-pad releases are fed to it like the presses.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || 
        		 keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || 
        		 keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode== KeyEvent.KEYCODE_DPAD_UP) {
        	try {
        		InputObject input = inputObjectPool.take();
        		input.useEvent(event);
        		lightRacerThread.feedInput(input);
        	} catch (InterruptedException e) {}
        	return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	try {
    		// Historical samples are batched into one MotionEvent, oldest at index 0, so they are
    		// fed first and the current position last.
    		int hist = event.getHistorySize();
    		if (hist > 0) {
    			for (int i=0; i<hist; i++) {
    	    		InputObject input = inputObjectPool.take();
    	    		input.useEventHistory(event, i);
    	    		lightRacerThread.feedInput(input);
    			}
    		}
    		InputObject input = inputObjectPool.take();
    		input.useEvent(event);    		
    		lightRacerThread.feedInput(input);
    	} catch (InterruptedException e) {}	  	
    	  	
    	try {
    		// Sleeping on the UI thread after each touch event delays the next one, so touch
    		// events are handled at most about once every 16 ms.
    		Thread.sleep(16);
    	} catch(InterruptedException e) {}

        return true;
    }
        
    /**
     * The final call you receive before your 
     * activity is destroyed. 
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        Log.d(TAG, "onDestroy()");
        
        // Each resource is released only if gameOver or an earlier path has not already nulled it.
        if (lightRacerView != null) {
        	lightRacerView.release();
        	lightRacerView = null;
        }
        
        if (lightRacerThread != null) {
        	lightRacerThread.release();
        	lightRacerThread = null;
        }

        mode = null;

        if (netClient != null) {
        	netClient.release();
        }
        netClient = null;
        
        if (netHost != null) {
        	netHost.release();
        }
        netHost = null;

        // Clearing the pool empties it; any objects already held by the thread keep their own
        // reference to the queue.
        if (inputObjectPool != null) {
	        inputObjectPool.clear();
        }
        inputObjectPool = null;
    }
        
    /**
     * Activity's managed dialogs call this once per id and reuse the dialog, so the handlers must
     * read fields at message time rather than capturing them.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        if (id == DIALOG_HOW_TO_PLAY) {
        	HowToPlayDialog dialogHTP = new HowToPlayDialog(this);
        	dialogHTP.setHandler(new Handler() {
        		@Override
        		public void handleMessage(final Message msg) {
        			startGame();
        		}
        	});
        	dialog = dialogHTP;
        }
        else if (id == DIALOG_QUIT_GAME) {
        	QuitGameDialog dialogQG = new QuitGameDialog(this);
        	dialogQG.setHandler(new Handler() {
        		@Override
        		public void handleMessage(final Message msg) {
        			// Only a "Yes" result acts; any other result leaves the dialog closed and the
        			// game paused.
        			String result = msg.getData().getString("Result");
        			if ("Yes".equals(result)) {
        				lightRacerThread.setRunning(false);
        				finish();
        			}        			
        		}
        	});
        	dialog = dialogQG;
        }  else if (id == DIALOG_CHOOSE_TOUCH_INPUT_MODE) {
        	InputModeDialog inputModeDialog = new InputModeDialog(this);
        	inputModeDialog.setHandler(new Handler() {
        		@Override       		
        		public void handleMessage(final Message msg) {
        			String result = msg.getData().getString("Result");
        			// Only "OK" continues to checkStart; any other result ends the activity.
        			if ("OK".equals(result)) {
        				checkStart();
        			} else {
        				finish();
        			}
        		}
        	});
        	dialog = inputModeDialog;
        }        
        return dialog;
    }

   
    private boolean isClassicMode() {
    	// Classic mode means speed trial with the infinite-lives extra set.
    	return mode.equals(LightRacerGameActivity.MODE_SPEED_TRIAL) && 
    	getIntent().getBooleanExtra(LightRacerGameActivity.INTENT_EXTRA_KEY_INF_LIVES, false);
    }
    
	@Override
	protected void onStop() {
		super.onStop();
		
        AppStatsMgr.stop(this);		
	}
 

	private void createServiceConnection() {
    	serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The callback is registered on every connection, but configuration and networking
				// happen only when bound is false.
				mpService = IMultiplayerService.Stub.asInterface(service);
			    try {
			    	mpService.registerCallback(callback);
			    } catch (RemoteException e) {}
			    Log.d(TAG, "bound to service");
			    if (! bound) {
			        bound = true;
				    try {
				    	Log.d(TAG, "Getting game configuration from service");
			    	    // The configuration and player number must be set before startClient or
			    	    // startHosting, because startGame hands them to the thread. A null
			    	    // configuration starts nothing.
			    	    mpGameConfig = mpService.getGameConfiguration();			     
			    	    playerNumber = mpService.getPlayerNumber();
			    	    
			    	    if (mpGameConfig != null) {
				            if (MODE_NET_CLIENT.equals(mode)) {
				            	startClient(mpGameConfig, mpService.getHostIp());
				            } else if (MODE_NET_HOST.equals(mode)) {
				            	startHosting(mpGameConfig);
				            }
			    	    }
				    } catch (RemoteException e) { Log.e(TAG, e.getMessage(), e); }
			    }
			}
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "unbound");
				bound = false;
			}
		};    	    		    
    }
	
	private void startClient(MultiplayerGameConfiguration config, String hostIp) {
   		// The client gets the host address and this player's number; its callbacks show toasts
   		// through runOnUiThread.
   		netClient = new RealtimeNetworkClient(hostIp, playerNumber);       		
		netClient.setCallback(new RTClientCallback() {
			public void connected() {
				runOnUiThread(new Runnable() {
					public void run() {
		    			Toast.makeText(LightRacerGameActivity.this, 
		    				"Connected to host", Toast.LENGTH_SHORT).show();						
					}
				});
			}
			public void connectionLost() {
				runOnUiThread(new Runnable() {
					public void run() {
		    			Toast.makeText(LightRacerGameActivity.this, 
		    				"Lost connection to host", Toast.LENGTH_SHORT).show();						
					}
				});
			}			
		});
		Toast.makeText(LightRacerGameActivity.this, 
				"Waiting for host connection...", Toast.LENGTH_SHORT).show();		
		
		// startGame runs right after connect, without waiting for the connected callback.
		netClient.connect();
		
		startGame();	            	
	}    	
	
	private void startHosting(MultiplayerGameConfiguration config) {
		// The host is given the addresses of players 2 and 3 from the service's configuration.
		netHost = new RealtimeNetworkHost(config.getP2ip(), 
				config.getP3ip());
		netHost.setCallback(new RTHostCallback() {
			public void allClientsConnected() {
				runOnUiThread(new Runnable() {
					public void run() {
			            Toast.makeText(LightRacerGameActivity.this, 
		            			"All clients connected", Toast.LENGTH_SHORT).show();						
					}
				});
			}
			public void connectionLost(final int playerNumber) {
				runOnUiThread(new Runnable() {
					public void run() {
			            Toast.makeText(
		            			LightRacerGameActivity.this, "Lost connection to player " + playerNumber, 
		            			Toast.LENGTH_SHORT).show();						
					}
				});
			}
		});
		Toast.makeText(LightRacerGameActivity.this, 
				R.string.waiting_for_client_connections, Toast.LENGTH_SHORT).show();
		netHost.beginHosting();
		
		// The service is told the game has started before the local thread starts; a failure is
		// logged and play still begins.
		if (mpService != null) {
			try {
				mpService.startGame();
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
			}		
		}
		startGame();	            				
	}

    
}

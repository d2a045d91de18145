/*
 * Lets the host edit a multiplayer game's settings (name, level, speed, rounds and the player 2
 * and 3 slots) and keeps them in step with the bound multiplayer service. Name, level, speed and
 * rounds are saved to the "SPMultiplayer" preferences. Every edit rebuilds a full configuration
 * from the views and sends it to the service. Configurations coming back from the service are
 * applied on the UI thread, with isUpdatingFromService blocking the echo. The activity binds in
 * onResume and unbinds in onPause. continueMusic decides whether pausing also pauses the music.
 */
package net.rbgrn.lightracer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import net.rbgrn.lightracer.multiplayer.IMultiplayerService;
import net.rbgrn.lightracer.multiplayer.MultiplayerCallbackAdapter;
import net.rbgrn.lightracer.multiplayer.MultiplayerClientInfo;
import net.rbgrn.lightracer.multiplayer.MultiplayerGameConfiguration;
import net.rbgrn.lightracer.multiplayer.MultiplayerService;

/**
 * Activity for hosting a multiplayer game
 */
public class HostGameActivity extends Activity
{
	private static final String TAG = "HostGameActivity";
	private static final int MENU_SETTINGS = 0;
	
	/**
	 * Set on the first onServiceConnected of a binding so the initial configuration exchange runs
	 * once. Cleared by unbind and by onServiceDisconnected.
	 */
	private boolean bound = false;
	/**
	 * True only while updateViewsWithConfiguration is writing into the views. During that time
	 * fireConfigurationChanged sends nothing, so service data is not pushed straight back to the
	 * service.
	 */
	private boolean isUpdatingFromService = false;
	/**
	 * When true, onPause leaves the music playing. It is set before moving to another screen of
	 * the app (back, cancel, settings) and reset to false in each onResume.
	 */
	private boolean continueMusic = false;
	private EditText userNameText;
	private Spinner levelSpinner;
	private Spinner speedSpinner;
	private Spinner roundsSpinner;
	private Spinner p2Spinner;
	private Spinner p3Spinner;
	/**
	 * Addresses of joined remote players, taken from the last service configuration. A non-null
	 * value in either field enables the start button. They are sent back only while the matching
	 * spinner sits at state 5.
	 */
	private String p2ip;
	private String p3ip;
	/**
	 * Replaced on every service update, so the appended player-name entry comes and goes with the
	 * reported slot state.
	 */
	private ArrayAdapter<CharSequence> p2Adapter;
	private ArrayAdapter<CharSequence> p3Adapter;
	private Button startButton;
	private SharedPreferences prefs;
	private IMultiplayerService mpService;
	
	private MultiplayerCallbackAdapter callback;
	private ServiceConnection serviceConnection;
	
	
	/**
	 * Back is always consumed. The activity finishes only when a service is bound and endHosting
	 * succeeds; otherwise the key is swallowed and the screen stays. Other keys return false
	 * without being handled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retval = false;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				retval = true;
				// Set before endHosting so the pause caused by finish() keeps the music going.
				continueMusic = true;
				if (mpService != null)
				{
					try
					{
						mpService.endHosting();
						this.finish();
					}
					catch (RemoteException e)
					{
						Log.e(TAG, e.getMessage(), e);
					}
				}
				break;	
		}
		return retval;
	}
		
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.host_game);

        userNameText = (EditText) findViewById(R.id.username_text);
        levelSpinner = (Spinner) findViewById(R.id.level_spinner);
        speedSpinner = (Spinner) findViewById(R.id.speed_spinner);
        roundsSpinner = (Spinner) findViewById(R.id.rounds_spinner);
        p2Spinner = (Spinner) findViewById(R.id.player_2_spinner);
        p3Spinner = (Spinner) findViewById(R.id.player_3_spinner);
        
        // Each settings spinner lists a string-array resource. The stored preference value is the
        // spinner position, not a game value.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.levels, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(adapter);
        
        adapter = ArrayAdapter.createFromResource(this, R.array.speeds, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        speedSpinner.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(this, R.array.rounds, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        roundsSpinner.setAdapter(adapter);
        
        // State 0 with no name builds the plain option list. A name entry is added only after the
        // service reports a joined player.
        p2Adapter = createPlayerAdapter(0, null);
        p2Spinner.setAdapter(p2Adapter);

        p3Adapter = createPlayerAdapter(0, null);
        p3Spinner.setAdapter(p3Adapter);

        startButton = (Button) findViewById(R.id.start_button);
        startButton.setOnClickListener(
        	new View.OnClickListener() 
        	{
        		public void onClick(View v) 
        		{
        			Intent i = new Intent(HostGameActivity.this, LightRacerGameActivity.class);
        			i.putExtra("Mode", "NetHost");
        			AppStatsMgr.doEvent(HostGameActivity.this, "MP Host Start");
        			startActivity(i);
        		}
        	}        	
        );
        // Stays disabled until a configuration with a remote player address arrives.
        startButton.setEnabled(false);
        
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(
        	new View.OnClickListener()
        	{
        		public void onClick(View v)
        		{
        			if (mpService != null)
					{
						try
						{
							mpService.endHosting();
							continueMusic = true;
							finish();
						}
						catch (RemoteException e)
						{
							Log.e(TAG, e.getMessage(), e);
						}
					}
        		}
        	}
        );


        // Each settings listener stores the new position under its own key and then pushes the
        // whole configuration. onNothingSelected stores the constant default instead. prefs is
        // read when the listener runs, not when it is registered.
        levelSpinner.setOnItemSelectedListener(
            	new AdapterView.OnItemSelectedListener()
        		{
        			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        			{
        				SharedPreferences.Editor editor = prefs.edit();
    					editor.putInt("MultiplayerHostLevel", position);
    					editor.commit();
    					fireConfigurationChanged();
        			}

        			public void onNothingSelected(AdapterView<?> parent) 
        			{
        				SharedPreferences.Editor editor = prefs.edit();
    					editor.putInt("MultiplayerHostLevel", LightRacerConstants.DEFAULT_MULTIPLAYER_HOST_LEVEL);
    					editor.commit();
    					fireConfigurationChanged();
        				
        			}
        		}
        	);

        speedSpinner.setOnItemSelectedListener(
            	new AdapterView.OnItemSelectedListener()
        		{
        			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        			{
        				SharedPreferences.Editor editor = prefs.edit();
    					editor.putInt("MultiplayerHostSpeed", position);
    					editor.commit();
    					fireConfigurationChanged();
        			}

        			public void onNothingSelected(AdapterView<?> parent) 
        			{
        				SharedPreferences.Editor editor = prefs.edit();
    					editor.putInt("MultiplayerHostSpeed", LightRacerConstants.DEFAULT_MULTIPLAYER_HOST_SPEED);
    					editor.commit();
    					fireConfigurationChanged();
        				
        			}
        		}
        	);

        roundsSpinner.setOnItemSelectedListener(
            	new AdapterView.OnItemSelectedListener()
        		{
        			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        			{
        				SharedPreferences.Editor editor = prefs.edit();
    					editor.putInt("MultiplayerHostRounds", position);
    					editor.commit();
    					fireConfigurationChanged();
        			}

        			public void onNothingSelected(AdapterView<?> parent) 
        			{
        				SharedPreferences.Editor editor = prefs.edit();
    					editor.putInt("MultiplayerHostRounds", LightRacerConstants.DEFAULT_MULTIPLAYER_HOST_ROUNDS);
    					editor.commit();
    					fireConfigurationChanged();
        				
        			}
        		}
        	);

        // Player slot choices are not saved to preferences; they only reach the service.
        p2Spinner.setOnItemSelectedListener(
            	new AdapterView.OnItemSelectedListener()
        		{
        			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        			{
        				fireConfigurationChanged();
        			}

        			public void onNothingSelected(AdapterView<?> parent) 
        			{
        				fireConfigurationChanged();
        			}
        		}
        	);

        p3Spinner.setOnItemSelectedListener(
            	new AdapterView.OnItemSelectedListener()
        		{
        			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        			{
        				fireConfigurationChanged();
        			}

        			public void onNothingSelected(AdapterView<?> parent) 
        			{
        				fireConfigurationChanged();
        				
        			}
        		}
        	);

        TextView title = (TextView) findViewById(R.id.title);
		Typeface digitalFont = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
        startButton.setTypeface(digitalFont);
        cancelButton.setTypeface(digitalFont);
		title.setTypeface(digitalFont);
        

		// A missing name falls back to "New Player". A missing level, speed or rounds value falls
		// back to the LightRacerConstants defaults.
		prefs = getSharedPreferences("SPMultiplayer", MODE_PRIVATE);
		String userName = prefs.getString("MultiplayerUsername", "New Player");
		int level = prefs.getInt("MultiplayerHostLevel", LightRacerConstants.DEFAULT_MULTIPLAYER_HOST_LEVEL);
		int speed = prefs.getInt("MultiplayerHostSpeed", LightRacerConstants.DEFAULT_MULTIPLAYER_HOST_SPEED);
		int rounds = prefs.getInt("MultiplayerHostRounds", LightRacerConstants.DEFAULT_MULTIPLAYER_HOST_ROUNDS);

    	userNameText.setText(userName);
		levelSpinner.setSelection(level);
        speedSpinner.setSelection(speed);
        roundsSpinner.setSelection(rounds);
        
        // Registered after setText restores the saved name, so that restore neither writes the
        // preference again nor pushes a configuration.
        userNameText.addTextChangedListener(
        	new TextWatcher()
        	{

				public void afterTextChanged(Editable s) 
				{
					
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) 
				{
					
				}

				// Runs on every keystroke. Each change is committed to preferences and then sent
				// to the service.
				public void onTextChanged(CharSequence s, int start,
						int before, int count) 
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("MultiplayerUsername", s.toString());
					editor.commit();
					fireConfigurationChanged();
				}
        		
        	}
        );

    }
    
    /**
     * Sends nothing before binding, after unbind, or while service data is being applied. A
     * RemoteException is logged and the update is dropped.
     */
    private void fireConfigurationChanged()
    {
    	if (!isUpdatingFromService && mpService != null)
    	{
        	MultiplayerGameConfiguration config = getConfigurationFromViews();
        	
        	try
        	{
        		mpService.updateGameConfiguration(config);
        	}
    		catch (RemoteException e)
    		{
    			Log.e(TAG, e.getMessage(), e);
    		}
    	}
    }
    
    /**
     * Level, rounds and speed are the raw spinner positions. A slot's state is its selected
     * position.
     */
    private MultiplayerGameConfiguration getConfigurationFromViews()
    {
    	MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
    	config.setHostName(userNameText.getText().toString());
    	config.setLevel(levelSpinner.getSelectedItemPosition());
    	config.setRounds(roundsSpinner.getSelectedItemPosition());
    	config.setSpeed(speedSpinner.getSelectedItemPosition());
    	
    	
		int p2state = p2Spinner.getSelectedItemPosition();
		config.setP2State(p2state);
		// State 5 is the appended entry of a joined remote player
		if (p2state == 5)
		{
			// getItem(p2state) reads the appended name. That name sits at index 5 only when the
			// player_options array holds five entries.
			config.setP2ip(p2ip);
			config.setP2Name(p2Adapter.getItem(p2state).toString());
		}
		else
		{
			// Any slot state other than 5 clears the address and name, so the service sees no
			// remote player there.
			config.setP2ip(null);
			config.setP2Name(null);
		}
			
		int p3state = p3Spinner.getSelectedItemPosition();
		config.setP3State(p3state);
		if (p3state == 5)
		{
			config.setP3ip(p3ip);
			config.setP3Name(p3Adapter.getItem(p3state).toString());
		}
		else
		{
			config.setP3ip(null);				
			config.setP3Name(null);
		}
			
   	
    	return config;
    }
    
    /**
     * A null config leaves the views as they are, but the start button is still recomputed from
     * the current addresses.
     */
    private void updateViewsWithConfiguration(MultiplayerGameConfiguration config)
    {
    	isUpdatingFromService = true;
    	if (config != null)
    	{
	    	userNameText.setText(config.getHostName());
	    	levelSpinner.setSelection(config.getLevel());
	    	roundsSpinner.setSelection(config.getRounds());
	    	speedSpinner.setSelection(config.getSpeed());
	    	
	    	// A new adapter is built before setSelection. Otherwise position 5 could not be
	    	// selected when the plain option list has fewer entries.
	    	p2Adapter = createPlayerAdapter(config.getP2State(), config.getP2Name());
	    	p2Spinner.setAdapter(p2Adapter);
	    	p2Spinner.setSelection(config.getP2State());
	    	p2ip = config.getP2ip();
	    	
	    	p3Adapter = createPlayerAdapter(config.getP3State(), config.getP3Name());
	    	p3Spinner.setAdapter(p3Adapter);
	    	p3Spinner.setSelection(config.getP3State());
	    	p3ip = config.getP3ip();
    	}
    	// Enable the start button only if at least two players ready
    	if (p2ip == null && p3ip == null)
		{
			startButton.setEnabled(false);
		}
		else
		{
			startButton.setEnabled(true);
		}
    	// Cleared at the end so later edits by the user are sent again.
    	isUpdatingFromService = false;
    }
    

    /**
     * A fresh callback is made on each bind. clientConnected and clientConnectionLost do nothing;
     * only configuration updates change the screen.
     */
    private void createCallback()
    {
    	callback = new MultiplayerCallbackAdapter()
    	{
			@Override
			public void gameConfigurationUpdated(final MultiplayerGameConfiguration mpGameConfig) throws RemoteException 
			{
				// Posted to the UI thread, because the service calls the callback from a binder
				// thread and views may only be changed on the UI thread.
				HostGameActivity.this.runOnUiThread(
					new Runnable()
					{
						public void run() 
						{
							updateViewsWithConfiguration(mpGameConfig);
						}
					}
				);			
			}

			@Override
			public void clientConnected(MultiplayerClientInfo clientInfo) throws RemoteException 
			{
								
			}

			@Override
			public void clientConnectionLost(MultiplayerClientInfo clientInfo) throws RemoteException 
			{
				
			}
    	};
    }
    
    /**
     * onServiceConnected is where mpService gets its value. Until then fireConfigurationChanged is
     * a no-op.
     */
    private void createServiceConnection()
    {
    	serviceConnection = new ServiceConnection()
		{
	
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// This is called when the connection with the service has been
				// established, giving us the service object we can use to
				// interact with the service.  We are communicating with our
				// service through an IDL interface, so get a client-side
				// representation of that from the raw service object.
				if (callback != null)
				{
					// Only reached while a callback exists. After onDestroy has cleared callback,
					// a late connection goes straight to unbind.
					mpService = IMultiplayerService.Stub.asInterface(service);
					
					try 
					{
						mpService.registerCallback(callback);
					} 
					catch (RemoteException e) 
					{
						// Nothing to do really
					}
					Log.d(TAG, "bound to service");
					
					if (!bound)
			    	{
			    		bound = true;
			    		try
			    		{
			    			Log.d(TAG, "Getting game configuration from service");
				    		// A null configuration means the service has none yet, so the local
				    		// views become the configuration. Otherwise the service's copy
				    		// replaces what the views show.
				    		MultiplayerGameConfiguration config = mpService.getGameConfiguration();
				    		if (config == null)
				    		{
				    			Log.d(TAG, "gameconfig is null");
				    			fireConfigurationChanged();
				    		}
				    		else
				    		{
				    			Log.d(TAG, "game config exists - updating views");
				    			updateViewsWithConfiguration(config);
				    		}
			    		}
			    		catch (RemoteException e)
			    		{
			    			Log.e(TAG, e.getMessage(), e);
			    		}
			    	}
				}
				else
				{
					unbind();
				}
			}
	
			public void onServiceDisconnected(ComponentName name) 
			{
				// This is called when the connection with the service has been
				// unexpectedly disconnected.
				Log.d(TAG, "unbound");
				// Only the flag is cleared; mpService keeps its stale reference until unbind.
				bound = false;
			}
		};
    }
    
    
    /**
     * Runs on every resume and builds a new callback and connection. The connection result arrives
     * later through onServiceConnected.
     */
    private void bind()
    {
    	Log.d(TAG, "bind() starting");
    	
    	createCallback();
    	createServiceConnection();
    	

    	// Ensure the service is started
		startService(new Intent(this, MultiplayerService.class));
		
		// Establish a connection with the service.
		bindService(new Intent(this, MultiplayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		
		Log.d(TAG, "bind() finished");
    }
    
    /**
     * Unregisters first, while mpService is still valid, then nulls it so no more configuration
     * updates are sent.
     */
    private void unbind()
    {
    	Log.d(TAG, "unbind() starting");
    	
    	if (mpService != null)
    	{
    		try 
    		{
				mpService.unregisterCallback(callback);
			} 
    		catch (RemoteException e) 
    		{
    			Log.e(TAG, e.getMessage(), e);
			}
    		mpService = null;
    	}
    	
    	// A binding still waiting for its connection, or one whose service disconnected, is
    	// released too.
    	if (serviceConnection != null) 
    	{
            // Detach our existing connection.
            unbindService(serviceConnection);
            serviceConnection = null;
            // Reset so the next binding repeats the initial configuration exchange.
            bound = false;
        }
    	Log.d(TAG, "unbind() finished");
    }
    
    /**
     * Resets continueMusic so a later pause stops the music unless something sets the flag again.
     * Music is on by default when the preference is missing.
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
    	Log.d(TAG, "onResume()");
    	
    	bind();
        
        continueMusic = false;
        
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_pref_music), true))
        {
        	// Play the music
        	MusicManager.start(this, 0);
        }
    }
    
    /**
     * Unbinds on every pause, including when the game activity is started from the start button.
     */
    @Override
    protected void onPause()
    {
    	super.onPause();
    	Log.d(TAG, "onPause()");

    	unbind();
        
        if (!continueMusic)
        {
	        // Pause any music playing
	        MusicManager.pause();
        }
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    }
    
	/**
	 * Clearing callback makes any onServiceConnected that arrives later release the binding
	 * instead of using it.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		prefs = null;
		userNameText = null;
		levelSpinner = null;
		speedSpinner = null;
		roundsSpinner = null;
		p2Spinner = null;
		p3Spinner = null;
		p2Adapter = null;
		p3Adapter = null;
		p2ip = null;
		p3ip = null;
		startButton = null;
		mpService = null;
		callback = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_SETTINGS, 0, R.string.settings).setIcon(R.drawable.ico_settings);		
		return true;
	}

	/**
	 * Returns false for any item other than settings, so the caller can handle it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case MENU_SETTINGS:
				startLRActivity(new Intent(this, LightRacerPreferencesActivity.class));				
				break;
			
			default:
				result = false;
		}
		return result;
	}

	
	
	/**
	 * Builds the options for a player slot spinner. For state 5 the list is copied with one extra
	 * slot for the name; for example five options become six, with the name at index 5. Any other
	 * state uses the resource array unchanged.
	 */
	private ArrayAdapter<CharSequence> createPlayerAdapter(int playerState, String playerName)
	{
		String[] options = getResources().getStringArray(R.array.player_options);
		
		String[] arrayToUse = options;
		// A joined remote player gets an extra entry with its name
		if (playerState == 5)
		{
			arrayToUse = new String[options.length + 1];
			System.arraycopy(options, 0, arrayToUse, 0, options.length);
			arrayToUse[arrayToUse.length - 1] = playerName;
		}
		
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, arrayToUse);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;		
	}
	
	/**
	 * Sets continueMusic before starting the activity, so the onPause that follows keeps the music
	 * playing.
	 */
	public void startLRActivity(Intent intent)
	{
		continueMusic = true;
		startActivity(intent);
	}
	
	
	/**
	 * AppStatsMgr.start here is paired with AppStatsMgr.stop in onStop.
	 */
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

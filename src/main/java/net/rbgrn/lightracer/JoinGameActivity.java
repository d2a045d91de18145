/*
 * Drives the client side of joining a network game through the bound IMultiplayerService. onResume
 * starts and binds the service. Once connected, the connection registers the callback and either
 * shows the host's settings (still joined) or starts discovery and the refreshGames loop, which
 * reposts itself each heartbeat while the list is shown. A tap on the list runs joinGame on a
 * worker thread; on success, showClient stops discovery and swaps to the host's settings. onPause
 * unbinds, which stops discovery and the loop.
 */
package net.rbgrn.lightracer;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.rbgrn.lightracer.multiplayer.IMultiplayerService;
import net.rbgrn.lightracer.multiplayer.MultiplayerCallbackAdapter;
import net.rbgrn.lightracer.multiplayer.MultiplayerClientInfo;
import net.rbgrn.lightracer.multiplayer.MultiplayerGameConfiguration;
import net.rbgrn.lightracer.multiplayer.MultiplayerService;

/**
 * Activity for finding and joining a multiplayer game. It lists the hosted games the service
 * hears; touching one joins it, and the screen then shows the host's settings until the host
 * starts the game, which opens the game screen as a network client.
 */
public class JoinGameActivity extends Activity
{
	private static final String TAG = "JoinGameActivity";
	private static final int MENU_SETTINGS = 0;

	/**
	 * Set before leaving for another screen of the app so that onPause leaves the music playing.
	 */
	private boolean continueMusic = false;
	/**
	 * True while the host's settings are shown instead of the games list.
	 */
	private boolean showingClient = false;
	/**
	 * Null until the connection arrives, and again after unbind or a disconnect; every use checks
	 * it first.
	 */
	private IMultiplayerService mpService;
	/**
	 * A new callback is made on each bind, and unbind unregisters that same object.
	 */
	private MultiplayerCallbackAdapter callback;
	private ServiceConnection serviceConnection;
	/**
	 * Created with the activity on the UI thread, so refreshGames runs on the UI thread and may
	 * touch the adapter.
	 */
	private final Handler handler = new Handler();
	/**
	 * Kept parallel to the adapter's rows: row i shows games.get(i), which the item click relies
	 * on to find the host's IP.
	 */
	private List<MultiplayerClientInfo> games = new ArrayList<MultiplayerClientInfo>();
	private ArrayAdapter<String> gamesAdapter;

	/**
	 * Refreshes the games list from the service each heartbeat while the list is shown.
	 */
	private final Runnable refreshGames = new Runnable()
	{
		public void run()
		{
			// Not reposting is what ends the loop, once the client view is shown or the service is
			// gone.
			if (mpService != null && !showingClient)
			{
				try
				{
					games = mpService.getHostedGames();
					gamesAdapter.clear();
					for (MultiplayerClientInfo game : games)
					{
						gamesAdapter.add(game.getName() + " (" + game.getIp() + ")");
					}
				}
				catch (RemoteException e)
				{
					Log.e(TAG, e.getMessage(), e);
				}
				// The loop reposts even after a RemoteException, so one failed fetch does not stop
				// the refreshing.
				handler.postDelayed(this, LightRacerConstants.MULTIPLAYER_CLIENT_HEARTBEAT_DELAY);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// mpService is still null at create, so this only builds the list. Discovery starts when
		// the connection arrives.
		showGamesList();
	}

	private void showGamesList()
	{
		showingClient = false;
		// Each call rebuilds the layout and a new adapter; it is called again whenever the screen
		// returns from the client view.
		setContentView(R.layout.join_game);
		final float textSize = getResources().getDimension(R.dimen.mp_host_list_text_size);
		gamesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView view = (TextView) super.getView(position, convertView, parent);
				// getDimension already returns pixels, so the size is set in pixel units.
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				return view;
			}
		};
		ListView gamesList = (ListView) findViewById(R.id.games_list);
		gamesList.setAdapter(gamesAdapter);
		gamesList.setOnItemClickListener(
			new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Ignores a position past the current games list.
					if (position < games.size())
					{
						joinGame(games.get(position).getIp());
					}
				}
			}
		);
		if (mpService != null)
		{
			try
			{
				mpService.startFindingGames();
			}
			catch (RemoteException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
			// Removing before posting keeps a single refresh loop running.
			handler.removeCallbacks(refreshGames);
			handler.post(refreshGames);
		}
	}

	/**
	 * Joins off the UI thread, since the service talks to the host, then shows the host's settings.
	 */
	private void joinGame(final String hostIp)
	{
		// Copied so that a later unbind, which nulls the field, cannot change the service the
		// thread uses.
		final IMultiplayerService service = mpService;
		if (service == null)
		{
			return;
		}
		// The player's name comes from the multiplayer preferences, with the default name when
		// none is saved.
		final String playerName = getSharedPreferences(LightRacerConstants.SHARED_PREFERENCES_MULTIPLAYER, MODE_PRIVATE)
			.getString(LightRacerConstants.PREF_MULTIPLAYER_USERNAME, LightRacerConstants.DEFAULT_MULTIPLAYER_USERNAME);
		new Thread("JoinGame")
		{
			public void run()
			{
				int playerNumber = -1;
				try
				{
					playerNumber = service.joinGame(hostIp, playerName);
				}
				catch (RemoteException e)
				{
					Log.e(TAG, e.getMessage(), e);
				}
				// The result means: above 0, joined as that player number; 0, the host is full;
				// -1, the join failed, which includes a RemoteException.
				final int result = playerNumber;
				runOnUiThread(
					new Runnable()
					{
						public void run()
						{
							if (result > 0)
							{
								Toast.makeText(JoinGameActivity.this, R.string.successfully_joined_game, Toast.LENGTH_SHORT).show();
								showClient();
							}
							else if (result == 0)
							{
								Toast.makeText(JoinGameActivity.this, LightRacerConstants.MP_PROTO_SERVER_TOPIC_HOST_FULL, Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(JoinGameActivity.this, "Unable to join " + hostIp, Toast.LENGTH_SHORT).show();
							}
						}
					}
				);
			}
		}.start();
	}

	/**
	 * Shows the joined host's settings; does nothing if the service is no longer joined.
	 */
	private void showClient()
	{
		// The check below also requires a host IP and a configuration, so a join that has already
		// ended leaves the list as it is.
		if (mpService == null)
		{
			return;
		}
		try
		{
			MultiplayerGameConfiguration config = mpService.getGameConfiguration();
			if (mpService.getHostIp() == null || config == null)
			{
				return;
			}
			// Discovery and the refresh loop stop before the view changes, so the loop cannot
			// touch the list once it is replaced.
			handler.removeCallbacks(refreshGames);
			mpService.stopFindingGames();
			showingClient = true;
			setContentView(R.layout.mp_client);
			updateViewsWithConfiguration(config);
		}
		catch (RemoteException e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void updateViewsWithConfiguration(MultiplayerGameConfiguration config)
	{
		// Updates are ignored while the list is shown. A player state of 5 shows that player's
		// name from the configuration; any other state shows the player_options entry.
		if (!showingClient || config == null)
		{
			return;
		}
		((TextView) findViewById(R.id.hostname_text)).setText(config.getHostName());
		((TextView) findViewById(R.id.level_text)).setText(arrayItem(R.array.levels, config.getLevel()));
		((TextView) findViewById(R.id.speed_text)).setText(arrayItem(R.array.speeds, config.getSpeed()));
		((TextView) findViewById(R.id.rounds_text)).setText(arrayItem(R.array.rounds, config.getRounds()));
		((TextView) findViewById(R.id.player_2_text)).setText(
			config.getP2State() == 5 ? config.getP2Name() : arrayItem(R.array.player_options, config.getP2State()));
		((TextView) findViewById(R.id.player_3_text)).setText(
			config.getP3State() == 5 ? config.getP3Name() : arrayItem(R.array.player_options, config.getP3State()));
	}

	private String arrayItem(int arrayId, int position)
	{
		String[] items = getResources().getStringArray(arrayId);
		// An index outside the array shows the number itself. For example, position 7 in a
		// five-item array shows "7".
		return position >= 0 && position < items.length ? items[position] : String.valueOf(position);
	}

	private void createCallback()
	{
		// The service calls these off the UI thread.
		callback = new MultiplayerCallbackAdapter()
		{
			// Each callback hops to the UI thread, because it changes views or starts an activity.
			@Override
			public void gameConfigurationUpdated(final MultiplayerGameConfiguration mpGameConfig) throws RemoteException
			{
				runOnUiThread(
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
			public void gameStarting() throws RemoteException
			{
				runOnUiThread(
					new Runnable()
					{
						public void run()
						{
							Intent i = new Intent(JoinGameActivity.this, LightRacerGameActivity.class);
							i.putExtra(LightRacerGameActivity.INTENT_EXTRA_KEY_MODE, LightRacerGameActivity.MODE_NET_CLIENT);
							// startLRActivity keeps the music playing. The onPause that follows
							// unbinds, but the started service keeps the joined game.
							startLRActivity(i);
						}
					}
				);
			}

			@Override
			public void hostConnectionLost() throws RemoteException
			{
				runOnUiThread(
					new Runnable()
					{
						public void run()
						{
							Toast.makeText(JoinGameActivity.this, R.string.hosting_stopped, Toast.LENGTH_SHORT).show();
							// Only the client view falls back to the list; a list already on
							// screen stays as it is.
							if (showingClient)
							{
								showGamesList();
							}
						}
					}
				);
			}
		};
	}

	private void createServiceConnection()
	{
		serviceConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// A connection arriving after unbind() is not used.
				if (serviceConnection != this)
				{
					return;
				}
				// Wraps the binder in the remote interface that all later calls use.
				mpService = IMultiplayerService.Stub.asInterface(service);
				try
				{
					// The callback is registered before any view change, and unbind unregisters
					// it.
					mpService.registerCallback(callback);
					// Still joined (back from the game): show the host's settings again.
					if (mpService.getHostIp() != null)
					{
						showClient();
					}
					else
					{
						// The service is no longer joined while the client view is still shown, so
						// showGamesList restores the list and restarts discovery.
						if (showingClient)
						{
							showGamesList();
						}
						else
						{
							mpService.startFindingGames();
							handler.removeCallbacks(refreshGames);
							handler.post(refreshGames);
						}
					}
				}
				catch (RemoteException e)
				{
					Log.e(TAG, e.getMessage(), e);
				}
			}

			public void onServiceDisconnected(ComponentName name)
			{
				// The refresh loop ends on its next run, because mpService is now null.
				mpService = null;
			}
		};
	}

	private void bind()
	{
		// A fresh connection object per bind lets a late connection from an earlier bind fail the
		// serviceConnection != this test.
		createCallback();
		createServiceConnection();
		// Started as well as bound, so a joined game outlives this screen.
		startService(new Intent(this, MultiplayerService.class));
		bindService(new Intent(this, MultiplayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbind()
	{
		// The loop stops first, so it cannot run against a service that is being released.
		handler.removeCallbacks(refreshGames);
		if (mpService != null)
		{
			try
			{
				mpService.stopFindingGames();
				mpService.unregisterCallback(callback);
			}
			catch (RemoteException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
			// Cleared before unbinding, so callbacks still queued see no service.
			mpService = null;
		}
		// Unbinds a connection still on its way too.
		if (serviceConnection != null)
		{
			unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back leaves a joined game, telling the host.
		if (keyCode == KeyEvent.KEYCODE_BACK && mpService != null)
		{
			try
			{
				// This is called whenever a service is bound, including from the games list. With
				// no service bound, back leaves continueMusic false and onPause pauses the music.
				mpService.leaveGame();
			}
			catch (RemoteException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
			continueMusic = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Binding on every resume pairs with the unbind in every onPause, including when the game
		// screen opens.
		bind();
		continueMusic = false;
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_pref_music), true))
		{
			MusicManager.start(this, 0);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unbind();
		if (!continueMusic)
		{
			MusicManager.pause();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_SETTINGS, 0, R.string.settings).setIcon(R.drawable.ico_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_SETTINGS)
		{
			startLRActivity(new Intent(this, LightRacerPreferencesActivity.class));
			return true;
		}
		return false;
	}

	/**
	 * Use this instead of startActivity for app screens that should keep the music playing.
	 */
	public void startLRActivity(Intent intent)
	{
		// The flag must be set before startActivity, because this activity's onPause follows at
		// once.
		continueMusic = true;
		startActivity(intent);
	}
}

/*
 * Runs the game's main menu. On start it either shows a splash image that fades out before the
 * menu fades in, or shows the menu straight away, and then wires the menu buttons to screens,
 * dialogs and Swarm-gated actions. A button that needs Swarm goes through initSwarm, which holds
 * its action as pending until login. After login, the listener loads the user inventory and the
 * store listings in parallel, and partLoaded counts both callbacks before it dismisses the
 * progress dialog and runs the pending action. startLRActivity sets mContinueMusic so that onPause
 * keeps the music playing while moving to another of the game's screens.
 */
package net.rbgrn.lightracer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.mopub.mobileads.MoPubView;
import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmActiveUser;
import com.swarmconnect.SwarmActivity;
import com.swarmconnect.SwarmStore;
import com.swarmconnect.SwarmStoreCategory;
import com.swarmconnect.SwarmStoreListing;
import com.swarmconnect.SwarmUserInventory;
import com.swarmconnect.delegates.SwarmLoginListener;

public class LightRacerMainMenuActivity extends SwarmActivity {
    public static final String INTENT_KEY_ACTION = "Intent Key Action";
    public static final String INTENT_ACTION_MP_HOST = "MP Host";
    private static final String TAG = "LightRacerMainMenuActivity";
    private static final int MENU_SETTINGS = 0;
    /**
     * Dialog ids are passed to showDialog and matched in onCreateDialog. They only need to differ
     * from one another, not from MENU_SETTINGS, which belongs to the options menu's own id space.
     */
    private static final int DIALOG_STATISTICS = 1;
    private static final int DIALOG_MULTIPLAYER = 0;
    private static final int DIALOG_OTHER_GAMES = 2;
    // Swarm credentials (placeholders).
    private static final int SWARM_APP_ID = 0;
    private static final String SWARM_APP_KEY = "YOUR_SWARM_APP_KEY";
    /**
     * Static, so it survives recreation of the activity within the process. It is set once the
     * splash has been shown or skipped, and cleared by the back key so the next launch shows the
     * splash again.
     */
    private static boolean sSplashShown = false;
    /**
     * Limits the silent-ringer toast to one showing. onDestroy clears it, so a freshly created
     * activity may show the toast again.
     */
    private static boolean sSilentShown = false;
    /**
     * True while leaving for one of the game's own screens through startLRActivity, so onPause
     * does not pause the music. onResume and the back key clear it.
     */
    private boolean mContinueMusic = false;
    private boolean mIsDestroyed = false;
    /**
     * Set in onStop and cleared in onStart. The splash timer reads it on the UI thread to avoid
     * swapping in the menu while the activity is stopped.
     */
    private boolean mIsStopped = false;
    private SharedPreferences mPrefs;
    private Button mMultiplayerButton;
    /**
     * The action waiting for Swarm login and both data loads, or null when nothing waits. Each
     * initSwarm call replaces it, so after several taps only the last action runs.
     */
    private Runnable mSwarmLoginRunnable = null;

    private ProgressDialog mProgress = null;
    /**
     * Counts finished loads since the last login. userLoggedIn resets it to 0, and partLoaded acts
     * once it reaches 2.
     */
    private int mNumPartsLoaded = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns off title bar, this call must be made before mContentView is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Make window full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Load shared preferences.
        this.mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Make sure the volume stream is the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.mIsDestroyed = false;
    }

    /**
     * Fade-in runs from 0 to 1000 ms. The image then holds until the fade-out starts at 3000 ms,
     * and the splash sound starts when the fade-in ends.
     */
    private void showSplash() {
        setContentView(R.layout.splash);
        ImageView splash = (ImageView) findViewById(R.id.splash_image);

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(1000);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(1000);
        // A start offset of 3000 plus a duration of 1000 ends the fade-out at 4000 ms, the same
        // delay the splash timer in onStart waits before showing the menu.
        fadeOut.setStartOffset(3000);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                playSplashSound();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        // Passing true makes both children share the set's interpolator. Both animations start
        // together, and only the offset delays the fade-out.
        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);

        splash.startAnimation(animation);

    }

    /**
     * Plays only when the sound preference is on (it defaults to true) and the ringer is in normal
     * mode.
     */
    private void playSplashSound() {
        if (this.mPrefs.getBoolean(getString(R.string.key_pref_sound), true)
                && ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            // create returns null when the player cannot be built, which leads to the log line
            // below instead of a crash.
            final MediaPlayer player = MediaPlayer.create(this, R.raw.battery_powered_splash);
            if (player != null) {
                player.setLooping(false);
                player.start();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        player.release();
                    }
                });
                // Returning true from onError marks the error as handled, so the completion
                // listener does not also run and release the player a second time.
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.release();
                        return true;
                    }
                });
            } else {
                Log.e(TAG, "player was not created successfully");
            }
        }
    }

    /**
     * Display the main menu of the game and apply appropriate configuration to our {@link Activity}'s
     * {@link View}.
     * @param fade true if the {@link View} it should fade in.
     */
    private void showMenu(boolean fade) {
        // The ad view of an earlier showMenu is destroyed before the layout is inflated again.
        MoPubView oldAd = (MoPubView) findViewById(R.id.ad);
        if (oldAd != null)
            oldAd.destroy();

        // Inflate our content {@link View} for the {@link Activity}.
        setContentView(R.layout.main_menu);

        // Store Button
        final Button storeButton = (Button) findViewById(R.id.store_button);
        // Goes through initSwarm, so the store opens only after the user is logged in and, on
        // first login, after partLoaded has seen both loads finish.
        storeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                initSwarm(LightRacerMainMenuActivity.this, new Runnable() {
                    public void run() {
                        Swarm.showStore();
                    }
                });
            }
        });

        // Play Solo Button.
        final Button playSoloButton = (Button) findViewById(R.id.play_solo_button);
        playSoloButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                initSwarm(LightRacerMainMenuActivity.this, new Runnable() {
                    public void run() {
                        startLRActivity(new Intent(LightRacerMainMenuActivity.this, PlaySoloActivity.class));
                    }
                });
            }
        });

        // Multiplayer Button.
        mMultiplayerButton = (Button) findViewById(R.id.multiplayer_button);
        mMultiplayerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                initSwarm(LightRacerMainMenuActivity.this, new Runnable() {
                    public void run() {
                        // If multiplayer is already unlocked, the dialog opens. Otherwise the
                        // purchase is offered only when the store load has found the listing.
                        // Until then the tap does nothing beyond the Swarm login flow.
                        if (SwarmConf.multiplayerIsEnabled()) {
                            showDialog(DIALOG_MULTIPLAYER);
                        } else if (SwarmConf.storeListingMultiplayerIsEnabled != null) {
                            SwarmConf.storeListingMultiplayerIsEnabled
                                    .purchase(LightRacerMainMenuActivity.this, new SwarmStoreListing.ItemPurchaseCB() {
                                    public void purchaseSuccess() {
                                            ((Button) findViewById(R.id.multiplayer_button)).setTextColor(Color
                                                    .parseColor("#ffffeb00"));
                                            showDialog(DIALOG_MULTIPLAYER);
                                        }

                                        public void purchaseFailed(int reason) {
                                        }
                                    });
                        }
                    }
                });
            }
        });

        // Statistics Button.
        final Button statisticsButton = (Button) findViewById(R.id.statistics_button);
        // Statistics opens without Swarm. The dialog's handler in onCreateDialog picks the
        // follow-up screen.
        statisticsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_STATISTICS);
            }
        });

        // Settings Button.
        final Button settingsButton = (Button) findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startLRActivity(new Intent(LightRacerMainMenuActivity.this, LightRacerPreferencesActivity.class));
            }
        });

        // More Games Button.
        final Button moreGamesButton = (Button) findViewById(R.id.more_games_button);
        moreGamesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_OTHER_GAMES);
            }
        });

        // Set button fonts to digital font.
        Typeface digital_font = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
        playSoloButton.setTypeface(digital_font);
        storeButton.setTypeface(digital_font);
        mMultiplayerButton.setTypeface(digital_font);
        statisticsButton.setTypeface(digital_font);
        settingsButton.setTypeface(digital_font);
        moreGamesButton.setTypeface(digital_font);

        // Start music if user has enabled it in the preferences.
        if (this.mPrefs != null && this.mPrefs.getBoolean(getString(R.string.key_pref_music), true)) {
            MusicManager.start(this, 0);
        }

        // Display the main menu with a fade effect.
        if (fade) {
            View mainMenuLayout = findViewById(R.id.main_menu_layout);
            Animation fadeMainMenu = new AlphaAnimation(0, 1);
            fadeMainMenu.setDuration(1000);
            mainMenuLayout.startAnimation(fadeMainMenu);
        }

        // Check ringer mode.
        if (!LightRacerMainMenuActivity.sSilentShown
                && ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            Toast.makeText(this, R.string.sound_disabled, Toast.LENGTH_LONG).show();
            LightRacerMainMenuActivity.sSilentShown = true;
        }

        // Intialized Swarm
        if (Swarm.isEnabled()) {
            Swarm.init(this, SWARM_APP_ID, SWARM_APP_KEY, mySwarmLoginListener);
        }

        // configure and make the ad visible.
        AdConfigurator.configureAd((MoPubView) findViewById(R.id.ad));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");

        // Music keeps playing only when startLRActivity has just set the flag. Any other pause,
        // such as leaving the app, pauses it.
        if (!this.mContinueMusic) {
            MusicManager.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // There are three cases. With the splash preference off, the menu shows without a fade. On
        // the first start with the preference on, the splash runs and the menu fades in after 4000
        // ms. On any later start, for example on return from the solo game, the menu shows without
        // a fade.
        AppStatsMgr.start(this);
        this.mIsStopped = false;

        // Decide wether or not to display splash screen
        // and to show it only once per application lifecycle.
        if (!this.mPrefs.getBoolean(getString(R.string.key_pref_show_splash_screen), true)) {
            showMenu(false);
            // The flag is set even when the splash is skipped, so turning the preference back on
            // mid-session does not bring the splash back.
            LightRacerMainMenuActivity.sSplashShown = true;
        } else if (!LightRacerMainMenuActivity.sSplashShown) {
            showSplash();
            LightRacerMainMenuActivity.sSplashShown = true;
            // The menu replaces the splash after 4000 ms, off the UI thread. An interrupt only
            // cuts the wait short. The menu is not shown once the activity is finishing or
            // stopped (the next onStart shows it), nor if onStart has shown it already.
            Thread splashTimer = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                    }
                    LightRacerMainMenuActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!isFinishing() && !mIsStopped && findViewById(R.id.splash_image) != null) {
                                showMenu(true);
                            }
                        }
                    });
                }
            });
            splashTimer.start();
        } else {
            showMenu(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppStatsMgr.stop(this);
        // The splash timer reads this flag and skips showMenu, leaving the next onStart to show
        // the menu.
        this.mIsStopped = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mContinueMusic = false;
        // Re-applies the multiplayer highlight on return from another screen, because inventory
        // changes may have arrived while the menu was hidden.
        refreshSwarm();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Make sure it gets set when reloading activity,
        // this is a lifecycle thing.
        LightRacerMainMenuActivity.sSilentShown = false;
        // showMenu checks mPrefs for null because of this line.
        this.mPrefs = null;
        this.mIsDestroyed = true;

        // A progress dialog still showing when the activity goes away would leak its window, so it
        // is dismissed here, and the reference is cleared so that partLoaded skips the dismiss.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        MoPubView mpv = (MoPubView) findViewById(R.id.ad);
        if (mpv != null)
            mpv.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Leaving with the back key stops the music and lets the splash show again next time.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.mContinueMusic = false;
            LightRacerMainMenuActivity.sSplashShown = false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(0, MENU_SETTINGS, 0, R.string.settings);
        item.setIcon(R.drawable.ico_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for any id other than MENU_SETTINGS, so the framework carries on with its
        // default handling.
        boolean handled = false;

        switch (item.getItemId()) {
            case MENU_SETTINGS:
                startLRActivity(new Intent(this, LightRacerPreferencesActivity.class));
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_STATISTICS) {
            StatisticsDialog d = new StatisticsDialog(this);
            dialog = d;
            d.setHandler(new Handler() {
                public void handleMessage(Message msg) {
                    Bundle bundle = msg.getData();
                    // The dialog sends back "Achievements" or "Leaderboard" under the key
                    // "Result". Any other value opens nothing.
                    String result = bundle.getString("Result");
                    if (result.equals("Achievements")) {
                        startLRActivity(new Intent(LightRacerMainMenuActivity.this, AchievementsActivity.class));
                    } else if (result.equals("Leaderboard")) {
                        startLRActivity(new Intent(LightRacerMainMenuActivity.this, LeaderboardsActivity.class));
                    }
                }
            });
        } else if (id == DIALOG_OTHER_GAMES) {
            dialog = new OtherGamesDialog(this);
        } else if (id == DIALOG_MULTIPLAYER) {
            MultiplayerDialog d = new MultiplayerDialog(this);
            dialog = d;

            // setup multiplayer dialog handler
            d.setHandler(new Handler() {
                public void handleMessage(Message msg) {
                    Bundle bundle = msg.getData();
                    // The dialog reports "Join" or "Host" under the same "Result" key, and each
                    // value starts the matching activity.
                    String result = bundle.getString("Result");

                    if (result.equals("Join")) {
                        startLRActivity(new Intent(LightRacerMainMenuActivity.this, JoinGameActivity.class));
                    } else if (result.equals("Host")) {
                        startLRActivity(new Intent(LightRacerMainMenuActivity.this, HostGameActivity.class));
                    }
                }
            });
        } else {
            // Unknown ids go to the framework.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The flag is set before startActivity so that the onPause this triggers sees it and leaves
     * the music running.
     */
    public void startLRActivity(Intent intent) {
        this.mContinueMusic = true;
        startActivity(intent);
    }

    /**
     * There are three cases. If Swarm is not initialised, it is initialised and the action waits.
     * If it is initialised but no one is logged in, the login screen opens and the action waits
     * for userLoggedIn. If someone is logged in, the pending slot is cleared and the action runs
     * at once.
     */
    public void initSwarm(Activity activity, Runnable runnable) {
        mSwarmLoginRunnable = runnable;

        if (!Swarm.isInitialized()) {
            Swarm.init(activity, SWARM_APP_ID, SWARM_APP_KEY, mySwarmLoginListener);
        } else {
            if (!Swarm.isLoggedIn()) {
                Swarm.showLogin();
            } else {
                mSwarmLoginRunnable = null;
                runnable.run();
            }
        }
    }

    private SwarmLoginListener mySwarmLoginListener = new SwarmLoginListener() {
        public void loginStarted() {
        }

        // Drops the pending action so that a later, unrelated login does not run it.
        public void loginCanceled() {
            mSwarmLoginRunnable = null;
        }

        public void userLoggedOut() {
        }

        public void userLoggedIn(SwarmActiveUser user) {
            // A dialog is created only if none is open. Any exception from showing it is
            // swallowed, which leaves mProgress null, so partLoaded then has nothing to dismiss.
            if (mProgress == null)
                try {
                    mProgress = ProgressDialog.show(LightRacerMainMenuActivity.this, "", "Loading...", true, true);
                } catch (Exception e) { }

            // Resetting the count means two new callbacks are needed before the pending action
            // runs, whatever earlier logins counted.
            mNumPartsLoaded = 0;

            // Load the current user's inventory
            Swarm.user.getInventory(new SwarmActiveUser.GotInventoryCB() {
                public void gotInventory(SwarmUserInventory inv) {
                    // The inventory is stored first so that refreshSwarm and the multiplayer
                    // button see it before partLoaded counts this load.
                    SwarmConf.userInventory = inv;
                    refreshSwarm();

                    partLoaded();
                }

            });

            // Load a listing in order to purchase it
            SwarmStore.getStore(new SwarmStore.GotSwarmStoreCB() {
                public void gotStore(SwarmStore store) {
                    // A null store returns before partLoaded, so this load is not counted.
                    if (store == null) {
                        return;
                    }

                    for (SwarmStoreCategory category : store.categories) {
                        for (SwarmStoreListing listing : category.listings) {
                            // Each listing whose id matches one of four fixed ids is kept in its
                            // SwarmConf field, where the multiplayer button reads it. A later
                            // match overwrites an earlier one.
                            if (listing.id == 258) {
                                SwarmConf.storeListingMultiplayerIsEnabled = listing;
                            } else if (listing.id == 259) {
                                SwarmConf.storeListingVs2CPUIsEnabled = listing;
                            } else if (listing.id == 260) {
                                SwarmConf.storeListingMediumHardAIIsEnabled = listing;
                            } else if (listing.id == 256) {
                                SwarmConf.storeListingExtraCampaignLifeIsEnabled = listing;
                            }
                        }
                    }

                    partLoaded();
                }
            });

        }

    };

    /**
     * Called once per finished load. Every call from the second on refreshes, dismisses the dialog
     * and runs the pending action once, clearing it so a later reload does not run it again.
     */
    private void partLoaded() {
        mNumPartsLoaded++;

        // Both the inventory and the store must be loaded.
        if (mNumPartsLoaded >= 2) {

            // Whichever callback finishes second does the work. For example, if the inventory
            // arrives first the count becomes 1 and nothing happens, and when the store arrives
            // the count becomes 2 and the action runs.
            refreshSwarm();

            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }

            if (mSwarmLoginRunnable != null) {
                Runnable pending = mSwarmLoginRunnable;
                mSwarmLoginRunnable = null;
                pending.run();
            }
        }
    }

    private void refreshSwarm() {
        // Does nothing until an inventory has loaded, so calls from onResume before login leave
        // the menu unchanged.
        if (SwarmConf.userInventory != null) {
            SwarmConf.adsIsDisabled();

            // mMultiplayerButton stays null until showMenu first runs, which happens for example
            // while the splash is still visible, so the null check is needed here.
            if (SwarmConf.multiplayerIsEnabled() && mMultiplayerButton != null) {
                mMultiplayerButton.setTextColor(Color.parseColor("#ffffeb00"));
            }
        }
    }
}

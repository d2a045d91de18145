/*
 * Collects the game's fixed values in one interface: multiplayer ports, timeouts and protocol
 * text, preference keys with their defaults, timing and size numbers for play, and small integer
 * codes for maps, directions, sounds, states, modes and difficulties. Every interface field is
 * implicitly public, static and final, so each is a shared constant that any implementing or
 * naming class reads, and none holds mutable state. Several groups of codes need only distinct
 * values, and some pairs are read together as ranges, as noted below.
 */
package net.rbgrn.lightracer;

public interface LightRacerConstants {

	// Online constants
	public static final String LEADERBOARD_SERVER_URL = "http://leaderboard.example/lightracer";
	public static final int ONLINE_CLIENT_VERSION = 1;

	// Multiplayer constants
	public static final int MINIMUM_LEADERBOARD_SPEED_TRIAL_LEVEL = 10;
	/**
	 * The UDP broadcast port and the game control port both hold 31071, and the client data port
	 * and player 2 data port both hold 31072; they are separate fields, so changing one value does
	 * not move its twin.
	 */
	public static final int MULTIPLAYER_UDP_BROADCAST_PORT = 31071;
	public static final int MULTIPLAYER_GAME_CONTROL_PORT = 31071;
	public static final int MULTIPLAYER_GAME_DATA_CLIENT_PORT = 31072;
	public static final int MULTIPLAYER_GAME_DATA_P2_PORT = 31072;
	/**
	 * Player 3's data port sits at 31073, one above the player 2 port, so the three ports in use
	 * run 31071 to 31073.
	 */
	public static final int MULTIPLAYER_GAME_DATA_P3_PORT = 31073;
	public static final int MULTIPLAYER_DATA_MAX_PACKET_SIZE = 8192;
	public static final int TCP_CONNECT_TIMEOUT = 3000;
	public static final int TCP_READ_TIMEOUT = 1000;
	public static final int MULTIPLAYER_PROTOCOL_VERSION = 1;

	/**
	 * Each PREF key is followed by its DEFAULT value; they are tied by name only, and nothing here
	 * checks that a default suits its key.
	 */
	public static final String PREF_MULTIPLAYER_HOST_SPEED = "MultiplayerHostSpeed";
	public static final int DEFAULT_MULTIPLAYER_HOST_SPEED = 0;
	public static final String PREF_MULTIPLAYER_HOST_LEVEL = "MultiplayerHostLevel";
	public static final int DEFAULT_MULTIPLAYER_HOST_LEVEL = 0;
	public static final String PREF_MULTIPLAYER_HOST_ROUNDS = "MultiplayerHostRounds";
	public static final int DEFAULT_MULTIPLAYER_HOST_ROUNDS = 1;
	public static final String PREF_MULTIPLAYER_USERNAME = "MultiplayerUsername";
	public static final String DEFAULT_MULTIPLAYER_USERNAME = "New Player";
	public static final int MULTIPLAYER_CLIENT_HEARTBEAT_DELAY = 1000;
	public static final int MULTIPLAYER_WORLD_MAX_NET_OBJECTS = 100;
	/**
	 * Client topics, server topics and parameter names are plain text with spaces and mixed case,
	 * so any exact-text match against them must use these strings verbatim.
	 */
	public static final String MP_PROTO_CLIENT_TOPIC_JOIN_GAME = "Join Game";
	public static final String MP_PROTO_CLIENT_TOPIC_DISCONNECT = "Disconnect";
	public static final String MP_PROTO_SERVER_TOPIC_JOINED = "Joined";
	public static final String MP_PROTO_SERVER_TOPIC_HOST_FULL = "Host Full";
	public static final String MP_PROTO_SERVER_TOPIC_GAME_STARTING = "Game Starting";
	public static final String MP_PROTO_SERVER_TOPIC_UNKNOWN_REQUEST = "Unknown Request";
	public static final String MP_PROTO_SERVER_TOPIC_KICKED = "Kicked";
	public static final String MP_PROTO_VERSION_OK = "Version OK";
	public static final String MP_PROTO_PARAM_PLAYER_NUMBER = "Player Number";
	public static final String MP_PROTO_PARAM_PLAYER_NAME = "Player Name";	
	
	
	// App constants
	public static final String MULTIPLAYER_TEST_HOST_IP = null;

	// Game constants
	
	public static final int AI_FPS					= 10;
	/**
	 * The AI rate and delay agree only by value: 10 updates per second gives 1000 / 10 = 100
	 * between updates if the delay is in milliseconds, and changing one does not update the other.
	 */
	public static final long AI_UPDATE_DELAY		= 100;
	/**
	 * Map codes run consecutively from 0 to 6, one per map layout.
	 */
	public static final int MAP_PLAIN				= 0;
	public static final int MAP_HORIZ_POWER			= 1;
	public static final int MAP_VERT_POWER			= 2;
	public static final int MAP_POWER_BOX			= 3;
	public static final int MAP_POWER_CROSS			= 4;
	public static final int MAP_LASER_SWEEP			= 5;
	public static final int MAP_PORTALS				= 6;
	
	/**
	 * Motor speeds are bytes, so the maximum of 50 fits well inside the byte range of -128 to 127.
	 */
	public static final byte MOTOR_SPEED_DEFAULT 	= 0;
	public static final byte MOTOR_SPEED_MAX 		= 50;
	public static final float BASE_MOTOR_RATE	 	= 0.5f;
	public static final int ANIMATION_DELAY = 50;
	public static final int INPUT_QUEUE_SIZE = 20;
	public static final float MOTOR_LEVEL_MULTIPLIER = 0.1f;
	public static final int TILT_AVERAGE_LENGTH = 20;

	/**
	 * Each decimator pair forms a min/max range: re-entry spans 1000 to 4000 and entry spans 4000
	 * to 7500, so the re-entry maximum equals the entry minimum.
	 */
	public static final int DECIMATOR_MIN_RE_ENTRY_TIME	= 1000;
	public static final int DECIMATOR_MAX_RE_ENTRY_TIME	= 4000;
	public static final int DECIMATOR_MIN_ENTRY_TIME	= 4000;
	public static final int DECIMATOR_MAX_ENTRY_TIME	= 7500;
	
	/**
	 * A zero tick delay adds no pause between ticks wherever it is applied.
	 */
	public static final long TICK_DELAY = 0;
	
	public static final int PLAYER_CRASH_PATH_REMOVAL_DELAY = 1000;
	public static final int DEFAULT_SPEED = 1;
	public static final int DEFAULT_MOVEMENT_RATE = 80;
	public static final int MOVEMENT_RATE_INCREASE_AMOUNT = 20;
	public static final int DEFAULT_LEVEL = 1;
	public static final int MAX_SPEEDS = 60;
	public static final float ZOOM_MAX = 3.0f;

	/**
	 * Zoom spans 1.0 to ZOOM_MAX's 3.0, and the minimum of 1.0 means no zoom below normal scale.
	 */
	public static final float ZOOM_MIN = 1.0f;
	public static final float ZOOM_OUT_RATE = 1.0f;
	
	
	/**
	 * Directions are byte codes 1 to 4, with 0 reserved for no direction, so a zero-initialized
	 * byte field reads as NO_DIRECTION.
	 */
	public static final byte NORTH    = 1;
	public static final byte SOUTH    = 2;
	public static final byte EAST     = 3;
	public static final byte WEST     = 4;
	public static final byte NO_DIRECTION = 0;

	public static final int ITEM_HALF_SIZE = 10;
	public static final int ITEM_SPAWN_MAX_TRIES = 20;
	/**
	 * Derived from the half size, so an item is 10 * 2 = 20 across; change ITEM_HALF_SIZE and this
	 * follows.
	 */
	public static final int ITEM_SIZE = ITEM_HALF_SIZE*2;
	public static final int MAX_ITEMS = 2;
	public static final int MAX_ITEM_SPAWN_TIME = 2000;
	/**
	 * Item spawn times form a range from this minimum of 1000 to MAX_ITEM_SPAWN_TIME's 2000.
	 */
	public static final int MIN_ITEM_SPAWN_TIME = 1000;

	public static final int MAX_PLAYER_SPEED = 15;
	public static final int MAX_SOLO_LEVELS = 10;

	public static final int HALF_RACER = 8;
	public static final int HALF_RACER_WIDTH = 4;
	public static final int DEFAULT_LIVES = 3;
	public static final int WALL_INSET = 5;
	public static final int INFO_HEADER_HEIGHT = 30;
	
	public static final String DIGITAL_FONT = "fonts/digital.ttf";
	public static final String FPS_TEXT = " fps";
	public static final String POINTS_TEXT = " pts";
	
	public static final int INVINCIBILITY_TIME = 2000;
	/**
	 * Blinking uses the short 32 interval during the last 500 of the window when the names hold,
	 * and the long 200 interval otherwise; both fall within the 2000 invincibility time.
	 */
	public static final int PLAYER_INVINCIBLE_SHORT_BLINK_TIME = 500;
	public static final int PLAYER_INVINCIBLE_SHORT_BLINK_INTERVAL = 32;
	public static final int PLAYER_INVINCIBLE_LONG_BLINK_INTERVAL = 200;
	/**
	 * Declared short rather than int; 500 fits inside the short range of -32768 to 32767.
	 */
	public static final short PLAYER_INDICATOR_BLINK_DELAY = 500;	
	public static final int PLAYER_INDICATOR_TEXT_OFFSET = 7;
	public static final int PLAYER_INDICATOR_DISTANCE = 50;
	public static final String PLAYER_INDICATOR_TEXT = "p";

	public static final int PLAYER_ITEM_TOUCH_PADDING = 5;
	
	public static final int SOUNDPOOL_STREAMS = 20;
	/**
	 * Sound IDs are distinct, running 1 to 7 and then 11 to 19, with 8 to 10 left unassigned.
	 */
	public static final int SOUND_EXPLOSION = 1;
	public static final int SOUND_MOTOR_LOW = 2;
	public static final int SOUND_MOTOR_MED = 3;
	public static final int SOUND_MOTOR_HIGH = 4;
	public static final int SOUND_PATH_REMOVE = 5;
	public static final int SOUND_YOU_WIN = 6;
	public static final int SOUND_YOU_LOSE = 7;
	public static final int SOUND_BEGIN = 11;
	public static final int SOUND_GAME_OVER = 12;
	public static final int SOUND_CHARGE_UP = 13;
	public static final int SOUND_ZAP = 14;
	public static final int SOUND_POWER_UP = 15;
	public static final int SOUND_DECIMATOR = 16;
	public static final int SOUND_LASER = 17;
	public static final int SOUND_TELEPORT = 18;
	public static final int SOUND_SHORT_EXPLOSION = 19;
	
	public static final int COUNT_DOWN = 0;
	public static final int MAX_FPS = 9999;
	public static final String DEFAULT_SUBMIT_USERNAME = "Player";
	public static final int TOUCH_SENSITIVITY = 10;
	
	/**
	 * Game states are byte codes 1 to 10 with no state at 0, so a zero-initialized state byte
	 * matches none of them.
	 */
	public static final byte STATE_READY = 1;
	public static final byte STATE_STARTING =2;
	public static final byte STATE_RUNNING = 3;
	public static final byte STATE_PAUSED = 4;
	public static final byte STATE_LEVEL_RESULT = 5;
	public static final byte STATE_NEXT_ROUND = 6;
	public static final byte STATE_CONTINUE = 7;
	public static final byte STATE_ACHIEVEMENTS = 8;
	public static final byte STATE_GAME_OVER= 9;
	public static final byte STATE_ENDING_SEQUENCE = 10;

	/**
	 * Modes run 0 to 3, with the two multiplayer roles at 2 and 3.
	 */
	public static final int MODE_SOLO = 0;
	public static final int MODE_SPEED_TRIAL = 1;
	public static final int MODE_MULTIPLAYER_HOST =2;
	public static final int MODE_MULTIPLAYER_CLIENT = 3;

	/**
	 * Difficulty codes run 0 to 2 in rising order from easy to hard.
	 */
	public static final int DIFFICULTY_EASY = 0;
	public static final int DIFFICULTY_MEDIUM = 1;
	public static final int DIFFICULTY_HARD = 2;

	public static final String SHARED_PREFERENCES_SUBMIT_SCORE = "SPSubmitScore";
	public static final String PREF_SUBMIT_USERNAME = "SubmitUsername";
	public static final String SHARED_PREFERENCES_MULTIPLAYER = "SPMultiplayer";
	
	public static final String SHARED_PREFERENCES_ACHIEVEMENTS = "SPAchievements";
	/**
	 * Achievement keys are distinct strings; one starts with digits, which is valid for a string
	 * key.
	 */
	public static final String PREF_ACHIEVEMENT_LIFERACER = "Liferacer";
	public static final String PREF_ACHIEVEMENT_LIGHTRACING_LICENSE = "LightracingLicense";
	public static final String PREF_ACHIEVEMENT_LIGHTRACING_PERMIT = "LightracingPermit";
	public static final String PREF_ACHIEVEMENT_BORIS_GRISHENKO = "BorisGrishenko";
	public static final String PREF_ACHIEVEMENT_COMPETITOR = "Competitor";
	public static final String PREF_ACHIEVEMENT_HOLDOUT = "Holdout";
	public static final String PREF_ACHIEVEMENT_SPEEDING_BULLET = "SpeedingBullet";
	public static final String PREF_ACHIEVEMENT_IN_THE_WRISTS = "InTheWrists";
	public static final String PREF_ACHIEVEMENT_CHAMPION = "Champion";
	public static final String PREF_ACHIEVEMENT_LIGHTRACING_TROPHY = "LightracingTrophy";
	public static final String PREF_ACHIEVEMENT_1337RACER = "1337Racer";
	public static final String PREF_ACHIEVEMENT_COLLECTOR = "Collector";
	public static final String PREF_ACHIEVEMENT_TRUE_PATIENCE = "TruePatience";
	public static final String PREF_ACHIEVEMENT_TIME_TRAVELER = "TimeTraveler";
	public static final String PREF_ACHIEVEMENT_MP_MATCH_COUNT = "MPMatchCount";
	public static final String PREF_ACHIEVEMENT_DECIMATED = "Decimated";
	
	public static final boolean PREF_DEFAULT_SHOW_HOW_TO_PLAY = true;
	
	public static final boolean PREF_DEFAULT_SOUNDS_ENABLED = true;
	
	public static final boolean PREF_DEFAULT_CLASSIC_ITEMS_ENABLED = true;
	
	public static final boolean PREF_DEFAULT_CLASSIC_DECIMATOR_ENABLED = false;
	
	public static final int PREF_DEFAULT_TOUCH_INPUT_MODE = 0;
	
	public static final boolean PREF_DEFAULT_MUSIC_ENABLED = true;
	
	/**
	 * The music volume default is an index value of 0 rather than a volume level, judging by the
	 * ITEM suffix on its name.
	 */
	public static final int PREF_DEFAULT_MUSIC_VOLUME_ITEM = 0;
	
	public static final boolean PREF_DEFAULT_VIBRATION_ENABLED = true;
	
	public static final boolean PREF_DEFAULT_SPLASH_ENABLED = true;

	/**
	 * Both trail removal delays are zero, unlike PATH_REMOVAL_FRAME_DELAY's 100 just below.
	 */
	public static final int TRAIL_DROP_REMOVAL_DELAY = 0;
	public static final int TRAIL_BREAK_REMOVAL_DELAY = 0;
	public static final int PATH_REMOVAL_FRAME_DELAY = 100;
	
	/**
	 * The north-south threshold of 0.16 is lower than the west-east one of 0.38, so the two tilt
	 * axes trigger at different amounts.
	 */
	public static final float TILT_NS_THRESHOLD = 0.16f;
	public static final float TILT_WE_THRESHOLD = 0.38f;
	
	/**
	 * Touch modes are 0 for tap and 1 for swipe; PREF_DEFAULT_TOUCH_INPUT_MODE is 0, which matches
	 * tap.
	 */
	public static final int TOUCH_INPUT_MODE_TAP = 0;
	public static final int TOUCH_INPUT_MODE_SWIPE = 1;
}

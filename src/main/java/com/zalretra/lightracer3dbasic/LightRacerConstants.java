/*
 * Holds the game's shared constants: timing delays, defaults and preference keys, state and mode
 * codes, arena and racer sizes, multiplayer ports and protocol strings, sound IDs and camera
 * perspective tables. Because this is an interface, every field is implicitly public, static and
 * final, so classes that implement it can read the values without qualifying them. Several values
 * are computed from others at compile time, so changing a base value such as HALF_RACER,
 * ARENA_WIDTH or AI_FPS also changes the values built on it. The three PERSPECTIVE_ arrays at the
 * end are parallel tables indexed by perspective number.
 */
package com.zalretra.lightracer3dbasic;

public interface LightRacerConstants {
	
	public static final long TICK_DELAY = 14;
	public static final int ANIMATION_DELAY = 50;
	
	/**
	 * Both trail removal delays are zero, while a crashed player's path waits 1000 before it is
	 * removed.
	 */
	public static final int TRAIL_BREAK_REMOVAL_DELAY = 0;
	public static final int TRAIL_DROP_REMOVAL_DELAY = 0;
	public static final int PLAYER_CRASH_PATH_REMOVAL_DELAY = 1000;
	
	/**
	 * Difficulty codes run without gaps from 0 to 2, so they can be compared by order or used as
	 * array indexes.
	 */
	public static final int DIFFICULTY_EASY = 0;
	public static final int DIFFICULTY_MEDIUM = 1;
	public static final int DIFFICULTY_HARD = 2;
	
	/**
	 * Motor speed is stored as a byte; the maximum of 50 fits well inside the byte limit of 127
	 * and equals MAX_SPEEDS.
	 */
	public static final byte MOTOR_SPEED_DEFAULT = 0;
	public static final byte MOTOR_SPEED_MAX = 50;
	
	/**
	 * Camera modes are byte codes 0 to 2.
	 */
	public final static byte CAMERA_MODE_FOLLOW_PLAYER = 0;
	public final static byte CAMERA_MODE_ROTATE_Z = 1;
	public final static byte CAMERA_MODE_SIDE_VIEW = 2;
	
	public static final float MOTOR_LEVEL_MULTIPLIER = 0.1f;
	
	public static final float BASE_MOTOR_RATE = 0.5f;
	
	public static final int MOTOR_SOUND_ACCEL_RATE = 150;
	
	public static final int MOVEMENT_RATE_INCREASE_AMOUNT = 20;
	
	public static final int DEFAULT_MOVEMENT_RATE = 90;
	
	/**
	 * Starting values for a new game: level 1, 3 lives, score 0, speed 1 and perspective 1, which
	 * is an index into the PERSPECTIVE_ tables.
	 */
	public static final int DEFAULT_LEVEL = 1;
	public static final int DEFAULT_LIVES = 3;
	public static final int DEFAULT_SCORE = 0;
	public static final int DEFAULT_SPEED = 1;
	public static final int DEFAULT_PERSPECTIVE = 1;
	
	/**
	 * Default preference values are mostly booleans; the music volume default is instead an item
	 * index, 0.
	 */
	public static final boolean PREF_DEFAULT_MUSIC_ENABLED = true;
	public static final boolean PREF_DEFAULT_SOUNDS_ENABLED = true;
	public static final boolean PREF_DEFAULT_SPLASH_ENABLED = true;
	public static final boolean PREF_DEFAULT_TILT_LOOK_ENABLED = false;
	public static final boolean PREF_DEFAULT_CLASSIC_DECIMATOR_ENABLED = false;
	public static final int PREF_DEFAULT_MUSIC_VOLUME_ITEM = 0;
	public static final boolean PREF_DEFAULT_CLASSIC_ITEMS_ENABLED = true;
	public static final boolean PREF_DEFAULT_VIBRATION_ENABLED = true;
	public static final boolean PREF_DEFAULT_TIPS = true;
	public static final boolean PREF_DEFAULT_ON_SCREEN_BUTTONS_ENABLED = true;
	public static final boolean PREF_DEFAULT_ADVANCED_GRAPHICS_ENABLED = true;
	public static final boolean PREF_DEFAULT_SHOW_HOW_TO_PLAY = true;
	
	public static final int PATH_REMOVAL_RATE = 200;
	
	public final static String DIGITAL_FONT = "fonts/digital.ttf";

	/**
	 * Game state codes start at 1, so 0 is never a defined state, and the codes increase in the
	 * order listed.
	 */
	public final static byte STATE_READY = 1;
	public final static byte STATE_STARTING = 2;
	public final static byte STATE_RUNNING = 3;
	public final static byte STATE_PAUSED = 4;
	public final static byte STATE_LEVEL_RESULT = 5;
	public final static byte STATE_NEXT_ROUND = 6;
	public final static byte STATE_CONTINUE = 7;
	public final static byte STATE_ACHIEVEMENTS = 8;
	public final static byte STATE_GAME_OVER = 9;
	public final static byte STATE_ENDING_SEQUENCE = 10;

	/**
	 * Names of preference stores start with SHARED_PREFERENCES_, the keys kept in them start with
	 * PREF_, and the matching default values start with DEFAULT_.
	 */
	public final static String SHARED_PREFERENCES_SUBMIT_SCORE = "SPSubmitScore";
	public final static String PREF_SUBMIT_USERNAME = "SubmitUsername";
	public final static String DEFAULT_SUBMIT_USERNAME = "Player";

	public final static String SHARED_PREFERENCES_ACHIEVEMENTS = "SPAchievements";
	
	public final static String SHARED_PREFERENCES_MULTIPLAYER = "SPMultiplayer";
	public final static String PREF_MULTIPLAYER_USERNAME = "MultiplayerUsername";
	public final static String DEFAULT_MULTIPLAYER_USERNAME = "New Player";
	public final static String PREF_MULTIPLAYER_HOST_LEVEL = "MultiplayerHostLevel";
	public final static String PREF_MULTIPLAYER_HOST_ROUNDS = "MultiplayerHostRounds";
	public final static String PREF_MULTIPLAYER_HOST_SPEED = "MultiplayerHostSpeed";
	public final static int DEFAULT_MULTIPLAYER_HOST_LEVEL = 0;
	public final static int DEFAULT_MULTIPLAYER_HOST_ROUNDS = 1;
	public final static int DEFAULT_MULTIPLAYER_HOST_SPEED = 0;
	
	/**
	 * Every achievement key string is different, so each achievement is stored under its own
	 * entry.
	 */
	public static final String PREF_ACHIEVEMENT_1337RACER = "1337Racer";
	public static final String PREF_ACHIEVEMENT_BORIS_GRISHENKO = "BorisGrishenko";
	public static final String PREF_ACHIEVEMENT_CHAMPION = "Champion";
	public static final String PREF_ACHIEVEMENT_COLLECTOR = "Collector";
	public static final String PREF_ACHIEVEMENT_COMPETITOR = "Competitor";
	public static final String PREF_ACHIEVEMENT_DECIMATED = "Decimated";
	public static final String PREF_ACHIEVEMENT_HOLDOUT = "Holdout";
	public static final String PREF_ACHIEVEMENT_IN_THE_WRISTS = "InTheWrists";
	public static final String PREF_ACHIEVEMENT_LIFERACER = "Liferacer";
	public static final String PREF_ACHIEVEMENT_MP_MATCH_COUNT = "MPMatchCount";
	public static final String PREF_ACHIEVEMENT_LIGHTRACING_LICENSE = "LightracingLicense";
	public static final String PREF_ACHIEVEMENT_LIGHTRACING_PERMIT = "LightracingPermit";
	public static final String PREF_ACHIEVEMENT_LIGHTRACING_TROPHY = "LightracingTrophy";
	public static final String PREF_ACHIEVEMENT_SPEEDING_BULLET = "SpeedingBullet";
	public static final String PREF_ACHIEVEMENT_TIME_TRAVELER = "TimeTraveler";
	public static final String PREF_ACHIEVEMENT_TRUE_PATIENCE = "TruePatience";
	
	public final static String PLAYER_INDICATOR_TEXT = "p";
	
	public final static String POINTS_TEXT = " pts";
	
	public final static String FPS_TEXT = " fps";
	
	public final static int MAX_SPEEDS = 50;
	
	public static final int HALF_RACER = 8;
	
	/**
	 * With HALF_RACER at 8, this gives 8 / 2 = 4; if HALF_RACER were made odd, the integer
	 * division would drop the remainder.
	 */
	public static final int HALF_RACER_WIDTH = HALF_RACER / 2;
	
	public static final int INFO_HEADER_HEIGHT = 30;
	
	public static final short PLAYER_INDICATOR_BLINK_DELAY = 500;
	public static final int PLAYER_INDICATOR_DISTANCE = 50;
	public static final int PLAYER_INDICATOR_TEXT_OFFSET = 7;
	
	public static final int AI_FPS = 8;
	/**
	 * 1000 / 8 gives 125, so the AI updates every 125 milliseconds; an AI_FPS that does not divide
	 * 1000 evenly is truncated, for example 7 gives 142.
	 */
	public static final long AI_UPDATE_DELAY = 1000 / AI_FPS;
	
	public static final int INPUT_QUEUE_SIZE = 20;
	
	/**
	 * This must match the length of the three PERSPECTIVE_ arrays at the end, which have four
	 * entries each.
	 */
	public static final int PERSPECTIVES = 4;
	
	/**
	 * Zoom values are bounded between 0.0 and 1.0.
	 */
	public static final float ZOOM_MAX = 1.0f;
	public static final float ZOOM_MIN = 0.0f;
	
	public static final float ZOOM_OUT_RATE = 1.0f;
	public static final int SCROLL_TURN_FILTER = 60;	
	public static final int MAX_FPS = 70;

	/**
	 * Computed as 8 + 8 / 2 = 12, which is HALF_RACER plus half of itself.
	 */
	public static final int TRAIL_Z = HALF_RACER + HALF_RACER / 2;
	
	public static final int PLAYER_INVINCIBLE_SHORT_BLINK_TIME = 500;
	public static final int PLAYER_INVINCIBLE_SHORT_BLINK_INTERVAL = 32;
	public static final int PLAYER_INVINCIBLE_LONG_BLINK_INTERVAL = 200;
	
	public static final int MAX_ITEMS = 2;
	
	public static final int SOUNDPOOL_STREAMS = 10;
	
	public static final int MAX_PLAYER_SPEED = 15;
	
	/**
	 * Directions are byte codes, with 0 meaning no direction and the four compass directions
	 * numbered 1 to 4.
	 */
	public static final byte NO_DIRECTION = 0;
	public static final byte NORTH = 1;
	public static final byte SOUTH = 2;
	public static final byte EAST = 3;
	public static final byte WEST = 4;
	
	/* Arena setup (units) */
	public static final int ARENA_WIDTH = 440;
	/**
	 * The arena is square because its height is taken from its width, so changing ARENA_WIDTH
	 * resizes both.
	 */
	public final static int ARENA_HEIGHT = ARENA_WIDTH;
	
	public static final int ARENA_WALL_HEIGHT = 40;
	
	public final static int WALL_INSET = 1;
	
	public static final int INVINCIBILITY_TIME = 2000;
	
	public final static int ITEM_SIZE = 20;
	/**
	 * Computed as 20 / 2 = 10.
	 */
	public final static int ITEM_HALF_SIZE = ITEM_SIZE / 2;
	
	public final static int ITEM_SPAWN_MAX_TRIES = 20;
	
	/**
	 * Item spawn times are bounded between 1000 and 2000.
	 */
	public final static int MIN_ITEM_SPAWN_TIME = 1000;
	public final static int MAX_ITEM_SPAWN_TIME = 2000;
	
	public final static int PLAYER_ITEM_TOUCH_PADDING = 5;
	
	/**
	 * Map codes run without gaps from 0 to 6.
	 */
	public static final int MAP_PLAIN = 0;
	public static final int MAP_PORTALS = 1;
	public static final int MAP_HORIZ_POWER = 2;
	public static final int MAP_VERT_POWER = 3;
	public static final int MAP_POWER_BOX = 4;
	public static final int MAP_POWER_CROSS = 5;
	public static final int MAP_LASER_SWEEP = 6;
	
	public final static int MAX_SOLO_LEVELS = 10;
	
	public final static String MULTIPLAYER_TEST_HOST_IP = null;
	/**
	 * The game control port and the UDP broadcast port share 32071, the client data port and the
	 * player 2 data port share 32072, and player 3 uses 32073.
	 */
	public final static int MULTIPLAYER_GAME_CONTROL_PORT = 32071;
	public final static int MULTIPLAYER_UDP_BROADCAST_PORT = 32071;
	public final static int MULTIPLAYER_GAME_DATA_CLIENT_PORT = 32072;
	public final static int MULTIPLAYER_GAME_DATA_P2_PORT = 32072;
	public final static int MULTIPLAYER_GAME_DATA_P3_PORT = 32073;
	public final static int MULTIPLAYER_CLIENT_HEARTBEAT_DELAY = 1000;
	public final static int TCP_CONNECT_TIMEOUT = 3000;
	public final static int TCP_READ_TIMEOUT = 1000;
	/**
	 * The protocol version is defined next to the fixed strings used as protocol parameter names
	 * and topics; each side of a connection must use the same values.
	 */
	public final static int MULTIPLAYER_PROTOCOL_VERSION = 3;
	public final static String MP_PROTO_PARAM_PLAYER_NUMBER = "Player Number";
	public final static String MP_PROTO_PARAM_PLAYER_NAME = "Player Name";
	public final static String MP_PROTO_VERSION_OK = "Version OK";
	public final static String MP_PROTO_CLIENT_TOPIC_JOIN_GAME = "Join Game";
	public final static String MP_PROTO_CLIENT_TOPIC_DISCONNECT = "Disconnect";
	public final static String MP_PROTO_SERVER_TOPIC_JOINED = "Joined";
	public final static String MP_PROTO_SERVER_TOPIC_KICKED = "Kicked";
	public final static String MP_PROTO_SERVER_TOPIC_UNKNOWN_REQUEST = "Unknown Request";
	public final static String MP_PROTO_SERVER_TOPIC_HOST_FULL = "Host Full";
	public final static String MP_PROTO_SERVER_TOPIC_GAME_STARTING = "Game Starting";
	
	/**
	 * The maximum packet size is 8192, which is 2 to the power of 13.
	 */
	public final static int MULTIPLAYER_DATA_MAX_PACKET_SIZE = 8192;
	
	public final static int MULTIPLAYER_WORLD_MAX_NET_OBJECTS = 100;
	
	/* Sound IDs */
	public static final int SOUND_EXPLOSION = 1;
	public static final int SOUND_SHORT_EXPLOSION = 19;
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
	
	public static final int COUNT_DOWN = 0;
	
	public static final String LEADERBOARD_SERVER_URL = "http://leaderboardserver.example/lightracer3d";
	public static final int ONLINE_CLIENT_VERSION = 1;
	
	/**
	 * The decimator's first entry time is bounded by 4000 and 7500, and its re-entry time by 1000
	 * and 4000.
	 */
	public static final int DECIMATOR_MAX_ENTRY_TIME = 7500;
	public static final int DECIMATOR_MIN_ENTRY_TIME = 4000;
	public static final int DECIMATOR_MAX_RE_ENTRY_TIME = 4000;
	public static final int DECIMATOR_MIN_RE_ENTRY_TIME = 1000;
	
	public static final int MINIMUM_LEADERBOARD_SPEED_TRIAL_LEVEL = 10;
	
	/**
	 * Mode codes run without gaps from 0 to 3.
	 */
	public static final int MODE_SOLO = 0;
	public static final int MODE_SPEED_TRIAL = 1;
	public static final int MODE_MULTIPLAYER_HOST = 2;
	public static final int MODE_MULTIPLAYER_CLIENT = 3;
	
	/**
	 * The UI size of 480 by 320 has a 3:2 aspect ratio.
	 */
	public static final int UI_WIDTH = 480;
	public static final int UI_HEIGHT = 320;
	
	/**
	 * The up arrow's offset of 75 is 50 more than the down arrow's 25, which equals twice
	 * ARROWS_HALF_SIZE, one full arrow height.
	 */
	public static final int DOWN_ARROW_BOTTOM_OFFSET = 25;
	public static final int UP_ARROW_BOTTOM_OFFSET = 75;
	public static final int ARROWS_HALF_SIZE = 25;
	public static final int ARROWS_RIGHT_OFFSET = 25;
	
	public static final int RACER_EYE = 11;
	
	public static final boolean FRUSTUM_CULLING_ENABLED = false;
	
	/**
	 * Parallel tables indexed by perspective number: the default perspective 1 gives a tilt of 80,
	 * a distance of 40 and a height of 25. Index 0 pairs a negative distance of -4 with a height
	 * of 11, the same value as RACER_EYE.
	 */
	public static final int[] PERSPECTIVE_TILT = {90, 80, 60, 50};	
	public static final int[] PERSPECTIVE_DISTANCE = {-4, 40, 50, 60};
	public static final int[] PERSPECTIVE_HEIGHT = {11, 25, 60, 100};
}

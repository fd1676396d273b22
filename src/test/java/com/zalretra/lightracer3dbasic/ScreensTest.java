/*
 * Starts the app from its launcher entry and the main menu under Robolectric, clicking through
 * menus, dialogs and settings and checking the intents, dialogs, preferences and media players
 * that result. setUp resets the static splash flag, registers media info so ShadowMediaPlayer can
 * prepare the four raw sounds, records every MediaPlayer created and wires bindService to a real
 * MultiplayerService. Started activities and services are read from the application shadow's
 * queues, and each getNextStartedActivity or getNextStartedService call consumes one entry, so
 * helpers that read them also drain them. Most helpers idle the main looper after acting so that
 * posted work is done before the next check.
 */
package com.zalretra.lightracer3dbasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start of the app: the launcher's splash and main menu, and the screens and dialogs the menu
 * opens. Games are not run; the intents that would start them are checked.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The application that every screen, preference file and started intent belongs to.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/** Every MediaPlayer made during the test, splash sound and music alike. */
	private final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		// The splash plays once per process: a new launch in this process shows it again.
		Field splashShown = LightRacerMainMenuActivity.class.getDeclaredField("splashShown");
		// splashShown is private and static, so reflection is used, with a null receiver in
		// setBoolean.
		splashShown.setAccessible(true);
		splashShown.setBoolean(null, false);
		// Released before the create listener below is installed, so players only collects players
		// made from here on.
		MusicManager.release();
		// ShadowMediaPlayer can prepare only sources with registered media info; each raw sound
		// gets a 600000 ms duration and no preparation delay.
		for (int raw : new int[] {R.raw.battery_powered_splash, R.raw.menu_music, R.raw.game_music, R.raw.end_game_music}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw),
					new ShadowMediaPlayer.MediaInfo(600000, 0));
		}
		// Players are appended in creation order, so players.get(0) is the first one made.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		// The main menu starts and binds the multiplayer service on every resume.
		MultiplayerService service = Robolectric.buildService(MultiplayerService.class).create().get();
		// Any bindService for this component hands the real service's binder to the caller's
		// connection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MultiplayerService.class),
				service.onBind(new Intent(app, MultiplayerService.class)));
	}

	/** Run by README's start command: prints what came up. */
	@Test
	public void launcherShowsSplashThenMenuInDigitalFontWithMusic() throws Exception {
		// The launcher activity is resolved from the manifest rather than named here.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
		// Makes the intent explicit for the resolved activity.
		launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup();
		Activity menu = controller.get();
		assertTrue(menu instanceof LightRacerMainMenuActivity);
		// The splash view is up first and the menu layout is not yet inflated.
		assertNotNull(menu.findViewById(R.id.splash_image));
		assertNull(menu.findViewById(R.id.main_menu_layout));

		// The splash hands over after 4 s on its own thread; the clock runs along meanwhile.
		for (long end = System.currentTimeMillis() + 10000; menu.findViewById(R.id.main_menu_layout) == null
				&& System.currentTimeMillis() < end; ) {
			// The real sleep lets the splash thread run, and idleFor moves the looper's clock 50
			// ms so timed messages fire; the loop gives up after 10 s.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		System.out.println("Launched " + launcher.activityInfo.name + ", after the splash:");
		// Prints the view tree after the splash has handed over.
		printViews(menu.getWindow().getDecorView(), "");
		assertNotNull(menu.findViewById(R.id.main_menu_layout));
		assertNull(menu.findViewById(R.id.splash_image));
		// The first player made was the splash sound.
		assertEquals(R.raw.battery_powered_splash, shadowOf(players.get(0)).getSourceResId());

		Typeface digital = ((Button) menu.findViewById(R.id.play_solo_button)).getTypeface();
		// The shadow's font description names the asset the typeface was loaded from.
		assertEquals("fonts/digital.ttf", shadowOf(digital).getFontDescription().getFamilyName());
		// assertSame checks that each of these views shares the very Typeface instance used by the
		// solo button.
		for (int id : new int[] {R.id.multiplayer_button, R.id.statistics_button, R.id.settings_button, R.id.more_games_button, R.id.basic_text}) {
			assertSame(digital, ((TextView) menu.findViewById(id)).getTypeface());
		}
		MediaPlayer music = menuMusic();
		assertTrue(music.isPlaying());

		// Bound to the real service on resume, again on each later resume.
		assertEquals(MultiplayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// One binding while resumed; pause drops it and stops the music, and resume binds again
		// once the looper is idled.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		controller.pause();
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
		assertFalse(music.isPlaying());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// No activity was started by any of these lifecycle steps.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The menu left before the service connects still gives its binding back. */
	@Test
	public void menuLeftBeforeTheServiceConnectsUnbindsIt() {
		// Splash off, so setup goes straight to the menu.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.key_pref_show_splash_screen), false).commit();
		ActivityController<LightRacerMainMenuActivity> menu = Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup();
		// connected on the first resume; on the second, left at once
		menu.pause().resume().pause();
		// The third lifecycle step pauses before any connect, and the binding is still given back.
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
		shadowOf(Looper.getMainLooper()).idle();
		menu.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// The next resume binds again once the looper runs.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void soloMenuStartsCampaignEasyClassicVs1CpuAndSpeedTrials() {
		// click returns its screen only so open can chain it; open reads the started intent from
		// the application.
		Activity solo = open(click(menu(), R.id.play_solo_button), PlaySoloActivity.class);

		click(solo, R.id.solo_campaign_button);
		// The campaign button opens a difficulty dialog, whose Easy button starts the game.
		click(ShadowDialog.getLatestDialog(), R.id.easy_button);
		// startedGame also asserts Difficulty is Easy, which holds for all three games here.
		Intent game = startedGame();
		assertEquals("Solo", game.getStringExtra("Mode"));
		assertEquals("Easy", game.getStringExtra("Difficulty"));
		// The default 99 tells an absent Map extra apart from the stored -1.
		assertEquals(-1, game.getIntExtra("Map", 99));
		assertFalse(game.hasExtra("CpuPlayers"));

		click(solo, R.id.classic_vs_cpu_button);
		click(ShadowDialog.getLatestDialog(), R.id.vs_1_cpu_button);
		game = startedGame();
		assertEquals("TimeTrial", game.getStringExtra("Mode"));
		assertEquals(1, game.getIntExtra("CpuPlayers", 0));
		assertTrue(game.getBooleanExtra("InfLives", false));
		// Classic versus CPU uses map 0 with infinite lives, while campaign and speed trials use
		// map -1.
		assertEquals(0, game.getIntExtra("Map", 99));

		click(solo, R.id.speed_trials_button);
		game = startedGame();
		assertEquals("TimeTrial", game.getStringExtra("Mode"));
		assertEquals(1, game.getIntExtra("CpuPlayers", 0));
		assertFalse(game.getBooleanExtra("InfLives", true));
		assertEquals(-1, game.getIntExtra("Map", 99));
		// Starting a game leaves the menu music stopped.
		assertFalse(menuMusic().isPlaying());
	}

	@Test
	public void fullVersionModesShowThePromptWhoseUpgradeOpensTheStore() {
		Activity menu = menu();
		Activity solo = open(click(menu, R.id.play_solo_button), PlaySoloActivity.class);
		click(solo, R.id.solo_campaign_button);
		click(ShadowDialog.getLatestDialog(), R.id.medium_button);
		// Each locked choice shows the upgrade prompt; pressing the negative button only dismisses
		// it.
		prompt(R.string.higher_difficulties_available_in_full_version, DialogInterface.BUTTON_NEGATIVE);
		click(solo, R.id.solo_campaign_button);
		click(ShadowDialog.getLatestDialog(), R.id.hard_button);
		prompt(R.string.higher_difficulties_available_in_full_version, DialogInterface.BUTTON_NEGATIVE);
		click(solo, R.id.classic_vs_cpu_button);
		click(ShadowDialog.getLatestDialog(), R.id.vs_2_cpu_button);
		prompt(R.string.two_classic_available_in_full_version, DialogInterface.BUTTON_NEGATIVE);
		click(solo, R.id.custom_game_button);
		prompt(R.string.custom_available_in_full_version, DialogInterface.BUTTON_NEGATIVE);
		// None of the locked choices started an activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		click(menu, R.id.multiplayer_button);
		// The positive button opens the store page through an ACTION_VIEW intent.
		prompt(R.string.multiplayer_available_in_full_version, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pname:com.zalretra.lightracer3d", store.getDataString());
		// The gate stays after Upgrade.
		click(menu, R.id.multiplayer_button);
		prompt(R.string.multiplayer_available_in_full_version, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void statisticsDialogOpensAchievementsAndLeaderboards() {
		Activity menu = menu();
		// The statistics dialog is reopened for each choice, since each button starts its screen
		// from that dialog.
		click(menu, R.id.statistics_button);
		click(ShadowDialog.getLatestDialog(), R.id.achievements_button);
		assertEquals(AchievementsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		click(menu, R.id.statistics_button);
		click(ShadowDialog.getLatestDialog(), R.id.leaderboard_button);
		assertEquals(LeaderboardsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void earnedAchievementsShowTheHiddenOneOnlyOnceEarnedAndClearResetsThem() {
		int enabled = app.getResources().getColor(R.color.achievement_enabled);
		int disabled = app.getResources().getColor(R.color.achievement_disabled);
		// Earned achievements are flags in the SPAchievements preference file.
		app.getSharedPreferences("SPAchievements", 0).edit().putBoolean("LightracingPermit", true)
				.putBoolean("TimeTraveler", true).commit();
		Activity screen = Robolectric.buildActivity(AchievementsActivity.class).setup().get();
		assertEquals(enabled, text(screen, R.id.achievement_permit_label).getCurrentTextColor());
		assertEquals(enabled, text(screen, R.id.achievement_traveller_about).getCurrentTextColor());
		assertEquals(disabled, text(screen, R.id.achievement_trophy_label).getCurrentTextColor());
		// An unearned hidden achievement shows placeholder text instead of its name.
		assertEquals(app.getString(R.string.achievement_hidden), text(screen, R.id.achievement_1337racer_label).getText().toString());

		app.getSharedPreferences("SPAchievements", 0).edit().putBoolean("1337Racer", true).commit();
		// A fresh screen is built because the flags are read when the screen is set up.
		screen = Robolectric.buildActivity(AchievementsActivity.class).setup().get();
		assertEquals(app.getString(R.string.achievement_1337racer), text(screen, R.id.achievement_1337racer_label).getText().toString());
		assertEquals(enabled, text(screen, R.id.achievement_1337racer_label).getCurrentTextColor());

		// The first options menu item opens a confirm dialog whose yes button clears the
		// achievements.
		assertTrue(shadowOf(screen).clickMenuItem(0));
		click(ShadowDialog.getLatestDialog(), R.id.yes_button);
		assertEquals(disabled, text(screen, R.id.achievement_permit_label).getCurrentTextColor());
		assertEquals(app.getString(R.string.achievement_hidden), text(screen, R.id.achievement_1337racer_label).getText().toString());
		// The default is true, so reading false shows the key was written as false rather than
		// removed.
		assertFalse(app.getSharedPreferences("SPAchievements", 0).getBoolean("TimeTraveler", true));
	}

	@Test
	public void settingsChangesToMusicAndVolumeTakeEffect() {
		Activity menu = menu();
		MediaPlayer music = menuMusic();
		// Music starts at full volume before any setting is changed.
		assertEquals(1.0f, shadowOf(music).getLeftVolume(), 0);
		LightRacerPreferencesActivity settings = open(click(menu, R.id.settings_button), LightRacerPreferencesActivity.class);
		assertTrue(music.isPlaying());

		clickPreference(settings, R.string.key_pref_music_volume);
		// Picks the third entry of the volume list, which is stored as "0.5" and applied to the
		// playing player at once.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0.5", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.key_pref_music_volume), null));
		assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0);

		clickPreference(settings, R.string.key_pref_music);
		// Turning music off takes the player all the way to END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
		clickPreference(settings, R.string.key_pref_music);
		// Turning it back on makes a new player, which picks up the saved 0.5 volume.
		MediaPlayer again = menuMusic();
		assertTrue(again != music && again.isPlaying());
		assertEquals(0.5f, shadowOf(again).getLeftVolume(), 0);
	}

	@Test
	public void moreGamesDialogTapOpensTheStore() {
		// The more-games dialog's tap opens the store page directly.
		click(menu(), R.id.more_games_button);
		Dialog games = ShadowDialog.getLatestDialog();
		assertTrue(games instanceof OtherGamesDialog);
		click(games, R.id.antigen_button);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pname:com.zalretra.antigen", store.getDataString());
	}

	/** The main menu straight away: the splash setting off. */
	private Activity menu() {
		// Turns the splash off before building, so the menu layout is up as soon as setup returns.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.key_pref_show_splash_screen), false).commit();
		Activity menu = Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup().get();
		// Idling delivers the service connection posted during resume.
		shadowOf(Looper.getMainLooper()).idle();
		// Consumes the service-start entry so later queue reads see only what the test causes.
		shadowOf(app).getNextStartedService();
		return menu;
	}

	/** Starts the screen the last click asked for, checking it is the one expected. */
	private <T extends Activity> T open(Object from, Class<T> screen) {
		// Consumes the next started intent and checks it names the expected screen.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The screen is built from that same intent, so its extras arrive as they were sent.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private Intent startedGame() {
		// Consumes the next started intent, which must be for the game activity.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(LightRacerGameActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Easy", intent.getStringExtra("Difficulty"));
		return intent;
	}

	private static Object click(Object screen, int id) {
		// Accepts an Activity or a Dialog; any other object fails the cast.
		View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
		// performClick returns true only when a click listener ran, so a view with none fails
		// here.
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Checks the full-version prompt is up with the message, then presses one of its buttons. */
	private void prompt(int message, int button) {
		// Reads the most recent AlertDialog, which must be the upgrade prompt with the given
		// message.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(app.getString(R.string.upgrade_needed), shadowOf(prompt).getTitle().toString());
		assertEquals(app.getString(message), shadowOf(prompt).getMessage().toString());
		assertTrue(prompt.getButton(button).performClick());
		shadowOf(Looper.getMainLooper()).idle();
		// Pressing either button dismisses the prompt.
		assertFalse(prompt.isShowing());
	}

	private static TextView text(Activity screen, int id) {
		return (TextView) screen.findViewById(id);
	}

	/** The last menu music player made. */
	private MediaPlayer menuMusic() {
		// Searches from the end because turning music off and on makes new players, and the newest
		// is the one playing.
		for (int i = players.size() - 1; i >= 0; i--) {
			if (shadowOf(players.get(i)).getSourceResId() == R.raw.menu_music) {
				return players.get(i);
			}
		}
		// Fails when no menu music player was ever made.
		throw new AssertionError("no menu music");
	}

	/** Taps the preference's row in the settings list. */
	@SuppressWarnings("deprecation")
	private void clickPreference(LightRacerPreferencesActivity settings, int key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are matched by identity with the preference found under the key's string.
			if (rows.getItem(i) == screen.findPreference(app.getString(key))) {
				// Clicking the list row, with no row view, runs the same handling as a tap on that
				// preference.
				settings.getListView().performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails when no row holds a preference with that key.
		throw new AssertionError("no preference " + app.getString(key));
	}

	private static void printViews(View v, String indent) {
		// Only positive ids whose top byte is 0x7f are named from resources; others print without
		// a name.
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		// Prints one line per view, such as Button #play_solo_button "text", indented two spaces
		// per level.
		System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Recurses into each child, so the whole tree below the decor view is printed.
				printViews(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}

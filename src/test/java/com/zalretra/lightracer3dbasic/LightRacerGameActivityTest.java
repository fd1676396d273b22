package com.zalretra.lightracer3dbasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zalretra.lightracer3dbasic.multiplayer.RealtimeNetworkClient;

import java.util.function.BooleanSupplier;

import glstub.StubGL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Games played through LightRacerGameActivity as PlaySoloActivity starts it, the game thread
 * ticking in real time, the GL thread's and surface's parts played by GLThreadPart.
 */
@RunWith(RobolectricTestRunner.class)
public class LightRacerGameActivityTest {

	private ActivityController<LightRacerGameActivity> game;
	private LightRacerGameActivity activity;
	private LightRacerGameThread thread;
	private LightRacerWorld world;

	@After
	public void endGame() {
		if (game != null) {
			// Stops the game thread so it does not outlive the test.
			game.pause().stop().destroy();
		}
	}

	/** Picks a game on the solo screen (a button, then one on its dialog if dialogButton != 0). */
	private static Intent pickOnSoloScreen(int button, int dialogButton) {
		ActivityController<PlaySoloActivity> solo = Robolectric.buildActivity(PlaySoloActivity.class).setup();
		solo.get().findViewById(button).performClick();
		// Runs the work the click posted to the main looper, so the dialog or the next activity is
		// there.
		idle();
		if (dialogButton != 0) {
			ShadowDialog.getLatestDialog().findViewById(dialogButton).performClick();
			idle();
		}
		Intent intent = shadowOf(solo.get()).getNextStartedActivity();
		// Torn down once the intent has been taken.
		solo.pause().stop().destroy();
		return intent;
	}

	private static Intent soloCampaignOnEasy() {
		return pickOnSoloScreen(R.id.solo_campaign_button, R.id.easy_button);
	}

	/**
	 * Starts the game activity, OKs its how-to-play dialog and gives its view a GL and a surface;
	 * returns when the first level is built.
	 */
	private void start(Intent intent) {
		game = Robolectric.buildActivity(LightRacerGameActivity.class, intent).setup();
		activity = game.get();
		// The game view is the content's first child.
		LightRacerView view = (LightRacerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		thread = ReflectionHelpers.getField(view, "thread");
		world = thread.getWorld();

		Dialog howToPlay = ShadowDialog.getLatestDialog();
		assertTrue(howToPlay instanceof HowToPlayDialog);
		assertTrue(howToPlay.isShowing());
		// The game thread is not started until the dialog is dismissed.
		assertFalse("the game waits for the dialog", thread.isAlive());
		howToPlay.findViewById(R.id.ok_button).performClick();
		idle();
		assertFalse(howToPlay.isShowing());

		// GLThreadPart plays the GL thread, which never runs here.
		GLThreadPart.surfaceReady(view, StubGL.create(null));
		await("the game thread started", 5000, () -> thread.isAlive());
		// gameState 2 with players set marks the first level as built.
		await("the first level built", 5000, () -> world.gameState == 2 && world.players != null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls cond with the world locked, idling the main looper, until it holds or ms pass. */
	private void await(String what, long ms, BooleanSupplier cond) {
		long deadline = System.currentTimeMillis() + ms;
		while (true) {
			// Idles on every poll so posts to the main thread (dialogs, finish) go on while the
			// game thread runs.
			idle();
			// Locked so cond sees the world between two ticks.
			world.getLock();
			try {
				if (cond.getAsBoolean()) {
					return;
				}
			} finally {
				world.releaseLock();
			}
			// await has already released the lock before it calls describe, which takes it again.
			assertTrue("timed out waiting for " + what + ": " + describe(), System.currentTimeMillis() < deadline);
			sleep(10);
		}
	}

	/** The state, text and racers, for a failure message. */
	private String describe() {
		StringBuilder b = new StringBuilder();
		world.getLock();
		try {
			b.append("state " + world.gameState + " level " + world.level + " [" + world.text + "]");
			for (Player p : world.players == null ? new Player[0] : world.players) {
				b.append(" p" + p.number + " at " + p.x + "," + p.y + " heading " + p.curDirection
						+ (p.isAlive ? "" : " crashed " + p.collisionType));
			}
			if (world.decimator != null) {
				b.append(" Decimator at " + world.decimator.x + "," + world.decimator.y + "," + world.decimator.z);
			}
		} finally {
			world.releaseLock();
		}
		return b.toString();
	}

	/** Real time: Robolectric's SystemClock.sleep only moves its own clock. */
	private static void sleep(long ms) {
		try {
			// Real time is needed so the game thread gets to run.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private void race() {
		// State 3 is the race.
		await("the race", 8000, () -> world.gameState == 3);
	}

	/** Runs r with the world locked, between two ticks. */
	private void locked(Runnable r) {
		world.getLock();
		try {
			r.run();
		} finally {
			world.releaseLock();
		}
	}

	private void key(int keyCode) {
		// Only a key down is sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private void touch(float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Only a down event is sent; a touch needs no up to turn.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		activity.dispatchTouchEvent(down);
		down.recycle();
	}

	private Player human() {
		// Index 0 is the human and index 1 the CPU in these two-racer games.
		return world.players[0];
	}

	private Player cpu() {
		return world.players[1];
	}

	@Test
	public void soloOnEasy_theHumanTurnsByKeyAndTouch_crashesIntoItsTrail_andLosesALife() {
		Intent intent = soloCampaignOnEasy();
		assertEquals("Solo", intent.getStringExtra("Mode"));
		assertEquals("Easy", intent.getStringExtra("Difficulty"));
		start(intent);

		// level 1: the human on the left driving right, one easy CPU on the right driving left
		locked(() -> {
			assertEquals(1, world.level);
			assertEquals(2, world.players.length);
			assertTrue(world.thisPlayer == human());
			assertFalse(human().isAI);
			assertTrue(cpu().isAI);
			assertEquals(88, human().x);
			assertEquals(220, human().y);
			assertEquals(3, human().curDirection);
			assertEquals(352, cpu().x);
			assertEquals(4, cpu().curDirection);
			assertNull(world.mapObjects);
		});
		race();
		// The racer must get away from its start before it turns.
		await("the human drove right", 3000, () -> human().x >= 140);

		// a left turn by key: up
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		await("the human turned up", 1000, () -> human().curDirection == 1);
		int[] turnX = new int[1];
		// Kept so the leftward drive can be measured from the point of the turn.
		locked(() -> turnX[0] = human().x);
		await("the human drove up", 2000, () -> human().y <= 195);
		// a touch on the left half of the screen turns left again, then again: back down across
		// its own trail
		touch(100, 100);
		await("the human turned left", 1000, () -> human().curDirection == 4);
		// The racer is 20 left of the up leg, so turning down crosses its own rightward trail.
		await("the human drove left", 2000, () -> human().x <= turnX[0] - 20);
		touch(100, 100);
		await("the human turned down", 1000, () -> human().curDirection == 2);

		await("the human crashed", 2000, () -> !human().isAlive);
		locked(() -> {
			assertEquals(Collisions.TRAIL_COLLISION, human().collisionType);
			assertTrue(human().isExploding);
			assertTrue("the CPU drove", cpu().x != 352 || cpu().y != 220);
		});
		await("the round lost", 1000, () -> world.gameState == 5 && "You Lose".equals(world.text));
		assertEquals(2, world.winningPlayerNumber);
		// One of three lives lost.
		await("the lives left shown", 8000, () -> "Lives Remaining: 2".equals(world.text));
		// the level is played again with new racers
		await("the retry", 4000, () -> world.gameState == 7 && human().isAlive && human().x == 88);
		assertEquals(1, world.level);
		assertTrue(thread.isAlive());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void soloLostOnTheLastLife_endsTheActivity() {
		start(soloCampaignOnEasy());
		race();
		// This crash is on the last life.
		thread.setLives(1);
		// up into the wall
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		await("the human crashed", 5000, () -> !human().isAlive);
		assertEquals(Collisions.MAP_COLLISION, human().collisionType);
		await("game over", 6000, () -> world.gameState == 9 && "Game Over".equals(world.text));

		await("the activity finished", 5000, () -> activity.isFinishing());
		// A lost solo game just finishes, starting no other activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		await("the game thread ended", 2000, () -> !thread.isAlive());
	}

	@Test
	public void soloWonPastLevelTen_earnsAchievements_andLeadsToEndGame() {
		start(soloCampaignOnEasy());
		race();
		// the last level, the CPU up against the left wall, where any move of it crashes
		locked(() -> {
			// Changed under the lock, between two ticks.
			world.level = 10;
			cpu().x = 0;
		});
		await("the CPU crashed", 2000, () -> !cpu().isAlive);
		assertEquals(Collisions.MAP_COLLISION, cpu().collisionType);
		await("the round won", 1000, () -> world.gameState == 5 && "You Win!".equals(world.text));
		int[] score = new int[1];
		locked(() -> score[0] = human().score);
		assertTrue(score[0] > 0);

		// beating level 10 on Easy with all lives: two achievements, shown and stored
		await("the achievements", 6000, () -> world.gameState == 8 && world.text.startsWith("New achievements:"));
		// This is a whole-string compare, so the order and the newlines count.
		assertEquals("New achievements:\nLightracing Permit\nLiferacer", world.text);
		SharedPreferences achievements = activity.getSharedPreferences("SPAchievements", Activity.MODE_PRIVATE);
		assertTrue(achievements.getBoolean("LightracingPermit", false));
		assertTrue(achievements.getBoolean("Liferacer", false));
		assertFalse(achievements.getBoolean("Holdout", false));
		assertFalse(achievements.getBoolean("SpeedingBullet", false));

		await("the ending sequence", 6000, () -> world.gameState == 10);
		await("the activity finished", 15000, () -> activity.isFinishing());
		Intent end = shadowOf(activity).getNextStartedActivity();
		assertEquals(EndGameActivity.class.getName(), end.getComponent().getClassName());
		// No life lost, so three; Easy is sent as difficulty 0.
		assertEquals(3, end.getIntExtra("Lives", -1));
		assertEquals(score[0], end.getIntExtra("Score", -1));
		assertEquals(0, end.getIntExtra("Difficulty", -1));
	}

	@Test
	public void speedTrialPastLevelTen_leadsToSubmitScore() {
		Intent intent = pickOnSoloScreen(R.id.speed_trials_button, 0);
		assertEquals("TimeTrial", intent.getStringExtra("Mode"));
		assertEquals(1, intent.getIntExtra("CpuPlayers", -1));
		assertFalse(intent.getBooleanExtra("InfLives", true));
		start(intent);

		// speed 1: both racers side by side at the bottom, driving up
		locked(() -> {
			assertEquals("Speed 1", world.levelText);
			assertEquals(2, world.players.length);
			assertTrue(cpu().isAI);
			assertEquals(146, human().x);
			assertEquals(352, human().y);
			assertEquals(1, human().curDirection);
			assertEquals(292, cpu().x);
			assertEquals(1, cpu().curDirection);
			assertEquals(90, human().movementRate);
		});
		race();
		// Past level ten.
		locked(() -> world.level = 11);
		// This crash is on the last life.
		thread.setLives(1);
		// left into the wall
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		await("the human crashed", 4000, () -> !human().isAlive);
		int[] score = new int[1];
		locked(() -> score[0] = human().score);

		await("the activity finished", 12000, () -> activity.isFinishing());
		Intent submit = shadowOf(activity).getNextStartedActivity();
		assertEquals(SubmitScoreActivity.class.getName(), submit.getComponent().getClassName());
		assertEquals(score[0], submit.getIntExtra("EndScore", -1));
		// EndSpeed is the level reached.
		assertEquals(11, submit.getIntExtra("EndSpeed", -1));
	}

	@Test
	public void classicVsOneCpu_theCpuTurnsByItself_andACrashCostsNoLife() {
		Intent intent = pickOnSoloScreen(R.id.classic_vs_cpu_button, R.id.vs_1_cpu_button);
		assertEquals("TimeTrial", intent.getStringExtra("Mode"));
		assertTrue(intent.getBooleanExtra("InfLives", false));
		assertEquals(0, intent.getIntExtra("Map", -1));
		start(intent);

		race();
		// nobody steers the human: it drives up into the wall, while the CPU's AI turns away
		await("the CPU turned", 6000, () -> cpu().isAlive && cpu().curDirection != 1);
		await("the human crashed", 6000, () -> !human().isAlive);
		// Any kind of crash will do.
		assertNotEquals(0, human().collisionType);
		await("the round lost", 1000, () -> world.gameState == 5 && "You Lose".equals(world.text));

		// lives are endless: no lives left shown, the same speed again
		await("the retry", 8000, () -> {
			// This check runs on every poll, so lives shown on any poll fails the test.
			assertFalse(world.text.startsWith("Lives Remaining"));
			return world.gameState == 7 && human().isAlive;
		});
		assertEquals(1, world.level);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backShowsTheQuitDialog_andYesEndsTheGame() {
		start(soloCampaignOnEasy());
		key(KeyEvent.KEYCODE_BACK);
		// The key shows the dialog at once, with no idling.
		Dialog quit = ShadowDialog.getLatestDialog();
		assertTrue(quit instanceof QuitGameDialog);
		assertTrue(quit.isShowing());
		await("the game paused", 1000, () -> world.isPaused);

		quit.findViewById(R.id.yes_button).performClick();
		idle();
		assertTrue(activity.isFinishing());
		await("the game thread ended", 2000, () -> !thread.isAlive());
	}

	@Test
	public void theOptionsMenuPauses_andResumeUnpauses() {
		start(soloCampaignOnEasy());
		race();
		activity.openOptionsMenu();
		await("the game paused", 1000, () -> world.isPaused);
		int[] x = new int[1];
		locked(() -> x[0] = human().x);
		// 300 ms of real time, so a running game would have ticked.
		sleep(300);
		locked(() -> assertEquals("no move while paused", x[0], human().x));

		// Item 1 resumes the game; item 2 opens Settings.
		shadowOf(activity).clickMenuItem(1);
		await("the game resumed", 1000, () -> !world.isPaused && human().x > x[0]);
	}

	/**
	 * A game waiting for its host still takes key presses: more than the 20 pooled input objects
	 * do not hold up the UI thread, and they are applied before the race.
	 */
	@Test
	public void keysPressedWhileWaitingForTheHost_doNotHoldUpTheUi() throws Exception {
		game = Robolectric.buildActivity(LightRacerGameActivity.class, soloCampaignOnEasy()).setup();
		activity = game.get();
		LightRacerView view = (LightRacerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		thread = ReflectionHelpers.getField(view, "thread");
		world = thread.getWorld();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		idle();
		// a client whose host has not answered yet, as startClient leaves it
		thread.setNetClient(new RealtimeNetworkClient("127.0.0.1", 2));
		GLThreadPart.surfaceReady(view, StubGL.create(null));
		await("the game thread started", 5000, () -> thread.isAlive());

		Thread presses = new Thread(() -> {
			// 25 presses, more than the 20 pooled input objects.
			for (int i = 0; i < 25; i++) {
				activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
			}
		});
		// Daemon, so a thread left stuck does not keep the JVM alive.
		presses.setDaemon(true);
		presses.start();
		// The timeout turns a blocked UI thread into a failure instead of a hang.
		presses.join(5000);
		assertFalse("the key presses are held up", presses.isAlive());
		// The presses took effect though the race has not begun.
		await("the camera moved down", 1000, () -> world.perspective == 3);
		assertNull("still waiting for the host", world.players);

		// The game thread is stopped here, since no race will ever end this game.
		thread.setRunning(false);
		await("the game thread ended", 2000, () -> !thread.isAlive());
	}

	/** A network game paused before its service has connected releases the binding it asked for. */
	@Test
	public void aNetworkGamePausedBeforeItsServiceConnects_releasesTheBinding() {
		Application app = RuntimeEnvironment.getApplication();
		game = Robolectric.buildActivity(LightRacerGameActivity.class, new Intent(app, LightRacerGameActivity.class)
				.putExtra("Mode", LightRacerGameActivity.MODE_NET_CLIENT));
		game.create().start().resume();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		game.pause();
		// Pausing releases the binding, though the service never connected.
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
		game.stop().destroy();
		// Already destroyed, so endGame must skip it.
		game = null;
	}

	/**
	 * Sound switched off in Settings mid-game releases the sound pool while the Decimator's
	 * looping sound is still set: its next rate change must not stop the game thread.
	 */
	@Test
	public void soundSwitchedOffInSettingsWhileTheDecimatorHums_theGameGoesOn() {
		// classic with the Decimator on and no items (an invincibility item would cut the
		// racers' invincibility below short)
		Application app = RuntimeEnvironment.getApplication();
		// commit writes at once, before the game reads the settings.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.key_pref_classic_mode_decimator), true)
				.putBoolean(app.getString(R.string.key_pref_classic_mode_items), false).commit();
		start(pickOnSoloScreen(R.id.classic_vs_cpu_button, R.id.vs_1_cpu_button));
		race();
		// trails spare both racers, so the race lasts till the Decimator comes; the human is
		// steered off the walls
		locked(() -> {
			// 30000 ms of invincibility, so only the walls can end the race.
			human().goInvincible(30000);
			cpu().goInvincible(30000);
		});
		steerUntil("the Decimator humming", 12000, () -> world.decimator != null
				&& (Integer) ReflectionHelpers.getField(world.decimator, "soundStreamId") != -1);

		activity.openOptionsMenu();
		shadowOf(activity).clickMenuItem(2);
		assertEquals(LightRacerPreferencesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Stopped as when going to Settings. The sound setting is changed while stopped, then the
		// activity restarts and resumes.
		game.pause().stop();
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(app.getString(R.string.key_pref_sound), false).commit();
		game.restart().resume();
		SoundPoolSoundManager sounds = (SoundPoolSoundManager) ((GameResources) ReflectionHelpers.getField(thread,
				"gameResources")).soundManager;
		assertNull("the pool released", ReflectionHelpers.getField(sounds, "soundPool"));
		// Coming back from Settings leaves the game paused until Resume.
		locked(() -> assertTrue(world.isPaused));
		activity.openOptionsMenu();
		shadowOf(activity).clickMenuItem(1);

		// While the Decimator drops, the looping sound's rate changes on the released pool.
		steerUntil("the Decimator dropping", 8000, () -> world.decimator != null && world.decimator.z < 50);
		sleep(300);
		assertTrue(thread.isAlive());
		long[] tick = new long[1];
		locked(() -> tick[0] = world.curTickMs);
		// A later tick shows that the game thread still runs.
		await("the next tick", 1000, () -> world.curTickMs > tick[0]);
	}

	/** The sound pool as Robolectric has it, also keeping the last volume a stream was set to. */
	@Implements(SoundPool.class)
	public static class VolumeKeepingSoundPool extends ShadowSoundPool {
		/**
		 * Static, so the test can read it. It starts at -1, so a volume never set fails the
		 * assert.
		 */
		static float volume = -1;

		@Implementation
		protected void _setVolume(int streamId, float left, float right) {
			volume = left;
		}
	}

	/** A looping sound lowered to half is set to half of what SoundPool takes (0..1). */
	@Test
	@Config(shadows = VolumeKeepingSoundPool.class)
	public void aLoopingSoundLoweredToHalf_isSetToHalfVolume() {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Activity.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		start(soloCampaignOnEasy());
		SoundManager sounds = ((GameResources) ReflectionHelpers.getField(thread, "gameResources")).soundManager;
		locked(() -> {
			sounds.setStreamVolume(sounds.playLoopingSound(16, -1), 0.5f);
			// Delta 0: exact.
			assertEquals(0.5f, VolumeKeepingSoundPool.volume, 0);
		});
	}

	/** Waits for cond as await does, the human turning left whenever it nears a wall. */
	private void steerUntil(String what, long ms, BooleanSupplier cond) {
		long deadline = System.currentTimeMillis() + ms;
		// The direction last turned from, so only one key press is sent per wall.
		int turnedFrom = 0;
		while (true) {
			idle();
			int[] dir = new int[1];
			boolean[] done = new boolean[1];
			locked(() -> {
				done[0] = cond.getAsBoolean();
				Player h = human();
				// Within 60 of a wall: 380 = 440 - 60.
				if (h.isAlive && (h.curDirection == 1 && h.y < 60 || h.curDirection == 2 && h.y > 380
						|| h.curDirection == 3 && h.x > 380 || h.curDirection == 4 && h.x < 60)) {
					dir[0] = h.curDirection;
				}
			});
			if (done[0]) {
				return;
			}
			if (dir[0] != 0 && dir[0] != turnedFrom) {
				key(KeyEvent.KEYCODE_DPAD_LEFT);
				turnedFrom = dir[0];
			}
			assertTrue("timed out waiting for " + what + ": " + describe(), System.currentTimeMillis() < deadline);
			sleep(10);
		}
	}
}

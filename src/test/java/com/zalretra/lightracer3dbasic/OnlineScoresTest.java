/*
 * Drives the end-of-game, submit-score and leaderboard screens under Robolectric against a
 * ScoreServer on a free local port, then reads that server directly over HTTP to check what it
 * stored. Setup points the OnlineGateway base-URI system property at the server and teardown puts
 * the earlier value back, so tests that aim it at a closed or silent port leave no trace. The
 * app's replies arrive off the main thread, so waitFor and waitForToast pump the main looper until
 * a condition holds or ten seconds pass. ClearableTabHost is installed for every test through the
 * Config annotation.
 */
package com.zalretra.lightracer3dbasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalretra.lightracer3dbasic.leaderboard.OnlineGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import scoreserver.ScoreServer;

/**
 * Submitting scores and reading the leaderboards through the game's screens, against the stand-in
 * score server on 127.0.0.1 that OnlineGateway is pointed at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnlineScoresTest.ClearableTabHost.class)
public class OnlineScoresTest {

	/**
	 * Created fresh for each test in startServer and stopped in stopServer.
	 */
	private ScoreServer server;
	/**
	 * The base-URI property as it was before the test, or null when it was unset.
	 */
	private String savedUrl;

	@Before
	public void startServer() throws Exception {
		// Port 0 takes any free port, and getBaseUri then reports the address actually bound.
		server = new ScoreServer(0);
		// Read before the property is overwritten so stopServer can restore it.
		savedUrl = System.getProperty(OnlineGateway.BASE_URI_PROPERTY);
		System.setProperty(OnlineGateway.BASE_URI_PROPERTY, server.getBaseUri());
	}

	@After
	public void stopServer() {
		server.stop();
		// System.setProperty throws on a null value, so an unset property must be cleared rather
		// than set back.
		if (savedUrl == null) {
			System.clearProperty(OnlineGateway.BASE_URI_PROPERTY);
		} else {
			System.setProperty(OnlineGateway.BASE_URI_PROPERTY, savedUrl);
		}
	}

	@Test
	public void endGameSubmitsASoloScoreThroughItsDialog() throws Exception {
		// startEndGame supplies Lives 2, Score 4200 and Difficulty 1, which become
		// lives_remaining, score and difficulty in the stored record checked below.
		EndGameActivity endGame = startEndGame().get();
		submit(openSubmitDialog(endGame), "Ann");
		waitForToast(R.string.score_submitted);
		// A successful submit leaves the end screen's submit button disabled.
		assertFalse(endGame.findViewById(R.id.submit_score_button).isEnabled());
		// Reads this week's list straight from the server, bypassing the app's own leaderboard
		// code.
		assertEquals("[{\"lightracer3d_solo_score\":{\"name\":\"Ann\",\"difficulty\":1,\"lives_remaining\":2,"
				+ "\"score\":4200}}]", http("GET", "/solo_scores/this_week.json", null));
	}

	@Test
	public void submitScoreActivitySubmitsASpeedTrialScore() throws Exception {
		// EndScore and EndSpeed reach the server as score 3100 and speed 14.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SubmitScoreActivity.class)
				.putExtra("EndScore", 3100).putExtra("EndSpeed", 14);
		SubmitScoreActivity activity = Robolectric.buildActivity(SubmitScoreActivity.class, i).setup().get();
		// The activity opens its dialog during setup, so the latest dialog is the one to fill in.
		submit(ShadowDialog.getLatestDialog(), "Cy");
		// The activity is already finishing right after the click, yet the success toast still
		// follows once the reply arrives.
		assertTrue(activity.isFinishing());
		waitForToast(R.string.score_submitted);
		assertEquals("[{\"lightracer3d_speed_trial_score\":{\"name\":\"Cy\",\"speed\":14,\"score\":3100}}]",
				http("GET", "/speed_trial_scores/this_week.json", null));
	}

	@Test
	public void thisWeekOpensALeaderboardWhoseTabsListTheServersScores() throws Exception {
		// Ann is posted before Bob with the lower score, so the expected order below comes from
		// ranking and not from insertion order.
		postSolo("Ann", 1, 2, 500);
		postSolo("Bob", 2, 3, 900);
		http("POST", "/speed_trial_scores/submit.json",
				"{\"lightracer3d_speed_trial_score\":{\"name\":\"Cy\",\"speed\":14,\"score\":3100}}");
		LeaderboardsActivity menu = Robolectric.buildActivity(LeaderboardsActivity.class).setup().get();
		menu.findViewById(R.id.this_week_button).performClick();
		// The menu only asks for the activity; the test builds it from the recorded intent.
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(LeaderboardActivity.class.getName(), next.getComponent().getClassName());
		final LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class, next).setup().get();
		// Placeholder tabs have no content intent, so a non-null Speed Trial intent shows the
		// loaded tabs are in place.
		waitFor(() -> tabIntent(board, "Speed Trial") != null);
		assertEquals("This Week", ((TextView) board.findViewById(R.id.title)).getText().toString());
		// The header row comes first; Bob's 900 ranks 1 above Ann's 500, and difficulty 2 shows as
		// Hard and 1 as Medium.
		assertEquals(Arrays.asList("# Name Difficulty Lives Score", "1 Bob Hard 3 900", "2 Ann Medium 2 500"),
				rows(tabIntent(board, "Solo")));
		assertEquals(Arrays.asList("# Name Speed Score", "1 Cy 14 3100"), rows(tabIntent(board, "Speed Trial")));
	}

	@Test
	public void aProfaneOrEmptyNameEndsInAnError() throws Exception {
		EndGameActivity endGame = startEndGame().get();
		Dialog dialog = openSubmitDialog(endGame);
		// A profane name is refused before anything is sent; the dialog stays open to edit it.
		submit(dialog, "Damnation");
		// The refusal arrives as an AlertDialog carrying the bad_language message.
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(endGame.getString(R.string.bad_language), shadowOf(error).getMessage().toString());
		assertTrue(dialog.isShowing());
		// An empty name passes the checker, and the server refuses it.
		submit(dialog, "  ");
		// The blank name reaches the server, which refuses it; the error toast follows, the button
		// stays enabled and the empty all-time list shows nothing was stored.
		waitForToast(R.string.error_submitting_score);
		assertTrue(endGame.findViewById(R.id.submit_score_button).isEnabled());
		assertEquals("[]", http("GET", "/solo_scores/all_time.json", null));
	}

	@Test
	public void anUnreachableServerEndsInTheErrorDialog() throws Exception {
		// Binding a loopback socket and closing it again yields a port with no listener, so the
		// gateway's connection is refused.
		int closedPort;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		System.setProperty(OnlineGateway.BASE_URI_PROPERTY, "http://127.0.0.1:" + closedPort + "/lightracer3d");
		final LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
		// Waits until some dialog has replaced the progress dialog as the latest one shown.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		// The first dialog shown was the progress dialog; by now it has been dismissed.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals(board.getString(R.string.error), shadowOf(error).getTitle().toString());
		// After the failure no Solo tab with a content intent exists.
		assertEquals(null, tabIntent(board, "Solo"));
	}

	@Test
	public void aFailedReplyAfterTheEndScreenIsGoneReachesNoHandler() throws Exception {
		// This socket accepts connections but never writes a reply.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty(OnlineGateway.BASE_URI_PROPERTY,
					"http://127.0.0.1:" + silent.getLocalPort() + "/lightracer3d");
			ActivityController<EndGameActivity> controller = startEndGame();
			submit(openSubmitDialog(controller.get()), "Ann");
			// accept then blocks for at most 10 s before throwing, which fails the test instead of
			// hanging it.
			silent.setSoTimeout(10000);
			// Returns once the app's request has connected, so the submit is known to be in
			// flight.
			Socket request = silent.accept();
			// Back is pressed while the submit is in flight, then the connection closes unanswered.
			controller.pause().stop().destroy();
			// Closing without any reply makes the app's request fail after the activity is
			// destroyed.
			request.close();
		}
		// There is nothing to wait for, so the looper is pumped for a full second to give any late
		// handler a chance to run.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The latest toast is still the submitting_score one from the click, so no error toast
		// appeared.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.submitting_score),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedReplyWaitingWhenTheEndScreenGoesIsHandledAfterIt() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty(OnlineGateway.BASE_URI_PROPERTY,
					"http://127.0.0.1:" + silent.getLocalPort() + "/lightracer3d");
			ActivityController<EndGameActivity> controller = startEndGame();
			submit(openSubmitDialog(controller.get()), "Ann");
			silent.setSoTimeout(10000);
			Socket request = silent.accept();
			// Reading one byte ensures the request has been sent before the connection is closed.
			request.getInputStream().read();
			request.close();
			// The failure waits on the main looper while Back is pressed.
			long end = System.currentTimeMillis() + 10000;
			// isIdle turns false once the failure has been posted to the main looper; the activity
			// is then destroyed before that message runs.
			while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			controller.pause().stop().destroy();
		}
		// The failure queued before destroy still runs and shows the error toast.
		waitForToast(R.string.error_submitting_score);
	}

	@Test
	public void aNonLatinNameIsStoredAsTyped() throws Exception {
		// The server's reply is decoded as UTF-8 in http, so the stored name must match these
		// characters exactly.
		submit(openSubmitDialog(startEndGame().get()), "Zoë Ωμέγα 李");
		waitForToast(R.string.score_submitted);
		assertEquals("[{\"lightracer3d_solo_score\":{\"name\":\"Zoë Ωμέγα 李\",\"difficulty\":1,"
				+ "\"lives_remaining\":2,\"score\":4200}}]", http("GET", "/solo_scores/all_time.json", null));
	}

	/**
	 * Returns the controller after setup so callers can also drive pause, stop and destroy.
	 */
	private static ActivityController<EndGameActivity> startEndGame() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EndGameActivity.class)
				.putExtra("Lives", 2).putExtra("Score", 4200).putExtra("Difficulty", 1);
		return Robolectric.buildActivity(EndGameActivity.class, i).setup();
	}

	/**
	 * Clicking the end screen's submit button must open a SubmitScoreDialog, which is returned for
	 * filling in.
	 */
	private static Dialog openSubmitDialog(EndGameActivity endGame) {
		endGame.findViewById(R.id.submit_score_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SubmitScoreDialog);
		return dialog;
	}

	/**
	 * The dialog's submit button shares the end screen's id but is found inside the dialog; the
	 * single idle runs only work posted right away, and later replies need waitFor.
	 */
	private static void submit(Dialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.username_text)).setText(name);
		dialog.findViewById(R.id.submit_score_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForToast(int resId) throws InterruptedException {
		// The text is resolved once so each check is a plain string comparison with the latest
		// toast.
		final String text = RuntimeEnvironment.getApplication().getString(resId);
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Runs the main looper until the condition holds: the gateway answers from its own threads.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Ten-second deadline in wall-clock time, since the replies come from real threads.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The looper is idled and the condition checked before each deadline check, so a
			// condition met at the last moment still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * The content intent of a tab, null for the placeholder tabs shown while loading.
	 */
	private static Intent tabIntent(LeaderboardActivity board, String tag) {
		// Tabs are read through the TabHost's shadow, which holds the specs; an unknown tag gives
		// null.
		TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(board.getTabHost())).getSpecByTag(tag);
		// A placeholder spec with no content intent also yields null.
		return spec == null ? null : ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
	}

	/**
	 * The rows of the score list a tab starts with its intent, each cell's text joined by spaces.
	 */
	private static List<String> rows(Intent tab) {
		// Builds the score-list activity from the tab's intent, as the tab host would.
		Activity list = Robolectric.buildActivity(LeaderboardScoreListActivity.class, tab).setup().get();
		TableLayout table = (TableLayout) list.findViewById(R.id.stats_table);
		List<String> rows = new ArrayList<String>();
		for (int r = 0; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			StringBuilder sb = new StringBuilder();
			for (int c = 0; c < row.getChildCount(); c++) {
				// Cells are joined with single spaces, giving rows such as "1 Cy 14 3100".
				sb.append(c > 0 ? " " : "").append(((TextView) row.getChildAt(c)).getText());
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	/**
	 * Robolectric's TabHost keeps its tabs apart from the real widget and has no clearAllTabs of
	 * its own (the real one fails on the missing TabWidget): this one empties that list.
	 */
	@Implements(TabHost.class)
	public static class ClearableTabHost extends ShadowTabHost {
		@Implementation
		protected void clearAllTabs() throws ReflectiveOperationException {
			// tabSpecs is a private field of ShadowTabHost, so it is reached by reflection.
			Field tabSpecs = ShadowTabHost.class.getDeclaredField("tabSpecs");
			tabSpecs.setAccessible(true);
			((List<?>) tabSpecs.get(this)).clear();
		}
	}

	/**
	 * Writes a solo score straight to the server, in the same JSON shape the app submits.
	 */
	private void postSolo(String name, int difficulty, int lives, int score) throws Exception {
		http("POST", "/solo_scores/submit.json", "{\"lightracer3d_solo_score\":{\"name\":\"" + name
				+ "\",\"difficulty\":" + difficulty + ",\"lives_remaining\":" + lives + ",\"score\":" + score + "}}");
	}

	/**
	 * Sends the request to the test server and returns the reply body; a null body sends no
	 * request body.
	 */
	private String http(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUri() + path).openConnection();
		c.setRequestMethod(method);
		// setDoOutput is needed before getOutputStream will allow a body to be written.
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// getInputStream throws on an error status, so a refused request fails the calling test.
		try (InputStream in = c.getInputStream()) {
			in.transferTo(reply);
		}
		// Decoded as UTF-8 to match the bytes written above, which keeps non-Latin names intact.
		return reply.toString("UTF-8");
	}
}

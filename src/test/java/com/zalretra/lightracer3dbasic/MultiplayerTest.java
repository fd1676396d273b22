/*
 * Exercises LAN multiplayer end to end by building real MultiplayerService instances through
 * Robolectric and driving each through the AIDL interface that its onBind returns. Every instance
 * goes into the services list so the @After hook can destroy it and release the fixed ports before
 * the next test binds them. Screen tests first register a service with the shadow application so
 * that an activity's bindService reaches it. Network threads answer asynchronously, so tests wait
 * on queues, sleep loops or main-looper idling, with deadlines of about 5 s. The realtime tests
 * use RealtimeNetworkHost and RealtimeNetworkClient directly and reach the private fields
 * packetSequence and broadcastThread by reflection.
 */
package com.zalretra.lightracer3dbasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalretra.lightracer3dbasic.multiplayer.HostListAdapter;
import com.zalretra.lightracer3dbasic.multiplayer.IMultiplayerService;
import com.zalretra.lightracer3dbasic.multiplayer.IMultiplayerServiceCallback;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerCallbackAdapter;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerGameConfiguration;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerService;
import com.zalretra.lightracer3dbasic.multiplayer.RTHostCallback;
import com.zalretra.lightracer3dbasic.multiplayer.RealtimeNetworkClient;
import com.zalretra.lightracer3dbasic.multiplayer.RealtimeNetworkHost;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * LAN multiplayer over loopback with real MultiplayerService instances: one hosts on TCP and UDP
 * 32071, others join it. The realtime exchange pairs the host's Player 3 channel (32073) with a
 * client (32072), which fit in one network stack.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every service made by service() is recorded here, so that closeSockets destroys it even when
	 * an assertion fails partway through a test.
	 */
	private final ArrayList<MultiplayerService> services = new ArrayList<MultiplayerService>();

	@BeforeClass
	public static void announceGamesOnLoopback() {
		System.setProperty("lightracer.broadcast.address", "127.0.0.1");
	}

	@After
	public void closeSockets() {
		for (MultiplayerService s : services) {
			// The services were only created and never run through a lifecycle controller, so
			// onDestroy is called directly to close their sockets and threads.
			s.onDestroy();
		}
	}

	@Test
	public void hostGameHostsItsSettingsAndJoinersGetEachChange() throws Exception {
		// Written with commit, which stores synchronously, before the host screen is set up, so
		// that the hosted configuration asserted below carries these values.
		app.getSharedPreferences("SPMultiplayer", 0).edit().putString("MultiplayerUsername", "Hosty")
				.putInt("MultiplayerHostLevel", 3).putInt("MultiplayerHostSpeed", 5).putInt("MultiplayerHostRounds", 2).commit();
		// Bound before the screen is built, because the screen's bindService only reaches an
		// instance that is already registered.
		IMultiplayerService host = bindRealService();
		ActivityController<HostGameActivity> screen = Robolectric.buildActivity(HostGameActivity.class).setup();

		MultiplayerGameConfiguration hosted = host.getGameConfiguration();
		assertEquals("Hosty", hosted.getHostName());
		assertEquals(3, hosted.getLevel());
		assertEquals(5, hosted.getSpeed());
		assertEquals(2, hosted.getRounds());
		assertEquals(1, host.getPlayerNumber());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The shadow looks the notification up by the id it was posted with, which here is the
		// string resource id.
		assertNotNull(shadowOf(nm).getNotification(R.string.notification_multiplayer_hosting));

		LinkedBlockingQueue<MultiplayerGameConfiguration> p2Joined = new LinkedBlockingQueue<MultiplayerGameConfiguration>();
		LinkedBlockingQueue<MultiplayerGameConfiguration> p2Updates = new LinkedBlockingQueue<MultiplayerGameConfiguration>();
		IMultiplayerService p2 = joiner(p2Joined, p2Updates);
		p2.joinGame("127.0.0.1", "Joiner");
		// poll returns null after 5 s instead of blocking forever, so a join that never completes
		// fails at the next assertion.
		MultiplayerGameConfiguration joined = p2Joined.poll(5, TimeUnit.SECONDS);
		assertEquals(2, p2.getPlayerNumber());
		assertEquals("Hosty", joined.getHostName());
		assertEquals(5, joined.getSpeed());
		assertEquals("Joiner", joined.getP2Name());

		// The next joiner takes slot 3, which the host writes into the configuration it already
		// sent to player 2: player 2 must see the change, not its first copy again.
		LinkedBlockingQueue<MultiplayerGameConfiguration> p3Joined = new LinkedBlockingQueue<MultiplayerGameConfiguration>();
		IMultiplayerService p3 = joiner(p3Joined, new LinkedBlockingQueue<MultiplayerGameConfiguration>());
		p3.joinGame("127.0.0.1", "Third");
		assertNotNull(p3Joined.poll(5, TimeUnit.SECONDS));
		assertEquals(3, p3.getPlayerNumber());
		// Changes the host screen pushes come first; player 2 must then get slot 3 taken.
		MultiplayerGameConfiguration update;
		// Skips every update whose slot 3 is not yet a client; a null from a timeout ends the loop
		// so that assertNotNull reports the failure.
		do {
			update = p2Updates.poll(5, TimeUnit.SECONDS);
		} while (update != null && update.getP3State() != MultiplayerGameConfiguration.PLAYER_STATE_CLIENT);
		assertNotNull(update);
		assertEquals("Third", update.getP3Name());
		// The host screen is torn down only after the checks, so it stays bound for the whole
		// exchange.
		screen.pause().stop().destroy();
	}

	@Test
	public void aClientOfAnotherVersionIsToldWhichSideMustUpgrade() throws Exception {
		// The versions 2 and 4 used below bracket the host's own version; the announcement tests
		// likewise show version 3 as a normal row and version 2 as incompatible.
		MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
		config.setHostName("Hosty");
		// Giving an idle service a configuration is enough to make it host, since versionReply
		// then reaches its TCP port 32071.
		service().updateGameConfiguration(config);
		assertEquals("Incompatible - Host is running newer version, please upgrade.", versionReply(2));
		assertEquals("Incompatible - Host is running older version, host needs upgrade.", versionReply(4));
	}

	@Test
	public void joinGameListsAnnouncedHostsAndJoinsFromARow() throws Exception {
		MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
		config.setHostName("Hosty");
		service().updateGameConfiguration(config);
		// A second, listening service is what the join screen binds; the first one only hosts.
		bindRealService();
		ActivityController<JoinGameActivity> screen = Robolectric.buildActivity(JoinGameActivity.class).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.games_list);
		waitForRows(list, 1);

		// A host of another version announces itself from a second loopback address.
		byte[] oldVersion = { 0, 0, 0, 2, 'O', 'l', 'd' };
		DatagramSocket old = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
		old.send(new DatagramPacket(oldVersion, oldVersion.length, InetAddress.getByName("127.0.0.1"), 32071));
		old.close();
		waitForRows(list, 2);
		HostListAdapter hosts = (HostListAdapter) list.getAdapter();
		// An incompatible host has no name, so its row shows the address and version instead.
		assertNull(hosts.getList().get(1).getName());
		assertEquals("127.0.0.2 - incompatible version (2)", rowText(list, 1));
		assertEquals("Hosty", rowText(list, 0));

		((ViewGroup) hosts.getView(0, null, list)).getChildAt(1).performClick();
		Intent next = null;
		// The activity start can come from a callback off the test thread, so the check repeats
		// every 20 ms for up to 5 s.
		for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			next = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(MultiplayerClientActivity.class.getName(), next.getComponent().getClassName());
		screen.pause().stop().destroy();
		// The started intent is passed on, so the client screen shows the host name it carries.
		MultiplayerClientActivity client = Robolectric.buildActivity(MultiplayerClientActivity.class, next).setup().get();
		assertEquals("Hosty", ((TextView) client.findViewById(R.id.hostname_text)).getText().toString());
	}

	@Test
	public void aHostThatFallsSilentLeavesTheListOnTheUiThread() throws Exception {
		bindRealService();
		ActivityController<JoinGameActivity> screen = Robolectric.buildActivity(JoinGameActivity.class).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.games_list);
		// A compatible version 3 announcement named "Gone".
		byte[] announce = { 0, 0, 0, 3, 'G', 'o', 'n', 'e' };
		DatagramSocket s = new DatagramSocket();
		// Resent every 100 ms until a row appears, because a datagram sent before the listener has
		// bound its port is simply lost.
		for (long end = System.currentTimeMillis() + 5000; list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(100)) {
			s.send(new DatagramPacket(announce, announce.length, InetAddress.getByName("127.0.0.1"), 32071));
			// Idling the main looper applies the adapter changes that were posted to the UI
			// thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
		s.close();
		assertEquals(1, list.getCount());

		// Unseen for over 3 s, the host is pruned; until the UI thread runs, the ListView and its
		// adapter must still agree on the count (a ListView throws at its next layout otherwise).
		long lastSeen = ((HostListAdapter) list.getAdapter()).getList().get(0).getLastSeenMs();
		// Sleeps until 4.5 s after the last sighting: if it was seen at T, the wait ends at
		// T+4500, past the 3 s cutoff with margin for the pruning pass.
		Thread.sleep(lastSeen + 4500 - System.currentTimeMillis());
		assertEquals(list.getCount(), list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getCount());
		screen.pause().stop().destroy();
	}

	@Test
	public void aNameTypedThroughAComposingKeyboardIsKeptAsTyped() throws Exception {
		bindRealService();
		ActivityController<JoinGameActivity> join = Robolectric.buildActivity(JoinGameActivity.class).setup();
		// Typing into the join screen also stores the name in the multiplayer preferences, which
		// the next assertion reads back.
		assertEquals("Bob", type((EditText) join.get().findViewById(R.id.username_text), "Bob"));
		assertEquals("Bob", app.getSharedPreferences("SPMultiplayer", 0).getString("MultiplayerUsername", null));
		join.pause().stop().destroy();

		// A fresh service is bound for the host screen after the join screen has been destroyed.
		IMultiplayerService host = bindRealService();
		ActivityController<HostGameActivity> hostScreen = Robolectric.buildActivity(HostGameActivity.class).setup();
		assertEquals("Ann", type((EditText) hostScreen.get().findViewById(R.id.username_text), "Ann"));
		// The host screen pushes the typed name into the hosted configuration.
		assertEquals("Ann", host.getGameConfiguration().getHostName());
		hostScreen.pause().stop().destroy();
	}

	@Test
	public void resultsShowTheScoresAndTheWinnerGiven() {
		bindRealService();
		Intent i = new Intent(app, MultiplayerResultsActivity.class)
				.putExtra(MultiplayerResultsActivity.INTENT_EXTRA_KEY_P1_SCORE, 4)
				.putExtra(MultiplayerResultsActivity.INTENT_EXTRA_KEY_P2_SCORE, 7)
				.putExtra(MultiplayerResultsActivity.INTENT_EXTRA_KEY_P1_NAME, "Hosty")
				.putExtra(MultiplayerResultsActivity.INTENT_EXTRA_KEY_P2_NAME, "Joiner")
				.putExtra(MultiplayerResultsActivity.INTENT_EXTRA_KEY_WINNING_PLAYER_NUMBER, 2);
		MultiplayerResultsActivity results = Robolectric.buildActivity(MultiplayerResultsActivity.class, i).setup().get();
		assertEquals("Player 1 score: 4\nPlayer 2 score: 7", ((TextView) results.findViewById(R.id.scores_text)).getText().toString());
		// A winning player number of 2 selects the P2 name.
		assertEquals("Joiner won the match!", ((TextView) results.findViewById(R.id.winner_text)).getText().toString());
	}

	@Test
	public void realtimeExchangePassesWorldAndTurnAndDropsStalePackets() throws Exception {
		// The first argument is player 2's address and the second player 3's; null leaves only
		// player 3, which this client plays from 127.0.0.1.
		RealtimeNetworkHost host = new RealtimeNetworkHost(null, "127.0.0.1");
		RealtimeNetworkClient client = new RealtimeNetworkClient("127.0.0.1", 3);
		try {
			host.beginHosting();
			client.connect();
			LightRacerWorld hostWorld = new LightRacerWorld();
			hostWorld.level = 4;
			hostWorld.p3Score = 7;
			LightRacerWorld clientWorld = new LightRacerWorld();
			host.updateClients(hostWorld);
			// One deadline serves both waits, so the whole exchange must finish within 5 s.
			long end = System.currentTimeMillis() + 5000;
			// updateWorld returns false until a new world packet has arrived.
			while (!client.updateWorld(clientWorld) && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			assertEquals(4, clientWorld.level);
			assertEquals(7, clientWorld.p3Score);

			client.sendNextDirection(2);
			while (host.getInputSource(3).getNextDirection() != 2 && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			assertEquals(2, host.getInputSource(3).getNextDirection());
			// True with only player 3 configured, because that client has now been heard.
			assertTrue(host.allClientsConnected);

			// Rewinding the host's numbering makes its next packet one the client has seen.
			Field sequence = RealtimeNetworkHost.class.getDeclaredField("packetSequence");
			sequence.setAccessible(true);
			sequence.setInt(host, 0);
			hostWorld.p3Score = 9;
			host.updateClients(hostWorld);
			// The pause lets the rewound packet arrive, so the false below means it was dropped
			// rather than still in transit.
			Thread.sleep(300);
			assertFalse(client.updateWorld(clientWorld));
			// The score stays 7, not 9, so the stale packet changed nothing.
			assertEquals(7, clientWorld.p3Score);
		} finally {
			// Closing both frees ports 32072 and 32073 for later tests.
			client.close();
			host.endHosting();
		}
	}

	@Test
	public void aListenerInAnotherProcessGetsTheJoinedAndChangedConfiguration() throws Exception {
		MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
		config.setHostName("Hosty");
		IMultiplayerService host = service();
		host.updateGameConfiguration(config);
		final LinkedBlockingQueue<MultiplayerGameConfiguration> joined = new LinkedBlockingQueue<MultiplayerGameConfiguration>();
		final LinkedBlockingQueue<MultiplayerGameConfiguration> updates = new LinkedBlockingQueue<MultiplayerGameConfiguration>();
		final MultiplayerCallbackAdapter listener = new MultiplayerCallbackAdapter() {
			@Override
			public void onJoinSuccess(MultiplayerGameConfiguration c) {
				joined.add(c);
			}

			@Override
			public void gameConfigurationUpdated(MultiplayerGameConfiguration c) {
				updates.add(c);
			}
		};
		// Seen from another process, the listener is a bare binder that the service calls through a Proxy.
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return listener.transact(code, data, reply, flags);
			}
		};
		IMultiplayerService p2 = service();
		p2.registerCallback(IMultiplayerServiceCallback.Stub.asInterface(remote));
		p2.joinGame("127.0.0.1", "Joiner");
		MultiplayerGameConfiguration got = joined.poll(5, TimeUnit.SECONDS);
		assertEquals("Hosty", got.getHostName());
		assertEquals("Joiner", got.getP2Name());

		MultiplayerGameConfiguration changed = host.getGameConfiguration();
		// The host's current configuration is changed and pushed back; the update to player 2 must
		// still carry player 2's name, showing that the joined slots travel with it.
		changed.setSpeed(7);
		host.updateGameConfiguration(changed);
		got = updates.poll(5, TimeUnit.SECONDS);
		assertEquals(7, got.getSpeed());
		assertEquals("Joiner", got.getP2Name());
	}

	@Test
	public void aJoinThatFindsNoHostReportsAnError() throws Exception {
		final LinkedBlockingQueue<String> errors = new LinkedBlockingQueue<String>();
		// No other service is hosting in this test, so the join finds nothing listening on
		// 127.0.0.1.
		IMultiplayerService s = service();
		s.registerCallback(new MultiplayerCallbackAdapter() {
			@Override
			public void onError(String errorText) {
				errors.add(errorText);
			}
		});
		s.joinGame("127.0.0.1", "Joiner");
		// Any error text passes; the test only requires that an error is reported instead of
		// silence.
		assertNotNull(errors.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void hostingWhoseControlPortIsTakenStillEnds() throws Exception {
		// Holding the TCP port makes the service's hosting fail to bind, yet endHosting must still
		// clear the configuration and return the player number to 0.
		ServerSocket taken = new ServerSocket(32071);
		try {
			MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
			config.setHostName("Hosty");
			IMultiplayerService host = service();
			host.updateGameConfiguration(config);
			host.endHosting();
			assertNull(host.getGameConfiguration());
			assertEquals(0, host.getPlayerNumber());
		} finally {
			taken.close();
		}
	}

	@Test
	public void listeningForHostsWithItsPortTakenEndsWithoutAnException() throws Exception {
		// Holding the UDP port makes the host listener unable to bind.
		DatagramSocket taken = new DatagramSocket(32071);
		final ArrayList<Throwable> uncaught = new ArrayList<Throwable>();
		// The default handler is JVM-wide, so the previous one is restored in finally.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				uncaught.add(e);
			}
		});
		try {
			service().listenForHosts();
			Field thread = MultiplayerService.class.getDeclaredField("broadcastThread");
			thread.setAccessible(true);
			((Thread) thread.get(services.get(0))).join(5000);
			// Comparing against an empty list makes a failure print whatever throwables were
			// caught.
			assertEquals(new ArrayList<Throwable>(), uncaught);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
			taken.close();
		}
	}

	@Test
	public void realtimeHostHasAllClientsOnlyOnceEachIsHeard() throws Exception {
		// Player 3's client holds port 32072 here, so the host's player 2 channel cannot bind it:
		// player 2 is never heard from.
		RealtimeNetworkClient p3 = new RealtimeNetworkClient("127.0.0.1", 3);
		p3.connect();
		RealtimeNetworkHost host = new RealtimeNetworkHost("127.0.0.2", "127.0.0.1");
		try {
			host.beginHosting();
			// Resent every 10 ms until the host sees direction 2, since datagrams sent before its
			// channel is open are lost.
			for (long end = System.currentTimeMillis() + 5000; host.getInputSource(3).getNextDirection() != 2
					&& System.currentTimeMillis() < end; Thread.sleep(10)) {
				p3.sendNextDirection(2);
			}
			assertEquals(2, host.getInputSource(3).getNextDirection());
			assertFalse(host.allClientsConnected);
		} finally {
			p3.close();
			host.endHosting();
		}

		// Player 2 on the host's own address hears the host's world packet as its first packet;
		// player 3 never answers.
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		host = new RealtimeNetworkHost("127.0.0.1", "127.0.0.3");
		host.setCallback(new RTHostCallback() {
			@Override
			public void allClientsConnected() {
				events.add("all connected");
			}

			@Override
			public void connectionLost(int clientNum) {
				events.add("lost " + clientNum);
			}
		});
		try {
			host.beginHosting();
			host.updateClients(new LightRacerWorld());
			// The first event must be the loss of player 2; an "all connected" event arriving
			// first fails the test.
			assertEquals("lost 2", events.poll(5, TimeUnit.SECONDS));
		} finally {
			host.endHosting();
		}
	}

	/** A new service instance, closed after the test. */
	private IMultiplayerService service() {
		// create() runs onCreate.
		MultiplayerService s = Robolectric.buildService(MultiplayerService.class).create().get();
		services.add(s);
		// Within one process, asInterface on the service's own Stub returns that Stub, so calls
		// are direct, not parcelled.
		return IMultiplayerService.Stub.asInterface(s.onBind(new Intent(app, MultiplayerService.class)));
	}

	/** A new service instance that the screens' bindService reaches. */
	private IMultiplayerService bindRealService() {
		IMultiplayerService s = service();
		// From now on, screens that bind MultiplayerService receive this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MultiplayerService.class), s.asBinder());
		return s;
	}

	private IMultiplayerService joiner(final LinkedBlockingQueue<MultiplayerGameConfiguration> joined,
			final LinkedBlockingQueue<MultiplayerGameConfiguration> updates) throws Exception {
		IMultiplayerService s = service();
		// Callbacks run on service threads, so the queues hand each configuration over to the test
		// thread.
		s.registerCallback(new MultiplayerCallbackAdapter() {
			@Override
			public void onJoinSuccess(MultiplayerGameConfiguration c) {
				joined.add(c);
			}

			@Override
			public void gameConfigurationUpdated(MultiplayerGameConfiguration c) {
				updates.add(c);
			}
		});
		return s;
	}

	/** What the host answers a client that says it speaks the given protocol version. */
	private static String versionReply(int version) throws Exception {
		Socket s = new Socket();
		try {
			// Both the connect and the read time out after 3 s, so a silent host fails the test
			// rather than hanging it.
			s.connect(new InetSocketAddress("127.0.0.1", 32071), 3000);
			s.setSoTimeout(3000);
			// ObjectOutputStream writes its stream header before the int, so the host has to read
			// it as an object stream too.
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeInt(version);
			out.flush();
			// Constructing the ObjectInputStream reads the host's stream header before the String
			// reply.
			return (String) new ObjectInputStream(s.getInputStream()).readObject();
		} finally {
			s.close();
		}
	}

	/** Types a word as a keyboard does: composing it letter by letter, then committing it. */
	private static String type(EditText field, String word) {
		// Cleared first, so composing starts from an empty field.
		field.getText().clear();
		InputConnection ic = field.onCreateInputConnection(new EditorInfo());
		for (int i = 1; i <= word.length(); i++) {
			// Each call replaces the composing region with a longer prefix ("B", "Bo", "Bob"), and
			// cursor position 1 places the cursor after it.
			ic.setComposingText(word.substring(0, i), 1);
		}
		// Committing the composed text; the returned string shows whether the field kept exactly
		// what was typed.
		ic.finishComposingText();
		return field.getText().toString();
	}

	private static void waitForRows(ListView list, int rows) throws InterruptedException {
		// The main looper is idled between checks so posted adapter updates apply; the exact count
		// is then asserted, so too many rows also fails.
		for (long end = System.currentTimeMillis() + 5000; list.getAdapter().getCount() < rows && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(rows, list.getAdapter().getCount());
	}

	private static String rowText(ListView list, int row) {
		// With a null convertView the adapter inflates a fresh row, whose first child is the
		// label.
		ViewGroup view = (ViewGroup) list.getAdapter().getView(row, null, list);
		return ((TextView) view.getChildAt(0)).getText().toString();
	}
}

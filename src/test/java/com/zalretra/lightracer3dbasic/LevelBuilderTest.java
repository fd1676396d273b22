package com.zalretra.lightracer3dbasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalretra.lightracer3dbasic.items.InvincibilityItem;
import com.zalretra.lightracer3dbasic.items.LightRacerItem;
import com.zalretra.lightracer3dbasic.items.SpeedBoostItem;
import com.zalretra.lightracer3dbasic.maps.PowerBox;
import com.zalretra.lightracer3dbasic.maps.PowerLine;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerGameConfiguration;
import com.zalretra.lightracer3dbasic.multiplayer.NetworkObjectData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelBuilderTest {
	
	/**
	 * With player 2's slot closed and player 3 a CPU, player 3 takes the second start slot, not
	 * one at the wall.
	 */
	@Test
	public void aLoneThirdPlayerStartsInTheSecondSlot() {
		MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
		config.setLevel(MultiplayerGameConfiguration.LEVEL_LASERSWEEP);
		config.setP2State(MultiplayerGameConfiguration.PLAYER_STATE_CLOSED);
		config.setP3State(MultiplayerGameConfiguration.PLAYER_STATE_CPU_EASY);
		LightRacerWorld world = new LightRacerWorld();
		new LevelBuilder(new HumanInputSource(), new GameResources()).buildMultiplayerLevel(config, world, null, null);
		
		// A closed slot gets no entry, so only two racers exist.
		assertEquals(2, world.players.length);
		Player p1 = world.getPlayer(1);
		// getPlayer finds a racer by number, not by array index: player 3 is players[1].
		Player p3 = world.getPlayer(3);
		// both on the same start line, at 440 / 3 and 440 / 3 * 2
		assertEquals(p1.y, p3.y);
		// Integer division: 440 / 3 = 146, and 146 * 2 = 292.
		assertEquals(146, p1.x);
		assertEquals(292, p3.x);
	}
	
	/**
	 * A client's world follows the host's items and map objects also when their number stays and
	 * they change: an item picked up and another spawned, a new level.
	 */
	@Test
	public void aClientWorldTakesTheHostsNewItemsAndMapObjects() {
		GameResources res = new GameResources();
		MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
		config.setLevel(MultiplayerGameConfiguration.LEVEL_POWERLINE_1);
		config.setP2State(MultiplayerGameConfiguration.PLAYER_STATE_CPU_EASY);
		LightRacerWorld host = new LightRacerWorld();
		new LevelBuilder(new HumanInputSource(), res).buildMultiplayerLevel(config, host, null, null);
		// Set directly, so the test knows which item the client should get.
		host.items = new LightRacerItem[] { new SpeedBoostItem(100, 100, res) };
		LightRacerWorld client = new LightRacerWorld();
		// Passing copies keeps the client from sharing data arrays with the host.
		client.update(sent(host.getNetObjects()));
		assertTrue(client.mapObjects[0] instanceof PowerLine);
		assertTrue(client.items[0] instanceof SpeedBoostItem);
		
		// The count stays at one but the type changes, so the client must replace the item, not
		// only update it.
		host.items = new LightRacerItem[] { new InvincibilityItem(300, 200, res) };
		client.update(sent(host.getNetObjects()));
		assertTrue(client.items[0] instanceof InvincibilityItem);
		assertEquals(host.items[0].id, client.items[0].id);
		assertEquals(300, client.items[0].x);
		
		// Cleared before the rebuild, so the host has only the new level's map objects.
		host.clear();
		config.setLevel(MultiplayerGameConfiguration.LEVEL_POWERBOX);
		new LevelBuilder(new HumanInputSource(), res).buildMultiplayerLevel(config, host, null, null);
		client.update(sent(host.getNetObjects()));
		assertTrue(client.mapObjects[0] instanceof PowerBox);
		assertEquals(host.mapObjects[0].id, client.mapObjects[0].id);
	}
	
	/** The objects as RealtimeNetworkClient hands them to a world: copies read from their start. */
	private static NetworkObjectData[] sent(NetworkObjectData[] objs) {
		NetworkObjectData[] got = new NetworkObjectData[objs.length];
		// Stops at the first null: the array may be only partly filled, and the rest stays null.
		for (int i = 0; i < objs.length && objs[i] != null; i++) {
			// A fresh array of the same length, filled from index 0.
			got[i] = new NetworkObjectData(objs[i].objectType, objs[i].objectId, objs[i].objectData.length);
			System.arraycopy(objs[i].objectData, 0, got[i].objectData, 0, objs[i].objectData.length);
		}
		return got;
	}
}

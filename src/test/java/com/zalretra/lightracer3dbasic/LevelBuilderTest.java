package com.zalretra.lightracer3dbasic;

import static org.junit.Assert.assertEquals;

import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerGameConfiguration;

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
		
		assertEquals(2, world.players.length);
		Player p1 = world.getPlayer(1);
		Player p3 = world.getPlayer(3);
		// both on the same start line, at 440 / 3 and 440 / 3 * 2
		assertEquals(p1.y, p3.y);
		assertEquals(146, p1.x);
		assertEquals(292, p3.x);
	}
}

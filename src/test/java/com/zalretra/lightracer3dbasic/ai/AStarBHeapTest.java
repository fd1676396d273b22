package com.zalretra.lightracer3dbasic.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.HumanInputSource;
import com.zalretra.lightracer3dbasic.LevelBuilder;
import com.zalretra.lightracer3dbasic.LightRacerWorld;
import com.zalretra.lightracer3dbasic.Player;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerGameConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AStarBHeapTest {
	
	/**
	 * A 5 by 5 grid with a wall at x 2 from y 0 to 3: the only way from the left to the right side
	 * is round the wall's end at y 4.
	 */
	private AITile[][] walledMap() {
		AITile[][] map = new AITile[5][5];
		for (int x = 0; x < 5; x++) {
			for (int y = 0; y < 5; y++) {
				AITile t = new AITile();
				t.x = x;
				t.y = y;
				t.state = (x == 2 && y < 4) ? AITile.CLOSED : AITile.OPEN;
				map[x][y] = t;
			}
		}
		return map;
	}
	
	@Test
	public void findsAPathRoundAWallInOrthogonalSteps() {
		AITile[][] map = walledMap();
		ArrayList<AITile> path = new AStarBHeap(map, 5, 5, 100).findPath(0, 0, 4, 0);
		
		int px = 0, py = 0;
		for (AITile t : path) {
			assertEquals(1, Math.abs(t.x - px) + Math.abs(t.y - py));
			assertNotEquals(AITile.CLOSED, t.state);
			px = t.x;
			py = t.y;
		}
		assertEquals(4, px);
		assertEquals(0, py);
		// down 4, across 4, up 4: the shortest way round
		assertEquals(12, path.size());
	}
	
	@Test
	public void aClosedTargetHasNoPathAndAWalledOffOneEndsAtTheLastTileTried() {
		AITile[][] map = walledMap();
		assertNull(new AStarBHeap(map, 5, 5, 100).findPath(0, 0, 2, 1));
		
		map = walledMap();
		map[2][4].state = AITile.CLOSED;
		ArrayList<AITile> path = new AStarBHeap(map, 5, 5, 100).findPath(0, 0, 4, 0);
		assertTrue(path.isEmpty() || path.get(path.size() - 1).x < 2);
	}
	
	/**
	 * At the slowest multiplayer speed a medium CPU's tiles are 11 wide, so its 36 by 36 grid ends
	 * short of the world: a trail reaching the right edge is still laid on it.
	 */
	@Test
	public void aMediumCpuAtTheSlowestSpeedLaysATrailAtTheRightEdgeOnItsGrid() {
		MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
		config.setSpeed(MultiplayerGameConfiguration.SPEED_1);
		config.setP2State(MultiplayerGameConfiguration.PLAYER_STATE_CPU_MEDIUM);
		LightRacerWorld world = new LightRacerWorld();
		GameResources res = new GameResources();
		new LevelBuilder(new HumanInputSource(), res).buildMultiplayerLevel(config, world, null, null);
		Player p1 = world.getPlayer(1);
		Player p2 = world.getPlayer(2);
		assertEquals(70, p2.movementRate);
		// player 1 has driven right to the wall
		p1.x = 436;
		
		MediumHardAI ai = new MediumHardAI(res, world, false, false);
		ai.update(p2, world);
		int dir = ai.getNextDirection();
		assertTrue(dir >= 1 && dir <= 4);
	}
}

package com.zalretra.lightracer3dbasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The collision rules on a world built the way a speed trial builds it: player 1 (human) and
 * player 2 (Easy CPU) on map 0, and the vertical power line of map 3.
 */
@RunWith(RobolectricTestRunner.class)
public class CollisionsTest {
	
	private LightRacerWorld world;
	private Player p2;
	
	@Before
	public void buildWorld() {
		world = new LightRacerWorld();
		new LevelBuilder(new HumanInputSource(), new GameResources()).buildSpeedTrialLevel(0, world, 1, 0);
		p2 = world.getPlayer(2);
	}
	
	@Test
	public void theArenaBoundsAreAMapHitBeforeAnythingElse() {
		// Ending at x 0 or x 440 hits the arena even when invincible; x 1 does not.
		assertEquals(Collisions.NO_COLLISION, Collisions.checkCollision(2, 200, 1, 200, false, world, 1));
		assertEquals(Collisions.MAP_COLLISION, Collisions.checkCollision(1, 200, 0, 200, false, world, 1));
		assertEquals(Collisions.MAP_COLLISION, Collisions.checkCollision(438, 200, 440, 200, true, world, 1));
	}
	
	@Test
	public void crossingARacerOrItsTrailCrashesUnlessInvincible() {
		// The positions below are taken from player 2's start so they follow its start slot.
		int sx = p2.x;
		int sy = p2.y;
		// player 2 has driven 60 up from its start: its trail runs from the start to its head
		p2.y = (short) (sy - 60);
		
		// across the trail's middle, from the left
		assertEquals(Collisions.TRAIL_COLLISION, Collisions.checkCollision(sx - 3, sy - 30, sx + 2, sy - 30, false, world, 1));
		// into the racer's body, which is tested before the trail
		assertEquals(Collisions.PLAYER_COLLISION, Collisions.checkCollision(sx - 10, sy - 60, sx - 1, sy - 60, false, world, 1));
		// alongside the trail, past its end: no hit
		assertEquals(Collisions.NO_COLLISION, Collisions.checkCollision(sx - 3, sy + 10, sx + 2, sy + 10, false, world, 1));
		// the mover's own body and the edge to its own head are not tested
		assertEquals(Collisions.NO_COLLISION, Collisions.checkCollision(sx - 10, sy - 60, sx - 1, sy - 60, false, world, 2));
		// invincible racers pass through trails and racers
		assertEquals(Collisions.NO_COLLISION, Collisions.checkCollision(sx - 3, sy - 30, sx + 2, sy - 30, true, world, 1));
		
		// a dead racer's body is no obstacle, its trail still is
		p2.isAlive = false;
		assertEquals(Collisions.NO_COLLISION, Collisions.checkCollision(sx - 10, sy - 70, sx - 1, sy - 70, false, world, 1));
		assertEquals(Collisions.TRAIL_COLLISION, Collisions.checkCollision(sx - 3, sy - 30, sx + 2, sy - 30, false, world, 1));
	}
	
	@Test
	public void aPowerLineStopsRacersOnlyAtItsEndPosts() {
		// This puts map 3 on the same world, with the racers already in it.
		new LevelBuilder(new HumanInputSource(), new GameResources()).applyMap(3, world);
		// the vertical line of map 3 stands at x 220 from y 50 to 390
		assertEquals(Collisions.MAP_COLLISION, Collisions.checkCollision(210, 55, 220, 55, false, world, 1));
		// Mid-line, away from both end posts.
		assertEquals(Collisions.NO_COLLISION, Collisions.checkCollision(210, 220, 220, 220, false, world, 1));
		// Invincible racers pass the posts, though not the arena bounds.
		assertEquals(Collisions.NO_COLLISION, Collisions.checkCollision(210, 55, 220, 55, true, world, 1));
	}
	
	/**
	 * A racer driving right along the top edge into the opening of map 1's vertical portal comes
	 * out at the bottom heading up, the portal's way, and goes on that way.
	 */
	@Test
	public void aRacerLeavesAPortalTheWayThePortalPoints() {
		GameResources res = new GameResources();
		res.loadResources(RuntimeEnvironment.getApplication());
		world = new LightRacerWorld();
		new LevelBuilder(new HumanInputSource(), res).buildSpeedTrialLevel(0, world, 1, 1);
		Player p1 = world.getPlayer(1);
		// the opening spans x 170 to 270
		p1.x = 172;
		p1.y = 12;
		p1.curDirection = 3;
		p1.nextDirection = 3;
		// Only the portal is updated, so the racer is moved by the portal alone.
		world.mapObjects[0].update(world);
		assertEquals(423, p1.y);
		assertEquals(1, p1.curDirection);
		
		int exitX = p1.x;
		// State 3 is the race; a tickDelta above 0 makes update move the racer.
		world.gameState = 3;
		world.tickDelta = 100;
		p1.update(world);
		assertEquals(exitX, p1.x);
		assertTrue(p1.y < 423);
		assertEquals(1, p1.curDirection);
		// no turn at the exit
		assertEquals(1, p1.currentTrail.path.size());
	}
}

/*
 * Steers a computer racer by choosing its next turn on each update. It first picks a target:
 * player 0 while alive, otherwise another racer chosen by this player's number. If the current
 * heading would collide, or on a 10% roll, it chooses one of the two directions perpendicular to
 * the heading, preferring the one toward the target nine times in ten. The choice is stored in
 * nextDirection for getNextDirection to return.
 */
package com.zalretra.lightracer3dbasic.ai;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.zalretra.lightracer3dbasic.Collisions;
import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.LightRacerAI;
import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.LightRacerWorld;
import com.zalretra.lightracer3dbasic.Player;

import java.util.Random;

public class EasyAI implements LightRacerAI {
	
	private static final String TAG = "EasyAI";
	/**
	 * Shared by every instance, so all EasyAI racers draw from one sequence.
	 */
	private static final Random RNG = new Random();
	private static final float OPPONENT_SEEK_PERCENTAGE = 0.9f;
	private static final float CHANGE_DIRECTION_PROBABILITY = 0.10f;
	private static final boolean drawDebug = false;
	
	public Player playerAttached;
	/**
	 * Keeps its value across updates that make no new choice, so the racer holds its last choice.
	 */
	private int nextDirection;
	
	private Bitmap debugBitmap;
	private Canvas debugCanvas;
	private GameResources gameResources;
	
	public EasyAI(GameResources gameResources, LightRacerWorld world) {
		this.gameResources = gameResources;
	}
	
	
	@Override
	public void update(Player player, LightRacerWorld world) {
		
		// The target stays at (0,0) when player 0 is dead and this player is neither number 2 nor
		// 3, or is number 2 with fewer than three players.
		int hx = 0;
		int hy = 0;
		
		if (world.players[0].isAlive) {
			hx = world.players[0].x;
			hy = world.players[0].y;
		} else {
			if (player.number == 2) {
				if (world.players.length > 2) {
					hx = world.players[2].x;
					hy = world.players[2].y;
				}
			} else if (player.number == 3) {
				hx = world.players[1].x;
				hy = world.players[1].y;
			} 
		}
		
		final int curDirection = player.curDirection;
		// A collision ahead forces a turn; otherwise a 10% roll may still turn the racer.
		if (Collisions.aiTestDirection(curDirection, player.x, player.y, player.movementRate, player.isInvincible, world, player.number) != Collisions.NO_COLLISION) {
			nextDirection = aiChooseNewDirection(player.curDirection, player.x, player.y, hx, hy, player.movementRate, player.isInvincible, world, player.number);
		} else if (RNG.nextFloat() < CHANGE_DIRECTION_PROBABILITY ) {
			nextDirection = aiChooseNewDirection(player.curDirection, player.x, player.y, hx, hy, player.movementRate, player.isInvincible, world, player.number);
		} 
	}
	
	/**
	 * NORTH and SOUTH decrease and increase y, EAST and WEST increase and decrease x. The best
	 * choice takes the axis with the larger gap, the second choice the other axis.
	 */
	private int aiGetDirectionToHumanPlayer(final int aix, final int aiy, final int hx, final int hy, boolean bestChoice) {
		int resultDirection = LightRacerConstants.NORTH;
		
		// Example: AI at (10,5), target at (4,7): horizDistance 6, vertDistance -2, so the best
		// choice is WEST and the second is SOUTH.
		int horizDistance = aix - hx;
		int vertDistance = aiy - hy;
		
		// The gaps are compared by size, whichever side of the AI the target is on.
		if (Math.abs(horizDistance) > Math.abs(vertDistance)) {
			if (bestChoice) {
				resultDirection = horizDistance > 0 ? LightRacerConstants.WEST : LightRacerConstants.EAST;
			} else {
				resultDirection = vertDistance > 0 ? LightRacerConstants.NORTH : LightRacerConstants.SOUTH;
			}
		} else {

			// On equal gaps the vertical axis is taken as the best choice.
			if (bestChoice) {
				resultDirection = vertDistance > 0 ? LightRacerConstants.NORTH : LightRacerConstants.SOUTH;
			} else {
				resultDirection = horizDistance > 0 ? LightRacerConstants.WEST : LightRacerConstants.EAST;
			}
		}
		
		return resultDirection;
	}
	

	private int aiChooseNewDirection(final int curDirection, final int x, final int y, final int hx, final int hy, 
			final int movementRate, final boolean isInvincible, final LightRacerWorld world, final int playerNumber) {
		
		int result = 0;
		// Only the direction field is used here.
		DecisionPathNode o1 = new DecisionPathNode();
		DecisionPathNode o2 = new DecisionPathNode();
		
		// the two options are the directions of the other axis
		if (curDirection == LightRacerConstants.NORTH || curDirection == LightRacerConstants.SOUTH) {
			o1.direction = LightRacerConstants.EAST;
			o2.direction = LightRacerConstants.WEST;
		} else {
			o1.direction  = LightRacerConstants.NORTH;
			o2.direction = LightRacerConstants.SOUTH;
		}		

		// Seeks the target in 90% of turns; the other 10% pick a side at random.
		if (RNG.nextDouble() < OPPONENT_SEEK_PERCENTAGE) {
			int directionToHumanBest = aiGetDirectionToHumanPlayer( x, y, hx, hy, true);
			int directionToHumanSecondary = aiGetDirectionToHumanPlayer( x, y, hx, hy, false);

			// A target direction is used only if it is one of the two perpendicular options and
			// tests clear, so no branch here returns straight ahead or a reversal.
			if ((o1.direction == directionToHumanBest || o2.direction == directionToHumanBest) && 
					Collisions.aiTestDirection(directionToHumanBest, x, y, movementRate, isInvincible, world, playerNumber) == Collisions.NO_COLLISION) {
				result = directionToHumanBest;
			} else if ((o1.direction == directionToHumanSecondary || o2.direction == directionToHumanSecondary) && 
					Collisions.aiTestDirection(directionToHumanSecondary, x, y, movementRate, isInvincible, world, playerNumber) == Collisions.NO_COLLISION) {
				result = directionToHumanSecondary;
			} else {
				// The coin flip sets which option is tested; if it collides the other is returned
				// untested, so the result can still collide when both sides are blocked.
				if (RNG.nextDouble() < 0.5) {
					result = Collisions.aiTestDirection( o1.direction, x, y, movementRate, isInvincible, world, playerNumber) == Collisions.NO_COLLISION ? o1.direction : o2.direction;
				} else {
					result = Collisions.aiTestDirection( o2.direction, x, y, movementRate, isInvincible, world, playerNumber) == Collisions.NO_COLLISION ? o2.direction : o1.direction;
				}
			}
		} else {
			if (RNG.nextDouble() < 0.5) {
				result = Collisions.aiTestDirection( o1.direction, x, y, movementRate, isInvincible, world, playerNumber) == Collisions.NO_COLLISION ? o1.direction : o2.direction;
			} else {
				result = Collisions.aiTestDirection( o2.direction, x, y, movementRate, isInvincible, world, playerNumber) == Collisions.NO_COLLISION ? o2.direction : o1.direction;
			}
		}
		
		return result;
	}
	
	
	@Override
	public int getNextDirection() {
		return nextDirection;
	}
	
	@Override
	public void drawDebug(Canvas canvas) {
		// Draws only when a debug bitmap exists.
		if (debugBitmap != null) {
			canvas.drawBitmap(debugBitmap, 0, 0, gameResources.basePaint);
		}
	}
	
	@Override
	public void setPlayerAttached(Player player) {
		playerAttached = player;
	}
	
	@Override
	public void release() {
		// Drops references so they can be collected once the AI is discarded.
		gameResources = null;
		debugBitmap =null;
		debugCanvas = null;
	}

	@Override
	public void updateSmartAvoidance(Player player, LightRacerWorld world) {
		
	}
	
	@Override
	public void reset() {
		
	}
	
}

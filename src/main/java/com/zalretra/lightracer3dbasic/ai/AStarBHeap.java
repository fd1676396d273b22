/*
 * Finds a route over the tile grid with A*, moving only in the four orthogonal directions and
 * keeping the open list in a binary heap ordered by totalCost. findPath stops on reaching the
 * destination, when the heap yields null, or after maxIterations expansions. It then walks
 * pathParent links back to build the route in a shared list. findPath sets the tiles' A* flags but
 * does not clear them.
 */
package com.zalretra.lightracer3dbasic.ai;

import android.util.FloatMath;

import com.zalretra.xyzutils.FPMath;

import java.util.ArrayList;
import java.util.Collections;

public class AStarBHeap {
	
	private AITile [] [] map;
	private int mapWidth;
	private int mapHeight;
	private ArrayList<AITile> path = new ArrayList<AITile>();
	private BinaryHeap openHeap = new BinaryHeap();
	private int maxIterations;
	
	public AStarBHeap(AITile [] [] map, int mapWidth, int mapHeight, int maxIterations) {
		this.map = map;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		this.maxIterations = maxIterations;
	}
	
	public ArrayList<AITile> findPath(final int sX, final int sY, final int tX, final int tY) {
		
		final AITile [] [] m = map;
		// The same list object is cleared and refilled on each call, so a returned path is
		// overwritten by the next search.
		final ArrayList<AITile> finalPath = path;
		final BinaryHeap oh = openHeap;
		final int mI = maxIterations;
		final int mW = mapWidth;
		final int mH = mapHeight;
		
		AITile cur = null;

		int h = 0;
		int c = 0;
		int tileState = 0;

		final AITile destination = m[tX][tY];	
		
		if (destination.state == AITile.CLOSED)
			return null;
		
		AITile start = m[sX][sY];
		start.movementCost = 0;
		start.totalCost = 0;
		
		oh.clear();
		oh.add(start);
		
		// Cleared so that, if the search ends with an empty heap, the walk-back finds no stale
		// link from an earlier search.
		destination.pathParent = null;
		
		
		int loopCount = 0;

		while (loopCount < mI) {

			loopCount++;
			
			// Get the node with the lowest F score from the open list
			cur = oh.deleteMin();
			if (cur == destination || cur == null)
				break;
			
			
			cur.isAstarOpen = false;
			cur.isAstarClosed = true;
			
			// for each adjacent tile
			for (int i = -1; i < 2; i++) {
				for (int j = -1; j < 2; j++) {
					if (i != 0 || j != 0) {
						if (i == 0 || j == 0) {
							int adjacentX = i + cur.x;
							int adjacentY = j + cur.y;
							
							if (adjacentX >= 0 && adjacentY >= 0 && adjacentX < mW && adjacentY < mH) {
		
								AITile s = m[adjacentX][ adjacentY];
		
								// The start tile counts as open even if its state is CLOSED.
								tileState = sX == adjacentX && sY == adjacentY ? AITile.OPEN : s.state;
								
								// Check movability
								if (tileState != AITile.CLOSED) {
		
									c = cur.movementCost + 1;
									
									// A tile is costed only the first time it is reached; a
									// cheaper later route does not replace its parent.
									if (!s.isAstarClosed && !s.isAstarOpen) {
										
										s.movementCost = c;
										h = getHeuristicCost(adjacentX,  adjacentY, tX, tY);
										s.totalCost = c + h;
										
										s.pathParent = cur;
										
										// add it to open list
										s.isAstarOpen = true;
										oh.add(s);
									}
								}
							}
						}
					}
				}
			}
		}
		
		finalPath.clear();
		
		AITile checkNode = destination;
		// If the loop ended on the iteration cap, the path leads to the last expanded tile
		// instead.
		if (cur != destination && cur != null)
			checkNode = cur;
		
		// The start tile is left out, and reversing puts the first step after the start at index
		// 0.
		while ( (checkNode.x != sX || checkNode.y != sY) && checkNode.pathParent != null) {
			
			finalPath.add( checkNode);
			checkNode = checkNode.pathParent;
		}
		Collections.reverse(finalPath);
		
		return finalPath;
	}
	
	public int getHeuristicCost(int sX, int sY, int dX, int dY) {
		
		int dsX = dX - sX;
		int dsY = dY - sY;
		
		return  FPMath.toFP(FloatMath.sqrt(dsX * dsX + dsY * dsY) );
	}
}

/*
 * Holds a tile grid and a list of inflation factors for an anytime weighted search. findPath looks
 * up the start and end tiles, returns the search to the first factor and hands back the shared
 * path list. rhs scores a tile against the goal from its four orthogonal neighbours, using the
 * step cost c.
 */
package com.zalretra.lightracer3dbasic.ai;

import java.util.ArrayList;

public class ADAStar {
	
	private AITile [] [] map;
	private int mapWidth;
	private int mapHeight;
	
	/**
	 * Ordered from loosest to exact; findPath sets the index back to 0, the 2.5 factor.
	 */
	private float [] inflationFactors = new float [] {2.5f, 1.5f, 1};
	private int inflationFactorIndex = 0;
	
	/**
	 * The same list object is handed back by every findPath call.
	 */
	private ArrayList<AITile> path = new ArrayList<AITile>();
	
	public ADAStar(AITile [] [] map, int mapWidth, int mapHeight) {
		this.map = map;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
	}
	
	public ArrayList<AITile> findPath(int startX, int startY, int endX, int endY) {
		AITile start = map[startX][startY];
		AITile end = map[endX][endY];
		
		
		inflationFactorIndex = 0;
		
		return path;
	}
	
	
	public void computeOrImprovePath() {
		
	}
	
	public void updateState(AITile s) {
		
	}
	
	
	public void key(AITile s) {
		
	}
	
	
	/**
	 * Returns 0 at the end tile. Elsewhere it returns the lowest, over in-bounds orthogonal
	 * neighbours, of step cost plus 1.02 times the neighbour's straight-line distance to the end.
	 */
	private float rhs(AITile s, AITile end) {

		if ( s.x != end.x || s.y != end.y) {
			float min = Float.MAX_VALUE;
			
			for (int i = -1; i < 2; i++) {
				for (int j = -1; j < 2; j++) {
					if (i != 0 || j != 0) {
						if (i == 0 || j == 0) {
							int adjacentX = i + s.x;
							int adjacentY = j + s.y;
							
							if (adjacentX >= 0 && adjacentY >= 0 && adjacentX < mapWidth && adjacentY < mapHeight) {
								AITile s_ = map[adjacentX][adjacentY];
								int dx = end.x - adjacentX;
								int dy = end.y - adjacentY;
								// Example: s at (1,2), end at (5,2): neighbour (2,2) gives 1 + 3 *
								// 1.02 = 4.06, the smallest of the four.
								float cTemp = c(s, s_) + (float )Math.sqrt( dx * dx + dy * dy ) * 1.02f;
								if (cTemp < min) {
									min = cTemp;
								}
								
							}
						}
					}
				}
			}
			return min;
		} else {
			return 0;
		}
	}
	
	private float c(AITile u, AITile v) {
		
		
		return Math.abs(u.x - v.x) + Math.abs(u.y - v.y); 
	}
}

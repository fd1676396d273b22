package com.zalretra.lightracer3dbasic.ai;

/**
 * Tiles order by totalCost only, so two tiles with equal totalCost compare as 0 even when they are
 * different tiles.
 */
public class AITile implements Comparable<AITile> {
	
	public static final int OPEN = 0;
	public static final int CLOSED = 1;
	public static final int INVALID = 2;
	
	// common attributes
	public int x;  // index in map array
	public int y;  // index in map array
	
	public int topLeftX;  // modeling coordinate system coordinates
	public int topLeftY;  // modeling coordinate system coordinates
	
	public int width;   // in tile coordinates
	public int height;  // in tile coordinates
	public int state = OPEN;
	
	// A* search attributes
	public AITile pathParent;
	public int movementCost;
	public int totalCost;
	public boolean isAstarClosed;
	public boolean isAstarOpen;
	
	
	/**
	 * Clears x and y as well as the search fields, so map indices must be set again after this
	 * before a search uses them.
	 */
	public void resetAStar() {
		x = 0;
		y = 0;
		pathParent =null;
		movementCost = 0;
		totalCost = 0;
		isAstarClosed = false;
		isAstarOpen = false;
	}

	@Override
	public int compareTo(AITile another) {
		int hc1 = totalCost;
		int hc2 = another.totalCost;
		
		if (hc1 > hc2)
			return 1;
		if (hc2 > hc1)
			return -1;
		
		return 0;
	}
}

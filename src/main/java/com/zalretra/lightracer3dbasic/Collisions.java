/*
 * Decides whether a racer's one-step move, or an axis-aligned rectangle, hits the arena edge, a
 * map object, a racer, the decimator or a light trail, and reports it with one of the byte codes
 * below. The point checks test the move from (oldX,oldY) to (newX,newY) against each obstacle in a
 * fixed order and return the first hit. Trails are scanned as polylines of Coordinate points, and
 * each racer's newest segment is extended to that racer's live x,y. aiTestDirection builds a probe
 * move and runs it through checkCollision, while checkInvincibleCollision cuts crossed trails
 * through Player.breakTrail instead of stopping at the first one. All obstacle state is read from
 * the LightRacerWorld passed in.
 */
package com.zalretra.lightracer3dbasic;

import com.zalretra.lightracer3dbasic.maps.MapObject;

import java.util.ArrayList;

public class Collisions {
	/**
	 * Result codes shared by the check methods; each check returns the first kind of obstacle it
	 * finds, or NO_COLLISION.
	 */
	public final static byte NO_COLLISION = 0;
	public final static byte MAP_COLLISION = 1;
	public final static byte PLAYER_COLLISION = 2;
	public final static byte TRAIL_COLLISION = 3;
	public final static byte NPC_COLLISION = 4;

	public Collisions() {
	}
	
	/**
	 * The order of the tests decides which code wins when obstacles overlap the move: bounds, map
	 * objects, other live racers, the decimator, then trails. ignorePlayer skips that racer's body
	 * and the live tip of its own newest trail.
	 */
	public static byte checkCollision(int oldX, int oldY, int newX, int newY, boolean isInvincible, LightRacerWorld world, int ignorePlayer) {
        // The playfield accepts 1..439 on both axes, and only the destination is checked, e.g.
        // newX 440 fails even when oldX was 439.
        if((newX < 1) || (newY < 1) || (newX > 439) || (newY > 439)) return MAP_COLLISION;
        
        // When isInvincible is true, any in-bounds move returns NO_COLLISION, because every
        // obstacle test sits inside this block.
        if(!isInvincible) {
	        MapObject[] objects = world.mapObjects;
	        
        	if(objects != null) {
	        	int count = objects.length;
	        	
	        	for(int ii = 0; ii < count; ii++) {
	        		MapObject mapObject = objects[ii];
	        		
	        		if(mapObject.checkCollision(oldX, oldY, newX, newY)) {
	        			return MAP_COLLISION;
	        		}
	        	}        		
        	}
        	
        	//other players
        	Player[] playerArray = world.players;
            int playerCount = playerArray.length;
        	for(int ii = 0; ii < playerCount; ii++) {
        		Player player = playerArray[ii];
        		
        		if((player.number == ignorePlayer) || (!player.isAlive)) {
        			continue;
        		}

        		if(player.checkCollision(oldX, oldY, newX, newY)) {
        			return PLAYER_COLLISION;
        		}
        	}
        	
        	//DECIMATOR collision?
        	Decimator decimator = world.decimator;
        	if((decimator != null) && (decimator.checkCollision(oldX, oldY, newX, newY))) {
        		return NPC_COLLISION;
        	}
        	
            // Trails of all racers are scanned, dead ones and ignorePlayer included, since only
            // isPathActive filters them.
            for(int ii = 0; ii < playerCount; ii++) {
            	Player gamePlayer = playerArray[ii];
            
	            ArrayList<TrailSegment> trails = gamePlayer.trails;
	
	            for(int yy = 0; yy < trails.size(); yy++) {
	            	TrailSegment path = trails.get(yy);
	                ArrayList<Coordinate> coords = path.path;
	                
	                if(!path.isPathActive) continue;
	                
	                // -1 means no previous point yet, so the first point of a segment only seeds
	                // old_tpx and old_tpy.
	                int old_tpx = -1;
	                int old_tpy = -1;
	                
	                int pathCount = coords.size();
	                
	                boolean isCurrentTrail = false;
	                
	                //this trail is the player's CURRENT trail. We can assume the last trail has the correct player x,y coordinates...
	                if(yy == (trails.size() - 1)) {
	                	// The newest segment gets one virtual extra point at the racer's current
	                	// x,y, covering the stretch from its last stored corner to the racer.
	                	pathCount++;
	                	isCurrentTrail = true;
	                }        
	                
	                for(int jj = 0; jj < pathCount; jj++) {
	                	int tpx;
	                	int tpy;
	
	                	if(isCurrentTrail && (jj == (pathCount-1))) {
	                		tpx = gamePlayer.x;
	                		tpy = gamePlayer.y;
	                		
	                		// For ignorePlayer the live tip is dropped, so the stretch from its
	                		// last corner to its own position is never tested.
	                		if(gamePlayer.number == ignorePlayer) continue;	                        
	                	} else {
	                		Coordinate coord = coords.get(jj);
	                		
	                		tpx = coord.x;
	                		tpy = coord.y;
	                	}
	                	
	                	if(old_tpx != -1) {
	                		// A hit needs the move to reach or pass the point's x while newY lies
	                		// in the piece's y span. E.g. move (100,50)->(104,50) against
	                		// (102,40)->(102,60): 100<102<=104 and 40<=50<=60, so TRAIL_COLLISION.
	                		if( (oldX < tpx && tpx <= newX) || (oldX > tpx && tpx >= newX) ) {
	                			
	                			if(old_tpy > tpy) {
	                				if(newY <= old_tpy && newY >= tpy) return TRAIL_COLLISION;
	                			} else {
	                				if(newY >= old_tpy && newY <= tpy) return TRAIL_COLLISION;
	                			}
	                		}
	
	                		// The same test with the axes swapped, for moves that reach or pass
	                		// the point's y.
	                		if( (oldY < tpy && tpy <= newY) || (oldY > tpy && tpy >= newY) ) {
	                			if(old_tpx > tpx) {
	                				if(newX <= old_tpx && newX >= tpx) return TRAIL_COLLISION;
	                			} else {
	                				if(newX >= old_tpx && newX <= tpx) return TRAIL_COLLISION;
	                			}
	                		}
	
	                	}
	
	                	old_tpx = tpx;
	                	old_tpy = tpy;
	                }
	            }
            }
        }
        
        return NO_COLLISION;
	}
	
	//probes a short distance ahead in the given direction
	//and returns the collision type found there, NO_COLLISION if none
	public static int aiTestDirection(int direction, int px, int py, int unit, boolean isInvincible, LightRacerWorld world, int ignorePlayer) {
		int nx = 0, ny = 0, hitDistance;

		// The probe length grows with unit by integer division: unit 64 gives 8 plus 4, so
		// hitDistance is 12 and the probe lands 20 pixels from px,py; any unit below 8 gives a
		// probe of just 8.
		hitDistance = unit/8;
		hitDistance += (hitDistance/2);

		// Any direction other than the four compass ones leaves nx and ny at 0, which fails the
		// bounds test and returns MAP_COLLISION.
		switch(direction) {
			case LightRacerConstants.NORTH:
				nx = px;
				ny = py - hitDistance - 8;
				break;
				
			case LightRacerConstants.SOUTH:
				nx = px;
				ny = py + hitDistance + 8;
				break;
				
			case LightRacerConstants.EAST:
				nx = px + hitDistance + 8;
				ny = py;
				break;
				
			case LightRacerConstants.WEST:
				nx = px - hitDistance - 8;
				ny = py;
				break;
		}

		// The byte result widens to int, and its values are the class codes.
		return checkCollision(px,py,nx,ny,isInvincible,world, ignorePlayer);
	}	
	
	/**
	 * Unlike checkCollision, racer bodies are not tested, and crossing a trail calls breakTrail on
	 * it and keeps scanning, so one move can cut several segments before TRAIL_COLLISION is
	 * returned. Bounds, map objects and the decimator still return at once.
	 */
	public static byte checkInvincibleCollision(int oldX, int oldY, int newX, int newY, LightRacerWorld world, int gamePlayerNumber) {
		if((newX < 1) || (newY < 1) || (newX > 439) || (newY > 439)) {
			return MAP_COLLISION;
		}
        
        MapObject[] objects = world.mapObjects;

    	if(objects != null) {
        	int count = objects.length;
        	
        	for(int ii = 0; ii < count; ii++) {
        		MapObject mapObject = objects[ii];
        		
        		if(mapObject.checkCollision(oldX, oldY, newX, newY)) {
        			return MAP_COLLISION;
        		}
        	}        		
    	}        	
	
    	//DECIMATOR collision?
    	Decimator decimator = world.decimator;
    	if((decimator != null) && (decimator.checkCollision(oldX, oldY, newX, newY))) {
    		return NPC_COLLISION;
    	}
    	
    	Player[] playerArray = world.players;
        int playerCount = playerArray.length;

        boolean collisionFound = false;
        
        for(int ii=0;ii<playerCount;ii++) {
        	Player player = playerArray[ii];
        	
	        ArrayList<TrailSegment> trails = player.trails;
	        
	        // Clears visited on every one of this racer's segments so the pass below starts fresh.
	        for(int yy=0; yy<trails.size(); yy++) {
	        	TrailSegment trailSegment = trails.get(yy);
	        	trailSegment.visited = false;
	        }
	        
	        // trails.size() is re-read each step, so any segments added to the list during the
	        // pass are scanned too, while visited keeps a segment from being handled twice.
	        for(int yy=0; yy<trails.size(); yy++) {
	        	TrailSegment path = trails.get(yy);
	            ArrayList<Coordinate> coords = path.path;
	            
	            if(path.visited || (!path.isPathActive) ) continue;
	            
	            path.visited = true;
	            
	            int old_tpx = -1;
	            int old_tpy = -1;
	            
	            int pathCount = coords.size();
	            
	            boolean isCurrentTrail = false;
	            
	            //this trail is the player's CURRENT trail. We can assume the last trail has the correct player x,y coordinates...
	            if(yy == (trails.size() - 1)) {
	            	pathCount++;
	            	isCurrentTrail = true;
	            }        
	            
	            for(int jj=0; jj<pathCount; jj++) {
	            	int tpx;
	            	int tpy;
	
	            	if(isCurrentTrail && (jj == (pathCount-1))) {
	            		tpx = player.x;
	            		tpy = player.y;
	            		
	            		// The tip for gamePlayerNumber is skipped, as in checkCollision.
	            		if(player.number == gamePlayerNumber) continue;
	            	} else {
	            		Coordinate coord = coords.get(jj);
	            		
	            		tpx = coord.x;
	            		tpy = coord.y;
	            	}
	            	
	            	if(old_tpx != -1) {
	            		if( (oldX < tpx && tpx <= newX) || (oldX > tpx && tpx >= newX) ) {
	            			
	            			if(old_tpy > tpy) {
	            				if(newY <= old_tpy && newY >= tpy) {
	            					// Cuts the segment at point index jj, then the break leaves
	            					// this segment, so each segment is cut at most once per call.
	            					player.breakTrail(path, jj);
	            					collisionFound = true;
	            					break;
	            				}
	            			} else {
	            				if(newY >= old_tpy && newY <= tpy) {
	            					player.breakTrail(path, jj);
	            					collisionFound = true;
	            					break;
	            				}
	            			}
	            		}

	            		if( (oldY < tpy && tpy <= newY) || (oldY > tpy && tpy >= newY) ) {
	            			if(old_tpx > tpx) {
	            				if(newX <= old_tpx && newX >= tpx) {
	            					player.breakTrail(path, jj);
	            					collisionFound = true;
	            					break;
	            				}
	            			} else {
	            				if(newX >= old_tpx && newX <= tpx) {
	            					player.breakTrail(path, jj);
	            					collisionFound = true;
	            					break;
	            				}
	            			}
	            		}
	
	            	}
	
	            	old_tpx = tpx;
	            	old_tpy = tpy;
	            }
	        }
        }
        
        if(collisionFound) {
        	return TRAIL_COLLISION;
        }

	    return NO_COLLISION;	
	}
	
	
	/**
	 * Checks bounds first, then for each racer its live body and its trails, and map objects last.
	 * It expects x1<=x2 and y1<=y2, because the bounds test reads x1,y1 as the low edges and x2,y2
	 * as the high ones. No racer is ignored, and every racer's newest trail includes its live tip.
	 */
	public static int checkRectCollision(int rect_x1, int rect_y1, int rect_x2, int rect_y2, LightRacerWorld world)
	{
		if((rect_x1 < 1) || (rect_y1 < 1) || (rect_x2 > 439) || (rect_y2 > 439)) {
			return MAP_COLLISION;
		}		
				
		Player[] playerArray = world.players;
        int playerCount = playerArray.length;

        for(int ii=0;ii<playerCount;ii++) {
        	Player player = playerArray[ii];
        	
        	if(player.isAlive && player.checkRectCollision(rect_x1, rect_y1, rect_x2, rect_y2)) {
        		return PLAYER_COLLISION;
        	}
        	
	        ArrayList<TrailSegment> trails = player.trails;
	        
	        int trailCount = trails.size();
	        
	        for(int yy=0; yy<trailCount; yy++) {
	        	TrailSegment path = trails.get(yy);
	            ArrayList<Coordinate> coords = path.path;
	            
	            if(!path.isPathActive) continue;	            
	            
	            int old_tpx = -1;
	            int old_tpy = -1;
	            
	            int pathCount = coords.size();
	            
	            boolean isCurrentTrail = false;
	            
	            //this trail is the player's CURRENT trail. We can assume the last trail has the correct player x,y coordinates...
	            if(yy == (trails.size() - 1)) {
	            	pathCount++;
	            	isCurrentTrail = true;
	            }        
	            
	            for(int jj=0; jj<pathCount; jj++) {
	            	int tpx;
	            	int tpy;
	
	            	if(isCurrentTrail && (jj == (pathCount-1))) {
	            		tpx = player.x;
	            		tpy = player.y;
	            	} else {
	            		Coordinate coord = coords.get(jj);
	            		
	            		tpx = coord.x;
	            		tpy = coord.y;
	            	}
	            	
	            	if(old_tpx != -1) {
	            		// Four cases, one per rectangle edge: the piece must step from outside
	            		// onto or across that edge, with its start point inside (y1, y2] or (x1,
	            		// x2]. E.g. rect (100,100)-(120,120) and piece (90,110)->(130,110):
	            		// 90<100, 130>=100 and 110 lies in (100,120], so the left edge is hit.
	            		if ((old_tpx < rect_x1 && tpx >= rect_x1) && ((old_tpy > rect_y1) && (old_tpy <= rect_y2))) {
	            			return TRAIL_COLLISION;
	            		} else if ( (old_tpx > rect_x2 && tpx <= rect_x2) && ((old_tpy > rect_y1) && (old_tpy <= rect_y2))) {
	            			return TRAIL_COLLISION;
	            		} else if (  (old_tpy < rect_y1 && tpy >= rect_y1) && ((old_tpx > rect_x1) && (old_tpx <= rect_x2))) {
	            			return TRAIL_COLLISION;
	            		} else if (  (old_tpy > rect_y2 && tpy <= rect_y2) && ((old_tpx > rect_x1) && (old_tpx <= rect_x2))) {
	            			return TRAIL_COLLISION;
	            		}
	
	            	}
	
	            	old_tpx = tpx;
	            	old_tpy = tpy;
	            }
	        }

        }

        // Map objects are tested only after all racers, so a rect touching both a trail and a map
        // object returns the racer's code.
        MapObject[] objects = world.mapObjects;
    	if(objects != null) {
        	int count = objects.length;
        	
        	for(int ii = 0; ii < count; ii++) {
        		MapObject mapObject = objects[ii];
        		
        		if(mapObject.checkRectCollision(rect_x1, rect_y1, rect_x2, rect_y2)) {
        			return MAP_COLLISION;
        		}
        	}        		
    	}
	    
	    return NO_COLLISION;	
		
	}

	//returns true if an x,y point lies within a specified rect (inclusive)
	public static boolean isPointInRect(int px, int py, int r_x1, int r_y1, int r_x2, int r_y2) {
		if((px >= r_x1) && (px <= r_x2) && (py >= r_y1) && (py <= r_y2)) {
			return true;
		}
		
		return false;
	}
	
	//return true if two rects intersect
	public static boolean areRectsIntersecting(int rA_x1, int rA_y1, int rA_x2, int rA_y2, int rB_x1, int rB_y1, int rB_x2, int rB_y2) {
		// False only when one rectangle lies wholly beyond the other on some axis, so shared edges
		// count, e.g. rA_x2 10 and rB_x1 10 intersect.
		if( (rA_x1 > rB_x2) || (rA_x2 < rB_x1) || (rA_y1 > rB_y2) || (rA_y2 < rB_y1) ) return false;
		
		return true;
	}
	
}

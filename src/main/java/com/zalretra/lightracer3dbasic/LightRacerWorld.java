/*
 * Holds the state of one game world and turns it into network records and back, for multiplayer.
 * getNetObjects puts the world's own record first, then one record per player, item, map object
 * and decimator. update(NetworkObjectData[]) applies them in that order: the world record first
 * creates, keeps or drops objects by id and type, and the records after it fill in each object
 * matched by id. getNetworkObjectData writes the world fields, counts and ids, and
 * update(NetworkObjectData) must read them back in exactly the same order. getLock and releaseLock
 * give callers a simple spin lock around the shared state.
 */
package com.zalretra.lightracer3dbasic;

import android.util.Log;

import com.zalretra.lightracer3dbasic.items.InvincibilityItem;
import com.zalretra.lightracer3dbasic.items.LightRacerItem;
import com.zalretra.lightracer3dbasic.items.SpeedBoostItem;
import com.zalretra.lightracer3dbasic.items.TrailDropItem;
import com.zalretra.lightracer3dbasic.maps.LaserSweep;
import com.zalretra.lightracer3dbasic.maps.MapObject;
import com.zalretra.lightracer3dbasic.maps.Portal;
import com.zalretra.lightracer3dbasic.maps.PowerBox;
import com.zalretra.lightracer3dbasic.maps.PowerLine;
import com.zalretra.lightracer3dbasic.multiplayer.NetworkObjectData;

import java.util.Random;

public class LightRacerWorld {
	public static final short width=440;
	public static final short height=440;
	private static final String TAG = "LightRacerWorld"; 
	public static final Random RNG = new Random();
	
	/**
	 * Passed as the third constructor argument when the world record is first built; the same
	 * buffer is reused after that.
	 */
	private static final int BASE_DATA_LENGTH = 89;
	public long lastTickMs;
	public long curTickMs;
	public long tickDelta;
	public byte winningPlayerNumber;
	
	public byte gameState = LightRacerConstants.STATE_READY;	
	public byte level = 1;
	public byte levels;
	public boolean stateTransitioning = false;
	public short stateTransitionTimeLeft = 0;
	public boolean blackOut = true;
	public String text = "";
	public boolean isPaused = false;
	/**
	 * Volatile so the cleared flag from releaseLock, which takes no monitor, is seen by a thread
	 * spinning in getLock.
	 */
	private volatile boolean isLocked = false;
	public String levelText = "";
	public int perspective = 1;
	public byte cameraMode = LightRacerConstants.CAMERA_MODE_FOLLOW_PLAYER;
	public int glanceAngle = 0;
	public boolean upPressed = false;
	public boolean downPressed = false;
	public byte p1Score;
	public byte p2Score;
	public byte p3Score;
	
	public Player[] players;
	public MapObject[] mapObjects;
	public LightRacerItem[] items;
	public Decimator decimator;
	public short viewX;
	public short viewY;
	public Player thisPlayer;
	public float zoom;
	public boolean preZoomPause;
	private NetworkObjectData netData;
	private NetworkObjectData[] netObjects;
	
	
	/**
	 * Synchronized so only one thread tests and sets the flag at a time. A waiter sleeps 1 ms per
	 * pass while holding the monitor, and releaseLock can still clear the flag because it is not
	 * synchronized. An interrupt is logged and the wait goes on. The lock is not reentrant: a
	 * second getLock from the same thread before releaseLock waits forever.
	 */
	public synchronized void getLock() {
		while (isLocked) { 
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		isLocked = true;
	}
	
	public void releaseLock() {
		isLocked = false;
	}
	
	/**
	 * Matches on the player's number, not its id; gives null when there are no players or none
	 * match.
	 */
	public Player getPlayer(int playerNumber) {
		if (players != null) {
			for (Player p : players) {
				if (p.number == playerNumber) return p;
			}
		}
		
		return null;
	}
	
	/**
	 * Every read here mirrors a write in getNetworkObjectData in the same position, so adding or
	 * reordering a field means changing both methods together.
	 */
	public void update(NetworkObjectData data) {
		gameState = data.getByte();
		lastTickMs = data.getLong();
		curTickMs = data.getLong();
		tickDelta = data.getLong();
		winningPlayerNumber = data.getByte();

		// Gather the data about this world and state
		p1Score = data.getByte();
		p2Score = data.getByte();
		p3Score = data.getByte();		
		level = data.getByte();
		levels = data.getByte();
		stateTransitioning = data.getBoolean();
		stateTransitionTimeLeft = data.getShort();
		zoom = data.getFloat();
		preZoomPause = data.getBoolean();
		blackOut = data.getBoolean();
		
		// With a count of zero, each existing player is updated with this world once more before
		// the array is dropped.
		byte playerCount = data.getByte();
		if (playerCount == 0) {
			if (players != null) {
				for (Player p : players) {
					p.update(this);
				}
			}
			
			players = null;
		} else {
			// The array is rebuilt only when the count changes, and then every slot is empty. An
			// id is read for every slot to keep the stream in step, but it is used only to build a
			// player in an empty slot.
			if (players == null || players.length != playerCount) {
				Log.d(TAG, "Preparing " + playerCount + " players");
				players = new Player[playerCount];
			}
			
			for (byte i=0; i<playerCount; i++) {
				int playerId = data.getInt();
				if (players[i] == null) {
					players[i] = new Player(playerId);
					Log.d(TAG, "Created player with id " + playerId);
				}
			}

		}
		
		byte itemCount = data.getByte();
		if (itemCount == 0) {
			if (items != null) {
				for (LightRacerItem i : items) {
					i.update(this);
					i.release();
				}
			}
			
			items = null;
		} else {
			// On a resize, old items are carried into the new array by id so they keep their
			// state. Example: old ids [7, 9], new ids [9, 12]: slot 0 takes the old item 9, and
			// slot 1 stays empty until item 12 is created below.
			boolean resize = false;
			LightRacerItem[] oldItems = items;
			if (items == null) {
				Log.d(TAG, "Preparing " + itemCount + " items");
				items = new LightRacerItem[itemCount];
				resize = true;
			} else if (items.length != itemCount) {
				Log.d(TAG, "Resizing item array (current=" + items.length + ", new=" + itemCount + ")");
				items = new LightRacerItem[itemCount];
				resize = true;
			}
			
			for (byte i=0; i<itemCount; i++) {
				int id = data.getInt();
				byte type = data.getByte();
				// Carry over existing items with a matching id into the new array
				if (resize && oldItems != null) {
					for (int z=0, size=oldItems.length; z<size; z++) {
						if (oldItems[z].id == id) {
							items[i] = oldItems[z];
							break;
						}
					}					
				}
				
				// An item replaced by one with another id or type is created anew
				if (items[i] != null && (items[i].id != id || items[i].getType() != type)) {
					items[i] = null;
				}
				
				if (items[i]==null) {
					if (type==LightRacerItem.TYPE_INVINCIBILITY) {
						Log.d(TAG, "Created new invincibility item");
						items[i] = new InvincibilityItem(id);
					} else if (type==LightRacerItem.TYPE_SPEED_BOOST) {
						Log.d(TAG, "Created new speed boost item");						
						items[i] = new SpeedBoostItem(id);
					} else if (type==LightRacerItem.TYPE_TRAIL_DROP) {
						Log.d(TAG, "Created new trail drop item");												
						items[i] = new TrailDropItem(id);
					} else {
						// An unknown type stops the update here, leaving the map object and
						// decimator fields of this record unread.
						throw new RuntimeException("Invalid item type - " + type);
					}
				}
			}
		}	
		
		byte mapObjectCount = data.getByte();
		if (mapObjectCount == 0) {
			if (mapObjects != null) {
				for (MapObject mo : mapObjects) {
					mo.update(this);
					mo.release();
				}
			}
			
			mapObjects = null;
		} else {
			MapObject[] oldMapObjects = mapObjects;
			boolean resize = false;
			if (mapObjects == null) {
				Log.d(TAG, "Preparing " + mapObjectCount + " mapObjects");
				mapObjects = new MapObject[mapObjectCount];
				resize = true;
			} else if (mapObjects.length != mapObjectCount) {
				Log.d(TAG, "Resizing map objects array (current=" + mapObjects.length + ", new=" + mapObjectCount + ")");			
				mapObjects = new MapObject[mapObjectCount];
				resize = true;
			}

			
			for (byte i=0; i<mapObjectCount; i++) {
				int id = data.getInt();
				byte type = data.getByte();
				if (resize && oldMapObjects != null) {
					for (int z=0, size=oldMapObjects.length; z<size; z++) {
						if (oldMapObjects[z].id == id) {
							mapObjects[i] = oldMapObjects[z];
							break;
						}
					}					
				}				
				// A map object replaced by one with another id or type, as in a new level, is
				// created anew
				if (mapObjects[i] != null && (mapObjects[i].id != id || mapObjects[i].getType() != type)) {
					mapObjects[i] = null;
				}
				if (mapObjects[i]==null) {
					if (type==MapObject.TYPE_POWER_LINE) {
						Log.d(TAG, "Created new power line");
						mapObjects[i] = new PowerLine(id);
					} else if (type==MapObject.TYPE_POWER_BOX) {
						Log.d(TAG, "Created new power box");												
						mapObjects[i] = new PowerBox(id);
					} else if (type==MapObject.TYPE_LASER_SWEEP) {
						Log.d(TAG, "Created new laser sweep");												
						mapObjects[i] = new LaserSweep(id);
					} else if (type==MapObject.TYPE_PORTAL) {
						Log.d(TAG, "Created new portal");												
						mapObjects[i] = new Portal(id);
					} else {
						throw new RuntimeException("Invalid map object type - " + type);
					}
				}
			}
		}
		
		// An id of 0 means there is no decimator. A different nonzero id releases the current one
		// and builds a new one; the same id keeps it.
		int id = data.getInt();
		if (id == 0) {
			if (decimator != null) {
				decimator.update(this);
				decimator.release();
			}			
			decimator = null;
		} else if (decimator == null) {
			Log.d(TAG, "Preparing decimator id=" + id);
			decimator = new Decimator(id);
		} else if (decimator.id != id) {
			decimator.release();
			decimator = null;			
			Log.d(TAG, "Preparing decimator id=" + id);
			decimator = new Decimator(id);
		}
	}

	/**
	 * Returns one shared buffer that is reset on every call, so each call overwrites what the last
	 * one returned. The caller must send or copy it before calling again.
	 */
	public NetworkObjectData getNetworkObjectData() {
		if (netData==null) {
			netData = new NetworkObjectData(NetworkObjectData.OBJECT_TYPE_WORLD, 0, BASE_DATA_LENGTH);
		} else {
			netData.reset();
		}
	
		// Gather the data about this world and state
		netData.putByte(gameState);
		netData.putLong(lastTickMs);
		netData.putLong(curTickMs);
		netData.putLong(tickDelta);
		netData.putByte(winningPlayerNumber);
		netData.putByte(p1Score);
		netData.putByte(p2Score);
		netData.putByte(p3Score);
		netData.putByte(level);
		netData.putByte(levels);
		netData.putBoolean(stateTransitioning);
		netData.putShort(stateTransitionTimeLeft);
		netData.putFloat(zoom);
		netData.putBoolean(preZoomPause);
		netData.putBoolean(blackOut);
		
		if (players == null) {
			netData.putByte((byte)0);
		} else {
			int size = players.length;
			// Counts are written as a single byte to match the getByte reads in
			// update(NetworkObjectData).
			netData.putByte((byte)size);
			for (int i=0; i<size; i++) {
				netData.putInt(players[i].id);
			}
		}
		
		if (items == null) {
			netData.putByte((byte)0);
		} else {
			int size = items.length;
			netData.putByte((byte)size);
			for (int i=0; i<size; i++) {
				LightRacerItem item = items[i];
				netData.putInt(item.id);
				netData.putByte(item.getType());
			}
		}
		
		if (mapObjects == null) {
			netData.putByte((byte)0);
		} else {
			int size = mapObjects.length;
			netData.putByte((byte)size);
			for (int i=0; i<size; i++) {
				MapObject mo = mapObjects[i];
				netData.putInt(mo.id);
				netData.putByte(mo.getType());
			}
		}
		
		if (decimator == null) {
			netData.putInt(0);
		} else {
			netData.putInt(decimator.id);
		}
			
		return netData;
	}
	
	/**
	 * Stops at the first null, which getNetObjects writes after its last record. Records whose id
	 * matches no current object are skipped, so the world record must come before the others to
	 * create those objects first.
	 */
	public void update(NetworkObjectData[] netObjects) {
		for (NetworkObjectData nod : netObjects) {
			if (nod == null) break;
			
			if (nod.objectType == NetworkObjectData.OBJECT_TYPE_WORLD) {
				update(nod);
			} else if (nod.objectType == NetworkObjectData.OBJECT_TYPE_PLAYER) {
				if (players!=null) {
					for (Player p : players) {
						if (p.id==nod.objectId) p.update(nod);
					}
				}
			} else if (nod.objectType == NetworkObjectData.OBJECT_TYPE_ITEM) {
				if (items!=null) {
					for (LightRacerItem item : items) {
						if (item.id==nod.objectId) item.update(nod);
					}
				}
			} else if (nod.objectType == NetworkObjectData.OBJECT_TYPE_MAP_OBJECT) {
				if (mapObjects!=null) {
					for (MapObject mo : mapObjects) {
						if (mo.id==nod.objectId) mo.update(nod);
					}
				}
			} else if (nod.objectType == NetworkObjectData.OBJECT_TYPE_DECIMATOR) {
				if (decimator!=null) {
					if (decimator.id==nod.objectId) decimator.update(nod);
				}
			}
		}
	}
	
	
	/**
	 * Reuses one array of fixed length across calls. More records than that length throws
	 * ArrayIndexOutOfBoundsException. Each slot holds whatever buffer the object's own
	 * getNetworkObjectData returns.
	 */
	public NetworkObjectData[] getNetObjects() {
		if (netObjects == null) {
			netObjects = new NetworkObjectData[LightRacerConstants.MULTIPLAYER_WORLD_MAX_NET_OBJECTS];
		}
		
		int index = 0;
		netObjects[index++] = getNetworkObjectData();
		
		if (players != null) {
			for (Player p : players) {
				netObjects[index++] = p.getNetworkObjectData();
			}
		}
		
		if (items != null) {
			for (LightRacerItem i : items) {
				netObjects[index++] = i.getNetworkObjectData();
			}
		}
		
		if (mapObjects != null) {
			for (MapObject mo : mapObjects) {
				netObjects[index++] = mo.getNetworkObjectData();
			}
		}		

		if (decimator != null) {
			netObjects[index++] = decimator.getNetworkObjectData();
		}
		
		// The null marks the end for update(NetworkObjectData[]); it is written only while index
		// is below length - 1.
		if (index < netObjects.length - 1) {
			netObjects[index] = null;
		}
		
		return netObjects;
	}	
	
	/**
	 * Resets GameObject.nextId to 0 so ids start again from the beginning. Every player, map
	 * object, decimator and item is released and its reference cleared. Scores, level and game
	 * state are left unchanged.
	 */
	public void clear() {
		GameObject.nextId=0;
		if (players != null) {
			for (int i=0; i<players.length; i++) {
				players[i].release();
			}
			players = null;
		}
		
		if (mapObjects != null) {
			for (int i=0; i<mapObjects.length; i++) {
				mapObjects[i].release();
			}			
			mapObjects = null;
		}
		
		if (decimator!=null) {
			decimator.release();
			decimator = null;
		}
		
		if (items!=null) {
			for (int i=0; i<items.length; i++) {
				items[i].release();
			}
			items = null;
		}
		
		winningPlayerNumber = 0;
		viewX=0;
		viewY=0;		
	}
	
	/**
	 * Also releases the serialization buffer. The next getNetworkObjectData call then builds a new
	 * one, and getNetObjects allocates a new array.
	 */
	public void release() {
		clear();
		if (netData!=null) netData.release();
		netData = null;
		netObjects = null;
	}
}

package com.zalretra.lightracer3dbasic.multiplayer;

import android.util.Log;

import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.LightRacerWorld;
import com.zalretra.lightracer3dbasic.Player;
import com.zalretra.lightracer3dbasic.PlayerInputSource;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * Encapsulates a network "service" player that communicates with the clients over UDP
 */
public class RealtimeNetworkHost {
	
    /**
     *  If nothing is heard from a client for this many milliseconds,
     *  its connection is considered lost.
     */
    private static final int CLIENT_RECEIVE_TIMEOUT = 2500;
	
	private static final String TAG = "RealtimeNetworkHost";
	
    private DatagramChannel p2Channel;
    private DatagramChannel p3Channel;
	private ByteBuffer out;
	private String player2ip; // null = no Player 2 in this room
	private String player3ip; // null = no Player 3 in this room
	private RTHostCallback callback;
    private long p2LastSeen;
    private long p3LastSeen;
    private Thread channelListenerThread;
    private int packetSequence;
    private int p2Input = 0;
    private int p3Input = 0;
    
    public boolean allClientsConnected;
    
    
    /**
     * A null address skips opening that player's channel; if opening fails, the channel may be
     * left unbound and the listener skips it.
     */
    public RealtimeNetworkHost(String player2ip, String player3ip) {
    	this.player2ip = player2ip;
    	this.player3ip = player3ip;
    	allClientsConnected = false;
        
        out = ByteBuffer.allocate(LightRacerConstants.MULTIPLAYER_DATA_MAX_PACKET_SIZE);
        
        if (player2ip != null) {
        	try {
        		// This 32072 port will be where we both:
        		// 1) receive direction updates from Player 2
        		// 2) send world updates to Player 2
				p2Channel = DatagramChannel.open();
				p2Channel.configureBlocking(false);
				DatagramSocket socket = p2Channel.socket();
				socket.bind(new InetSocketAddress(LightRacerConstants.MULTIPLAYER_GAME_DATA_P2_PORT));
				// Connecting restricts the channel to datagrams from Player 2's address, so read()
				// and write() need no target address.
				p2Channel.connect(new InetSocketAddress(player2ip, LightRacerConstants.MULTIPLAYER_GAME_DATA_CLIENT_PORT));
	            Log.d(TAG, "P2 Channel local socket address = " + p2Channel.socket().getLocalSocketAddress());
				Log.d(TAG, "Player 2 UDP channel ready");
			} catch (IOException e) {
				Log.d(TAG, e.getMessage(), e);
			}
        }
        
        if (player3ip != null) {
        	try {
        		// Player 3 gets its own local port (32073) for receiving direction updates
        		// and sending world updates; the client end is on port 32072.
				p3Channel = DatagramChannel.open();
				p3Channel.configureBlocking(false);
				DatagramSocket socket = p3Channel.socket();
				socket.bind(new InetSocketAddress(LightRacerConstants.MULTIPLAYER_GAME_DATA_P3_PORT));
				// Same remote port as Player 2; only the local port differs, because both channels
				// run on this one host.
				p3Channel.connect(new InetSocketAddress(player3ip, LightRacerConstants.MULTIPLAYER_GAME_DATA_CLIENT_PORT));
	            Log.d(TAG, "P3 Channel local socket address = " + p3Channel.socket().getLocalSocketAddress());
				Log.d(TAG, "Player 3 UDP channel ready");
			} catch (IOException e) {
				Log.d(TAG, e.getMessage(), e);
			}
        }
    }
    
    public void setCallback(RTHostCallback callback) {
    	this.callback = callback;
    }
    
    /**
     * Begin network service
     */
    public void beginHosting() {
    	    	
    	// A single thread listens for direction updates from both P2 and P3
    	channelListenerThread = new Thread() {
    		@Override
    		public void run() {
    			// One byte is enough because each direction packet carries a single byte; any
    			// extra bytes in a datagram are discarded by the read.
    			ByteBuffer buf = ByteBuffer.allocate(1);
    			// The loop runs while either channel is open; close() nulls both channels, which
    			// ends the loop on its next check.
    			while ((p2Channel != null && p2Channel.isConnected()) || (p3Channel != null && p3Channel.isConnected())) {
    				
    				try {
						// One timestamp per pass is used for both the last-seen updates and the
						// timeout checks, so they stay consistent.
						long now = System.currentTimeMillis();

						// Check if there's a direction update from P2. Direction updates come in
						// as one byte per packet.
	    				if (p2Channel != null && p2Channel.isConnected()) {
	    					buf.clear();
	    					// Non-blocking read returns 0 when no datagram is waiting, so the loop
	    					// keeps polling without stalling on one client.
	    					int bytesRead = p2Channel.read(buf);
	    					if (bytesRead > 0) {
	    						
	    						// A zero last-seen time marks "not yet heard from", so the
	    						// connected callback fires on the first packet, and again after a
	    						// timeout reset.
	    						if (p2LastSeen == 0 && (player3ip == null || p3LastSeen != 0)) {
	    							// First packet from P2 and there is no P3 or P3 has been heard from - callback the parent
	    							allClientsConnected = true;
	    							if (callback != null) {
	    								callback.allClientsConnected();
	    							}
	    						}
	    						p2LastSeen = now;
	    						buf.flip();
	    						byte dir = buf.get();
	    						if (dir > 0) {
	    							// Update P2 control input only for a positive direction
	    							// ("0" keeps the current direction).
	    							p2Input = dir;
	    							Log.d(TAG, "Got p2 dir change - " + dir);
	    						}
	    					}
	    				}
						
	    				// Check if there's a direction update from P3
	    				if (p3Channel != null && p3Channel.isConnected()) {
	    					buf.clear();
	    					int bytesRead = p3Channel.read(buf);
	    					if (bytesRead > 0) {
	    						
	    						if (p3LastSeen == 0 && (player2ip == null || p2LastSeen != 0)) {
	    							// First packet from P3 and there is no P2 or P2 has been heard from - callback the parent
	    							allClientsConnected = true;
	    							if (callback != null) {
	    								callback.allClientsConnected();
	    							}
	    						}
	    						p3LastSeen = now;
	    						buf.flip();
	    						byte dir = buf.get();
	    						if (dir > 0) {
	    							// Update P3 control input only for a positive direction
	    							// ("0" keeps the current direction).
	    							p3Input = dir;
	    							Log.d(TAG, "Got p3 dir change - " + dir);
	    						}
	    					}
	    				}
	    				
	    				// If I didn't receive anything from P2 in a while, then I'll treat the connection
	    				// as lost
		    			if (p2LastSeen != 0 && p2LastSeen+CLIENT_RECEIVE_TIMEOUT < now) {
		    				Log.i(TAG, "Player 2 connection lost");
		    				p2LastSeen = 0;
		    				allClientsConnected = false;
		    				if (callback != null) {
		    					callback.connectionLost(2);
		    				}
		    			}
		    			
	    				// If I didn't receive anything from P3 in a while, then I'll treat the connection
	    				// as lost
		    			if (p3LastSeen != 0 && p3LastSeen+CLIENT_RECEIVE_TIMEOUT < now) {
		    				Log.i(TAG, "Player 3 connection lost");
		    				p3LastSeen = 0;
		    				allClientsConnected = false;
		    				if (callback != null) {
		    					callback.connectionLost(3);
		    				}
		    			}
		    			
    				} catch (IOException e){
						// Keep going even if there are problems reaching one of the peers.
					}
    			}
    			// Runs only once both channels are gone; close() then also clears the thread
    			// reference.
    			close();
    		}
    	};
    	
    	channelListenerThread.start();
    }
    
    /**
     * Obtain the PlayerInputSource for Player 2 or Player 3, which will
     * be backed by this service
     */
    public PlayerInputSource getInputSource(int playerNumber) {
    	if (playerNumber == 2) {
    		return new PlayerInputSource() {
				@Override
				public int getNextDirection() {
					return p2Input;
				}
				@Override
				public void reset() {
					p2Input = 0;
				}
				@Override
				public void setPlayerAttached(Player player) {
					// no-op
				}
    		};
    	} else if (playerNumber == 3) {
    		return new PlayerInputSource() {
				@Override
				public int getNextDirection() {
					return p3Input;
				}
				@Override
				public void reset() {
					p3Input = 0;
				}
				@Override
				public void setPlayerAttached(Player player) {
					//no-op
				}
    		};
    	} else {
    		return null;		
    	}
    }
    
    /**
     * End realtime service
     */
    public void endHosting() {
    	close();
    }
    
    /**
     * Send the current state of the world to the two peers
     */
    public void updateClients(LightRacerWorld world) {
    	
    	ByteBuffer out = this.out;
    	NetworkObjectData[] netObjects = world.getNetObjects();
    	if (netObjects == null) {
    		return;
    	}

    	
    	// Each packet we send to the clients has a sequence number at the start
    	
		// and we construct the packet data as <I(sequence)><SHORT(totalDataBufferSize)><BYTE(totalObjectCount)><records, one per object>
    	
    	byte netObjectsCount = 0;
    	
    	// Objects are counted up to the first null slot; anything after a null is never sent.
    	for (int i=0,len = netObjects.length ; i < len ; i++) {
    		if (netObjects[i] != null) {
    			netObjectsCount++;
    		} else {
    			break;
    		}
    	}

    	short dataLength = 0;
    	
    	for (int i=0 ; i < netObjectsCount ; i++) {
    		
        	// Each record costs 7 header bytes (1 type + 4 id + 2 size), e.g. two objects with
        	// 10-byte payloads give 34. The short and byte counts wrap if the total passes 32767
        	// or there are more than 127 objects.
        	dataLength += NetworkObjectData.HEADER_DATA_SIZE + netObjects[i].objectData.length; // As we loop through the netObjects, we calculate the total size of the packet
    			// and with each object's data segment we're packing into [BYTE:Type,INT:Id,SHORT:size].
    		
    	}
    	
		out.clear();
		// The sequence is pre-incremented, so the first packet sent carries 1.
		out.putInt(++packetSequence);
		
		// Total data size includes all object data and the type/id/size bytes 
		out.putShort(dataLength);
		
		// And we pack the number of objects in the packet
		out.put(netObjectsCount);
		
		// Here we write out each network object as type,id,size byte array format
		for (int i=0 ; i < netObjectsCount ; i++) {
			
			NetworkObjectData no = netObjects[i];
			byte[] data = no.objectData;
			short size = (short)(data.length);
			
			out.put(no.objectType);
			out.putInt(no.objectId);
			out.putShort(size);
			// Whole payload is written, assuming each array is shorter than 32768 bytes; the whole
			// packet must fit the 8K buffer or put() throws.
			out.put(data, 0, size);
			
		}
		
		out.flip();
		
		// Now we send the packet to each of the peers
		if (p2Channel != null && p2Channel.isConnected()) {
			try {
				p2Channel.write(out);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			} 
		}
		
		// Rewind the buffer for writing to the other channel
		out.rewind();
		
		if (p3Channel != null && p3Channel.isConnected()) {
			try {
				p3Channel.write(out);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			} 
		}		
    }
    
    
    /**
     * Close network channels, which ends the listener thread's loop
     */
    private void close() {
    	Log.d(TAG,"Closing host connection...");
    	if (p2Channel != null) {
    		try {
				p2Channel.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
    		p2Channel = null;
    	}
    	if (p3Channel != null) {
    		try {
				p3Channel.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
    		p3Channel = null;
    	}
    	channelListenerThread = null;
    	Log.d(TAG,"Host connection closed");    	
    }
    
    /**
     * Clean up all resource usage
     */
    public void release() {
    	close();
    	
    	callback = null;
    	player2ip = null;
    	player3ip = null;
    	out = null;
    }
    
   
}

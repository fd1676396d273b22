package com.zalretra.lightracer3dbasic.multiplayer;

import android.util.Log;

import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.LightRacerWorld;

import gnu.trove.TIntObjectHashMap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.DatagramChannel;

/**
 * RealtimeNetworkClient handles communication with the host device in a
 * multiplayer game.  This class uses NIO datagram channels to communicate
 * with the host.
 *
 */
public class RealtimeNetworkClient {
	/**
	 * Packet layout: packet id (4 bytes), data size (2 bytes) and object count (1 byte), followed
	 * by that many NetworkObjectData headers, each with its payload.
	 */
	private static final String TAG = "RealtimeNetworkClient";

	private int hostTimeDiff;
	private String hostIp;
	private SocketAddress hostAddress;

	private Object netMutex;
	public boolean isConnected;

	/*
	 * Receive buffer for packets from the host and a one byte send buffer
	 * for heart beats and directions.
	 */
	private ByteBuffer in;
	private ByteBuffer out;

	private long lastPacketReceived;

	private DatagramChannel channel;
	private Thread listenerThread;
	private NetworkObjectData[] nodArray;
	private NetworkObjectData[] netObjects;
	private TIntObjectHashMap<NetworkObjectData> netObjectCache;
	private RTClientCallback callback;

	public RealtimeNetworkClient(String hostIp, int clientNum) {
		this.hostIp = hostIp;

		netMutex = new Object();
		isConnected = false;
		netObjects = new NetworkObjectData[LightRacerConstants.MULTIPLAYER_WORLD_MAX_NET_OBJECTS];
		netObjectCache = new TIntObjectHashMap<NetworkObjectData>();

		in = ByteBuffer.allocate(LightRacerConstants.MULTIPLAYER_DATA_MAX_PACKET_SIZE);
		out = ByteBuffer.allocate(1);
	
		if (clientNum == 2) {
			// Each client number maps to its own host port; any other clientNum leaves hostAddress
			// null, and connecting would then fail.
			hostAddress = new InetSocketAddress(hostIp, LightRacerConstants.MULTIPLAYER_GAME_DATA_P2_PORT);
		} else if (clientNum == 3){
			hostAddress = new InetSocketAddress(hostIp, LightRacerConstants.MULTIPLAYER_GAME_DATA_P3_PORT);
		}
	}

	public void setCallback(RTClientCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Open a connection to the host
	 */
	public void connect() {
		try {
			Log.d(TAG, "Connecting to " + hostAddress);

			channel = DatagramChannel.open();
			// Always binds the same local port, whatever the client number.
			channel.socket().bind(new InetSocketAddress(LightRacerConstants.MULTIPLAYER_GAME_DATA_CLIENT_PORT));
			channel.connect(hostAddress);
			Log.d(TAG, "Channel local socket address = " + channel.socket().getLocalSocketAddress());

			//make sure we tell the host we exist
			sendHeartBeat();

			// Switched to non-blocking after the first heartbeat, so the listener loop polls
			// instead of blocking on read.
			channel.configureBlocking(false);
			isConnected = true;
			if (callback != null) {
				callback.connected();
			}
			
			Log.d(TAG, "Creating listener thread");
			
			// Polls for packets, decodes them into the shared netObjects array and sends a
			// heartbeat every MULTIPLAYER_CLIENT_HEARTBEAT_DELAY ms. It exits when close() nulls listenerThread
			// or the channel fails.
			listenerThread = new Thread() {
				@Override
				public void run() {
					ByteBuffer inputBuffer = in;
					NetworkObjectData[] objs = netObjects;
					TIntObjectHashMap<NetworkObjectData> cache = netObjectCache;
					int curPacketId = 0;
					long lastHeartBeat = System.currentTimeMillis();
					while(listenerThread != null) {
						try {
							inputBuffer.clear();
							int bytesRead = channel.read(inputBuffer);
							if (bytesRead > 0) {
								if (!isConnected) {
									isConnected = true;
									if (callback != null) {
										callback.connected();
									}
								}
								inputBuffer.flip();
								// A packet shorter than 7 bytes cannot hold the packet header, so
								// it is skipped.
								if (inputBuffer.remaining() < 7) {
									Log.d(TAG, "Ignoring short packet - " + inputBuffer.remaining() + " bytes");
									continue;
								}
								int packetId = inputBuffer.getInt();
								short datasize = inputBuffer.getShort();
								// Only strictly increasing ids are applied; stale or duplicate
								// datagrams are dropped.
								if (packetId <= curPacketId) {
									Log.d(TAG, "Ignoring out of order packet - " + packetId);
									continue;
								}
								curPacketId = packetId;

								// Decoding holds the same lock as updateWorld, so the game never
								// sees a half-filled array.
								synchronized (netMutex) {
									byte numObjects = inputBuffer.get();
									if (numObjects < 0 || numObjects > objs.length) {
										Log.d(TAG, "Ignoring packet with invalid object count - " + numObjects);
										continue;
									}
									int count = 0;
									// Stops at the declared object count or once the buffer
									// position reaches datasize, whichever comes first.
									for (int i = 0; i < numObjects && inputBuffer.position() < datasize; i++) {
										if (inputBuffer.remaining() < NetworkObjectData.HEADER_DATA_SIZE) {
											break;
										}
										byte objectType = inputBuffer.get();
										int objectId = inputBuffer.getInt();
										short objectDataLength = inputBuffer.getShort();
										if (objectDataLength < 0 || objectDataLength > inputBuffer.remaining()) {
											Log.d(TAG, "Invalid data length " + objectDataLength + " for objectId=" + objectId);
											break;
										}

										// NetworkObjectData instances are reused per objectId to
										// avoid an allocation per packet. A buffer only grows,
										// never shrinks, so objectData.length can exceed the
										// current payload.
										NetworkObjectData nod = cache.get(objectId);

										if (nod == null) {
											nod = new NetworkObjectData(objectType, objectId, objectDataLength);
											cache.put(objectId, nod);
										} else {
											nod.reset();
											if (objectDataLength > nod.objectData.length) {
												Log.d(TAG, "Increasing data size for nod objectId=" + objectId);
												nod.objectData = new byte[objectDataLength];
											}
										}

										inputBuffer.get(nod.objectData, 0, objectDataLength);

										objs[i] = nod;
										count = i + 1;
									}

									// A null marks the end of the valid objects for readers of the
									// array; when the array is full, no terminator is written.
									if (count < objs.length) {
										objs[count] = null;
									}
									// Publishes the decoded objects; updateWorld consumes them and
									// sets nodArray back to null.
									nodArray = objs;
								}
							} else {
								try {
									// Brief sleep while no data arrives, to avoid spinning the CPU
									// at full speed.
									Thread.sleep(1);
								} catch (InterruptedException ie) {}
							}

							if (lastHeartBeat + LightRacerConstants.MULTIPLAYER_CLIENT_HEARTBEAT_DELAY < System.currentTimeMillis()) {
								sendHeartBeat();
								lastHeartBeat = System.currentTimeMillis();
							}
						} catch (AsynchronousCloseException ace) {
							Log.i(TAG, "Channel was closed");
							break;
						} catch (PortUnreachableException pue) {
							Log.i(TAG, "Host port is unreachable");
							break;
						} catch (IOException ioe) {
							Log.e(TAG, ioe.getMessage(), ioe);
							break;
						}
					}
					// broke out of loop so exit thread
					isConnected = false;
					if (callback != null) {
						callback.connectionLost();
					}
				} 
			};
			listenerThread.start();
		} catch (IOException ioe) {
			Log.e(TAG, ioe.getMessage(), ioe);
		}
	}

	/**
	 * Update the world with the current game data from the host.
	 * @param world world to update
	 * @return true if host data was available
	 */
	public boolean updateWorld(LightRacerWorld world) {
		boolean ret = false;
		synchronized (netMutex) {
			// With no new host data, the client advances its own clock using the last measured
			// offset from host time.
			if (nodArray == null) {
				if (world.curTickMs != 0) {
					world.lastTickMs = world.curTickMs;
					world.curTickMs = System.currentTimeMillis() - hostTimeDiff;
					world.tickDelta = world.curTickMs - world.lastTickMs;
				}
			} else {
				try {
					world.update(nodArray);
				} catch (Throwable t) {
					Log.e(TAG, t.getMessage(), t);
					Log.d(TAG, "inputBuffer = " + in.toString());
					close();
				}
				// Records the offset between local time and host time, for the tick estimate
				// applied when no packet is pending.
				hostTimeDiff = (int) (System.currentTimeMillis() - world.curTickMs);
				nodArray = null;
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * This just sends a byte of 0 to let the host know that the client
	 * is still connected.
	 */
	private void sendHeartBeat() {
		ByteBuffer outputBuffer = out;
		if (channel != null && channel.isConnected()) {
			outputBuffer.clear();
			outputBuffer.put((byte)0);
			outputBuffer.flip();
			try {
				channel.write(outputBuffer);
			} catch (IOException ioe) {
				Log.e(TAG, ioe.getMessage(), ioe);
			}
		}
	}

	/**
	 * Send a direction message to the host
	 * @param direction direction to send
	 */
	public void sendNextDirection(int direction) {
		ByteBuffer outputBuffer = out;
		if (channel != null && channel.isConnected()) {
			outputBuffer.clear();
			outputBuffer.put((byte)direction);
			outputBuffer.flip();
			try {
				Log.d(TAG, "Sending direction " + direction);
				channel.write(outputBuffer);
			} catch (IOException ioe) {
				Log.e(TAG, ioe.getMessage(), ioe);
			}
		}
	}

	/**
	 * Forces fresh NetworkObjectData allocation on the next packets.
	 */
	public void clearCache() {
		if (netObjectCache != null)
			netObjectCache.clear();
	}
	
	/**
	 * Close any open connections and stop the listener thread
	 */
	public void close() {
		Log.d(TAG, "Closing client connection...");
		if (channel != null) {
			try {channel.close();} catch(IOException ioe) {Log.e(TAG, ioe.getMessage(), ioe);}
		}
		channel = null;
		in = null;
		out = null;
		listenerThread = null;
		Log.d(TAG, "Client connection closed");
	}

	public void release() {
		close();
		hostIp = null;
		callback = null;
		netMutex = null;
		netObjects = null;
		if (netObjectCache != null)
			netObjectCache.clear();
		netObjectCache = null;
		hostAddress = null;
		in = null;
		out = null;
	}

}

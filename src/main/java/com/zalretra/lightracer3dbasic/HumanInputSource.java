/*
 * Holds the next turn chosen by a local player for the game to read, and forwards each new choice
 * to a network client when one is attached. reset clears any pending turn, and release drops the
 * player and client references.
 */
package com.zalretra.lightracer3dbasic;

import com.zalretra.lightracer3dbasic.multiplayer.RealtimeNetworkClient;

public class HumanInputSource implements PlayerInputSource
{
	private int nextDirection;
	public Player playerAttached;
	private RealtimeNetworkClient netClient;
	
	public HumanInputSource()
	{
		reset();
	}
	
	public HumanInputSource(RealtimeNetworkClient netClient)
	{
		this.netClient = netClient;
		reset();
	}
	
	public void setRealtimeNetworkClient(RealtimeNetworkClient netClient)
	{
		this.netClient = netClient;
	}
	
	@Override
	public int getNextDirection() {
		return nextDirection;
	}

	public void setNextDirection(int direction)
	{
		nextDirection = direction;
		// Without a client the direction is kept only locally; with one, every change is also sent
		// over the network.
		if (netClient != null)
		{
			netClient.sendNextDirection(direction);
		}
	}
	
	@Override
	public void reset() {
		// no direction pending
		nextDirection = LightRacerConstants.NO_DIRECTION;
	}

	@Override
	public void setPlayerAttached(Player player) {
		playerAttached = player;
	}

	public void release()
	{
		playerAttached = null;
		netClient = null;
	}
}

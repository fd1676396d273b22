/*
 * Events a host reports when all clients join or one drops.
 */
package com.zalretra.lightracer3dbasic.multiplayer;

public interface RTHostCallback {
	public void allClientsConnected();
	public void connectionLost(int clientNum);
}

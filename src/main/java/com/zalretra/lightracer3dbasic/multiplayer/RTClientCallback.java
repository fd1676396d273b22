/*
 * Events a client reports when its link to the host opens or drops.
 */
package com.zalretra.lightracer3dbasic.multiplayer;

public interface RTClientCallback {
	public void connected();
	public void connectionLost();
}

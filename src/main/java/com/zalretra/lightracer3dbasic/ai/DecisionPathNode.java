/*
 * Pairs a candidate turn direction with an open flag.
 */
package com.zalretra.lightracer3dbasic.ai;

public class DecisionPathNode {
	public boolean open;
	public int direction;
}

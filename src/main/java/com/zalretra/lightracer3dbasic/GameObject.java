package com.zalretra.lightracer3dbasic;

import android.graphics.Canvas;

import com.zalretra.lightracer3dbasic.multiplayer.NetworkObjectData;

/**
 * @brief an object that exists in the game
 * 
 *
 */
public abstract class GameObject {

	/**
	 * id for the next GameObject to be created
	 */
	public static int nextId;

	/**
	 * whether or not the object has been initialized
	 */
	public boolean isInitialized;

	/**
	 * whether or not the object is alive
	 */
	public boolean isAlive;

	/**
	 * the X coordinate of the object in pixels
	 */
	public short x;

	/**
	 * the y coordinate of the object in pixels
	 */
	public short y;

	/**
	 * the id of the GameObject
	 */
	public int id;

	/**
	 * draws the object to a Canvas.
	 * 
	 * @param canvas the Canvas to draw on
	 */
	public abstract void draw(Canvas canvas);

	/**
	 * updates the object's current state
	 * 
	 * @param world represents the world the object is in
	 */
	public abstract void update(LightRacerWorld world);

	/**
	 * updates the object using data from the network
	 * 
	 * @param objectData the object data received over the network
	 */
	public abstract void update(NetworkObjectData objectData);

	/**
	 * gathers data about the object that can be sent over the network to other clients.
	 * 
	 * @return the object data representing the object that can be sent over the network
	 */
	public abstract NetworkObjectData getNetworkObjectData();

	/**
	 * checks whether a move from (lastX, lastY) to (curX, curY) collides with the object
	 * 
	 * @param lastX the X coordinate before the move
	 * @param lastY the Y coordinate before the move
	 * @param curX the X coordinate after the move
	 * @param curY the Y coordinate after the move
	 * 
	 * @return returns true if the move collides with the GameObject, false otherwise
	 */
	public abstract boolean checkCollision(int lastX, int lastY, int curX, int curY);

	/**
	 * checks if the given rectangle is in collision with the object
	 * 
	 * @param left the left coordinate of the rectangle
	 * @param top the top coordinate of the rectangle
	 * @param right the right coordinate of the rectangle
	 * @param bottom the bottom coordinate of the rectangle
	 * 
	 * @return true if the object is in collision with the given rectangle
	 */
	public abstract boolean checkRectCollision(int left, int top, int right, int bottom);

	/**
	 * plays the object's sound(s) if it has any
	 */
	public abstract void restartSound();

	/**
	 * releases the object's resources
	 */
	public abstract void release();
}

/*
 * Base for map features such as power lines, power boxes, laser sweeps and portals. On top of
 * GameObject it adds numeric type codes, collision bounds, and an initialize step that receives
 * the shared resources and the world. LaserSweep, for one, passes its code to NetworkObjectData.
 */
package com.zalretra.lightracer3dbasic.maps;

import android.graphics.Rect;

import com.zalretra.lightracer3dbasic.GameObject;
import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.LightRacerWorld;

public abstract class MapObject extends GameObject {
	public static final byte TYPE_POWER_LINE = 1;
	public static final byte TYPE_POWER_BOX = 2;
	public static final byte TYPE_LASER_SWEEP = 3;
	public static final byte TYPE_PORTAL = 4;
	public abstract void initialize(GameResources gameResources, LightRacerWorld world);
	public abstract Rect[] getBounds();
	public abstract byte getType();
}

/*
 * Holds one light trail as a list of grid coordinates and turns it into wall geometry in 16.16
 * fixed point. update is meant to run each tick: once remove is called it counts down a delay,
 * then advances a 0 to 100 removal amount by PATH_REMOVAL_RATE times tickDelta, and at 100 marks
 * the path inactive. updateGeometry rebuilds direct native-order vertex, color and index buffers
 * only while needsGeometryUpdate is set, so code that changes path must set that flag again.
 * release drops the buffers and the path.
 */
package com.zalretra.lightracer3dbasic;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class TrailSegment
{
    @SuppressWarnings("unused")
    private static final String TAG = "TrailSegment";
    /**
     * Shared counter read by the first constructor; being a short, it wraps to negative values
     * after 32767.
     */
    public static short nextId = 0;
    
    public short id;
    
    public boolean visited;
    public boolean isPathActive = true;
    
    /**
     * Removal progress in percent, from 0 to 100; reset to 0 when removal finishes.
     */
    public byte pathRemovalAmount = 0;
    public short pathRemovalTimeLeft = 0;
    /**
     * Leftover removal in thousandths of a percent, kept between ticks; it can be negative after
     * rounding up.
     */
    private short pathRemovalCarryOver;
    public boolean remove = false;
    public boolean playRemovalSound = false;
    
    public boolean needsGeometryUpdate = true;
    public IntBuffer geoVertexBuffer;
    public ShortBuffer geoIndexBuffer;
    public IntBuffer geoColorBuffer;
    
    public ArrayList<Coordinate> path = new ArrayList<Coordinate>(100);

    /**
     * Starts the path at the given point and takes the next id; resources is not used here.
     */
    public TrailSegment(GameResources resources, int startX, int startY)
    {
        //
        // Add the initial coordinate.
        //

        path.add(new Coordinate(startX, startY));

        id = nextId++;
    }
    
    /**
     * Takes an explicit id, leaving path empty and nextId unchanged.
     */
    public TrailSegment(GameResources resources, short id)
    {
        this.id = id;
    }

    public void update(LightRacerWorld world)
    {
        if (remove)
        {
            // Delay before removal starts, counted down in tickDelta units.
            if (pathRemovalTimeLeft > 0)
                pathRemovalTimeLeft -= world.tickDelta;
            
            if (pathRemovalTimeLeft <= 0)
            {
                // The sound flag is raised on every tick where the amount is still 0, which
                // includes the first tick of removal.
                if (pathRemovalAmount == 0)
                    playRemovalSound = true;
                
                // Rate times tickDelta plus carry is in thousandths of a percent: for 2700, 2 goes
                // to the amount and 700 is left; since 700 > 500 the amount gets one more (3) and
                // the carry becomes -300, taken back next tick.
                int removalAmount = (int)((LightRacerConstants.PATH_REMOVAL_RATE * world.tickDelta));
                removalAmount += pathRemovalCarryOver;
                
                pathRemovalAmount += removalAmount / 1000;
                
                // The previous tick's carry-over is added above, so no fraction is lost.
                pathRemovalCarryOver = (short)(removalAmount % 1000);
                
                if (pathRemovalCarryOver > 500)
                {
                    pathRemovalCarryOver -= 1000;
                    
                    pathRemovalAmount++;
                }
                
                // Clamp so a large tick cannot overshoot 100.
                if (pathRemovalAmount > 100)
                    pathRemovalAmount = 100;
                
                // Finishing clears the removal state and deactivates the path, so later update
                // calls do nothing.
                if (pathRemovalAmount == 100)
                {
                    pathRemovalAmount = 0;
                    pathRemovalCarryOver = 0;
                    isPathActive = false;
                    remove = false;
                }
            }
        }
    }
    
    /**
     * timeBeforeRemoval is cast to short, so values above 32767 wrap.
     */
    public void remove(int timeBeforeRemoval)
    {
        remove = true;
        
        pathRemovalTimeLeft = (short)timeBeforeRemoval;
    }
    
    public void updateGeometry(int playerColorTop[], int playerColorBottom[])
    {
        if (needsGeometryUpdate)
        {
            ArrayList<Coordinate> path = this.path;
            
            int pathLength = path.size();
            
            geoVertexBuffer = null;
            geoIndexBuffer = null;
            geoColorBuffer = null;

            // Each point gives a bottom vertex at z 0 and a top vertex at z 12, so two
            // neighbouring points span one vertical wall quad.
            ByteBuffer vbb = ByteBuffer.allocateDirect(pathLength * 6 * 4); // 2 verts per path, 3 coords per vertex, 4 bytes per coord
            vbb.order(ByteOrder.nativeOrder());
            geoVertexBuffer = vbb.asIntBuffer();
            
            // 12 shorts for each gap between points, e.g. 3 points give 2 gaps, 24 indices, 48
            // bytes.
            vbb = ByteBuffer.allocateDirect((pathLength - 1) * (4 * 3) * 2); // 4 triangles per path, 3 indices per triangle, 2 bytes per index
            vbb.order(ByteOrder.nativeOrder());
            geoIndexBuffer = vbb.asShortBuffer();
            
            // Two colors per point, bottom then top, matching the vertex order; sized for four
            // ints per color array.
            vbb = ByteBuffer.allocateDirect(pathLength * 8 * 4); // 2 colors per path, 4 components per color, 4 bytes per component
            vbb.order(ByteOrder.nativeOrder());
            geoColorBuffer = vbb.asIntBuffer();

            IntBuffer vertexBuffer = geoVertexBuffer;
            IntBuffer colorBuffer = geoColorBuffer;
            ShortBuffer indexBuffer = geoIndexBuffer;

            // With a single point the buffers are allocated but left empty.
            if (pathLength > 1)
            {
                for (int x = 0; x < pathLength; x++)
                {
                    Coordinate c = path.get(x);
                    
                    vertexBuffer.put(c.x << 16);
                    // y is stored negated in the vertex data.
                    vertexBuffer.put(-(c.y << 16));
                    vertexBuffer.put(0);
                    vertexBuffer.put(c.x << 16);
                    vertexBuffer.put(-(c.y << 16));
                    vertexBuffer.put(786432); // 12 << 16
                    
                    colorBuffer.put(playerColorBottom);
                    colorBuffer.put(playerColorTop);
                    
                    if (x > 0)
                    {
                        short i0, i1, i2, i3;
                        
                        // Point x-1 owns vertices 2(x-1) (bottom) and 2(x-1)+1 (top), point x the
                        // next two; for x = 3, i0 to i3 are 4, 5, 6, 7.
                        i0 = (short)((x - 1) * 2);
                        
                        i1 = (short)(i0+1);
                        i2 = (short)(i0+2);
                        i3 = (short)(i0+3);
                        
                        //
                        // The wall quad as two triangles, emitted with both
                        // windings so it is visible from either side.
                        //
                        
                        short[] indices = new short[12] ;
                        
                        indices[0] = i2;
                        indices[1] = i3;
                        indices[2] = i1;
                        
                        indices[3] = i2;
                        indices[4] = i1;
                        indices[5] = i0;
                        
                        indices[6] = i0;
                        indices[7] = i1;
                        indices[8] = i2;
                        
                        indices[9] = i1;
                        indices[10] = i3;
                        indices[11] = i2;
                        
                        indexBuffer.put(indices);
                    }
                }
            }

            ((Buffer) vertexBuffer).position(0);
            ((Buffer) colorBuffer).position(0);
            ((Buffer) indexBuffer).position(0);
            // Positions go back to 0 so readers start at the first element; clearing the flag
            // stops later calls from reallocating until it is set again.
            needsGeometryUpdate = false;
        }
    }
    
    /**
     * After this path is null, so updateGeometry must not run again with the flag set.
     */
    public void release()
    {
        geoVertexBuffer = null;
        geoIndexBuffer = null;
        geoColorBuffer = null;
        path.clear();
        path = null;
    }
}

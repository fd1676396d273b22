/*
 * Draws pickup items as one shared 3D mesh that spins about the Z axis, textured according to the
 * item's class. update advances a single rotation angle, shared by all items, from the elapsed
 * frame time, and draw applies it after a per-item translation. reInit reloads the mesh buffers
 * and the three item textures, and the constructor calls it after importing the mesh.
 */
package com.zalretra.lightracer3dbasic.renderers;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalretra.lightracer3dbasic.R;
import com.zalretra.lightracer3dbasic.items.InvincibilityItem;
import com.zalretra.lightracer3dbasic.items.LightRacerItem;
import com.zalretra.lightracer3dbasic.items.SpeedBoostItem;
import com.zalretra.lightracer3dbasic.items.TrailDropItem;
import com.zalretra.xyzutils.ModelData3D;
import com.zalretra.xyzutils.ModelDataBuffer;
import com.zalretra.xyzutils.S3DImporter;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for LightRacer3D item objects
 */
public class ItemRenderer extends BaseRenderer
{
    private static final String TAG = "ItemRenderer";


    /**
     * Degrees of spin per 1000 units of rfDelta, which is one second when rfDelta is in
     * milliseconds; update divides by 1000.
     */
    public static final int ITEM_ROTATE_RATE = 180;

    private int arrowsTextureId;
    private int boltTextureId;
    private int orbTextureId;

    /**
     * Remainder of rate × time below one degree, carried to the next update so short frames still
     * add up.
     */
    private int zRotCarryOver;
    private int itemZRotation;

    private ModelDataBuffer modelDataBuffer;

    public ItemRenderer(Context context, GL10 gl)
            throws Exception
    {
        super(context);

        ModelData3D itemModel = S3DImporter.importS3D(context.getResources().openRawResource(R.raw.item)).get("Item");

        modelDataBuffer = new ModelDataBuffer(itemModel, gl);

        reInit(gl, 0, 0);
    }


    /**
     * Draws an item
     *
     * @param gl GL10
     * @param item LightRacerItem
     */
    public void draw(GL10 gl, LightRacerItem item)
    {
        // Stays -1 when the item is none of the three known types.
        int texture = -1;

        if(item instanceof SpeedBoostItem)
        {
            texture = arrowsTextureId;
        }
        else if(item instanceof InvincibilityItem)
        {
            texture = boltTextureId;
        }
        else if(item instanceof TrailDropItem)
        {
            texture = orbTextureId;
        }

        gl.glPushMatrix();

        // Whole-unit positions shifted to 16.16; y is negated before the shift.
        gl.glTranslatex(item.x << 16, -item.y << 16, 0);

        gl.glRotatex(itemZRotation << 16, 0, 0, 1 << 16);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

        gl.glFrontFace(GL10.GL_CCW);

        modelDataBuffer.draw(gl);

        gl.glPopMatrix();
    }

    /**
     * Updates item animation
     *
     * @param rfDelta long time since last frame
     */
    public void update(long rfDelta)
    {
        long rm = rfDelta * ITEM_ROTATE_RATE + zRotCarryOver;

        // Example: rfDelta 16 gives rm 2880, which is 2 degrees with carry 880; the next 16 ms
        // gives 3760, which is 3 degrees with carry 760.
        int rot = (int) rm / 1000;

        zRotCarryOver = (int) (rm % 1000);

        itemZRotation += rot;
        // Keeps the angle within 0 to 359 for non-negative deltas.
        itemZRotation %= 360;
    }

    @Override
    public void reInit(GL10 gl, int width, int height)
    {
        // width and height are unused here; the constructor passes 0, 0.
        modelDataBuffer.reInit(gl);

        int[] textureIdArray = new int[3];

        gl.glGenTextures(3, textureIdArray, 0);

        arrowsTextureId = textureIdArray[0];
        boltTextureId = textureIdArray[1];
        orbTextureId = textureIdArray[2];

        loadTexture(gl, arrowsTextureId, R.drawable.item_arrows_tex, Bitmap.Config.RGB_565, true);
        loadTexture(gl, boltTextureId, R.drawable.item_bolt_tex, Bitmap.Config.RGB_565, true);
        loadTexture(gl, orbTextureId, R.drawable.item_orb_tex, Bitmap.Config.RGB_565, true);
    }


    /**
     * Releases renderer resources.
     */
    @Override
    public void release()
    {
        if(modelDataBuffer != null) modelDataBuffer.release();
        modelDataBuffer = null;
    }
}

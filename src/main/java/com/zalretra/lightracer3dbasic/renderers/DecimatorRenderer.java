/*
 * Draws the Decimator when it is alive. The constructor imports a model from a raw S3D resource,
 * takes its "Decimator" entry into a ModelDataBuffer and then calls reInit. reInit refreshes that
 * buffer's GL state and loads the mipmapped RGB_565 texture under a newly generated id. draw
 * places and turns the model each frame, and release frees the buffer.
 */
package com.zalretra.lightracer3dbasic.renderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.zalretra.lightracer3dbasic.Decimator;
import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.R;
import com.zalretra.xyzutils.ModelData3D;
import com.zalretra.xyzutils.ModelDataBuffer;
import com.zalretra.xyzutils.S3DImporter;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the Decimator vehicle/enemy
 */
public class DecimatorRenderer extends BaseRenderer {
    private static final String TAG="Decimator";

    private ModelDataBuffer modelDataBuffer = null;
    private int textureId;
    private GameResources gameResources;

    /**
     * Constructor
     */
    public DecimatorRenderer(Context context, GameResources gameResources, GL10 gl) throws Exception {
        super(context);
        this.gameResources=gameResources;

        // The timing serves only the debug log below.
        long currentTimeMillis = System.currentTimeMillis();
        HashMap<String, ModelData3D> map = S3DImporter.importS3D(context.getResources().openRawResource(R.raw.decimator));
        Log.d(TAG, "Decimator S3D loaded in "+(System.currentTimeMillis()-currentTimeMillis)+"ms");
        ModelData3D data = map.get("Decimator");

        modelDataBuffer = new ModelDataBuffer(data, gl);
        reInit(gl, 0, 0);
    }


    /**
     * Draw a Decimator
     * @param gl
     * @param decimator
     */
    public void draw(GL10 gl, Decimator decimator) {
        if (decimator.isAlive) {
            gl.glPushMatrix();
            // Position is shifted into 16.16 fixed point with y negated, matching the explosion
            // renderer.
            gl.glTranslatex(decimator.x << 16, -(decimator.y << 16), decimator.z << 16);
            // A heading of 90 degrees gives no rotation, and a heading of 0 gives a 90-degree turn
            // about z.
            gl.glRotatef(-decimator.directionDegrees+90, 0, 0, 1);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            // Front-face winding is GL state shared with other renderers, such as the explosion
            // quad's clockwise setting, so it is set again before each draw.
            gl.glFrontFace(GL10.GL_CCW);
            modelDataBuffer.draw(gl);
            gl.glPopMatrix();
        }
    }

    @Override
    public void reInit(GL10 gl, int width, int height) {
        modelDataBuffer.reInit(gl);
        // Each call generates a new texture id and loads the bitmap into it, replacing the
        // textureId that draw binds.
        int []tex = new int[1];
        gl.glGenTextures(1, tex, 0);
        textureId=tex[0];
        loadTexture(gl, textureId, R.drawable.decimator_tex, Bitmap.Config.RGB_565, true);
    }

    @Override
    public void release() {
        // The null check lets release run twice without failing.
        if (modelDataBuffer!=null) {
            modelDataBuffer.release();
        }
        modelDataBuffer = null;
        gameResources=null;
    }
}

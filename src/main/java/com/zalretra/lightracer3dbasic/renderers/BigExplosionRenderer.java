/*
 * Draws animated explosion sprites. The constructor builds one fixed-point quad, its two-triangle
 * index list and sixteen texture-coordinate sets, one for each cell of a 4x4 frame sheet. draw
 * then walks a BigExplosion's slots and passes each active one to drawExplosion, which uses that
 * slot's frame coordinates and the explosion texture id held by GameResources. Every piece of
 * geometry lives in client-side buffers built once, so reInit has nothing to rebuild.
 */
package com.zalretra.lightracer3dbasic.renderers;

import android.content.Context;

import com.zalretra.lightracer3dbasic.CameraMan;
import com.zalretra.lightracer3dbasic.Coordinate;
import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.maps.BigExplosion;
import com.zalretra.xyzutils.FPMath;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for "big" explosions
 */
public class BigExplosionRenderer extends BaseRenderer {

    /**
     * The halves below use integer division, so the quad's corners sit at ±58 in x and ±78 in y.
     */
    private static final int EXPLOSION_WIDTH = 116;
    private static final int EXPLOSION_HEIGHT = 156;

    private IntBuffer explosionVertexBuffer = null;
    private ByteBuffer explosionIndexBuffer = null;
    private IntBuffer[] explosionTexBuffer = null;
    private GameResources gameResources;

    /**
     * Constructor
     * @param context
     * @param gl
     */
    public BigExplosionRenderer(Context context, GameResources gameResources, GL10 gl) {
        super(context);

        this.gameResources = gameResources;

        // Corners are in the fixed-point form that drawExplosion hands to GL as GL_FIXED, listed
        // bottom-left, top-left, top-right, bottom-right, all at z 5.
        explosionVertexBuffer = createDirectIntBuffer(new int[] { 
                -FPMath.toFP(EXPLOSION_WIDTH/2), -FPMath.toFP(EXPLOSION_HEIGHT/2), FPMath.toFP(5),
                -FPMath.toFP(EXPLOSION_WIDTH/2), FPMath.toFP(EXPLOSION_HEIGHT/2), FPMath.toFP(5),
                FPMath.toFP(EXPLOSION_WIDTH/2), FPMath.toFP(EXPLOSION_HEIGHT/2), FPMath.toFP(5),
                FPMath.toFP(EXPLOSION_WIDTH/2), -FPMath.toFP(EXPLOSION_HEIGHT/2), FPMath.toFP(5)
        }	
        );

        explosionIndexBuffer = createDirectByteBuffer(new byte[] {0, 1, 2, 0, 2, 3});

        // one texture coordinate set per frame of the 4x4 explosion sheet
        explosionTexBuffer = new IntBuffer[4*4];
        // Frame index is v*4+u. For example, frame 6 gives u=2 and v=1, so s spans 0.5 to 0.75 and
        // t spans 0.25 to 0.5, with the smaller t on the two +y corners.
        for (int v=0; v<4; v++) {
            for (int u=0; u<4; u++) {
                explosionTexBuffer[v*4 + u] = createDirectIntBuffer(new int[] {
                        FPMath.toFP(u*0.25f), FPMath.toFP(v*0.25f + 0.25f),
                        FPMath.toFP(u*0.25f), FPMath.toFP(v*0.25f),
                        FPMath.toFP(u*0.25f + 0.25f), FPMath.toFP(v*0.25f),
                        FPMath.toFP(u*0.25f + 0.25f), FPMath.toFP(v*0.25f + 0.25f)
                }
                );
                explosionTexBuffer[v*4 + u].position(0);
            }

        }


    }


    /**
     * Draw a big explosion
     * @param gl
     * @param bigExplosion
     * @param cameraMan
     */
    public void draw(GL10 gl, BigExplosion bigExplosion, CameraMan cameraMan) {
        int cameraRotation = cameraMan.cameraZRotation;
        int cameraTilt = cameraMan.getTilt();
        int mExplosions = bigExplosion.count;
        Coordinate[] locs = bigExplosion.locations;
        byte[] frames = bigExplosion.curFrames;

        gl.glEnable(GL10.GL_BLEND);

        // Only the first count slots are read. A frame of -1 or below marks an idle slot and is
        // skipped.
        for (int i = 0; i < mExplosions; i++) {
            if (frames[i] > -1) {
                Coordinate coord = locs[i];
                // Map coordinates are shifted into 16.16 fixed point and y is negated. frames[i]
                // must lie in 0 to 15 to index explosionTexBuffer.
                drawExplosion(gl, coord.x << 16, -coord.y << 16, frames[i], cameraRotation, cameraTilt);
            }
        }

        gl.glDisable(GL10.GL_BLEND);
    }


    /**
     * Draw the explosion
     */
    private void drawExplosion(GL10 gl, int x, int y, int frame, int cameraRotation, int cameraTilt) {
        gl.glPushMatrix();
        gl.glTranslatex(x, y, 0);
        // Undoing the camera's z rotation and then applying its tilt about x turns the quad toward
        // the camera. Angles are fixed-point degrees, and 65536 is a unit axis component.
        gl.glRotatex(-cameraRotation << 16, 0, 0, 65536);
        gl.glRotatex(cameraTilt << 16, 65536, 0, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, gameResources.explosionTextureId);
        // Clockwise is the winding of 0,1,2 and 0,2,3 over the corners as seen from +z, so this
        // marks the quad's visible side as front.
        gl.glFrontFace(GL10.GL_CW);
        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, explosionTexBuffer[frame]);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, explosionVertexBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, explosionIndexBuffer);
        gl.glPopMatrix();
    }


    @Override
    public void reInit(GL10 gl, int width, int height) {
    }


    @Override
    public void release() {
        // After release, draw fails on these null references, so a new renderer must be built
        // before drawing again.
        explosionVertexBuffer = null;
        explosionIndexBuffer = null;
        explosionTexBuffer = null;
        gameResources = null;
    }
}

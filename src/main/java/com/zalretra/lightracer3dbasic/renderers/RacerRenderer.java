/*
 * Draws one player's racer model, emitter glow, trail walls and explosion with OpenGL ES 1.0
 * fixed-point vertex arrays. The constructor loads the racer and emitter-glow meshes and prebuilds
 * direct buffers for the growing trail piece and a 16-frame explosion quad. It then calls reInit,
 * which prepares the model buffer and creates every texture. Each frame, draw renders the trails
 * and then the racer, while drawAlpha renders the explosion in a separate pass. Grid positions
 * become 16.16 fixed point by shifting left 16, and world y is negated on the way into GL space.
 */
package com.zalretra.lightracer3dbasic.renderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.zalretra.lightracer3dbasic.CameraMan;
import com.zalretra.lightracer3dbasic.Coordinate;
import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.Player;
import com.zalretra.lightracer3dbasic.R;
import com.zalretra.lightracer3dbasic.TrailSegment;
import com.zalretra.xyzutils.BufferUtil;
import com.zalretra.xyzutils.FPMath;
import com.zalretra.xyzutils.ModelData3D;
import com.zalretra.xyzutils.ModelDataBuffer;
import com.zalretra.xyzutils.S3DImporter;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Point3f;

/**
 * Handles drawing the racer. There are actually four textures used, one for
 * each of the three possible players, and one default racer texture used while
 * blinking on a respawn.
 */
public class RacerRenderer extends BaseRenderer {
	/**
	 * Grid distance kept between the player and the far end of the current trail piece;
	 * updateCurTrailGeometry draws nothing until the player is at least this far from the last
	 * path coordinate.
	 */
	private static final int BACK_TRAIL_OFFSET = 15;
	
	/**
	 * Quad size in world units; the vertex buffer multiplies each by 32768 (0.5 in fixed point),
	 * so the quad spans plus and minus 58 by plus and minus 78 units around the player.
	 */
	private static final int EXPLOSION_WIDTH = 116;
	private static final int EXPLOSION_HEIGHT = 156;
	
	private static final String TAG = "Racer";
	
	private ModelDataBuffer racerDataBuffer;
	private int[] racerTextureIds;
	private int[] emitterGlowTextureIds;
	/**
	 * Scratch point that draw and drawExplosion overwrite with the player's GL-space position.
	 */
	private Point3f racerPos;
	
	private GameResources gameResources;
	
	// Coordinate buffers and colors for the current segment of a player's trail
	private IntBuffer curTrailVertexBuffer;
	private ByteBuffer curTrailIndexBuffer;
	/**
	 * One color buffer per player number 1 to 3, indexed by number minus one.
	 */
	private IntBuffer[] curTrailColorBuffer;
	
	// Emitter glow geometry
	private IntBuffer emitterGlowVertexBuffer;
	private ShortBuffer emitterGlowIndexBuffer;
	private IntBuffer emitterGlowTexBuffer;
	private IntBuffer emitterGlowNormalBuffer;
	/**
	 * Passed to glDrawElements as the index count for the glow mesh.
	 */
	private int emitterGlowVertCount;
	
	// The explosion is a single quad; the texture holds 16 frames (4x4),
	// each with its own set of texture coordinates
	private IntBuffer explosionVertexBuffer;
	private IntBuffer[] explosionTexBuffer;
	private ByteBuffer explosionIndexBuffer;
	
	/**
	 * RGBA colors in 16.16 fixed point with alpha 65536, meaning 1.0. Each bottom array has lower
	 * RGB values than its top array, so trail walls are darker at their base.
	 */
	private static final int[] r1ColorTop = new int[] {
		0, 20480, 65280, 65536
	};
	private static final int[] r1ColorBottom = new int[] {
		0, 10240, 38400, 65536
	};
	private static final int[] r2ColorTop = new int[] {
		65280, 65280, 0, 65536
	};
	private static final int[] r2ColorBottom = new int[] {
		49920, 39680, 0, 65536
	};
	private static final int[] r3ColorTop = new int[] {
		65280, 20480, 0, 65536
	};
	private static final int[] r3ColorBottom = new int[] {
		38400, 10240, 0, 65536
	};
	
	// Half the width of a trail segment
	private static final int CUR_TRAIL_HALF_WIDTH = FPMath.toFP(0.25f);
	
	/**
	 * Order matters here: racerDataBuffer must exist before reInit runs, because reInit calls its
	 * reInit.
	 */
	public RacerRenderer(Context ctx, GameResources gameResources, GL10 gl) throws Exception {
		super(ctx);
		
		this.gameResources = gameResources;
		
		// Times only the S3D import for the debug log below.
		long startMsec = System.currentTimeMillis();
		
		// Pull apart the vertex data in S3D file
		// The default racer is loaded from file
		HashMap<String,ModelData3D> modelMap = S3DImporter.importS3D(ctx.getResources().openRawResource(R.raw.racer12));
		
		long endMsec = System.currentTimeMillis();
		Log.d(TAG, "Racer S3D loaded in " + (endMsec-startMsec) + "ms");
		
		// racer model
		ModelData3D racerModel = modelMap.get("Racer");
		
		// emitter glow model
		ModelData3D emitterGlowModel = modelMap.get("EmitterGlow");
		
		// The racer mesh is drawn through ModelDataBuffer, while the glow mesh is kept in plain
		// direct buffers and drawn with explicit pointers in drawRacer.
		racerDataBuffer = new ModelDataBuffer(racerModel, gl);
		
		emitterGlowVertexBuffer = BufferUtil.createDirectIntBuffer(emitterGlowModel.vertices);
		emitterGlowIndexBuffer = BufferUtil.createDirectShortBuffer(emitterGlowModel.indices);
		emitterGlowTexBuffer = BufferUtil.createDirectIntBuffer(emitterGlowModel.tex);
		emitterGlowNormalBuffer = BufferUtil.createDirectIntBuffer(emitterGlowModel.normals);
		
		emitterGlowVertCount = emitterGlowModel.vertexCount;
		
		// 8 vertices of 3 fixed-point coordinates for the current trail piece, filled each frame
		// by updateCurTrailGeometry.
		curTrailVertexBuffer = createDirectIntBuffer(24);
		
		// Six triangles over the 8 trail vertices; unset slots keep Java's default 0. The
		// triangles are (0,1,2) and (0,2,3) for the side built from vertices 0 to 3, (2,1,5) and
		// (2,5,6) for the top edge joining vertices 1, 2, 5 and 6, and (7,6,4) and (6,5,4) for the
		// side built from vertices 4 to 7.
		byte[] indices = new byte[18];
		indices[1] = 1;
		indices[2] = 2;
		
		indices[4] = 2;
		indices[5] = 3;
		indices[6] = 2;
		indices[7] = 1;
		
		indices[8] = 5;
		indices[9] = 2;
		indices[10] = 5;
		indices[11] = 6;
		
		indices[12] = 7;
		indices[13] = 6;
		indices[14] = 4;
		indices[15] = 6;
			
		indices[16] = 5;
		indices[17] = 4;
		
		curTrailIndexBuffer = createDirectByteBuffer(indices);
		
		curTrailColorBuffer = new IntBuffer[3];
		curTrailColorBuffer[0] = createDirectIntBuffer(32);
		curTrailColorBuffer[1] = createDirectIntBuffer(32);
		curTrailColorBuffer[2] = createDirectIntBuffer(32);
		
		// Per-vertex colors follow the vertex order in updateCurTrailGeometry (bottom, top, top,
		// bottom for each side), giving 8 colors of 4 ints, which fills all 32 slots.
		curTrailColorBuffer[0].put(r1ColorBottom)
			.put(r1ColorTop)
			.put(r1ColorTop)
			.put(r1ColorBottom)
			.put(r1ColorBottom)
			.put(r1ColorTop)
			.put(r1ColorTop)
			.put(r1ColorBottom);
		// put advances the position, and GL reads from the current position, so each buffer is
		// rewound after filling.
		curTrailColorBuffer[0].position(0);
		
		curTrailColorBuffer[1].put(r2ColorBottom)
			.put(r2ColorTop)
			.put(r2ColorTop)
			.put(r2ColorBottom)
			.put(r2ColorBottom)
			.put(r2ColorTop)
			.put(r2ColorTop)
			.put(r2ColorBottom);
		curTrailColorBuffer[1].position(0);
		
		curTrailColorBuffer[2].put(r3ColorBottom)
			.put(r3ColorTop)
			.put(r3ColorTop)
			.put(r3ColorBottom)
			.put(r3ColorBottom)
			.put(r3ColorTop)
			.put(r3ColorTop)
			.put(r3ColorBottom);
		curTrailColorBuffer[2].position(0);
		
		// must reInit() textures
		reInit(gl, 0, 0);
		
		// The corners run bottom-left, top-left, top-right, bottom-right at z = 5.0, matching the
		// texture-coordinate order built below.
		explosionVertexBuffer = createDirectIntBuffer(new int[] {
			-EXPLOSION_WIDTH*32768,-EXPLOSION_HEIGHT*32768,5*65536,
			-EXPLOSION_WIDTH*32768, EXPLOSION_HEIGHT*32768,5*65536,
			 EXPLOSION_WIDTH*32768, EXPLOSION_HEIGHT*32768,5*65536,
			 EXPLOSION_WIDTH*32768,-EXPLOSION_HEIGHT*32768,5*65536
		});
		
		indices = new byte[] {
			0,1,2, 0,2,3
		};
		explosionIndexBuffer = createDirectByteBuffer(indices);
		
		// Frame index is y*4+x. For example, frame 6 gives x=2 and y=1, so u runs from 0.5 to 0.75
		// and v from 0.25 to 0.5.
		explosionTexBuffer = new IntBuffer[16];
		for(int y=0;y<4;y++) {
			for(int x=0;x<4;x++) {
				explosionTexBuffer[y*4+x] = createDirectIntBuffer( new int[] {
					FPMath.toFP(0.00f + (x * 0.25f)),FPMath.toFP(0.25f + (y * 0.25f)),
					FPMath.toFP(0.00f + (x * 0.25f)),FPMath.toFP(0.00f + (y * 0.25f)),
					FPMath.toFP(0.25f + (x * 0.25f)),FPMath.toFP(0.00f + (y * 0.25f)),
					FPMath.toFP(0.25f + (x * 0.25f)),FPMath.toFP(0.25f + (y * 0.25f))
				});
				explosionTexBuffer[y*4+x].position(0);
			}
		}
		
		racerPos = new Point3f();
	}
	
	/**
	 * Fills the vertex buffer for the current trail with the two sides of the
	 * piece between a point behind the player and the last path coordinate.
	 * 
	 * @param player
	 * @return false if there is nothing to draw
	 */
	private boolean updateCurTrailGeometry(Player player) {
		// Returns false when there is no current segment. Otherwise the path must hold at least
		// one coordinate, since get(size-1) on an empty list throws IndexOutOfBoundsException.
		TrailSegment curTrail = player.currentTrail;
		if(curTrail == null) {
			return false;
		}
		else {
			ArrayList<Coordinate> pathPoints = curTrail.path;
			Coordinate lastPathCoord = pathPoints.get(pathPoints.size()-1);
			
			int x = player.x;
			int y = player.y;
			int lx = lastPathCoord.x;
			int ly = lastPathCoord.y;
			
			// Uses Manhattan distance. For example, a player at (100,50) with last coordinate
			// (100,80) gives 30, which is at least 15, so the piece is drawn.
			if(Math.abs(x-lx) + Math.abs(y-ly) < BACK_TRAIL_OFFSET) {
				return false;
			}
			else {
				int backTrailX;
				int backTrailY;
				
				int backTrailXWidth = 0;
				int backTrailYWidth = 0;
				
				// Equal x values are treated as vertical travel, and anything else as horizontal
				// travel. The back point sits 15 units behind the player toward the last
				// coordinate. In the example above, y=50 is below ly=80, so backTrailY becomes 65
				// and the half-width applies along x. The sign of the half-width flips with
				// direction, so vertices 0 to 3 stay on the same side relative to travel.
				if(x == lx) {
					backTrailX = x<<16;
					if(y < ly) {
						backTrailY = (y + BACK_TRAIL_OFFSET)<<16;
						backTrailXWidth = CUR_TRAIL_HALF_WIDTH;
					}
					else {
						backTrailY = (y - BACK_TRAIL_OFFSET)<<16;
						backTrailXWidth = -CUR_TRAIL_HALF_WIDTH;
					}
				}
				else {
					backTrailY = y<<16;
					if(x < lx) {
						backTrailX = (x + BACK_TRAIL_OFFSET)<<16;
						backTrailYWidth = CUR_TRAIL_HALF_WIDTH;
					}
					else {
						backTrailX = (x - BACK_TRAIL_OFFSET)<<16;
						backTrailYWidth = -CUR_TRAIL_HALF_WIDTH;
					}
				}
				
				int fromX = lx<<16;
				int fromY = ly<<16;
				
				// Wall height of 12.0 in fixed point.
				int zu = 65536*12;
				
				// Vertices 0 to 3 are one wall side (back bottom, back top, front top, front
				// bottom), offset by minus the half-width. Vertices 4 to 7 repeat that order
				// offset by plus the half-width.
				curTrailVertexBuffer.position(0);
				
				curTrailVertexBuffer.put(backTrailX - backTrailXWidth); 
				curTrailVertexBuffer.put(-backTrailY - backTrailYWidth);
				curTrailVertexBuffer.put(0);
				
				curTrailVertexBuffer.put(backTrailX - backTrailXWidth);
				curTrailVertexBuffer.put(-backTrailY - backTrailYWidth);
				curTrailVertexBuffer.put(zu);
				
				curTrailVertexBuffer.put(fromX - backTrailXWidth);
				curTrailVertexBuffer.put(-fromY - backTrailYWidth);
				curTrailVertexBuffer.put(zu);
				
				curTrailVertexBuffer.put(fromX - backTrailXWidth);
				curTrailVertexBuffer.put(-fromY - backTrailYWidth);
				curTrailVertexBuffer.put(0);
				
				curTrailVertexBuffer.put(backTrailX + backTrailXWidth); 
				curTrailVertexBuffer.put(-backTrailY + backTrailYWidth);
				curTrailVertexBuffer.put(0);
				
				curTrailVertexBuffer.put(backTrailX + backTrailXWidth);
				curTrailVertexBuffer.put(-backTrailY + backTrailYWidth);
				curTrailVertexBuffer.put(zu);
				
				curTrailVertexBuffer.put(fromX + backTrailXWidth);
				curTrailVertexBuffer.put(-fromY + backTrailYWidth);
				curTrailVertexBuffer.put(zu);
				
				curTrailVertexBuffer.put(fromX + backTrailXWidth);
				curTrailVertexBuffer.put(-fromY + backTrailYWidth);
				curTrailVertexBuffer.put(0);
				
				// Rewound so glVertexPointer reads from the first vertex.
				curTrailVertexBuffer.position(0);
				
				return true;
			}
		}
	}

	/**
	 * Trails are drawn before the racer. The racer is skipped when the player is dead or
	 * playerVisible is false, which leaves an active trail still visible.
	 */
	public void draw(GL10 gl, Player p, boolean playerVisible, CameraMan cameraMan, boolean lightsOn) {
		racerPos.set(p.x, -p.y, 0f);
		
		if(p.currentTrail != null && p.currentTrail.isPathActive) {
			drawTrails(gl,p);
		}
		
		if(p.isAlive && playerVisible) {
			drawRacer(gl,p,cameraMan,lightsOn);
		}
	}
	
	/**
	 * Draw the racer and its emitters
	 * 
	 * @param gl
	 * @param player
	 * @param cameraMan
	 * @param hasLights
	 */
	private void drawRacer(GL10 gl, Player player, CameraMan cameraMan, boolean hasLights) {
		// Culls against a box 16 units wide and 16 high centered on the player.
		if(!isInView(cameraMan,player.x-8,-player.y-8,0, player.x+8,-player.y+8,16)) {
			return;
		}
		
		gl.glPushMatrix();
		{			
			// Rotation angles are fixed-point degrees about the z axis.
			gl.glTranslatex(player.x<<16, -(player.y<<16), 0);
			
			// North, or any value without a case, is left unrotated.
			switch(player.curDirection) {
			case LightRacerConstants.SOUTH:
				gl.glRotatex(180*65536, 0, 0, 65536);
				break;
			case LightRacerConstants.EAST:
				gl.glRotatex(270*65536, 0, 0, 65536);
				break;
			case LightRacerConstants.WEST:
				gl.glRotatex(90*65536, 0, 0, 65536);
				break;
			}

			// Assumes player.number is 1 to 3. Slot 3 holds the white texture used while blinking.
			int texId = racerTextureIds[player.number - 1];
			if(player.showBlink) {
				texId = racerTextureIds[3];
			}
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);

			// The racer model winds its faces clockwise; the trail pass sets CCW and the explosion
			// pass CW themselves.
			gl.glFrontFace(GL10.GL_CW);
			
			racerDataBuffer.draw(gl);
			
			// The glow is drawn blended over the racer inside the same pushed matrix, so it shares
			// the racer's position and heading.
			if(hasLights) {
				gl.glEnable(GL10.GL_BLEND);
							
				gl.glBindTexture(GL10.GL_TEXTURE_2D, emitterGlowTextureIds[player.number - 1]);
				
				gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, emitterGlowTexBuffer);
				gl.glNormalPointer(GL10.GL_FIXED, 0, emitterGlowNormalBuffer);
				gl.glVertexPointer(3, GL10.GL_FIXED, 0, emitterGlowVertexBuffer);
	
				gl.glDrawElements(GL10.GL_TRIANGLES, emitterGlowVertCount, GL10.GL_UNSIGNED_SHORT, emitterGlowIndexBuffer);
				
				gl.glDisable(GL10.GL_BLEND);
			}
		}
		gl.glPopMatrix();
	}

	/**
	 * Draws the current trail and all finished trails for a given Player
	 * 
	 * @param gl
	 * @param player
	 */
	private void drawTrails(GL10 gl, Player player) {
		// Computed before any GL state changes, because the result decides whether the current
		// piece is drawn after the finished segments.
		boolean drawCurrentTrail = updateCurTrailGeometry(player);
		
		int[] topColor;
		int[] bottomColor;
		IntBuffer curTrailColor;
		
		// An unknown player number returns before any GL state is touched, so no state needs
		// restoring on that path.
		if(player.number == 1) {
			topColor = r1ColorTop;
			bottomColor = r1ColorBottom;
			curTrailColor = curTrailColorBuffer[0];
		}
		else if(player.number == 2) {
			topColor = r2ColorTop;
			bottomColor = r2ColorBottom;
			curTrailColor = curTrailColorBuffer[1];
		}
		else if(player.number == 3) {
			topColor = r3ColorTop;
			bottomColor = r3ColorBottom;
			curTrailColor = curTrailColorBuffer[2];
		}
		else {
			Log.e(TAG, "Attempting to draw a player with no player number!");
			return;
		}
		
		// Trails use per-vertex colors with no texture. The end of this method turns texturing and
		// the texture-coordinate array back on.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glFrontFace(GL10.GL_CCW);
		
		// Set only inside the loop below, so the current piece must be drawn after the loop to
		// reuse its segment's sink offset.
		int curPathRemovalAmount = 0;
		
		ArrayList<TrailSegment> tsList = player.trails;
		if(tsList != null) {
			int tsCount = tsList.size();
			for(int i=0;i<tsCount;i++) {
				gl.glPushMatrix();
				{
					TrailSegment ts = tsList.get(i);
					if(ts.isPathActive) {
						int pathSize;
						if(ts.pathRemovalAmount > 0) {
							// pathRemovalAmount is a percentage of the 12-unit wall height. For
							// example, 50 gives 6*65536, which lowers the segment by 6 units along
							// z.
							int removeAmount = (int)((ts.pathRemovalAmount/100f) * (12 * 65536));
							
							if(ts == player.currentTrail) {
								curPathRemovalAmount = removeAmount;
							}
							
							gl.glTranslatex(0,0, -removeAmount);
						}
						pathSize = ts.path.size();
						
						if(pathSize > 1) {
							ts.updateGeometry(topColor, bottomColor);
							
							gl.glColorPointer(4, GL10.GL_FIXED, 0, ts.geoColorBuffer);
							gl.glVertexPointer(3, GL10.GL_FIXED, 0, ts.geoVertexBuffer);
					
							// Twelve indices, meaning four triangles, for each span between
							// consecutive path points.
							gl.glDrawElements(GL10.GL_TRIANGLES, (pathSize-1)*12, GL10.GL_UNSIGNED_SHORT, ts.geoIndexBuffer);
						}
					}
				}
				gl.glPopMatrix();
			}
		}
		
		// Uses the same z offset as its segment so the piece sinks together with it.
		if(drawCurrentTrail) {
			gl.glPushMatrix();
			{
				if(curPathRemovalAmount != 0) {
					gl.glTranslatex(0,0, -curPathRemovalAmount);
				}
				
				gl.glColorPointer(4, GL10.GL_FIXED, 0, curTrailColor);
				gl.glVertexPointer(3, GL10.GL_FIXED, 0, curTrailVertexBuffer);
			
				gl.glDrawElements(GL10.GL_TRIANGLES, 18, GL10.GL_UNSIGNED_BYTE, curTrailIndexBuffer);
			}
			gl.glPopMatrix();
		}
	
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
	
	public void drawAlpha(GL10 gl, Player player, CameraMan cameraMan) {
		// A frame number of -1 or below means no frame is drawn yet.
		if(player.isExploding && player.curExplosionFrameNumber > -1) {
			gl.glPushMatrix();
			{
				gl.glTranslatex(player.x<<16, -(player.y<<16), 0);
				// Always draw the explosion at z=5
				drawExplosion(gl,player,cameraMan);
			}
			gl.glPopMatrix();
		}
	}
	
	private void drawExplosion(GL10 gl, Player player, CameraMan cameraMan) {
		gl.glPushMatrix();
		{
			racerPos.set(player.x, -player.y, 0f);
			
			// Undoes the camera's z rotation and tilt so the quad faces the camera.
			gl.glRotatef(-cameraMan.cameraZRotation, 0f, 0f, 1f);
			gl.glRotatef(cameraMan.getTilt(), 1f, 0f, 0f);
			gl.glEnable(GL10.GL_BLEND);
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, gameResources.explosionTextureId);
			
			gl.glFrontFace(GL10.GL_CW);
			
			// Frame numbers above 15 fall outside the 16 prebuilt coordinate sets.
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, explosionTexBuffer[player.curExplosionFrameNumber]);
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, explosionVertexBuffer);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, explosionIndexBuffer);
	
			gl.glDisable(GL10.GL_BLEND);
		}
		gl.glPopMatrix();
	}
	
	@Override
	public void reInit(GL10 gl, int viewWidth, int viewHeight) {
		// Creates new texture names on every call and loads them in this order: index 0 to 2 for
		// player numbers 1 to 3, and index 3 for the blink texture.
		racerDataBuffer.reInit(gl);
		racerTextureIds = new int[4];
		gl.glGenTextures(4, racerTextureIds, 0);
		loadTexture(gl, racerTextureIds[0], R.drawable.racer_tex_blue, Bitmap.Config.RGB_565, true);
		loadTexture(gl, racerTextureIds[1], R.drawable.racer_tex_yellow, Bitmap.Config.RGB_565, true);
		loadTexture(gl, racerTextureIds[2], R.drawable.racer_tex_red, Bitmap.Config.RGB_565, true);
		loadTexture(gl, racerTextureIds[3], R.drawable.racer_tex_white, Bitmap.Config.RGB_565, true);
		
		emitterGlowTextureIds = new int[3];
		gl.glGenTextures(3, emitterGlowTextureIds, 0);
		// Glow textures use ARGB_8888 so their alpha channel is available to the blend in
		// drawRacer, while the racer textures use RGB_565.
		loadTexture(gl, emitterGlowTextureIds[0], R.drawable.emitter_glow_tex_blue, Bitmap.Config.ARGB_8888, true);
		loadTexture(gl, emitterGlowTextureIds[1], R.drawable.emitter_glow_tex_yellow, Bitmap.Config.ARGB_8888, true);
		loadTexture(gl, emitterGlowTextureIds[2], R.drawable.emitter_glow_tex_red, Bitmap.Config.ARGB_8888, true);
	}

	@Override
	public void release() {
		// Guards against release being called when the model buffer is already null.
		if(racerDataBuffer != null) {
			racerDataBuffer.release();
		}

		racerDataBuffer = null;
		racerTextureIds = null;
		// Scratch point
		racerPos = null;
		
		curTrailVertexBuffer = null;
		curTrailIndexBuffer = null;
		
		curTrailColorBuffer = null;
		
		explosionVertexBuffer = null;
		
		explosionIndexBuffer = null;
		
		explosionTexBuffer = null;
		
		gameResources = null;
	}
}

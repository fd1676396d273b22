/*
 * Places the OpenGL camera each frame from the world's perspective, camera mode, zoom and the
 * local player. updatePerspective eases tilt, height and distance toward the targets of
 * world.perspective, and moveCamera turns those values into a z rotation, an x tilt and a position
 * before calling gluLookAt. Both methods turn a per-second rate into whole steps per frame and
 * keep the remainder in a carry-over field for the next frame. All vectors and matrices are
 * allocated once and reused as scratch, so no method may be called after release nulls them.
 */
package com.zalretra.lightracer3dbasic;

import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Plane;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

/**
 * Moves the camera around to different perspectives as per the current
 * state of the world.
 */
public class CameraMan {

	private static final String TAG = "CameraMan";
	/**
	 * The divide by 1000 in the callers treats renderFrameDelta as milliseconds, so a 16 ms frame
	 * moves 180*16/1000 = 2 units with 880 carried over.
	 */
	private static final int CAMERA_PERSPECTIVE_MOVEMENT_RATE = 180; // units per sec
	/**
	 * Degrees per second of steady spin in CAMERA_MODE_ROTATE_Z.
	 */
	private static final int CAMERA_ROTATE_Z_RATE = 90;
	/**
	 * Degrees per second used to turn toward the player's heading in the follow and side-view
	 * modes.
	 */
	private static final int CAMERA_FOLLOW_PLAYER_Z_ROT_RATE = 540;
	
	/**
	 * Fixed overhead view used when there is no player, and also the end point the zoom blends
	 * toward.
	 */
	private static final int DEFAULT_POS_X  = 220;
	private static final int DEFAULT_POS_Y = -220;
	private static final int DEFAULT_POS_Z = 400;
	private static final int DEFAULT_LOOKAT_X = 220;
	private static final int DEFAULT_LOOKAT_Y = -220;
	private static final int DEFAULT_LOOKAT_Z = 0;
	private static final int DEFAULT_UP_X = 0;
	private static final int DEFAULT_UP_Y = 1;
	private static final int DEFAULT_UP_Z = 0;
	/**
	 * Indices into planes.
	 */
	public static final int PLANE_TOP = 0;
	public static final int PLANE_BOTTOM = 1;
	public static final int PLANE_LEFT = 2;
	public static final int PLANE_RIGHT = 3;
	public static final int PLANE_NEAR = 4;
	public static final int PLANE_FAR = 5;
	public Point3f pos = new Point3f();
	public Point3f lookAt = new Point3f();
	public Vector3f upVec = new Vector3f();
	private Vector3f lookVec = new Vector3f();
	private Vector3f rightVec = new Vector3f();
	/**
	 * Scratch column-major matrix rebuilt each frame so the render loop allocates nothing.
	 */
	private float[] zRotMatrix = new float[16];
	
	public Vector3f nearPlane[] = new Vector3f[4];
	public Vector3f farPlane[];
	public Plane[] planes;
	
	private Vector3f fc, nc, tempVec1, tempVec2;
	

	/**
	 * Scratch four-element vectors for mMultMV.
	 */
	private float[] outputVec = new float[4];
	private float[] inputVec = new float[4];
	
	private int cameraTilt;
	private int cameraHeight;
	private int cameraDistance;
	/**
	 * Eased z rotation in degrees; during a wrap-around turn it can briefly leave 0 to 359, such
	 * as 360 or -90.
	 */
	public int cameraZRotation;
	/**
	 * Remainders in thousandths of a unit below one whole step: at 180 per second and 16 ms frames
	 * the carry goes 880, then 760, and the steps go 2, then 3.
	 */
	private int perspectiveCarryOver;
	/**
	 * Shared by all three z-rotation modes, so a remainder left by one mode feeds the next.
	 */
	private int zRotCarryOver;
	private float viewAspectRatio;
	
	/**
	 * View sizes at the near (1) and far (500) distances for a 60 degree vertical field of view,
	 * set by setViewAspectRatio.
	 */
	private float wNear, hNear, wFar, hFar;
	
	public CameraMan() {
		// The arrays are filled up front so later code can set vectors in place instead of
		// allocating them.
		for(int i = 0; i< 4; i++) {
			nearPlane[i] = new Vector3f();
		}
		farPlane = new Vector3f[4];
		for(int i = 0; i< 4; i++) {
			farPlane[i] = new Vector3f();
		}
		planes = new Plane[6];
		for(int i = 0; i < 6; i++) {
			planes[i] = new Plane();
		}
		fc = new Vector3f();
		nc = new Vector3f();
		tempVec1 = new Vector3f();
		tempVec2 = new Vector3f();
		
		// The camera starts from the default perspective, so the first frames move from that
		// setting toward whatever world.perspective is.
		cameraTilt = LightRacerConstants.PERSPECTIVE_TILT[LightRacerConstants.DEFAULT_PERSPECTIVE];
		cameraHeight = LightRacerConstants.PERSPECTIVE_HEIGHT[LightRacerConstants.DEFAULT_PERSPECTIVE];
		cameraDistance = LightRacerConstants.PERSPECTIVE_DISTANCE[LightRacerConstants.DEFAULT_PERSPECTIVE];
	}
	/**
	 * Update the camera's interpolated movement over time toward the current
	 * perspective.
	 */
	public void updatePerspective(LightRacerWorld world, long renderFrameDelta) {
		int perspective = world.perspective;
		
		int targetTilt = LightRacerConstants.PERSPECTIVE_TILT[perspective];
		int targetHeight = LightRacerConstants.PERSPECTIVE_HEIGHT[perspective];	
		int targetDistance = LightRacerConstants.PERSPECTIVE_DISTANCE[perspective];
		// Local copies hold the values from before this frame, so each comparison sees the
		// starting value while the fields take the new one.
		int cameraTilt = this.cameraTilt;
		int cameraHeight = this.cameraHeight;
		int cameraDistance = this.cameraDistance;
		
		// One moveAmount serves all three values, so each reaches its target at a time set by its
		// own gap.
		long targetMovementAmount = CAMERA_PERSPECTIVE_MOVEMENT_RATE * renderFrameDelta + perspectiveCarryOver;
		int moveAmount = ((int)targetMovementAmount) / 1000;
		perspectiveCarryOver = (int) (targetMovementAmount % 1000);
		
		// Each step is clamped to the target so a large step never overshoots; equal values are
		// left alone.
		if(cameraTilt > targetTilt) {
			this.cameraTilt -= moveAmount;
			if(this.cameraTilt < targetTilt) {
				this.cameraTilt = targetTilt;
			}
		} else if(cameraTilt < targetTilt) {
			this.cameraTilt += moveAmount;
			if(this.cameraTilt > targetTilt) {
				this.cameraTilt = targetTilt;
			}
		} // else equal
		
		if(cameraHeight > targetHeight) {
			this.cameraHeight -= moveAmount;
			if(this.cameraHeight < targetHeight) {
				this.cameraHeight = targetHeight;
			}
		} else if(cameraHeight < targetHeight) {
			this.cameraHeight += moveAmount;
			if(this.cameraHeight > targetHeight) {
				this.cameraHeight = targetHeight;
			}
			
		} // else equal
		
		if(cameraDistance > targetDistance) {
			this.cameraDistance -= moveAmount;
			if(this.cameraDistance < targetDistance) {
				this.cameraDistance = targetDistance;
			}
		} else if(cameraDistance < targetDistance) {
			this.cameraDistance += moveAmount;
			if(this.cameraDistance > targetDistance) {
				this.cameraDistance = targetDistance;
			}
		} // else equal
	}
	/**
	 * Update the camera's current position and rotation state
	 * interpolated into the current perspective state.
	 */
	public void moveCamera(GL10 gl, LightRacerWorld world, long renderFrameDelta) {
		
		float[] camMatrix;
		// gluLookAt multiplies onto the current matrix, so the modelview is reset first.
		gl.glLoadIdentity();
		
		Point3f pos = this.pos;
		Point3f lookAt = this.lookAt;
		Vector3f upVec = this.upVec;
		float zoom = world.zoom;
		Player player = world.thisPlayer;
		
		if(player == null) {
			// there's no user for this world. most likely, we're in some display mode.
			// just do something static.
			
			pos.set(DEFAULT_POS_X, DEFAULT_POS_Y, DEFAULT_POS_Z);
			lookAt.set(DEFAULT_LOOKAT_X, DEFAULT_LOOKAT_Y, DEFAULT_LOOKAT_Z);
			upVec.set(DEFAULT_UP_X, DEFAULT_UP_Y, DEFAULT_UP_Z);
			GLU.gluLookAt(gl, pos.x, pos.y, pos.z, lookAt.x, lookAt.y, lookAt.z, upVec.x, upVec.y, upVec.z);
			
			recalcFrustumPlanes();
			
		} else {
			// Modes that are not handled below leave the view unrotated.
			int cameraZRotation = 0;
			
			if(world.cameraMode == LightRacerConstants.CAMERA_MODE_FOLLOW_PLAYER) {
				int cameraZRotTarget = 0;
				// A direction that is not listed leaves the target at 0.
				switch(player.curDirection) {
				case LightRacerConstants.NORTH:
					cameraZRotTarget = 0;
					break;
				case LightRacerConstants.SOUTH:
					cameraZRotTarget = 180;
					break;
				case LightRacerConstants.EAST:
					cameraZRotTarget = 90;
					break;
				case LightRacerConstants.WEST:
					cameraZRotTarget = 270;
					break;
				}
				cameraZRotation = this.cameraZRotation;
				// Turns by the shorter way around. From 0 toward 270, the gap of 270 exceeds 180,
				// so the angle becomes 360 and steps down. From 270 toward 0, it becomes -90 and
				// steps up. Once the gap is under 180, the clamped branches finish the turn.
				if(cameraZRotation != cameraZRotTarget) {
					long targetMovementAmount = CAMERA_FOLLOW_PLAYER_Z_ROT_RATE * renderFrameDelta + zRotCarryOver;
					// The carry-over is only updated while a turn is under way.
					int moveAmount = (int) targetMovementAmount / 1000;
					zRotCarryOver = (int) (targetMovementAmount % 1000);

					if(cameraZRotTarget < cameraZRotation) {
						if(cameraZRotation - cameraZRotTarget > 180) {
							cameraZRotation-=360;
							cameraZRotation+=moveAmount;
						} else {
							cameraZRotation-=moveAmount;
							if(cameraZRotation < cameraZRotTarget) {
								cameraZRotation = cameraZRotTarget;
							}
						}
						
					} else { // max(cameraZRotation, cameraZRotTarget) == cameraZRotTarget
						if(cameraZRotTarget - cameraZRotation > 180) {
							cameraZRotation+=360;
							cameraZRotation-=moveAmount;
						} else {
							cameraZRotation+=moveAmount;
							if(cameraZRotation > cameraZRotTarget) {
								cameraZRotation = cameraZRotTarget;
							}
						}
					}
				}
				this.cameraZRotation = cameraZRotation;
				// The glance offset changes only this frame's view and is kept out of the stored
				// rotation, so easing is not disturbed.
				cameraZRotation = (cameraZRotation + world.glanceAngle);
			} else if(world.cameraMode == LightRacerConstants.CAMERA_MODE_ROTATE_Z) {
				
				long targetMovementAmount = CAMERA_ROTATE_Z_RATE * renderFrameDelta + zRotCarryOver;
				int moveAmount = (int) targetMovementAmount / 1000;
				zRotCarryOver = (int) (targetMovementAmount % 1000);
				this.cameraZRotation+=moveAmount;
				// Keeps the steady spin between 0 and 359.
				this.cameraZRotation %= 360;
				cameraZRotation = this.cameraZRotation;
				
			} else if(world.cameraMode == LightRacerConstants.CAMERA_MODE_SIDE_VIEW) {
				
				int cameraZRotTarget = 0;
				// Each target is the follow-mode angle minus 90, wrapped, so the camera watches
				// from the player's side.
				switch(player.curDirection) {
				case LightRacerConstants.NORTH:
					cameraZRotTarget = 270;
					break;
				case LightRacerConstants.SOUTH:
					cameraZRotTarget = 90;
					break;
				case LightRacerConstants.EAST:
					cameraZRotTarget = 0;
					break;
				case LightRacerConstants.WEST:
					cameraZRotTarget = 180;
					break;
				}
				
				cameraZRotation = this.cameraZRotation;
				if(cameraZRotation != cameraZRotTarget) {
					long targetMovementAmount = CAMERA_FOLLOW_PLAYER_Z_ROT_RATE * renderFrameDelta + zRotCarryOver;
					int moveAmount = (int) targetMovementAmount / 1000;
					zRotCarryOver = (int) (targetMovementAmount % 1000);

					if(cameraZRotTarget < cameraZRotation) {
						if(cameraZRotation - cameraZRotTarget > 180) {
							cameraZRotation-=360;
							cameraZRotation+=moveAmount;
						} else {
							cameraZRotation-=moveAmount;
							if(cameraZRotation < cameraZRotTarget) {
								cameraZRotation = cameraZRotTarget;
							}
						}
						
					} else { // max(cameraZRotation, cameraZRotTarget) == cameraZRotTarget
						if(cameraZRotTarget - cameraZRotation > 180) {
							cameraZRotation+=360;
							cameraZRotation-=moveAmount;
						} else {
							cameraZRotation+=moveAmount;
							if(cameraZRotation > cameraZRotTarget) {
								cameraZRotation = cameraZRotTarget;
							}
						}
					}
				}
				this.cameraZRotation = cameraZRotation;
			}
			
			camMatrix = zRotMatrix;
			Vector3f lookVec = this.lookVec;
			Vector3f rightVec = this.rightVec;
			
			Matrix.setIdentityM(camMatrix,0);

			// Negative angle, so for EAST (90) the right vector (1,0,0) becomes (0,-1,0) and the
			// offset (0,-d,0) becomes (-d,0,0), putting the camera behind a player heading along
			// +x.
			Matrix.rotateM(camMatrix, 0, -cameraZRotation, 0, 0, 1f);

			// right vec is transformed for the rotate about z-axis because we'll use it later
			//  to find the camera's up vector, after the call to rotate about the x-axis.
			rightVec.set(1, 0, 0);
			// w of 0 makes this a direction; the later tilt is applied after this call, so the
			// right vector stays horizontal.
			mMultMV(camMatrix, rightVec,0);

			// transform just the base height and distance parameters so we can manipulate the look direction
			// without being affected by the zoom.
			pos.set(0, (-cameraDistance) * (1f - zoom), 0);
			mMultMV(camMatrix, pos, 1);

			// apply x-axis tilt scaled by the zoom factor
			Matrix.rotateM(camMatrix, 0, cameraTilt * (1f-zoom) , 1f, 0, 0);
			
			lookVec.set(0, 0, -1);
			mMultMV(camMatrix, lookVec,0);
			// Normalized so lookVec stays a unit vector for the cross product and the 20-unit
			// step.
			lookVec.normalize();

			// calculate player position with linear interpolation when zooming in
			if(zoom > 0) {
				// Linear blend from the player toward the default view. For zoom 0.5 and player.x
				// 100: 220 + 0.5*(100-220) = 160.
				float posx = DEFAULT_POS_X + (1f - zoom) * (player.x - DEFAULT_POS_X);
				// The world y axis is flipped here, so player.y maps to negative y in view space.
				float posy = DEFAULT_POS_Y + (1f - zoom) * (-player.y - DEFAULT_POS_Y);
				float posz = DEFAULT_POS_Z + (1f - zoom) * (cameraHeight - DEFAULT_POS_Z);
				pos.x+=posx;
				pos.y+=posy;
				pos.z+=posz;
				
			} else {
				pos.x += player.x;
				pos.y += -player.y;
				pos.z += cameraHeight;
			}

			// Only the direction matters to gluLookAt; 20 units along lookVec is just a point on
			// it.
			lookAt.set(pos.x + lookVec.x * 20f, pos.y + lookVec.y * 20f, pos.z + lookVec.z * 20f);
			// The cross product of the horizontal right vector and the look vector gives an up
			// vector at right angles to both.
			upVec.cross(rightVec, lookVec);
			
			GLU.gluLookAt(gl, pos.x, pos.y, pos.z, lookAt.x, lookAt.y, lookAt.z, upVec.x, upVec.y, upVec.z);
			recalcFrustumPlanes();
		}

	}
	
	// OpenGL order, but Java vecmath order for Matrix and vector
    private void mMultMV(float[] matrix, Tuple3f tuple, float w)  
    {         
    	// Copies the tuple into a homogeneous vector. Matrix.multiplyMV multiplies a column-major
    	// matrix by a column vector, and the result's first three components go back into the
    	// tuple.
    	float[] inputVec = this.inputVec;
    	float[] outputVec = this.outputVec;
    	inputVec[0] = tuple.x;
    	inputVec[1] = tuple.y;
    	inputVec[2] = tuple.z;
    	inputVec[3] = w;
   	
       	Matrix.multiplyMV(outputVec, 0, matrix, 0, inputVec, 0);
    	tuple.set(outputVec);
    }
    /**
     * Returns true if all settings are the default for first-person player perspective...
     */
	public boolean isFirstPersonPerspective(LightRacerWorld world) {
		// Compares only distance and height with perspective 0; tilt is not checked, and zoom must
		// be exactly 0.
		if(cameraDistance == LightRacerConstants.PERSPECTIVE_DISTANCE[0]
		   && cameraHeight == LightRacerConstants.PERSPECTIVE_HEIGHT[0]
		   && world.zoom == 0f) {
			return true;
		} else {
			return false;
		}
		
	}
	/**
	 * The camera's tilt in degrees, whatever its z rotation: 0 looking straight down, 90 looking
	 * level.
	 */
	public int getTilt() {

		// Uses the horizontal spread between pos and lookAt against the vertical drop: a drop with
		// no spread gives 0, and a spread with no drop gives 90. The result is truncated to whole
		// degrees.
		return (int) Math.toDegrees(LightRacerUtil.fastatan2((float) Math.hypot(lookAt.x - pos.x, lookAt.y - pos.y), pos.z - lookAt.z));
	}
	
	public void setViewAspectRatio(float aspectRatio) {
		viewAspectRatio = aspectRatio;
		// The visible height at distance d is 2*tan(30°)*d: about 1.155 at the near distance 1 and
		// about 577.4 at 500. Widths scale by the aspect ratio, so 1.5 gives a near width of about
		// 1.732.
		hNear = (float) (Math.tan(Math.toRadians(60.0) / 2) * 2 * 1);
		wNear = hNear * viewAspectRatio;
		hFar = (float) (Math.tan(Math.toRadians(60.0) / 2) * 2 * 500);
		wFar = hFar * viewAspectRatio;
		Log.d(TAG, "Aspect Ratio = " + aspectRatio);
		Log.d(TAG, "Near = " + wNear + "," + hNear + ", Far = " + wFar + "," + hFar);
		
	}
	
	protected void recalcFrustumPlanes() {
		// no frustum planes are computed at present
	}
	public void release() {
		// After this the camera holds nulls, so any later updatePerspective or moveCamera call
		// would fail; it must be the last call.
		this.pos = null;
		this.lookAt = null;
		this.upVec = null;
		this.lookVec = null;
		this.rightVec = null;
		this.zRotMatrix = null;
		this.outputVec = null;
		this.inputVec = null;
		this.nearPlane = null;
		this.farPlane = null;
		this.planes = null;
		this.fc = null;
		this.nc =  null;
		this.tempVec1 = null;
		this.tempVec2 = null;
	}
}

/*
 * Builds the world's renderers on the GL thread, one per frame behind a loading screen, then draws
 * the world every frame. onSurfaceCreated sets fixed GL state and rebuilds textures after a
 * context loss, onSurfaceChanged sets the viewport and projection, and onDrawFrame either advances
 * loading or draws the world while holding the world's lock. The GL callbacks and release all
 * synchronize on frameLock, and once released is set every callback returns at once. Other threads
 * only write the volatile fields; the GL work those changes need is done on the next frame.
 */
package com.zalretra.lightracer3dbasic;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.SystemClock;
import android.util.Log;

import com.zalretra.lightracer3dbasic.items.LightRacerItem;
import com.zalretra.lightracer3dbasic.maps.BigExplosion;
import com.zalretra.lightracer3dbasic.maps.LaserSweep;
import com.zalretra.lightracer3dbasic.maps.MapObject;
import com.zalretra.lightracer3dbasic.maps.Portal;
import com.zalretra.lightracer3dbasic.maps.PowerBox;
import com.zalretra.lightracer3dbasic.maps.PowerLine;
import com.zalretra.lightracer3dbasic.renderers.ArenaRenderer;
import com.zalretra.lightracer3dbasic.renderers.BaseRenderer;
import com.zalretra.lightracer3dbasic.renderers.BigExplosionRenderer;
import com.zalretra.lightracer3dbasic.renderers.DecimatorRenderer;
import com.zalretra.lightracer3dbasic.renderers.HUDRenderer;
import com.zalretra.lightracer3dbasic.renderers.ItemRenderer;
import com.zalretra.lightracer3dbasic.renderers.LaserSweepRenderer;
import com.zalretra.lightracer3dbasic.renderers.LoadingRenderer;
import com.zalretra.lightracer3dbasic.renderers.PortalRenderer;
import com.zalretra.lightracer3dbasic.renderers.PowerLineRenderer;
import com.zalretra.lightracer3dbasic.renderers.RacerRenderer;
import com.zalretra.lightracer3dbasic.renderers.SkysphereRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the world on the GL thread. The renderers are built there one per frame while the
 * loading screen shows the progress; isReady() turns true once all are built. Setters called
 * from other threads only store values; the GL work they need happens on the next frame.
 */
public class WorldRenderer implements GLSurfaceView.Renderer {

	private static final String TAG = "WorldRenderer";

	// One loading step per renderer, the HUD and the camera
	private static final int LOADING_STEPS = 11;

	private Context context;
	private GameResources gameResources;
	/**
	 * The game mode, passed to the HUD on every draw.
	 */
	private int mode;

	/**
	 * Read into a local once per frame, so a concurrent setWorld or release cannot swap it in the
	 * middle of a draw; null means nothing is drawn.
	 */
	private volatile LightRacerWorld world;
	/**
	 * False until the last loading step is done; while false, onDrawFrame only loads. release sets
	 * it false again.
	 */
	private volatile boolean ready;
	/**
	 * Set only by release and never cleared, so a released renderer cannot be used again.
	 */
	private volatile boolean released;
	private volatile boolean advancedGraphicsEnabled;
	/**
	 * Set by the setter and cleared on the GL thread once the arena is rebuilt; building the arena
	 * in step 1 also clears it, since that build already uses the current setting.
	 */
	private volatile boolean advancedGraphicsChanged;
	private volatile boolean screenButtonsEnabled;

	// Frames and release are not run at the same time
	private final Object frameLock = new Object();

	/**
	 * Zero until onSurfaceChanged runs; load waits for both to be non-zero.
	 */
	private int width;
	private int height;
	/**
	 * Zero means no frame yet, so the first frame's delta is 0 instead of the whole uptime.
	 */
	private long lastFrameMs;
	/**
	 * Runs from 0 to LOADING_STEPS; each value picks one case of load's switch.
	 */
	private int loadingStep;

	private LoadingRenderer loadingRenderer;
	private SkysphereRenderer skysphereRenderer;
	private ArenaRenderer arenaRenderer;
	private RacerRenderer racerRenderer;
	private ItemRenderer itemRenderer;
	private DecimatorRenderer decimatorRenderer;
	private PowerLineRenderer powerLineRenderer;
	private LaserSweepRenderer laserSweepRenderer;
	private PortalRenderer portalRenderer;
	private BigExplosionRenderer bigExplosionRenderer;
	private HUDRenderer hudRenderer;
	/**
	 * Not a BaseRenderer, so builtRenderers leaves it out and release frees it separately.
	 */
	private CameraMan cameraMan;

	/**
	 * Runs on the UI thread, so it touches no GL.
	 * @param mode the game mode (0 solo, 1 speed trial, 2 host, 3 client), which picks the dashboard
	 */
	public WorldRenderer(Context context, GameResources gameResources, int mode, boolean advancedGraphicsEnabled, boolean screenButtonsEnabled) {
		this.context = context;
		this.gameResources = gameResources;
		this.mode = mode;
		this.advancedGraphicsEnabled = advancedGraphicsEnabled;
		this.screenButtonsEnabled = screenButtonsEnabled;
	}

	public void setWorld(LightRacerWorld world) {
		this.world = world;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * The arena's floor texture is reloaded at the new quality on the next frame.
	 */
	public void setAdvancedGraphicsEnabled(boolean enabled) {
		// Only a real change sets the flag, so calling again with the same value causes no reload.
		if (enabled != advancedGraphicsEnabled) {
			advancedGraphicsEnabled = enabled;
			advancedGraphicsChanged = true;
		}
	}

	public void setScreenButtonsEnabled(boolean enabled) {
		screenButtonsEnabled = enabled;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		synchronized (frameLock) {
			if (released) {
				return;
			}
			gl.glClearColor(0f, 0f, 0f, 1f);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			// A new context after a loss: the textures of what was built so far are gone
			for (BaseRenderer renderer : builtRenderers()) {
				// Renderers not built yet are null; loading builds them later in the new context.
				// reInit gets the size from the last onSurfaceChanged, which is 0 by 0 on the very
				// first creation.
				if (renderer != null) {
					Log.d(TAG, "Reinitializing " + renderer.getClass().getSimpleName());
					renderer.reInit(gl, width, height);
				}
			}
			// The explosion texture id lives in gameResources rather than in a renderer, so it is
			// made again here, but only once step 8 has built the explosion renderer.
			if (bigExplosionRenderer != null) {
				loadExplosionTexture(gl);
			}
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		synchronized (frameLock) {
			if (released) {
				return;
			}
			this.width = width;
			this.height = height;
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// A 60 degree vertical field of view, near plane 1 and far plane 500; an 800 by 480
			// surface gives an aspect of about 1.667.
			GLU.gluPerspective(gl, 60f, (float) width / height, 1f, 500f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			// The camera is null until loading step 10, which sets the ratio itself.
			if (cameraMan != null) {
				cameraMan.setViewAspectRatio((float) width / height);
			}
		}
	}

	public void onDrawFrame(GL10 gl) {
		synchronized (frameLock) {
			if (released) {
				return;
			}
			long now = SystemClock.uptimeMillis();
			// Frames at uptime 1000 and then 1016 give a delta of 16 ms.
			long delta = lastFrameMs == 0 ? 0 : now - lastFrameMs;
			lastFrameMs = now;

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			// While loading, each frame shows the progress, builds one more piece and returns
			// without drawing the world.
			if (!ready) {
				load(gl);
				return;
			}

			LightRacerWorld world = this.world;
			// With no world or a blacked-out world the frame stays cleared to black.
			if (world == null || world.blackOut) {
				return;
			}

			if (advancedGraphicsChanged) {
				advancedGraphicsChanged = false;
				arenaRenderer.reInit(gl, width, height, advancedGraphicsEnabled);
			}
			// Passed each frame because the setter runs off the GL thread and does not touch the
			// HUD itself.
			hudRenderer.setScreenButtonsEnabled(screenButtonsEnabled);

			// Keeps the world's lock for the whole draw; finally releases it even if a renderer
			// throws.
			world.getLock();
			try {
				drawWorld(gl, world, delta);
			}
			finally {
				world.releaseLock();
			}
		}
	}

	/**
	 * Shows the loading screen at the current step, then builds the next piece.
	 */
	private void load(GL10 gl) {
		// The loading screen and the HUD need the surface size, so nothing is built before
		// onSurfaceChanged.
		if (width == 0 || height == 0) {
			return;
		}
		if (loadingRenderer == null) {
			loadingRenderer = new LoadingRenderer(context, gameResources, gl, width, height);
			loadingRenderer.setProgressSteps(LOADING_STEPS);
		}
		// The progress drawn is that of the steps already finished, before this frame's step is
		// built.
		loadingRenderer.draw(gl, width, height, loadingStep);

		try {
			switch (loadingStep) {
			case 0:
				skysphereRenderer = new SkysphereRenderer(context, gl);
				break;
			case 1:
				arenaRenderer = new ArenaRenderer(context, gl, LightRacerConstants.ARENA_WIDTH, LightRacerConstants.ARENA_HEIGHT, LightRacerConstants.ARENA_WALL_HEIGHT, true, advancedGraphicsEnabled);
				advancedGraphicsChanged = false;
				break;
			case 2:
				racerRenderer = new RacerRenderer(context, gameResources, gl);
				break;
			case 3:
				itemRenderer = new ItemRenderer(context, gl);
				break;
			case 4:
				decimatorRenderer = new DecimatorRenderer(context, gameResources, gl);
				break;
			case 5:
				powerLineRenderer = new PowerLineRenderer(context, gl);
				break;
			case 6:
				laserSweepRenderer = new LaserSweepRenderer(context, gl);
				break;
			case 7:
				portalRenderer = new PortalRenderer(context, gl);
				break;
			case 8:
				bigExplosionRenderer = new BigExplosionRenderer(context, gameResources, gl);
				loadExplosionTexture(gl);
				break;
			case 9:
				hudRenderer = new HUDRenderer(context, gameResources, gl, width, height, screenButtonsEnabled);
				break;
			case 10:
				cameraMan = new CameraMan();
				cameraMan.setViewAspectRatio((float) width / height);
				break;
			}
		}
		catch (Exception e) {
			// Rethrown unchecked with the step number; loadingStep is not advanced.
			throw new RuntimeException("Loading step " + loadingStep + " failed", e);
		}
		loadingStep++;

		// After the eleventh step (index 10) the loading screen is freed and the world can be
		// drawn.
		if (loadingStep == LOADING_STEPS) {
			loadingRenderer.cleanup(gl);
			loadingRenderer.release();
			loadingRenderer = null;
			Log.d(TAG, "Renderers ready");
			ready = true;
		}
	}

	/**
	 * The renderers in the order they are built; those not built yet are null.
	 */
	private BaseRenderer[] builtRenderers() {
		// A new array on each call; the loading renderer is null again once loading ends.
		return new BaseRenderer[] { loadingRenderer, skysphereRenderer, arenaRenderer, racerRenderer,
				itemRenderer, decimatorRenderer, powerLineRenderer, laserSweepRenderer, portalRenderer,
				bigExplosionRenderer, hudRenderer };
	}

	/**
	 * The explosion sheet is shared by the racers' crashes and the big explosions.
	 */
	private void loadExplosionTexture(GL10 gl) {
		int[] tmp = new int[1];
		// A new texture name is made on each call, including after a context loss, and stored in
		// gameResources for every user of the sheet.
		gl.glGenTextures(1, tmp, 0);
		gameResources.explosionTextureId = tmp[0];
		BaseRenderer.loadTexture(gl, context, tmp[0], R.drawable.explosion_tex, Bitmap.Config.ARGB_8888, false, true);
	}

	private void drawWorld(GL10 gl, LightRacerWorld world, long delta) {
		// Drawn in a fixed order: sky, arena, map objects, items, the decimator, racers, their
		// blended parts, big explosions, and the HUD last.
		CameraMan cameraMan = this.cameraMan;
		cameraMan.updatePerspective(world, delta);
		cameraMan.moveCamera(gl, world, delta);

		skysphereRenderer.update(delta);
		skysphereRenderer.draw(gl, cameraMan);

		arenaRenderer.draw(gl);

		// Big explosions are skipped in this pass and drawn in a second pass after the racers.
		MapObject[] mapObjects = world.mapObjects;
		if (mapObjects != null) {
			for (MapObject mapObject : mapObjects) {
				if (mapObject instanceof PowerBox) {
					powerLineRenderer.draw(gl, (PowerBox) mapObject);
				}
				else if (mapObject instanceof PowerLine) {
					powerLineRenderer.draw(gl, (PowerLine) mapObject);
				}
				else if (mapObject instanceof LaserSweep) {
					laserSweepRenderer.draw(gl, (LaserSweep) mapObject);
				}
				else if (mapObject instanceof Portal) {
					portalRenderer.draw(gl, (Portal) mapObject);
				}
			}
		}

		LightRacerItem[] items = world.items;
		if (items != null) {
			// The item animation advances once per frame, and only when there is an item array.
			itemRenderer.update(delta);
			for (LightRacerItem item : items) {
				itemRenderer.draw(gl, item);
			}
		}

		if (world.decimator != null) {
			decimatorRenderer.draw(gl, world.decimator);
		}

		Player[] players = world.players;
		if (players != null) {
			// The player's own racer is hidden when the camera sits in it
			boolean firstPerson = cameraMan.isFirstPersonPerspective(world);
			for (Player player : players) {
				racerRenderer.draw(gl, player, !(firstPerson && player == world.thisPlayer), cameraMan, advancedGraphicsEnabled);
			}
			// Blended pieces go last so what lies behind them is already drawn
			for (Player player : players) {
				racerRenderer.drawAlpha(gl, player, cameraMan);
			}
		}

		if (mapObjects != null) {
			for (MapObject mapObject : mapObjects) {
				if (mapObject instanceof BigExplosion) {
					bigExplosionRenderer.draw(gl, (BigExplosion) mapObject, cameraMan);
				}
			}
		}

		hudRenderer.setLevelText(world.levelText, gl);
		// The score shows 0 when the world has no player of this device.
		hudRenderer.setScore(world.thisPlayer == null ? 0 : world.thisPlayer.score, gl);
		hudRenderer.setText(world.text, gl);
		// delta is cut to an int for the HUD.
		hudRenderer.draw(gl, width, height, mode, (int) delta, world);
	}

	/**
	 * Drops the renderers' buffers once no frame is drawing; runs on the UI thread, so the GL
	 * textures go with the context.
	 */
	public void release() {
		// Waits on frameLock for any frame in progress to finish; afterwards the released flag
		// makes later callbacks return at once.
		synchronized (frameLock) {
			released = true;
			ready = false;
			world = null;
			for (BaseRenderer renderer : builtRenderers()) {
				if (renderer != null) {
					renderer.release();
				}
			}
			if (cameraMan != null) {
				cameraMan.release();
			}
			loadingRenderer = null;
			skysphereRenderer = null;
			arenaRenderer = null;
			racerRenderer = null;
			itemRenderer = null;
			decimatorRenderer = null;
			powerLineRenderer = null;
			laserSweepRenderer = null;
			portalRenderer = null;
			bigExplosionRenderer = null;
			hudRenderer = null;
			cameraMan = null;
			// Dropping these means this object no longer refers to the context or the shared
			// resources after release.
			gameResources = null;
			context = null;
		}
	}
}

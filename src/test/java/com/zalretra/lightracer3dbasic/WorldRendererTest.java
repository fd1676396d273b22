package com.zalretra.lightracer3dbasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalretra.lightracer3dbasic.items.InvincibilityItem;
import com.zalretra.lightracer3dbasic.items.LightRacerItem;
import com.zalretra.lightracer3dbasic.items.SpeedBoostItem;
import com.zalretra.lightracer3dbasic.items.TrailDropItem;
import com.zalretra.lightracer3dbasic.maps.BigExplosion;
import com.zalretra.lightracer3dbasic.maps.LaserSweep;
import com.zalretra.lightracer3dbasic.maps.MapObject;
import com.zalretra.lightracer3dbasic.maps.Portal;
import com.zalretra.lightracer3dbasic.maps.PowerLine;
import com.zalretra.lightracer3dbasic.renderers.ArenaRenderer;
import com.zalretra.lightracer3dbasic.renderers.BigExplosionRenderer;
import com.zalretra.lightracer3dbasic.renderers.HUDRenderer;
import com.zalretra.lightracer3dbasic.renderers.PortalRenderer;
import com.zalretra.lightracer3dbasic.renderers.RacerRenderer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import glstub.StubGL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The 3D drawing, run through the GL stand-in the way the GL thread runs WorldRenderer.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldRendererTest {

	/** Records the GL state each draw uses and the transforms asked for. */
	static class Recorder implements InvocationHandler {
		final Set<Integer> generated = new HashSet<Integer>();
		final Set<Integer> loaded = new HashSet<Integer>();
		final List<String> transforms = new ArrayList<String>();
		// angles turned about the x axis, in degrees
		final List<Float> tilts = new ArrayList<Float>();
		// bound texture, texturing on (1/0), front face
		final List<int[]> draws = new ArrayList<int[]>();
		int bound;
		boolean texturing = true;
		int frontFace = GL10.GL_CCW;
		boolean projection;
		int modelviewDepth;
		int projectionDepth;
		boolean popWithoutPush;
		boolean blended;

		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if (name.equals("glGenTextures")) {
				for (int i = 0; i < (Integer) args[0]; i++) {
					generated.add(((int[]) args[1])[(Integer) args[2] + i]);
				}
			} else if (name.equals("glBindTexture")) {
				bound = (Integer) args[1];
			} else if (name.equals("glTexParameterf") && (Integer) args[1] == GL10.GL_TEXTURE_MIN_FILTER) {
				loaded.add(bound);
			} else if ((name.equals("glEnable") || name.equals("glDisable")) && (Integer) args[0] == GL10.GL_TEXTURE_2D) {
				texturing = name.equals("glEnable");
			} else if (name.equals("glEnable") && (Integer) args[0] == GL10.GL_BLEND) {
				blended = true;
			} else if (name.equals("glRotatef") && (Float) args[1] == 1f) {
				tilts.add((Float) args[0]);
			} else if (name.equals("glRotatex") && (Integer) args[1] == 65536) {
				tilts.add((Integer) args[0] / 65536f);
			} else if (name.equals("glFrontFace")) {
				frontFace = (Integer) args[0];
			} else if (name.equals("glMatrixMode")) {
				projection = (Integer) args[0] == GL10.GL_PROJECTION;
			} else if (name.equals("glPushMatrix")) {
				if (projection) projectionDepth++; else modelviewDepth++;
			} else if (name.equals("glPopMatrix")) {
				if (projection) projectionDepth--; else modelviewDepth--;
				popWithoutPush |= projectionDepth < 0 || modelviewDepth < 0;
			} else if (name.equals("glDrawElements")) {
				draws.add(new int[] { bound, texturing ? 1 : 0, frontFace });
			} else if (name.equals("glTranslatex") || name.equals("glScalex") || name.equals("glOrthox")) {
				transforms.add(name + " " + args[0] + "," + args[1] + "," + args[2]);
			}
			return null;
		}

		void newFrame() {
			transforms.clear();
			tilts.clear();
			draws.clear();
			blended = false;
		}

		void assertTranslated(int x, int y, int z) {
			String t = "glTranslatex " + x + "," + y + "," + z;
			assertTrue(t + " in " + transforms, transforms.contains(t));
		}
	}

	private Activity activity;
	private Recorder recorder;
	private GL10 gl;

	@Before
	public void setUp() {
		LightRacerWorld.RNG.setSeed(7);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		recorder = new Recorder();
		gl = StubGL.create(recorder);
	}

	@Test
	public void drawsEveryObjectOfEachLevelWithLoadedTexturesAndBalancedMatrixStacks() {
		// as LightRacerGameActivity builds the view, and starts its thread once the renderer is ready
		LightRacerView view = new LightRacerView(activity, 0);
		LightRacerGameThread thread = view.getThread();
		WorldRenderer renderer = ReflectionHelpers.getField(view, "renderer");

		assertEquals("frames till ready", 11, GLThreadPart.surfaceReady(view, gl));
		assertTrue(recorder.generated.size() > 25);
		assertEquals(recorder.generated, recorder.loaded);

		GameResources res = new GameResources();
		res.loadResources(activity);
		LightRacerWorld world = thread.getWorld();
		thread.setMode(0);
		// solo levels with portals, a power line and a laser cannon
		for (int level : new int[] { 2, 3, 5 }) {
			world.level = (byte) level;
			thread.initNewGame();
			world.mapObjects = append(world.mapObjects, new BigExplosion(res, world));
			world.items = new LightRacerItem[] { new SpeedBoostItem(60, 60, res),
					new InvincibilityItem(380, 60, res), new TrailDropItem(60, 380, res) };
			world.decimator = new Decimator(world, res);
			world.blackOut = false;
			world.gameState = 3;
			// the racers drive 0.6 s, the human turning halfway, so every trail has a corner or a run
			for (int tick = 0; tick < 15; tick++) {
				world.tickDelta = 40;
				world.curTickMs += 40;
				if (tick == 7) {
					world.thisPlayer.nextDirection = 3;
				}
				for (Player p : world.players) {
					p.update(world);
				}
				for (MapObject mo : world.mapObjects) {
					mo.update(world);
				}
			}
			Player crashed = world.players[1];
			crashed.isAlive = false;
			crashed.isExploding = true;
			crashed.curExplosionFrameNumber = 6;
			if (world.mapObjects[0] instanceof PowerLine) {
				((PowerLine) world.mapObjects[0]).action = PowerLine.ACTION_ZAPPING;
				((PowerLine) world.mapObjects[0]).lightningFrame = 3;
			}
			if (world.mapObjects[0] instanceof LaserSweep) {
				((LaserSweep) world.mapObjects[0]).action = LaserSweep.ACTION_ZAPPING;
			}

			for (int f = 0; f < 2; f++) {
				recorder.newFrame();
				renderer.onDrawFrame(gl);

				assertFalse(recorder.popWithoutPush);
				assertEquals("modelview push == pop", 0, recorder.modelviewDepth);
				assertEquals("projection push == pop", 0, recorder.projectionDepth);
				int untextured = 0;
				for (int[] draw : recorder.draws) {
					if (draw[1] == 1) {
						assertTrue("texture " + draw[0] + " loaded", recorder.loaded.contains(draw[0]));
					} else {
						untextured++;
					}
				}
				// trails are drawn untextured in vertex colours: at least one draw per racer
				assertTrue(untextured >= world.players.length);

				recorder.assertTranslated(0, -(440 << 16), 0);
				for (Player p : world.players) {
					if (p.isAlive) {
						recorder.assertTranslated(p.x << 16, -(p.y << 16), 0);
					}
				}
				recorder.assertTranslated(crashed.x << 16, -(crashed.y << 16), 0);
				for (LightRacerItem item : world.items) {
					recorder.assertTranslated(item.x << 16, -item.y << 16, 0);
				}
				Decimator d = world.decimator;
				recorder.assertTranslated(d.x << 16, -(d.y << 16), d.z << 16);
				MapObject mo = world.mapObjects[0];
				if (mo instanceof Portal) {
					recorder.assertTranslated(220 << 16, -7 << 16, 0);
					recorder.assertTranslated(433 << 16, -220 << 16, 0);
				} else if (mo instanceof PowerLine) {
					// both emitter posts and the lightning between them
					recorder.assertTranslated(115 << 16, -220 << 16, 0);
					recorder.assertTranslated(325 << 16, -220 << 16, 0);
					recorder.assertTranslated(220 << 16, -220 << 16, (int) (13.4f * 65536f));
				} else {
					recorder.assertTranslated(220 << 16, -220 << 16, 0);
				}
				// the HUD in pixels, its dashboard along the bottom
				assertTrue(recorder.transforms.contains("glOrthox 0," + (480 << 16) + "," + (320 << 16)));
				recorder.assertTranslated(0, 260 << 16, 0);
			}
		}
	}

	private static MapObject[] append(MapObject[] mos, MapObject mo) {
		MapObject[] all = new MapObject[mos.length + 1];
		System.arraycopy(mos, 0, all, 0, mos.length);
		all[mos.length] = mo;
		return all;
	}

	@Test
	public void portalsAreDrawnAtTheirScale() throws Exception {
		PortalRenderer renderer = new PortalRenderer(activity, gl);
		// 200 wide: twice the 100 wide model
		Portal portal = new Portal(220, 200, true, new LightRacerWorld(), new GameResources());
		recorder.newFrame();
		renderer.draw(gl, portal);
		assertEquals(2, recorder.draws.size());
		int scaled = 0;
		for (String t : recorder.transforms) {
			if (t.equals("glScalex 131072,131072,131072")) scaled++;
		}
		assertEquals(2, scaled);
	}

	@Test
	public void aCrashExplosionFacesTheCameraTheWayABigExplosionDoes() throws Exception {
		GameResources res = new GameResources();
		RacerRenderer racerRenderer = new RacerRenderer(activity, res, gl);
		BigExplosionRenderer bigRenderer = new BigExplosionRenderer(activity, res, gl);
		CameraMan camera = new CameraMan();
		Player player = new Player(100, 100, 1, 1, 1, null, res);
		player.isExploding = true;
		player.curExplosionFrameNumber = 2;
		BigExplosion big = new BigExplosion(res, new LightRacerWorld());
		big.curFrames[0] = 2;
		big.count = 1;

		recorder.newFrame();
		racerRenderer.drawAlpha(gl, player, camera);
		bigRenderer.draw(gl, big, camera);
		assertEquals(2, recorder.draws.size());
		assertEquals(GL10.GL_CW, recorder.draws.get(1)[2]);
		assertEquals("crash explosion winding", GL10.GL_CW, recorder.draws.get(0)[2]);
	}

	@Test
	public void explosionsStandAtTheCameraTilt() throws Exception {
		GameResources res = new GameResources();
		RacerRenderer racerRenderer = new RacerRenderer(activity, res, gl);
		BigExplosionRenderer bigRenderer = new BigExplosionRenderer(activity, res, gl);
		LightRacerWorld world = new LightRacerWorld();
		CameraMan camera = new CameraMan();
		Player player = new Player(100, 100, 1, 1, 1, null, res);
		player.isExploding = true;
		player.curExplosionFrameNumber = 2;
		BigExplosion big = new BigExplosion(res, world);
		big.curFrames[0] = 2;
		big.count = 1;

		// behind the player the camera looks 80 degrees up from straight down; with no player it
		// looks straight down on the arena
		world.thisPlayer = player;
		for (int tilt : new int[] { LightRacerConstants.PERSPECTIVE_TILT[world.perspective], 0 }) {
			camera.moveCamera(gl, world, 0);
			recorder.newFrame();
			racerRenderer.drawAlpha(gl, player, camera);
			bigRenderer.draw(gl, big, camera);
			assertEquals(2, recorder.tilts.size());
			for (float t : recorder.tilts) {
				assertEquals(tilt, t, 1f);
			}
			world.thisPlayer = null;
		}
	}

	@Test
	public void aPlainArenaStaysPlainAfterAContextReload() {
		ArenaRenderer arena = new ArenaRenderer(activity, gl, 440, 440, 40, true, false);
		// as WorldRenderer reloads every renderer on a new context
		arena.reInit(gl, 480, 320);
		recorder.newFrame();
		arena.draw(gl);
		assertFalse("floor blended", recorder.blended);
	}

	@Test
	public void aTextOfBlankLinesShowsAnEmptyBox() {
		GameResources res = new GameResources();
		HUDRenderer hud = new HUDRenderer(activity, res, gl, 480, 320, false);
		hud.setText("\n\n", gl);
		recorder.newFrame();
		hud.draw(gl, 480, 320, -1, 16, new LightRacerWorld());
		assertEquals("top labels and the text box", 2, recorder.draws.size());
	}
}

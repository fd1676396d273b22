package com.zalretra.xyzutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;

import com.zalretra.lightracer3dbasic.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shipped models as the renderers open them, and the file rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class S3DImporterTest {

	@Test
	public void everyShippedModelHasTheObjectsTheRenderersAskFor() {
		Object[][] models = {
			{ R.raw.racer12, new String[] { "Racer", "EmitterGlow" } },
			{ R.raw.decimator, new String[] { "Decimator" } },
			{ R.raw.item, new String[] { "Item" } },
			{ R.raw.laser_cannon, new String[] { "Base", "Cannon", "Laser" } },
			{ R.raw.portal, new String[] { "Portal" } },
			{ R.raw.emitter, new String[] { "Emitter" } },
			{ R.raw.power, new String[] { "Power1", "Power2", "Power3", "Power4", "Power5", "Power6", "Power7" } },
			{ R.raw.skysphere, new String[] { "Skysphere" } },
			{ R.raw.dashboard, new String[] { "Dashboard" } },
		};
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		for (Object[] model : models) {
			HashMap<String, ModelData3D> objects = S3DImporter.importS3D(resources.openRawResource((Integer) model[0]));
			for (String name : (String[]) model[1]) {
				ModelData3D data = objects.get(name);
				assertTrue(name, data != null);
				int n = data.vertices.length / 3;
				assertTrue(name, n >= 3);
				assertEquals(name, n * 3, data.vertices.length);
				assertEquals(name, n * 3, data.normals.length);
				assertEquals(name, n * 2, data.tex.length);
				assertEquals(name, data.indices.length, data.vertexCount);
				assertEquals(name, 0, data.vertexCount % 3);
				for (short i : data.indices) {
					assertTrue(name, i >= 0 && i < n);
				}
			}
		}
	}

	@Test
	public void readsObjectsApartInFixedPointAndRejectsAFaceOnAMissingVertex() {
		String text = "# two objects\n"
				+ "o A\nv 1.5 -2 0.25  0 0 1  0 1\nv 0 0 0 0 0 1 1 1\nv 1 0 0 0 0 1 1 0  # last\nf 0 1 2\n"
				+ "o B\nv 0 0 0 0 0 1 0 0\nv 0 1 0 0 0 1 0 0\nv 1 1 0 0 0 1 0 0\nf 2 1 0\n";
		final boolean[] closed = { false };
		HashMap<String, ModelData3D> objects = S3DImporter.importS3D(new ByteArrayInputStream(text.getBytes()) {
			@Override
			public void close() {
				closed[0] = true;
			}
		});
		assertTrue(closed[0]);
		ModelData3D a = objects.get("A");
		assertArrayEquals(new int[] { 0x18000, -0x20000, 0x4000 }, java.util.Arrays.copyOf(a.vertices, 3));
		assertArrayEquals(new int[] { 0, 0x10000, 0x10000, 0x10000, 0x10000, 0 }, a.tex);
		// vertex numbers count from each object's own first vertex
		assertArrayEquals(new short[] { 2, 1, 0 }, objects.get("B").indices);
		// each call gives fresh arrays: the HUD shifts its copy of the dashboard's tex in place
		assertNotSame(a.tex, S3DImporter.importS3D(new ByteArrayInputStream(text.getBytes())).get("A").tex);

		try {
			S3DImporter.importS3D(new ByteArrayInputStream("o A\nv 0 0 0 0 0 1 0 0\nf 0 1 2\n".getBytes()));
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("line 3"));
		}
	}
}

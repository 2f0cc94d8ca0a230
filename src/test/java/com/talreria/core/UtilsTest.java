/*
 * Tests Utils helpers under Robolectric, each on its own input with no state shared between tests.
 * They cover stream copies run at the same time on a thread pool, cache file names built from
 * URLs, header parsing on a stream that ends early, image decoding checked by counting the
 * process's open file descriptors, bringing a lone child view to the front, and an image lookup
 * that finishes after a newer one was shown.
 */
package com.talreria.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Utils.copy, through which the resource manager's loader threads copy lists, documents and
 * images into the cache at the same time; cache file names, header parsing and image loading.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void concurrentCopiesEachWriteTheirOwnInput() throws Exception {
		// Eight workers each copy a 4 << 20 = 4,194,304 byte buffer filled with its own index, so
		// a byte from another worker's buffer would break the comparison.
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<byte[]> inputs = new ArrayList<byte[]>();
		List<Future<byte[]>> outputs = new ArrayList<Future<byte[]>>();
		for (int t = 0; t < 8; t++) {
			byte[] input = new byte[4 << 20];
			java.util.Arrays.fill(input, (byte) t);
			inputs.add(input);
			outputs.add(threads.submit(() -> {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Utils.copy(new ByteArrayInputStream(input), out);
				return out.toByteArray();
			}));
		}
		for (int t = 0; t < 8; t++) {
			// Future.get waits for each copy and rethrows a failure inside it as an
			// ExecutionException.
			assertArrayEquals("copy " + t, inputs.get(t), outputs.get(t).get());
		}
		threads.shutdown();
	}

	@Test
	public void aQueryWithoutHashKeepsItsParameters() {
		assertEquals("_Content_7_df=3", Utils.urlToFileName("http://localhost:8081/Content/7?df=3"));
		// The expected name drops the hash parameter and its value but keeps two underscores
		// before df=3.
		assertEquals("_Content_7__df=3", Utils.urlToFileName("http://localhost:8081/Content/7?hash=ab&df=3"));
	}

	@Test(expected = IOException.class, timeout = 10000)
	public void headersCutShortEndWithAnError() throws Exception {
		// The header text never reaches the blank line that ends headers; the timeout turns a
		// parser that keeps waiting into a failure.
		Utils.parseHTTPHeaders(new ByteArrayInputStream("HTTP/1.1 200 OK\r\nContent-Type: text/plain".getBytes()));
	}

	@Test
	public void decodingAnImageLeavesNoFileOpen() throws Exception {
		File png = File.createTempFile("image", ".png");
		javax.imageio.ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// Both decodeFile overloads are not public, so they are reached by reflection with
		// setAccessible.
		Method sized = Utils.class.getDeclaredMethod("decodeFile", File.class, int.class, int.class);
		Method full = Utils.class.getDeclaredMethod("decodeFile", File.class, android.content.Context.class);
		sized.setAccessible(true);
		full.setAccessible(true);
		// On Linux each entry in /proc/self/fd is one descriptor open in this process.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			sized.invoke(null, png, 2, 2);
			full.invoke(null, png, RuntimeEnvironment.getApplication());
		}
		// Forty decodes run; a leak on each call would add at least forty entries, and the bound
		// of twenty leaves room for unrelated descriptors.
		assertTrue("descriptors left open", new File("/proc/self/fd").list().length < open + 20);
	}

	@Test
	public void anOnlyChildBroughtToFrontStaysInItsParent() {
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		View only = new View(RuntimeEnvironment.getApplication());
		parent.addView(only);
		Utils.bringToFront(only);
		assertSame(only, parent.getChildAt(0));
	}

	@Test
	public void aLateImageDoesNotReplaceTheNewerOne() {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		Drawable a = new ColorDrawable(1), b = new ColorDrawable(2);
		Map<String, Drawable> cache = new HashMap<String, Drawable>();
		cache.put("B", b);
		// image A arrives only after image B was asked for and shown
		Utils.setDrawable(null, view, new HashMap<String, Drawable>() {
			@Override
			public Drawable get(Object key) {
				Utils.setDrawable(null, view, cache, "B", 0, 0);
				return a;
			}
		}, "A", 0, 0);
		assertSame(b, view.getDrawable());
	}
}

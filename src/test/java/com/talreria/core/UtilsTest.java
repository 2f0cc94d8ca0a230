package com.talreria.core;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Utils.copy, through which the resource manager's loader threads copy lists, documents and
 * images into the cache at the same time.
 */
public class UtilsTest {

	@Test
	public void concurrentCopiesEachWriteTheirOwnInput() throws Exception {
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
			assertArrayEquals("copy " + t, inputs.get(t), outputs.get(t).get());
		}
		threads.shutdown();
	}
}

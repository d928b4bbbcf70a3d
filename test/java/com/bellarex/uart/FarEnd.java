package com.bellarex.uart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device at the far end of the cable on stubs/board: port /dev/ttymxcN has it at
 * /dev/ttymxcN.remote.
 */
class FarEnd {
	/** Runs stty on the port, "-a" to read its settings; the ports keep them for the whole run. */
	static String stty(String dev, String... settings) throws IOException {
		List<String> cmd = new ArrayList<>(Arrays.asList("stty", "-F", dev));
		cmd.addAll(Arrays.asList(settings));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		return new String(p.getInputStream().readAllBytes());
	}

	/** Each flag stands whole in stty's settings ("-echo" does not pass for "echo"). */
	static void assertSet(String settings, String... flags) {
		for (String flag : flags)
			assertTrue(flag + " in " + settings, settings.matches("(?s).*(^|[\\s;])" + flag + "[\\s;].*"));
	}

	/** Reads until what came ends with text, for 5 seconds at most; what came before it is skipped. */
	static void expect(InputStream in, String text) throws Exception {
		String got = "";
		long end = System.currentTimeMillis() + 5000;
		while (!got.endsWith(text) && System.currentTimeMillis() < end) {
			if (in.available() > 0)
				got += (char) in.read();
			else
				Thread.sleep(20);
		}
		assertTrue("expected " + text + ", got " + got, got.endsWith(text));
	}

	static void expect(String dev, String text) throws Exception {
		try (FileInputStream in = new FileInputStream(dev + ".remote")) {
			expect(in, text);
		}
	}

	static void write(String dev, String text) throws IOException {
		try (FileOutputStream out = new FileOutputStream(dev + ".remote")) {
			out.write(text.getBytes());
		}
	}

	/** Runs the main looper until the view shows text, for 5 seconds at most. */
	static void idleUntil(TextView v, String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!text.equals(v.getText().toString()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, v.getText().toString());
	}
}

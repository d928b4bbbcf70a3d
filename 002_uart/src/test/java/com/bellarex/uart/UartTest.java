/*
 * Tests a uart addressed by port number N, which here means /dev/ttymxcN: configuring the port,
 * writing to the far end of the cable, showing received lines on a TextView, and logging rather
 * than throwing when the device is absent.
 */
package com.bellarex.uart;

import static com.bellarex.uart.FarEnd.assertSet;
import static com.bellarex.uart.FarEnd.stty;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UartTest {
	uart u = new uart();

	@Test
	public void configSetsBaudAndStopBits() throws Exception {
		u.config(1, 9600, 8, 2);
		// Asking for 2 stop bits shows up in stty's settings as cstopb.
		assertSet(stty("/dev/ttymxc1", "-a"), "9600 baud", "cstopb");
	}

	@Test
	public void writeReachesFarEnd() throws Exception {
		u.write(2, "hello");
		FarEnd.expect("/dev/ttymxc2", "hello");
	}

	@Test
	public void showInputOnViewAppendsEachLine() throws Exception {
		TextView v = new TextView(RuntimeEnvironment.getApplication());
		u.showInputOnView(3, v);
		FarEnd.write("/dev/ttymxc3", "one\ntwo\n");
		// Each received line is appended after a newline, so an empty view ends up as
		// "\none\ntwo".
		FarEnd.idleUntil(v, "\none\ntwo");
	}

	@Test
	public void missingDeviceIsLoggedNotThrown() {
		u.showInputOnView(9, new TextView(RuntimeEnvironment.getApplication()));
		u.write(9, "x");
		new File("/dev/ttymxc9").delete();
		assertTrue(ShadowLog.getLogsForTag("ZZZ").stream().anyMatch(l -> l.msg.contains("/dev/ttymxc9")));
	}
}

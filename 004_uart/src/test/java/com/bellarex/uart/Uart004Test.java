/*
 * Tests a uart built on a device name: the printer reset bytes, opening and closing by name and by
 * port number, and the CTS status read from the file named by CTS_LINE.
 */
package com.bellarex.uart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileDescriptor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 004_uart's own jobs; its jobs shared with 003_uart run in 003_uart's UartTest. Both classes keep
 * the same configuration, so they share the sandbox that loads jnicts.
 */
@RunWith(RobolectricTestRunner.class)
public class Uart004Test {
	@Test
	public void initPrinterSendsEscAt() throws Exception {
		uart u = new uart("/dev/ttymxc4");
		// Port 3 is /dev/ttymxc4, so both overloads reach the same far end.
		u.initPrinter(3);
		FarEnd.expect("/dev/ttymxc4", "\u001b@");
		u.initPrinter();
		FarEnd.expect("/dev/ttymxc4", "\u001b@");
	}

	@Test
	public void openAndOpenFDOnNamedDevice() {
		uart u = new uart("/dev/ttymxc3");
		assertTrue(u.open());
		u.close();
		FileDescriptor fd = u.openFD();
		assertTrue(fd.valid());
		u.closeFD();
		assertFalse(fd.valid());
		// A path that cannot be opened makes open return false rather than throw.
		assertFalse(new uart("/dev/nonexistent/ttymxc3").open());
		assertTrue(u.open(3));
		u.close(3);
	}

	@Test
	public void ctsFollowsTheLineOfTheLastOpenedDevice() throws Exception {
		Path line = Paths.get(System.getenv("CTS_LINE"));
		Files.write(line, "1".getBytes());
		uart u = new uart("/dev/ttymxc3");
		u.open();
		assertEquals(1, u.getCTSStatus());
		Files.write(line, "0".getBytes());
		// The status follows the line file on each call, with no reopen after the file changes.
		assertEquals(0, u.getCTSStatus());
		assertEquals(0, u.getCTSStatus(3));
		assertEquals(1, new uart("").getCTSStatus());
		u.close();
		// Once the device is closed there is no opened line to follow, and the status is -1.
		assertEquals(-1, u.getCTSStatus());
	}
}

package com.bellarex.uart;

import static com.bellarex.uart.FarEnd.assertSet;
import static com.bellarex.uart.FarEnd.stty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.FileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 003_uart's jobs; 004_uart runs this file on its own uart too. Port 0 to 3 is /dev/ttymxc0, 1,
 * 2 and 4; a line reader keeps its port for the rest of the run, so each job that reads has its
 * own port.
 */
@RunWith(RobolectricTestRunner.class)
public class UartTest {
	uart u = new uart();

	@Test
	public void configSetsBaudStopBitsAndEcho() throws Exception {
		stty("/dev/ttymxc4", "9600", "-cstopb", "echo");
		u.config(3, 57600, 8, 2);
		assertSet(stty("/dev/ttymxc4", "-a"), "57600 baud", "cstopb", "-echo");
	}

	@Test
	public void configSetsFlowControlAndParity() throws Exception {
		stty("/dev/ttymxc2", "9600", "cstopb", "-crtscts", "-parodd", "echo");
		u.config(2, 4800, 7, 1, 2, 1);
		assertSet(stty("/dev/ttymxc2", "-a"), "4800 baud", "-cstopb", "crtscts", "parodd", "-echo");
	}

	@Test
	public void flowControlOrParityOutOfRangeThrows() {
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> u.config(3, 9600, 8, 1, 3, 0));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> u.config(3, 9600, 8, 1, 0, 3));
	}

	@Test
	public void setBinaryModeTurnsRawOnAndOff() throws Exception {
		u.setBinaryMode(3, true);
		assertSet(stty("/dev/ttymxc4", "-a"), "-icanon", "-opost");
		u.setBinaryMode(3, false);
		assertSet(stty("/dev/ttymxc4", "-a"), "icanon", "opost");
	}

	@Test
	public void showInputOnViewShowsLastLine() throws Exception {
		TextView v = new TextView(RuntimeEnvironment.getApplication());
		u.showInputOnView(0, v);
		FarEnd.write("/dev/ttymxc0", "one\ntwo\n");
		FarEnd.idleUntil(v, "two");
	}

	@Test
	public void writeReachesFarEnd() throws Exception {
		u.write(3, "hello");
		FarEnd.expect("/dev/ttymxc4", "hello");
	}

	@Test
	public void openAndOpenFDGiveTheOpenPort() {
		assertTrue(u.open(3));
		u.close(3);
		FileDescriptor fd = u.openFD(3);
		assertTrue(fd.valid());
		u.closeFD(3);
		assertFalse(fd.valid());
	}

	@Test
	public void writebAndReadbExchangeBytesAndRestartTheReader() throws Exception {
		TextView v = new TextView(RuntimeEnvironment.getApplication());
		u.setBinaryMode(1, true);
		u.showInputOnView(1, v);
		FarEnd.write("/dev/ttymxc1", "before\n");
		FarEnd.idleUntil(v, "before");
		Thread reader = readerOf(1);
		u.writeb(u.openFD(1), new byte[] {1, 2, 3});
		FarEnd.expect("/dev/ttymxc1", "\1\2\3");

		byte[] data = new byte[4];
		Thread read = new Thread(() -> u.readb(u.openFD(1), data));
		read.start();
		// the paused reader ends, so it takes none of the bytes for readb
		reader.join(5000);
		assertFalse(reader.isAlive());
		FarEnd.write("/dev/ttymxc1", "ab");
		Thread.sleep(300);
		FarEnd.write("/dev/ttymxc1", "cd");
		read.join(5000);
		assertEquals("abcd", new String(data));
		FarEnd.write("/dev/ttymxc1", "after\n");
		FarEnd.idleUntil(v, "after");
	}

	@Test
	public void readbStopsAtEndOfStreamAndStartsNoReaderWithoutView() throws Exception {
		// in canonical mode, ^D from the far end reads as end of stream
		stty("/dev/ttymxc4", "icanon");
		FarEnd.write("/dev/ttymxc4", "\u0004");
		u.readb(u.openFD(3), new byte[2]);
		assertNull(readerOf(3));
	}

	static Thread readerOf(int port) {
		return Thread.getAllStackTraces().keySet().stream().filter(
			t -> t instanceof uart.UartReader && ((uart.UartReader) t).view_index == port).findFirst().orElse(null);
	}

	@Test
	public void streamsWriteToAndReadFromPort() throws Exception {
		u.getOutputStream(2).write("out".getBytes());
		FarEnd.expect("/dev/ttymxc2", "out");
		FarEnd.write("/dev/ttymxc2", "in\n");
		FarEnd.expect(u.getInputStream(2), "in\n");
	}

	@Test
	public void namedDeviceJobs() throws Exception {
		uart named = new uart("/dev/ttymxc3");
		stty("/dev/ttymxc3", "9600", "-cstopb", "-ixon", "-parodd", "echo", "icanon");
		named.config(19200, 8, 2, 1, 1);
		assertSet(stty("/dev/ttymxc3", "-a"), "19200 baud", "cstopb", "ixon", "parodd", "-echo");
		named.setBinaryMode(true);
		assertSet(stty("/dev/ttymxc3", "-a"), "-icanon");
		named.getOutputStream().write("out".getBytes());
		FarEnd.expect("/dev/ttymxc3", "out");
		FarEnd.write("/dev/ttymxc3", "in");
		FarEnd.expect(named.getInputStream(), "in");
	}

	@Test
	public void streamsOfAMissingDeviceAreNull() {
		uart missing = new uart("/dev/nonexistent/ttymxc3");
		assertNull(missing.getInputStream());
		assertNull(missing.getOutputStream());
	}
}

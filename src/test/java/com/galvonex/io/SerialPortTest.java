/*
 * JUnit tests that drive SerialPort and the lower-level SerialCommunication calls against a real
 * port named COM11, and expect COM99 to be absent. The read-back test expects every byte written
 * to COM11 to arrive on the same port's input. Other tests check the read time-out message and
 * that closing the port or its output stream closes both directions. They also check that open
 * returns 0 for unsupported settings and that read and write return -2 for a bad handle or range.
 */
package com.galvonex.io;

import java.io.IOException;

import junit.framework.TestCase;

public class SerialPortTest extends TestCase {

	public void testWriteAndReadBack() throws IOException {
		SerialPort port = new SerialPort("COM11", 9600);
		try {
			port.getOutputStream().write(new byte[]{'a', 'b', 'c', (byte) 0xFF});
			byte[] b = new byte[4];
			// Filling starts at index 1, so only three bytes are read; read may return fewer than
			// requested, so n accumulates until it reaches 4.
			for (int n = 1; n < b.length; )
				n += port.getInputStream().read(b, n, b.length - n);
			assertEquals("abc", new String(b, 1, 3));
			assertEquals(0xFF, port.getInputStream().read());
		} finally {
			port.close();
		}
	}

	public void testReadTimeout() throws IOException {
		SerialPort port = new SerialPort("COM11", 9600);
		port.setTimeout(100);
		try {
			port.getInputStream().read();
			fail();
		} catch (IOException e) {
			assertEquals("time-out", e.getMessage());
		} finally {
			port.close();
		}
	}

	public void testClose() throws IOException {
		SerialPort port = new SerialPort("COM11", 9600);
		port.close();
		assertClosed(port);
		port = new SerialPort("COM11", 9600);
		// Closing only the output stream must close the whole port, so both streams then report it
		// closed.
		port.getOutputStream().close();
		assertClosed(port);
	}

	private static void assertClosed(SerialPort port) {
		try {
			port.getInputStream().read();
			fail();
		} catch (IOException e) {
			assertEquals("COM11 is closed", e.getMessage());
		}
		try {
			port.getOutputStream().write(1);
			fail();
		} catch (IOException e) {
			assertEquals("COM11 is closed", e.getMessage());
		}
	}

	public void testOpenMissingPort() {
		try {
			new SerialPort("COM99", 9600);
			fail();
		} catch (IOException e) {
		}
	}

	public void testLineSettings() throws IOException {
		// Every int from PARITY_NONE through PARITY_SPACE, inclusive, is opened with 7 data bits
		// and 2 stop bits.
		for (int parity = SerialCommunication.PARITY_NONE; parity <= SerialCommunication.PARITY_SPACE; parity++)
			new SerialPort("COM11", 9600, 7, 2, parity, SerialPort.FLOWCONTROL_NONE).close();
		new SerialPort("COM11", 9600, 8, 1, SerialPort.PARITY_NONE, SerialPort.FLOWCONTROL_RTS_CTS).close();
		new SerialPort("COM11", 9600, 8, 1, SerialPort.PARITY_NONE, SerialPort.FLOWCONTROL_XON_XOFF).close();
		// Nine data bits, three stop bits, parity code 5 and baud 12345 are each rejected by a
		// return of 0, not an exception.
		assertEquals(0, SerialCommunication.open("COM11", 9600, 9, 1, SerialPort.PARITY_NONE, SerialPort.FLOWCONTROL_NONE));
		assertEquals(0, SerialCommunication.open("COM11", 9600, 8, 3, SerialPort.PARITY_NONE, SerialPort.FLOWCONTROL_NONE));
		assertEquals(0, SerialCommunication.open("COM11", 9600, 8, 1, 5, SerialPort.FLOWCONTROL_NONE));
		assertEquals(0, SerialCommunication.open("COM11", 12345, 8, 1, SerialPort.PARITY_NONE, SerialPort.FLOWCONTROL_NONE));
	}

	public void testBadCalls() {
		byte[] b = new byte[4];
		// Handle 0 is invalid, so both calls return -2.
		assertEquals(-2, SerialCommunication.read(0, b, 0, b.length, 100));
		assertEquals(-2, SerialCommunication.write(0, b, 0, b.length, 100));
		int fd = SerialCommunication.open("COM11", 9600, 8, 1, SerialPort.PARITY_NONE, SerialPort.FLOWCONTROL_NONE);
		try {
			// Offset 2 plus length 3 runs past the 4-byte array, and offset -1 is negative; a
			// valid handle still gets -2.
			assertEquals(-2, SerialCommunication.read(fd, b, 2, 3, 100));
			assertEquals(-2, SerialCommunication.write(fd, b, -1, 2, 100));
		} finally {
			SerialCommunication.close(fd);
		}
	}

	public void testGetPorts() {
		// containsAll lets other ports appear in the list too.
		assertTrue(SerialPort.getPorts().containsAll(java.util.Arrays.asList("COM1", "COM11")));
	}

}

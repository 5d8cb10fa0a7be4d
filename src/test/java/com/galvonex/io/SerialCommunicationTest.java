/*
 * Calls the native layer directly against the machine's real ports and prints what it finds. It
 * expects the port list to include COM1 and COM11, every listed port to open, and COM99 to be
 * refused with 0. It also expects a byte written to COM11 to be read back, which needs COM11 to
 * echo what it sends.
 */
package com.galvonex.io;

import junit.framework.TestCase;

public class SerialCommunicationTest extends TestCase {

	public void testGetVersion() {
		String version = SerialCommunication.getVersion();
		System.out.println(version);
		assertFalse(version.isEmpty());
	}

	public void testGetPortList() {
		java.util.List<String> ports = new java.util.ArrayList<String>();
		int count = SerialCommunication.getPortCount();
		for (int i = 0; i < count; i++) {
			String port = SerialCommunication.getPortName(i);
			System.out.printf("[%d] %s%n", i, port);
			ports.add(port);
		}
		assertTrue(ports.contains("COM1") && ports.contains("COM11"));
	}

	public void testOpenPort() {
		int count = SerialCommunication.getPortCount();
		for (int i = 0; i < count; i++) {
			String port = SerialCommunication.getPortName(i);
			int fd = SerialCommunication.open(port, 9600, 8, 1, SerialCommunication.PARITY_NONE, SerialCommunication.FLOWCONTROL_NONE);
			System.out.printf("Open %s : %d%n", port, fd);
			assertTrue(fd > 0);
			// Closing inside the loop frees each port before the next one is opened.
			SerialCommunication.close(fd);
		}
	}

	public void testOpenIllegalPort() {
		int fd = SerialCommunication.open("COM99", 9600, 8, 1, SerialCommunication.PARITY_NONE, SerialCommunication.FLOWCONTROL_NONE);
		assertTrue(fd == 0);
	}

	public void testReopenPort() {
		int fd1 = SerialCommunication.open("COM1", 9600, 8, 1, SerialCommunication.PARITY_NONE, SerialCommunication.FLOWCONTROL_NONE);
		assertTrue(fd1 != 0);
		int fd2 = SerialCommunication.open("COM1", 9600, 8, 1, SerialCommunication.PARITY_NONE, SerialCommunication.FLOWCONTROL_NONE);
		// A second open of a port that is already held must return 0, not a second handle.
		assertFalse(fd2 != 0);
		SerialCommunication.close(fd1);
		SerialCommunication.close(fd2);
	}

	public void testReadWrite() {
		int fd = SerialCommunication.open("COM11", 9600, 8, 1, SerialCommunication.PARITY_NONE, SerialCommunication.FLOWCONTROL_NONE);
		try {
			byte[] bytes = new byte[]{'A'};
			int off = 0, len = bytes.length;
			long timeout = 2000;
			int s = SerialCommunication.write(fd, bytes, off, len, timeout);
			assertTrue(s == 1);
			bytes = new byte[512];
			off = 0;
			len = bytes.length;
			s = SerialCommunication.read(fd, bytes, off, len, timeout);
			// Reading into a 512-byte buffer with the same 2000 timeout must return exactly the
			// one byte written, so no other data may be waiting on the line.
			assertTrue(s == 1);
			assertTrue(bytes[0] == 'A');
		} finally {
			// The finally block closes COM11 even when an assertion fails, leaving the port free
			// for other tests.
			SerialCommunication.close(fd);
		}
	}

}

/*
 * Wraps one native serial handle as a port object that exposes an InputStream and an OutputStream.
 * The constructor opens the port and throws unless the handle is positive. close releases the
 * handle and sets fd to 0, so later stream calls fail with "is closed" and repeated closes do
 * nothing. Both streams check the handle and the buffer bounds, then call the native read or write
 * while holding the port's monitor, using the current timeout. They turn zero or negative results
 * into IOException messages. Closing either stream closes the whole port.
 */
package com.galvonex.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class SerialPort {

	protected static final Logger LOG = Logger.getLogger(SerialPort.class);

	public static final int PARITY_NONE   = SerialCommunication.PARITY_NONE;
	public static final int PARITY_ODD    = SerialCommunication.PARITY_ODD;
	public static final int PARITY_EVEN   = SerialCommunication.PARITY_EVEN;

	public static final int FLOWCONTROL_NONE      = SerialCommunication.FLOWCONTROL_NONE;
	public static final int FLOWCONTROL_DTR_DSR   = SerialCommunication.FLOWCONTROL_DTR_DSR;
	public static final int FLOWCONTROL_RTS_CTS   = SerialCommunication.FLOWCONTROL_RTS_CTS;
	public static final int FLOWCONTROL_XON_XOFF  = SerialCommunication.FLOWCONTROL_XON_XOFF;


	private final String port;
	/** fd > 0: OK */
	private int fd;
	/**
	 * The timeout is read again on every native call, so setTimeout takes effect on the next read
	 * or write on either stream.
	 */
	private long timeout = 1000;
	private final InputStream in;
	private final OutputStream out;


	public SerialPort(String port, int baudrate) throws IOException {
		// Defaults are 8 data bits, 1 stop bit, no parity and no flow control, as in new
		// SerialPort(name, 9600).
		this(port, baudrate, 8, 1, PARITY_NONE, FLOWCONTROL_NONE);
	}

	public SerialPort(String port, int baudrate, int databits, int stopbits, int parity, int flowcontrol) throws IOException {
		this.port = port;
		fd = SerialCommunication.open(port, baudrate, databits, stopbits, parity, flowcontrol);
		if (fd <= 0)
			throw new IOException(String.format("Failed to open %s. (fd: %d)", this.port, fd));
		if (LOG.isDebugEnabled()) LOG.debug("Open SerialPort - " + fd);
		in = new SerialInputStream();
		out = new SerialOutputStream();
	}

	public void close() {
		if (fd > 0) {
			SerialCommunication.close(fd);
			if (LOG.isDebugEnabled()) LOG.debug("Close SerialPort - " + fd);
			fd = 0;
		}
	}

	/**
	 * When the native count is zero or negative, this returns the immutable Collections.emptyList.
	 * Otherwise it returns a new mutable list in index order.
	 */
	public static final List<String> getPorts() {
		int count = SerialCommunication.getPortCount();
		if (count > 0) {
			List<String> ports = new ArrayList<String>(count);
			for (int i = 0; i < count; i++)
				ports.add(SerialCommunication.getPortName(i));
			return ports;
		} else {
			return Collections.emptyList();
		}
	}

	public String getPort() {
		return port;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}


	class SerialInputStream extends InputStream {

		@Override
		public void close() throws IOException {
			SerialPort.this.close();
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			read(b, 0, b.length);
			// Masking turns the signed byte into 0..255, so a received 0xFF is not returned as -1,
			// which means end of stream. A failed read throws instead.
			return b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (SerialPort.this.fd <= 0)
				throw new IOException(SerialPort.this.port + " is closed");
			// Rejects an offset at or past the end, and any range that runs past the end. For
			// example, length 4 with off 2 and len 3 gives 5 > 4, so it is rejected.
			if (! (off < b.length && off + len <= b.length))
				throw new IOException(String.format("buffer overflow - b.length: %d, off: %d, len: %d", b.length, off, len));

			int s;
			// Locking on the outer port makes native reads and writes on the same handle run one
			// at a time, across both streams.
			synchronized(SerialPort.this) {
				s = SerialCommunication.read(SerialPort.this.fd, b, off, len, SerialPort.this.timeout);
				// Zero means the timeout passed with no data. Negative codes name native errors,
				// and any code below -3 is reported as a disconnect.
				if (s <= 0) {
					if (s == 0) {
						throw new IOException("time-out");
					} else if (s == -1) {
						throw new IOException("piped error");
					} else if (s == -2) {
						throw new IOException("parameters error");
					} else if (s == -3) {
						throw new IOException("asynchronization error");
					} else {
						throw new IOException("disconnected");
					}
				}
			}
			return s;
		}

	}

	class SerialOutputStream extends OutputStream {

		@Override
		public void close() throws IOException {
			SerialPort.this.close();
		}

		@Override
		public void write(int b) throws IOException {
			byte[] bytes = new byte[]{(byte)b};
			write(bytes, 0, bytes.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			/** fd > 0: OK */
			if (SerialPort.this.fd <= 0)
				throw new IOException(SerialPort.this.port + " is closed");
			if (! (off < b.length && off + len <= b.length))
				throw new IOException(String.format("buffer overflow - b.length: %d, off: %d, len: %d", b.length, off, len));

			synchronized(SerialPort.this) {
				// Any positive count returns normally. Zero and negative results map to the same
				// messages as in read.
				int s = SerialCommunication.write(SerialPort.this.fd, b, off, len, SerialPort.this.timeout);
				if (s <= 0) {
					if (s == 0) {
						throw new IOException("time-out");
					} else if (s == -1) {
						throw new IOException("piped error");
					} else if (s == -2) {
						throw new IOException("parameters error");
					} else if (s == -3) {
						throw new IOException("asynchronization error");
					} else {
						throw new IOException("disconnected");
					}
				}
			}
		}

	}

}

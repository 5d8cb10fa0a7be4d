/*
 * Binds Java to the native library loaded as "serial": ports are counted and named by index,
 * opened to an int handle, then read, written and closed through that handle, with parity and flow
 * control passed as int codes.
 */
package com.galvonex.io;

public class SerialCommunication {

	public static final int PARITY_NONE   = 0;
	public static final int PARITY_ODD    = 1;
	public static final int PARITY_EVEN   = 2;
	public static final int PARITY_MARK   = 3;
	public static final int PARITY_SPACE  = 4;

	public static final int FLOWCONTROL_NONE      = 0;
	/**
	 * These codes are single bits, so several flow-control modes can be ORed together.
	 */
	public static final int FLOWCONTROL_DTR_DSR   = 1 << 0;
	public static final int FLOWCONTROL_RTS_CTS   = 1 << 1;
	public static final int FLOWCONTROL_XON_XOFF  = 1 << 2;


	static {
		System.loadLibrary("serial");
	}


	public static native String getVersion();

	public static native int getPortCount();
	public static native String getPortName(int index);

	/** 0: failure, fd > 0: OK */
	public static native int open(String port, int baudrate, int databits, int stopbits, int parity, int flowcontrol);
	public static native int read(int fd, byte[] b, int off, int len, long timeout);
	public static native int write(int fd, byte[] b, int off, int len, long timeout);
	public static native void close(int fd);

}

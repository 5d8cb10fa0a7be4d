/* The JNI library "serial": the natives of com.galvonex.io.SerialCommunication on POSIX termios. */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define PARITY_SPACE          4
#define FLOWCONTROL_DTR_DSR   (1 << 0)
#define FLOWCONTROL_RTS_CTS   (1 << 1)
#define FLOWCONTROL_XON_XOFF  (1 << 2)

static const struct { jint rate; speed_t speed; } SPEEDS[] = {
	{50, B50}, {75, B75}, {110, B110}, {134, B134}, {150, B150}, {200, B200},
	{300, B300}, {600, B600}, {1200, B1200}, {1800, B1800}, {2400, B2400},
	{4800, B4800}, {9600, B9600}, {19200, B19200}, {38400, B38400},
	{57600, B57600}, {115200, B115200}, {230400, B230400}, {460800, B460800},
	{500000, B500000}, {576000, B576000}, {921600, B921600},
	{1000000, B1000000}, {1152000, B1152000}, {1500000, B1500000},
	{2000000, B2000000}, {2500000, B2500000}, {3000000, B3000000},
	{3500000, B3500000}, {4000000, B4000000},
};
static const tcflag_t SIZES[] = {CS5, CS6, CS7, CS8};
/* by parity: NONE, ODD, EVEN, MARK, SPACE */
static const tcflag_t PARITIES[] = {0, PARENB | PARODD, PARENB, PARENB | CMSPAR | PARODD, PARENB | CMSPAR};
static const char *PREFIXES[] = {"ttyS", "ttyUSB", "ttyACM", "COM"};

static int is_port(const struct dirent *entry) {
	for (size_t i = 0; i < sizeof PREFIXES / sizeof *PREFIXES; i++)
		if (strncmp(entry->d_name, PREFIXES[i], strlen(PREFIXES[i])) == 0)
			return 1;
	return 0;
}

/* The ports of /dev in alphabetical order; returns their count, 0 on failure. */
static int scan_ports(struct dirent ***ports) {
	int count = scandir("/dev", ports, is_port, alphasort);
	return count < 0 ? 0 : count;
}

static void free_ports(struct dirent **ports, int count) {
	for (int i = 0; i < count; i++)
		free(ports[i]);
	free(ports);
}

/* The code of a failed call: -4 for a hang-up of the port, else -1. */
static jint failure(void) {
	return errno == EIO ? -4 : -1;
}

/* Waits with poll up to timeout ms (< 0: no limit): 1 ready, 0 time-out, -1 error, -4 hang-up. */
static jint await(int fd, short events, jlong timeout) {
	struct pollfd p = {fd, events, 0};
	int r = poll(&p, 1, timeout < 0 ? -1 : timeout > INT_MAX ? INT_MAX : (int) timeout);
	if (r <= 0)
		return r;
	if (p.revents & events)
		return 1;
	return p.revents & POLLHUP ? -4 : -1;
}

static jlong now_ms(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (jlong) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static int valid(JNIEnv *env, jint fd, jbyteArray b, jint off, jint len) {
	return fd > 0 && b != NULL && off >= 0 && len >= 0 && off <= (*env)->GetArrayLength(env, b) - len;
}

JNIEXPORT jstring JNICALL Java_com_galvonex_io_SerialCommunication_getVersion(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jint JNICALL Java_com_galvonex_io_SerialCommunication_getPortCount(JNIEnv *env, jclass cls) {
	struct dirent **ports;
	int count = scan_ports(&ports);
	free_ports(ports, count);
	return count;
}

JNIEXPORT jstring JNICALL Java_com_galvonex_io_SerialCommunication_getPortName(JNIEnv *env, jclass cls, jint index) {
	struct dirent **ports;
	int count = scan_ports(&ports);
	jstring name = index >= 0 && index < count ? (*env)->NewStringUTF(env, ports[index]->d_name) : NULL;
	free_ports(ports, count);
	return name;
}

JNIEXPORT jint JNICALL Java_com_galvonex_io_SerialCommunication_open(JNIEnv *env, jclass cls, jstring port,
		jint baudrate, jint databits, jint stopbits, jint parity, jint flowcontrol) {
	size_t s = 0;
	while (s < sizeof SPEEDS / sizeof *SPEEDS && SPEEDS[s].rate != baudrate)
		s++;
	if (s == sizeof SPEEDS / sizeof *SPEEDS || databits < 5 || databits > 8 || stopbits < 1 || stopbits > 2
			|| parity < 0 || parity > PARITY_SPACE
			|| (flowcontrol & ~(FLOWCONTROL_DTR_DSR | FLOWCONTROL_RTS_CTS | FLOWCONTROL_XON_XOFF)))
		return 0;

	const char *name = (*env)->GetStringUTFChars(env, port, NULL);
	if (name == NULL)
		return 0;
	char path[PATH_MAX];
	snprintf(path, sizeof path, strchr(name, '/') ? "%s" : "/dev/%s", name);
	(*env)->ReleaseStringUTFChars(env, port, name);

	int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
	if (fd < 0)
		return 0;
	struct termios tio;
	if (flock(fd, LOCK_EX | LOCK_NB) == 0 && tcgetattr(fd, &tio) == 0) {
		cfmakeraw(&tio);
		tio.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CMSPAR | CRTSCTS);
		tio.c_cflag |= CLOCAL | CREAD | SIZES[databits - 5] | PARITIES[parity];
		if (stopbits == 2)
			tio.c_cflag |= CSTOPB;
		/* termios has no DTR/DSR handshake: FLOWCONTROL_DTR_DSR opens as without flow control */
		if (flowcontrol & FLOWCONTROL_RTS_CTS)
			tio.c_cflag |= CRTSCTS;
		tio.c_iflag &= ~(IXON | IXOFF | IXANY);
		if (flowcontrol & FLOWCONTROL_XON_XOFF)
			tio.c_iflag |= IXON | IXOFF;
		if (cfsetispeed(&tio, SPEEDS[s].speed) == 0 && cfsetospeed(&tio, SPEEDS[s].speed) == 0
				&& tcsetattr(fd, TCSANOW, &tio) == 0)
			return fd;
	}
	close(fd);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_galvonex_io_SerialCommunication_read(JNIEnv *env, jclass cls,
		jint fd, jbyteArray b, jint off, jint len, jlong timeout) {
	if (!valid(env, fd, b, off, len))
		return -2;
	jint r = await(fd, POLLIN, timeout);
	if (r <= 0)
		return r;
	jbyte *buf = malloc(len);
	if (buf == NULL)
		return -1;
	ssize_t n = read(fd, buf, len);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, b, off, n, buf);
	else
		n = n == 0 ? -4 : failure();
	free(buf);
	return n;
}

JNIEXPORT jint JNICALL Java_com_galvonex_io_SerialCommunication_write(JNIEnv *env, jclass cls,
		jint fd, jbyteArray b, jint off, jint len, jlong timeout) {
	if (!valid(env, fd, b, off, len))
		return -2;
	jbyte *buf = malloc(len);
	if (buf == NULL)
		return -1;
	(*env)->GetByteArrayRegion(env, b, off, len, buf);
	jlong start = now_ms();
	jint done = 0;
	while (done < len) {
		ssize_t n = write(fd, buf + done, len - done);
		if (n > 0) {
			done += n;
			continue;
		}
		if (n < 0 && errno != EAGAIN) {
			done = failure();
			break;
		}
		jlong left = timeout - (now_ms() - start);
		jint r = await(fd, POLLOUT, timeout < 0 ? -1 : left < 0 ? 0 : left);
		if (r <= 0) {
			if (r < 0)
				done = r;
			break;
		}
	}
	free(buf);
	return done;
}

JNIEXPORT void JNICALL Java_com_galvonex_io_SerialCommunication_close(JNIEnv *env, jclass cls, jint fd) {
	if (fd > 0)
		close(fd);
}

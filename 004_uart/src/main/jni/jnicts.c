/*
 * jnicts: the native side of 004_uart's uart. setNewFd keeps the descriptor number of the device
 * opened last; getCTSstatus reads that device's modem lines.
 */
#include <jni.h>
#include <sys/ioctl.h>

static int current_fd = -1;

JNIEXPORT void JNICALL Java_com_bellarex_uart_uart_setNewFd(JNIEnv *env, jobject obj, jint fd)
{
	current_fd = fd;
}

/* 1 when CTS is set, 0 when it is not, -1 when the lines cannot be read. */
JNIEXPORT jint JNICALL Java_com_bellarex_uart_uart_getCTSstatus(JNIEnv *env, jobject obj)
{
	int lines;

	if (ioctl(current_fd, TIOCMGET, &lines) < 0)
		return -1;
	return (lines & TIOCM_CTS) ? 1 : 0;
}

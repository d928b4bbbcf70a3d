/*
 * Stand-in for the CTS line of the cable, preloaded (LD_PRELOAD) into 004_uart's test JVM only.
 * A pty has no modem lines: TIOCMGET on it fails with ENOTTY. On a terminal that refuses it, this
 * answers with the CTS bit read from the file that CTS_LINE names ('1' or '0'); every other call
 * goes on to the C library's ioctl.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/ioctl.h>
#include <unistd.h>

int ioctl(int fd, unsigned long request, ...)
{
	static int (*real_ioctl)(int, unsigned long, ...);
	va_list ap;
	void *arg;
	FILE *line;
	int ret;

	va_start(ap, request);
	arg = va_arg(ap, void *);
	va_end(ap);
	if (!real_ioctl)
		real_ioctl = dlsym(RTLD_NEXT, "ioctl");
	ret = real_ioctl(fd, request, arg);
	if (ret < 0 && errno == ENOTTY && request == TIOCMGET && isatty(fd)
			&& (line = fopen(getenv("CTS_LINE"), "r")) != NULL) {
		*(int *)arg = fgetc(line) == '1' ? TIOCM_CTS : 0;
		fclose(line);
		ret = 0;
	}
	return ret;
}

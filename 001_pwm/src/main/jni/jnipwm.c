/*
 * jnipwm: the native side of 001_pwm's pwm. It drives the buzzer on channel 0 of the board's PWM
 * chip through Linux's sysfs PWM interface: /sys/class/pwm/pwmchip0, or the directory that the
 * environment setting PWM_CHIP names.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void pwm_write(const char *file, long value)
{
	const char *chip = getenv("PWM_CHIP");
	char path[512];
	FILE *f;

	snprintf(path, sizeof(path), "%s/%s", chip ? chip : "/sys/class/pwm/pwmchip0", file);
	f = fopen(path, "w");
	if (f == NULL)
		return;
	fprintf(f, "%ld", value);
	fclose(f);
}

/* A freq of 0 or below silences the buzzer. */
JNIEXPORT void JNICALL Java_com_bellarex_pwm_pwm_buzzerStart(JNIEnv *env, jobject obj, jint freq)
{
	long period;

	pwm_write("export", 0);
	if (freq <= 0) {
		pwm_write("pwm0/enable", 0);
		return;
	}
	period = 1000000000L / freq;
	/* the chip refuses a period below the duty cycle it has */
	pwm_write("pwm0/duty_cycle", 0);
	pwm_write("pwm0/period", period);
	pwm_write("pwm0/duty_cycle", period / 2);
	pwm_write("pwm0/enable", 1);
}

/*
 * Drives a buzzer on PWM channel 0 and checks the sysfs-style files under the folder named by
 * PWM_CHIP, which show the channel exported, configured, enabled and then disabled.
 */
package com.bellarex.pwm;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PwmTest {
	static String chip(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(System.getenv("PWM_CHIP"), file)));
	}

	@Test
	public void buzzerStartSoundsAndSilencesChannelZero() throws Exception {
		pwm buzzer = new pwm();
		buzzer.buzzerStart(440);
		assertEquals("0", chip("export"));
		// A 440 Hz tone gives a period of 1e9/440 = 2272727 ns after truncation, and the duty
		// cycle is half of that, 1136363 ns.
		assertEquals("2272727", chip("pwm0/period"));
		assertEquals("1136363", chip("pwm0/duty_cycle"));
		assertEquals("1", chip("pwm0/enable"));
		buzzer.buzzerStart(0);
		assertEquals("0", chip("pwm0/enable"));
	}
}

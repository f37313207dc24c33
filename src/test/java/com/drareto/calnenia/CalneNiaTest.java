/*
 * Robolectric tests for the game activity's static helpers: BPM analysis of an audio file, the
 * SD-card and storage directory lookup, and the device country. Each test builds the activity and
 * passes it to SetContext, so the static methods have a context to work with. A test that changes
 * global state, such as Build.VERSION.SDK_INT, restores it in a finally block so later tests see
 * the real level.
 */
package com.drareto.calnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CalneNiaTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private CalneNia activity;

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(CalneNia.class).setup().get();
		CalneNia.SetContext(activity);
	}

	@Test
	public void startMakesTheGameTheCurrentActivity() {
		// Building the activity must leave this very instance as UnityPlayer.currentActivity.
		assertSame(activity, UnityPlayer.currentActivity);
		assertEquals("com.drareto.calnenia", activity.getPackageName());
	}

	@Test
	public void getBPMTracksAClickTrack() throws Exception {
		// 8 s of 120 BPM clicks over a faint noise floor, 44.1 kHz 16-bit mono
		int rate = 44100, frames = rate * 8;
		// Two bytes per 16-bit mono frame: 8 s × 44100 gives 352800 frames, or 705600 bytes.
		byte[] samples = new byte[frames * 2];
		Random noise = new Random(1);
		for (int i = 0; i < frames; i++) {
			// k restarts every rate / 2 = 22050 frames, which is every half second, giving 120
			// beats per minute.
			int k = i % (rate / 2);
			// A click fills the first 400 frames of each half second. It is a square wave that
			// flips sign every 10 frames (2205 Hz) and decays linearly from 0.8 to 0. The noise
			// stays within ±0.002.
			double value = (noise.nextDouble() - 0.5) * 0.004 + (k < 400 ? 0.8 * (1 - k / 400.0) * (k % 20 < 10 ? 1 : -1) : 0);
			// This scales to the short range, so a peak of 0.8 becomes 26213.
			short sample = (short) (value * Short.MAX_VALUE);
			// The low byte comes first, matching the little-endian AudioFormat below.
			samples[2 * i] = (byte) sample;
			samples[2 * i + 1] = (byte) (sample >> 8);
		}
		File wav = folder.newFile("clicks.wav");
		// The AudioFormat is 44.1 kHz, 16 bits, one channel, signed and little-endian, and the
		// stream length is given in frames, not bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), new AudioFormat(rate, 16, 1, true, false), frames),
				AudioFileFormat.Type.WAVE, wav);
		// The result is "bpm|firstBeat". The pipe is escaped because split takes a regex.
		String[] bpm = CalneNia.onSuperpoweredGetBPM(wav.getPath()).split("\\|");
		// The detected tempo may be off by up to 3 BPM.
		assertEquals(120, Float.parseFloat(bpm[0]), 3);
		float firstBeat = Float.parseFloat(bpm[1]);
		// The first beat must fall between 0 and 8, the file's length in seconds.
		assertTrue(firstBeat > 0 && firstBeat < 8);

		// A file that does not exist gives "0.0|0.0" instead of throwing.
		assertEquals("0.0|0.0", CalneNia.onSuperpoweredGetBPM(new File(folder.getRoot(), "missing.wav").getPath()));
	}

	@Test
	public void sdCardDirIsTheExternalFilesDirCutBeforeAndroidData() {
		String files = activity.getExternalFilesDir(null).getAbsolutePath();
		// The expected root keeps everything before "Android/data", including the trailing slash,
		// so ".../sdcard/Android/data/pkg/files" gives ".../sdcard/".
		assertEquals(files.substring(0, files.indexOf("Android/data")), CalneNia.onSuperpoweredSDCardDir());
	}

	@Test
	public void belowMarshmallowWithoutExternalStorageThePhysicalPathsAreTried() {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is static final, so ReflectionHelpers overwrites it to force the branch taken
		// below API 23.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		try {
			List<String> dirs = Arrays.asList(CalneNia.getStorageDirectories(activity));
			// Thirty fixed candidate paths are expected, among them "/mnt/sdcard" and
			// "/removable/microsd".
			assertEquals(30, dirs.size());
			assertTrue(dirs.contains("/mnt/sdcard") && dirs.contains("/removable/microsd"));
			// None of them is on a build machine, so no unreadable one may be listed.
			assertEquals("", CalneNia.onSuperpoweredSDCardDir());
		} finally {
			// The real level is restored even when an assertion fails, because SDK_INT is shared
			// by every later test in the JVM.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void deviceCountryFallsFromSimToNetworkToLocale() {
		TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
		// The SIM country wins over the network one. An empty SIM country falls back to the
		// network, and when both are empty the locale's country is used, here expected to be "US".
		shadowOf(telephony).setSimCountryIso("fr");
		shadowOf(telephony).setNetworkCountryIso("de");
		assertEquals("fr", CalneNia.GetDeviceCountry());
		shadowOf(telephony).setSimCountryIso("");
		assertEquals("de", CalneNia.GetDeviceCountry());
		shadowOf(telephony).setNetworkCountryIso("");
		assertEquals("US", CalneNia.GetDeviceCountry());
	}
}

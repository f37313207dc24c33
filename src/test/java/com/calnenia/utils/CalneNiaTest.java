/*
 * Robolectric tests for the utils CalneNia plugin. Each test builds the game's activity, lets the
 * plugin take its context, then sets device state through Robolectric shadows, the default locale
 * or stored preferences and checks what the plugin reports. The tests cover locale codes, Amazon
 * and TV detection, the clipboard, copying bundle entries out of a zip with progress sent to
 * Unity, and a stored notification value that can be read once. SetContext takes no argument here,
 * so it runs only after the activity exists.
 */
package com.calnenia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CalneNiaTest {
	/**
	 * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so the zip and the
	 * copied bundles never leak between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Activity activity;

	@Before
	public void startGame() {
		// setup() drives create, start and resume, so the activity is fully started before the
		// plugin is given a context.
		activity = Robolectric.buildActivity(com.drareto.calnenia.CalneNia.class).setup().get();
		CalneNia.SetContext();
	}

	@Test
	public void languageAndCountryFollowTheDefaultLocale() {
		// The expected results are three-letter ISO codes: Locale.FRANCE gives "fra" for the
		// language and "FRA" for the country.
		Locale.setDefault(Locale.FRANCE);
		assertEquals("fra", CalneNia.instance.GetDeviceLanguage());
		assertEquals("fra", CalneNia.getISOLanguage());
		assertEquals("FRA", CalneNia.getISOCountry());
	}

	@Test
	public void isKindleFireNeedsAmazonAndAKindleModel() {
		// Both the Amazon maker and a Kindle model are required: "KFTHWI" and "Kindle Fire" pass,
		// but the same model with maker Samsung fails.
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTHWI");
		assertTrue(CalneNia.IsKindleFire());
		ShadowBuild.setModel("Kindle Fire");
		assertTrue(CalneNia.IsKindleFire());
		ShadowBuild.setManufacturer("Samsung");
		assertFalse(CalneNia.IsKindleFire());
	}

	@Test
	public void isFromAmazonStoreReadsTheInstaller() {
		// Robolectric starts with no installer recorded, and the Play Store's package still gives
		// false, so only "com.amazon.venezia" may give true.
		assertFalse(CalneNia.IsFromAmazonStore());
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
		assertFalse(CalneNia.IsFromAmazonStore());
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
		assertTrue(CalneNia.IsFromAmazonStore());
	}

	@Test
	public void isAndroidTVReadsTheModeType() {
		// The default mode type under Robolectric is not television, so the shadow has to switch
		// it before the check can pass.
		assertFalse(CalneNia.IsAndroidTV());
		UiModeManager uiModeManager = activity.getApplicationContext().getSystemService(UiModeManager.class);
		shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertTrue(CalneNia.IsAndroidTV());
	}

	@Test
	public void copyToClipboardSetsThePrimaryClip() {
		// The text is expected as the first item of the clipboard's primary clip.
		CalneNia.instance.copyToClipboard("code 42");
		ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void copyAllFileCopiesTheBundlesAndReportsEach() throws Exception {
		File zip = folder.newFile("game.apk");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Two entries sit under internalBundles/Android and one elsewhere, and each entry's
			// bytes are its own path, so a copied file can be traced back to its source entry.
			for (String name : new String[] {"assets/internalBundles/Android/a.bundle", "assets/other/b.txt", "assets/internalBundles/Android/c.bundle"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
			}
		}
		File saved = new File(folder.getRoot(), "bundles");
		// The destination is passed as a directory prefix ending in "/", and "bundles" does not
		// exist yet, so the test expects CopyAllFile to create it.
		CalneNia.CopyAllFile(zip.getPath(), saved.getPath() + "/");
		String[] names = saved.list();
		Arrays.sort(names);
		// Only the two bundle entries are expected, each stripped to its file name, and b.txt is
		// skipped.
		assertArrayEquals(new String[] {"a.bundle", "c.bundle"}, names);
		assertEquals("assets/internalBundles/Android/c.bundle", new String(Files.readAllBytes(new File(saved, "c.bundle").toPath())));
		// Progress is expected as a running count of copied bundles, 1.0 and then 2.0. It is read
		// back from the "Unity" log lines that the stub UnityPlayer writes for each
		// UnitySendMessage.
		assertArrayEquals(new String[] {"AssetBundleControler.onUpdateSaveProgress(1.0)", "AssetBundleControler.onUpdateSaveProgress(2.0)"},
				ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).toArray());

		// A source zip that does not exist must throw IOException and leave exactly one log line
		// under "CopyBundle".
		assertThrows(IOException.class, () -> CalneNia.CopyAllFile(new File(folder.getRoot(), "missing.apk").getPath(), saved.getPath() + "/"));
		assertEquals(1, ShadowLog.getLogsForTag("CopyBundle").size());
	}

	@Test
	public void getNotifyParamsGivesTheStoredValueOnce() {
		// commit() writes synchronously, so the value is stored before the plugin reads it. The
		// second read returning "" shows the value is cleared once read.
		activity.getSharedPreferences("openscreen_save_data", Context.MODE_PRIVATE).edit().putString("notify_params", "daily").commit();
		assertEquals("daily", CalneNia.getNotifyParams());
		assertEquals("", CalneNia.getNotifyParams());
	}
}

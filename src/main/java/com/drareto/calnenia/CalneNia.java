/*
 * Serves Unity calls about audio and storage. A static initializer loads the native "superpowered"
 * library, which the native GetBPM relies on. SetContext must run before onSuperpoweredSDCardDir
 * and GetDeviceCountry, since both read the context kept on the shared instance.
 * getStorageDirectories gathers candidate storage roots from environment variables, the API level
 * and a fixed list of known mount points into a set. onSuperpoweredSDCardDir keeps the readable
 * ones and joins them into one "|"-separated string for the caller.
 */
package com.drareto.calnenia;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * SDK for Superpowered
 */

public class CalneNia extends UnityPlayerActivity {


	public Context context;
	public static CalneNia instance;

	static int buffersize = 512;
	static int samplerate = 44100;

	private static final Pattern DIR_SEPARATOR = Pattern.compile("/");

	private static String[] getPhysicalPaths() {
		return new String[] {
				"/mnt/sdcard-ext",
				"/mnt/sdcard",
				"/mnt/sd",
				"/mnt/sdcard/sd",
				"/mnt/sdcard/external_sd",
				"/mnt/external_sd",
				"/mnt/extsdcard",
				"/mnt/media_rw/sdcard1",
				"/mnt/emmc",
				"/storage",
				"/storage/sdcard0",
				"/storage/sdcard1",
				"/storage/extsdcard",
				"/storage/sdcard0/external_sdcard",
				"/storage/external_SD",
				"/storage/ext_sd",
				"/storage/removable/sdcard1",
				"/storage/microsd",
				"/data/sdext",
				"/data/sdext2",
				"/data/sdext3",
				"/data/sdext4",
				"/sdcard",
				"/sdcard1",
				"/sdcard2",
				"/sdcard-ext",
				"/sdcard/external_sd",
				"/sdcard/sd",
				"/sd",
				"/removable/microsd",
		};
	}

	public CalneNia() {
	}

	static {
		// Runs once when the class is first initialized; if the library cannot be loaded, the
		// class cannot be used.
		System.loadLibrary("superpowered");
	}

	private static native float[] GetBPM(String path);

	public static String onSuperpoweredGetBPM(String path) {
		float floats[] = GetBPM(path);
		// Joins the first two values from the native call with "|", so {120.0, 0.5} becomes
		// "120.0|0.5".
		return "" + floats[0] + "|" + floats[1];
	}

	/**
	 * Creates the instance only on the first call, but replaces the stored context on every call.
	 */
	public static String SetContext(Context context) {
		if(instance==null) {
			instance = new CalneNia();
		}
		instance.context = context;
		return "SetContext";
	}

	public static String onSuperpoweredSDCardDir() {
		String[] dirs = getStorageDirectories(instance.context);
		String sd = "";
		// Readable roots are joined with "|", for example
		// "/storage/emulated/0/|/storage/ABCD-1234/". An empty string means none could be read.
		for(int i=0; i<dirs.length; i++) {
			File file = new File(dirs[i]);
			if(file.canRead()) {
				if(sd!="") {
					sd+="|";
				}
				sd+= dirs[i];
			}
		}
		return sd;
	}

	public static String[] getStorageDirectories(Context context) {
		// Final set of paths
		final Set<String> rv = new HashSet<>();
		// Primary physical SD-CARD (not emulated)
		final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
		// All Secondary SD-CARDs (all exclude primary) separated by ":"
		final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
		// Primary emulated SD-CARD
		final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
		// EMULATED_STORAGE_TARGET decides the branch. Without it, API 23 and up use the app's
		// external files dirs, older versions use EXTERNAL_STORAGE, and the fixed list is the last
		// fallback.
		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Strip the app-specific part from each external files dir
				File[] files = context.getExternalFilesDirs(null);
				for (File f : files) {
					if(f!=null) {
						String path = f.getAbsolutePath();
						// Cuts each path at "Android/data", so
						// "/storage/emulated/0/Android/data/pkg/files" becomes
						// "/storage/emulated/0/". Null entries stand for volumes that are not
						// available.
						int pos = path.indexOf("Android/data");
						rv.add(path.substring(0,pos));
					}
				}
			} else if (TextUtils.isEmpty(rawExternalStorage)) {
				// EXTERNAL_STORAGE undefined; falling back to default.
				rv.addAll(Arrays.asList(getPhysicalPaths()));
			} else {
				rv.add(rawExternalStorage);
			}
		} else {
			// Device has emulated storage; external storage paths should have
			// userId burned into them.
			String rawUserId = "";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				// Takes the last folder of the primary storage path as a user id only when it
				// parses as an integer. "/storage/emulated/0" gives "0", so the emulated target
				// gets "/0" appended.
				final String[] folders = DIR_SEPARATOR.split(path);
				final String lastFolder = folders[folders.length - 1];
				boolean isDigit = false;
				try {
					Integer.valueOf(lastFolder);
					isDigit = true;
				} catch (NumberFormatException ignored) {
				}
				rawUserId = isDigit ? lastFolder : "";
			}
			if (TextUtils.isEmpty(rawUserId)) rv.add(rawEmulatedStorageTarget);
			else rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
		}
		// Add all secondary storages
		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			// All Secondary SD-CARDs split into array
			final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
			Collections.addAll(rv, rawSecondaryStorages);
		}
		// The set drops duplicate paths, and the array order follows the HashSet, not the order in
		// which paths were added.
		return rv.toArray(new String[rv.size()]);
	}

	public static String GetDeviceCountry() {
		TelephonyManager tm = (TelephonyManager) instance.context.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCodeValue = tm.getSimCountryIso();
		// Tries the SIM country first, then the network country, then the country of the context's
		// locale when both are empty.
		if (TextUtils.isEmpty(countryCodeValue)) {
			countryCodeValue = tm.getNetworkCountryIso();
		}
		if (TextUtils.isEmpty(countryCodeValue)) {
			countryCodeValue = instance.context.getResources().getConfiguration().locale.getCountry();
		}
		return countryCodeValue;
	}

}

/*
 * Static helpers for a Unity game on Android read device facts (language, country, OS version,
 * Kindle Fire model, Amazon installer, TV mode), copy text to the clipboard, and read a stored
 * notification string once. Nearly all of them reach Android through UnityPlayer.currentActivity,
 * so they work only after Unity has an activity. CopyAllFile unpacks bundle files from a jar or
 * APK into a folder and reports a running count back to Unity. getNotifyParams reads a saved value
 * and then clears it through setString and applyToEditor.
 */
package com.calnenia.utils;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class CalneNia extends UnityPlayerActivity {
	public Context context;
	public static CalneNia instance;

	/**
	 * Builds the shared instance at most once, with a second null check inside the lock so racing
	 * callers cannot both create it; it sets no context and only returns the fixed reply
	 * "SetContext".
	 */
	public static String SetContext() {
        if(instance == null) {
            synchronized (CalneNia.class) {
                if (instance == null) {
                    instance = new CalneNia();
                }
            }
        }
		return "SetContext";
	}

    public static Context aContext() {
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    public static Activity aActivity() {
        return UnityPlayer.currentActivity;
    }

    // Language
	public String GetDeviceLanguage() {
		// Gives the three-letter ISO 639-2 code of the default locale, for example "eng" rather
		// than "en".
		return Locale.getDefault().getISO3Language();
	}

    public static boolean IsKindleFire() {
        // True only when the manufacturer is exactly "Amazon" and the model is "Kindle Fire" or
        // starts with "KF".
        return Build.MANUFACTURER.equals("Amazon") && ((Build.MODEL.equals("Kindle Fire")) || (Build.MODEL.startsWith("KF")));
    }

    public static boolean IsFromAmazonStore() {
        String name = aActivity().getApplication().getPackageManager().getInstallerPackageName(aActivity().getApplication().getPackageName());
        // The installer name can be null, for example after a sideloaded install, so null counts
        // as not from the Amazon store.
        return name != null && name.equalsIgnoreCase("com.amazon.venezia");
    }

	// Return whether the device runs in TV mode
	public static boolean IsAndroidTV() {
		UiModeManager uiModeManager = (UiModeManager) aContext().getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
		}
        return false;
	}

	// Return the OS SDK version
	public static int GetSDKVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	// Return the Android version
	public static String GetOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

    public static String getISOCountry() {
        return Locale.getDefault().getISO3Country();
    }

    public static String getISOLanguage() {
        return Locale.getDefault().getISO3Language();
    }

    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) aContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The label only describes the clip; the copied content is the plain text.
        ClipData clip = ClipData.newPlainText("text label", text);
        clipboard.setPrimaryClip(clip);
    }


    // Asset bundles
    private static final int BUFFER_SIZE = 1024;
	/**
	 * Reads path as a jar or zip archive and copies only the files under
	 * assets/internalBundles/Android/.
	 */
	public static void CopyAllFile(String path, String pathToSave) throws IOException {
		try (JarFile jar = new JarFile(path)) {
			Enumeration <JarEntry> enumEntries = jar.entries();
			(new File(pathToSave)).mkdir();

			// Counts the files written so far; each copy raises it by one before it is reported.
			int i = 0;
			while (enumEntries.hasMoreElements()) {
				ZipEntry entry = enumEntries.nextElement ();
				if(entry.getName ().contains ("assets/internalBundles/Android/") && !entry.isDirectory ()) {
					InputStream in = jar.getInputStream (entry);
					// The prefix is stripped and pathToSave is joined with no separator, so
					// pathToSave needs a trailing one: "/x/" plus
					// "assets/internalBundles/Android/a.bundle" gives "/x/a.bundle". Any existing
					// file is overwritten.
					BufferedOutputStream out = new BufferedOutputStream (new FileOutputStream (pathToSave + entry.getName().replace("assets/internalBundles/Android/", ""), false));
					byte[] b = new byte[BUFFER_SIZE];
					int noRead = 0;
					// read returns -1 at the end of the entry, which stops the loop.
					while ((noRead = in.read( b )) > 0) {
						out.write(b, 0, noRead);
					}
					in.close();
					out.close();
					i++;
					// Sends the running count to the Unity object "AssetBundleControler" as a
					// float string, so the third file sends "3.0".
					UnityPlayer.UnitySendMessage("AssetBundleControler", "onUpdateSaveProgress", Float.toString(i));
				}
			}
		} catch (IOException e) {
			// Any IOException ends the whole copy and goes on to the caller; files already written are kept.
			Log.d("CopyBundle", "####### Error while copy files");
			throw e;
		}
	}




    public static String getNotifyParams() {
        SharedPreferences prefs;

        prefs = aContext().getSharedPreferences("openscreen_save_data", Context.MODE_PRIVATE);

        // This default is returned only when no preferences object is obtained.
        String val = "notify_params";
        if (prefs != null) {
            // An absent key yields "". The value is then blanked, so a second call returns ""
            // until something stores it again.
            val = prefs.getString("notify_params", "");
			setString(prefs, "notify_params", "");
        }

        return val;
    }

	public static void setString(SharedPreferences prefs, String key, String value) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString(key, value);
			applyToEditor(editor);
		}
	}


	private static void applyToEditor(SharedPreferences.Editor editor) {
		// commit writes synchronously, so the cleared value is on disk before getNotifyParams
		// returns.
		editor.commit();

	}
}

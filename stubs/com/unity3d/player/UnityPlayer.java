// Stands in for Unity's player: holds the current activity and logs what the game would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// This stub only writes a log line under tag "Unity", unlike Unity, which delivers the
		// message to the named game object's method.
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}

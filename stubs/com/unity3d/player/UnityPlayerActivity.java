// Stands in for Unity's player activity: the game's main activity, here an empty Activity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This stub only records the activity, unlike Unity's UnityPlayerActivity, which also
		// creates its player view and sets it as the content here.
		UnityPlayer.currentActivity = this;
	}
}

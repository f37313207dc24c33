// The start: does Unity's part. Starts the game's activity, calls SetContext of the class named in
// -Dcall, then the method named there, with the activity for a Context and -Dargs for the Strings.
package com.drareto.calnenia;

import android.content.ClipboardManager;
import android.content.Context;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	private CalneNia activity;
	/**
	 * -Dargs is split on commas and consumed in order across every call. An unset property still
	 * yields one empty string.
	 */
	private Iterator<String> args = Arrays.asList(System.getProperty("args", "").split(",")).iterator();

	@Test
	public void run() throws Exception {
		activity = Robolectric.buildActivity(CalneNia.class).setup().get();
		// Log output goes to stdout, so the stub UnityPlayer's UnitySendMessage lines appear in
		// the run.
		ShadowLog.stream = System.out;
		String call = System.getProperty("call");
		// -Dcall is split at its last dot into the class and the method name, so
		// "com.drareto.calnenia.CalneNia.GetDeviceCountry" calls GetDeviceCountry on that class.
		Class<?> plugin = Class.forName(call.substring(0, call.lastIndexOf('.')));
		String name = call.substring(call.lastIndexOf('.') + 1);
		call(plugin, "SetContext");
		System.out.println(name + " -> " + call(plugin, name));
		// Printing the clipboard makes the effect of copyToClipboard visible without Unity.
		ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		if (clipboard.hasPrimaryClip()) {
			System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
		}
	}

	private Object call(Class<?> plugin, String name) throws Exception {
		// The first public method with a matching name is used, and overloads are not told apart.
		// A Context parameter gets the activity, and any other parameter takes the next -Dargs
		// value, which throws NoSuchElementException when too few were given.
		for (Method method : plugin.getMethods()) {
			if (method.getName().equals(name)) {
				Object[] values = new Object[method.getParameterCount()];
				for (int i = 0; i < values.length; i++) {
					values[i] = method.getParameterTypes()[i] == Context.class ? activity : args.next();
				}
				// Instance methods run on the class's public static "instance" field.
				Object target = Modifier.isStatic(method.getModifiers()) ? null : plugin.getField("instance").get(null);
				return method.invoke(target, values);
			}
		}
		throw new NoSuchMethodException(name);
	}
}

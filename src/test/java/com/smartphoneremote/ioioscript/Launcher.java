/*
 * Runs the app for manual use. A Robolectric test builds the activity, which starts its server,
 * prints where to reach it, then keeps running the main looper.
 */
package com.smartphoneremote.ioioscript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import unnamed.FileServer;

// The start: Robolectric hosts the app until the process is stopped.
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void start() throws InterruptedException
	{
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(IOIOScript.class).setup();
		System.out.println("IDE: http://127.0.0.1:" + FileServer.PORT + "/ide?cmd=getinfo");
		System.out.println("Storage: " + Environment.getExternalStorageDirectory());
		while (true)
		{
			// Idling the main looper runs the script evaluations posted to the page; without it
			// they never run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}

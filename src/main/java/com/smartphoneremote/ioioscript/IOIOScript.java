/*
 * Starts the app: it shows the page, then makes the storage folder and starts the file server on
 * that folder, and it stops the server when the activity is destroyed. runScript hands script text
 * to a WebView. Static fields let other classes reach the instance and the shared running flag.
 */
package com.smartphoneremote.ioioscript;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import unnamed.FileServer;
import unnamed.FileServerHolder;
import unnamed.FileUtil;

// The activity: the app's page, and the web server that serves the IDE and the app's folder.
public class IOIOScript extends Activity
{
	public static IOIOScript instance;
	public static String appName = "IOIOScript";
	public static String prefsName = "IOIOScript";
	public static boolean running;
	public static int displayWidth;
	public static int displayHeight;

	public ChromeClient webView;
	public Context prefs;
	public WebView scriptContext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		prefs = this;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
		try
		{
			webView = new ChromeClient(this);
			scriptContext = webView;
			setContentView(webView);
			// The folder must exist before the server takes it as its root.
			FileUtil.makeDirs(null, "/sdcard/" + appName, "");
			FileServerHolder.server = new FileServer(FileUtil.resolveExisting("/sdcard/" + appName, ""));
			FileServerHolder.server.start();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// Stopping frees the port for the next activity's server, since each one binds the
			// same fixed port.
			FileServerHolder.server.stop();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		super.onDestroy();
	}

	public void runScript(String script, int id, WebView target)
	{
		runScriptWithOptions(script, id, target, true, false);
	}

	// Hands a script to the page on the main thread; a quoted script carries \" for its inner quotes.
	public void runScriptWithOptions(String script, int id, WebView target, boolean quoted, boolean option)
	{
		// Example: the script OnIDE(\"run\",\"A\") becomes eval("OnIDE(\"run\",\"A\")").
		String js = quoted ? "eval(\"" + script + "\")" : script;
		target.post(() -> target.evaluateJavascript(js, null));
	}
}

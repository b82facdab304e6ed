/*
 * Builds the WebView that hosts the app's page and records device facts in static fields while it
 * is built. It sends messages into the page by posting script to the view's thread.
 */
package com.smartphoneremote.ioioscript;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.webkit.WebView;

import org.json.JSONObject;

// The app's page: its script reaches the bridge as "bridge".
public class ChromeClient extends WebView
{
	public static Context context;
	public static boolean isTv;
	public static float dsVersion;
	public static boolean isPremium;
	public static boolean hasPremiumInfo;
	public static String premiumInfo;

	public Bridge bridge;

	public ChromeClient(Context ctx) throws PackageManager.NameNotFoundException
	{
		super(ctx);
		context = ctx;
		UiModeManager uiMode = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
		isTv = uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
		// The version name must parse as a float, or construction throws.
		dsVersion = Float.parseFloat(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
		getSettings().setJavaScriptEnabled(true);
		bridge = new Bridge(ctx);
		addJavascriptInterface(bridge, "bridge");
	}

	// Delivers type and message to the page's script as a window message.
	public void postMessage(String type, String msg, boolean first, boolean second)
	{
		// For type "cmd" and msg "reload" this runs window.postMessage({type:"cmd", msg:"reload"},
		// '*'); quote escapes both values.
		String data = "{type:" + JSONObject.quote(type) + ", msg:" + JSONObject.quote(msg) + "}";
		// post runs the evaluation on the view's thread, whatever thread calls this.
		post(() -> evaluateJavascript("window.postMessage(" + data + ", '*')", null));
	}
}

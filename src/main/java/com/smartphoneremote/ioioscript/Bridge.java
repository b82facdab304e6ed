/*
 * Exposes app services to the page's JavaScript: reading packaged assets as text, copying a
 * packaged folder to storage, and setting the shared running flag in IOIOScript.
 */
package com.smartphoneremote.ioioscript;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import unnamed.FileUtil;

// What the page's script calls in the app.
public class Bridge
{
	private final Context context;

	public Bridge(Context context)
	{
		this.context = context;
	}

	@JavascriptInterface
	public String readAssetText(String path)
	{
		// Drops the leading "/assets/" by its length, so "/assets/Html/Template.html" opens
		// "Html/Template.html"; an asset that can't be read gives null.
		return FileUtil.readAsset(context.getAssets(), path.substring("/assets/".length()));
	}

	// Copies the files of a packaged folder into a folder on the storage.
	@JavascriptInterface
	public void copyAssets(String assetFolder, String dir)
	{
		File target = new File(FileUtil.resolveExisting(dir, ""));
		// The target folder must exist before copying; a failure partway keeps the files already
		// copied.
		target.mkdirs();
		try
		{
			for (String name : context.getAssets().list(assetFolder))
				try (InputStream in = context.getAssets().open(assetFolder + "/" + name))
				{
					Files.copy(in, new File(target, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@JavascriptInterface
	public void setRunning(boolean running)
	{
		IOIOScript.running = running;
	}
}

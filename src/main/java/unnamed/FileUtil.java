/*
 * Wraps java.io and java.nio file calls behind path strings, and each helper first maps a /sdcard
 * path to external storage. Failures give false, null or an empty list rather than an exception,
 * except in writeFile. Asset helpers read through the AssetManager, and preference helpers read
 * and write a named SharedPreferences file.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

// File and preference helpers: a path that starts with /sdcard names the device's external storage.
public class FileUtil
{
	public static String resolveExisting(String path, String options)
	{
		if (path.startsWith("/sdcard"))
			return Environment.getExternalStorageDirectory() + path.substring(7);
		return path;
	}

	private static File file(String path)
	{
		return new File(resolveExisting(path, ""));
	}

	public static boolean exists(String path, String options)
	{
		return file(path).exists();
	}

	public static boolean makeDirs(Object context, String path, String options)
	{
		// mkdirs gives false when the folder already exists.
		return file(path).mkdirs();
	}

	public static void writeFile(String path, String text, String encoding, String options)
	{
		try
		{
			// Writes UTF-8 whatever encoding names, creating the file or replacing its content.
			Files.write(file(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String readFile(String path, String options)
	{
		try
		{
			return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static boolean delete(Object context, String path, String options)
	{
		return delete(file(path));
	}

	private static boolean delete(File f)
	{
		// A folder must be emptied before File.delete can remove it. listFiles is null for a plain
		// file, and the result is that of the last delete alone.
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		return f.delete();
	}

	public static boolean rename(Object context, String oldPath, String newPath, String options)
	{
		return file(oldPath).renameTo(file(newPath));
	}

	public static String listNames(String dir, String filter, String delimiter, Boolean flag, int number, String text, boolean... flags)
	{
		String[] names = file(dir).list();
		if (names == null)
			return "";
		// Sorting is by char, so "Dir" comes before "a.txt"; with delimiter "," the result is
		// "Dir","a.txt".
		Arrays.sort(names);
		StringBuilder list = new StringBuilder();
		for (String name : names)
			list.append(list.length() > 0 ? delimiter : "").append('"').append(DebugFlags.escape(name)).append('"');
		return list.toString();
	}

	public static String readAsset(AssetManager assets, String name)
	{
		try (InputStream in = assets.open(name))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static boolean assetExists(AssetManager assets, String path, String options)
	{
		// 8 is the length of "/assets/"; an asset counts as existing when it can be opened and
		// read.
		return path.startsWith("/assets/") && readAsset(assets, path.substring(8)) != null;
	}

	// Packaged assets are read-only.
	public static boolean deleteAsset(String path, String options)
	{
		return false;
	}

	public static String getStringPref(Context context, String key, String value, String fileName)
	{
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, value);
	}

	public static boolean getBooleanPref(Context context, String key, boolean value, String fileName)
	{
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean(key, value);
	}

	public static void putStringPref(Context context, String key, String value, String fileName)
	{
		// apply writes to disk in the background.
		context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}

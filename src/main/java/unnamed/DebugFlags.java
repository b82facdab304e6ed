/*
 * Holds a debug switch and a string escaper.
 */
package unnamed;

public class DebugFlags
{
	public static boolean enabled = false;

	// Makes text safe inside a double-quoted JSON or JavaScript string.
	public static String escape(String text)
	{
		// Backslashes go first, so the ones added for quotes aren't doubled.
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}
}

/*
 * Static path that the tests compare with the served dev folder.
 */
package unnamed;

public class ServerPathHolder
{
	public static String path;
}

/*
 * Keeps the running FileServer, set in onCreate and stopped in onDestroy.
 */
package unnamed;

public class FileServerHolder
{
	public static FileServer server;
}

/*
 * Runs one embedded Jetty server on a fixed port. A request goes first to the IDE servlet context
 * and otherwise to the static file handler, whose root folder can be changed while the server
 * runs.
 */
package unnamed;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;

// One Jetty server: the IDE's commands at /ide, the files under the root path everywhere else.
public class FileServer
{
	public static final int PORT = 8088;

	private final Server server = new Server(PORT);
	private final ResourceHandler files = new ResourceHandler();

	public FileServer(String rootPath)
	{
		ServletContextHandler ide = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ide.addServlet(IdeRequestHandler.class, "/ide");
		// Without a default servlet the context leaves unmatched paths unhandled, so the
		// HandlerList passes them on to the file handler.
		ide.getServletHandler().setEnsureDefaultServlet(false);
		// A login holds for its session alone: pages of other sites don't get to send its cookie.
		ide.getSessionHandler().setSameSite(HttpCookie.SameSite.STRICT);
		setRootPath(rootPath);
		server.setHandler(new HandlerList(ide, files));
	}

	public void setRootPath(String rootPath)
	{
		files.setResourceBase(rootPath);
	}

	public void start() throws Exception
	{
		server.start();
	}

	public void stop() throws Exception
	{
		server.stop();
	}
}

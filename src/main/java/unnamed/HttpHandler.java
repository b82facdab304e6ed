package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class HttpHandler extends HttpServlet
{
	public abstract void handleRequest(HttpRequest request, HttpResponse response) throws UnsupportedEncodingException;

	public abstract void doGet(HttpRequest request, HttpResponse response) throws UnsupportedEncodingException;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		doGet(new HttpRequest(request), new HttpResponse(response));
	}
}

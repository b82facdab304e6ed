package unnamed;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class HttpResponse extends HttpServletResponseWrapper
{
	public HttpResponse(HttpServletResponse response)
	{
		super(response);
	}

	@Override
	public PrintWriter getWriter()
	{
		try
		{
			return super.getWriter();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}

package HttpServer;

/**
 * An HTML error page for what could not be found or served. It shows the message and, when one
 * is given, the exception.
 */
public class HttpExceptionResponse extends HttpResponse
{
  public HttpExceptionResponse(String message)
  {
    this(message, null);
  }

  public HttpExceptionResponse(String message, Exception ex)
  {
    m_status = "404 Not Found";
    addLine("<html><head><title>404 Not Found</title></head><body>");
    encodeLine(message);
    if(ex != null)
      encodeLine(ex.toString());
    addLine("</body></html>");
  }
}

import HttpServer.HttpListener;
import HttpServer.HttpProcessThread;
import HttpServer.HttpResponse;

/**
 * Plays the caller: serves /mime.txt from the class path and answers every other URL with a
 * page of its own. It is its own handler class, so the listener loads it by name.
 */
public class Example extends HttpProcessThread
{
  public static void main(String[] args)
  {
    HttpListener listener = new HttpListener(Integer.parseInt(args[0]), "Example", "Example server");
    listener.getUrls().put("/mime.txt", "HttpServer.HttpJarResponse");
    listener.addDefaultHeader("Server", "HttpServer example");
    new Thread(listener).start();
  }

  protected HttpResponse getResponse(String url) throws Exception
  {
    if(m_listener.getUrls().containsKey(url))
      return super.getResponse(url);
    HttpResponse page = new HttpResponse();
    page.addLine("<html><body>You asked for");
    page.encodeLine(url);
    page.addLine("</body></html>");
    return page;
  }
}

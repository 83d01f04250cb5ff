/*
 * Exercises HttpListener end to end over real sockets. start picks a free port, registers
 * /mime.txt and runs the listener on a background thread. get sends a raw request, and read stores
 * the header text in m_head and exactly Content-Length body bytes in m_body, which header and the
 * assertions then inspect. Served bytes are compared with the mime.txt class-path resource. The
 * nested Page and Quota handlers are passed to the listener by class name, and stop shuts the
 * server down after each test.
 */
package HttpServer;

import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import org.junit.After;
import org.junit.Test;

public class HttpListenerTest
{
  /** A handler that answers every URL outside the table with a page that holds it. */
  public static class Page extends HttpProcessThread
  {
    protected HttpResponse getResponse(String url) throws Exception
    {
      // Delegates table URLs to the default lookup, so /mime.txt is still served from the class
      // path.
      if(m_listener.getUrls().containsKey(url))
        return super.getResponse(url);
      HttpResponse page = new HttpResponse();
      page.addLine("<p>");
      page.encodeLine(url);
      return page;
    }
  }

  /** A handler whose first start fails with the socket quota error. */
  public static class Quota extends HttpProcessThread
  {
    /**
     * The flag is static, so only the first init in the whole JVM run fails, whichever handler
     * instance receives it.
     */
    static boolean s_failed = false;

    public void init(Socket sock, HttpListener listener) throws Exception
    {
      if(!s_failed)
      {
        s_failed = true;
        throw new SocketException("exceeded byte count quota");
      }
      super.init(sock, listener);
    }
  }

  private HttpListener m_listener = null;
  private int m_port;
  private String m_head;
  private byte[] m_body;

  private Thread start(String handler) throws Exception
  {
    // Port 0 lets the OS choose a free port. The socket is closed at once so the listener can bind
    // that port.
    ServerSocket free = new ServerSocket(0);
    m_port = free.getLocalPort();
    free.close();
    m_listener = new HttpListener(m_port, handler, "test");
    m_listener.getUrls().put("/mime.txt", "HttpServer.HttpJarResponse");
    Thread runner = new Thread(m_listener);
    runner.start();
    return runner;
  }

  @After
  public void stop()
  {
    // Tests that never call start leave m_listener null, and the check skips them.
    if(m_listener != null && m_listener.m_serverSock != null)
      m_listener.fullShutdown();
  }

  private Socket connect() throws Exception
  {
    // The listener thread may not have bound yet, so this retries every 50 ms. The
    // hundred-and-first failure, at i == 100, is rethrown after about 5 seconds.
    for(int i=0; ; i++)
    {
      try
      {
        return new Socket("127.0.0.1", m_port);
      }
      catch(IOException ex)
      {
        if(i == 100)
          throw ex;
        Thread.sleep(50);
      }
    }
  }

  private void get(String url, String version, String headers) throws Exception
  {
    Socket sock = connect();
    // A hung server then fails the test instead of blocking it forever.
    sock.setSoTimeout(5000);
    sock.getOutputStream().write(("GET " + url + " " + version + "\r\n" + headers + "\r\n").getBytes());
    read(sock.getInputStream());
    sock.close();
  }

  /** Reads the header lines up to the blank line, then Content-Length bytes of body. */
  private void read(InputStream in) throws IOException
  {
    StringBuffer head = new StringBuffer();
    // Reads one byte at a time, so no body byte is consumed before Content-Length is known.
    while(!head.toString().endsWith("\n\n"))
    {
      int c = in.read();
      if(c == -1)
        throw new EOFException(head.toString());
      head.append((char)c);
    }
    m_head = head.toString();
    // readFully blocks until exactly that many bytes arrive, so a wrong Content-Length shows up as
    // a timeout or an EOFException.
    m_body = new byte[Integer.parseInt(header("Content-Length"))];
    new DataInputStream(in).readFully(m_body);
  }

  private String header(String name)
  {
    // (?m) makes ^ and $ match at each line. A header that is absent gives null, which the
    // assertNull checks rely on.
    Matcher m = Pattern.compile("(?m)^" + name + ": (.*)$").matcher(m_head);
    return m.find() ? m.group(1) : null;
  }

  private static void waitFor(BooleanSupplier cond) throws InterruptedException
  {
    // Polls up to 100 times, 50 ms apart, then asserts, so a condition that never holds fails
    // instead of hanging.
    for(int i=0; i<100 && !cond.getAsBoolean(); i++)
      Thread.sleep(50);
    assertTrue(cond.getAsBoolean());
  }

  private static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for(int b = in.read(); b != -1; b = in.read())
      out.write(b);
    return out.toByteArray();
  }

  private static byte[] mimeFile() throws IOException
  {
    return readAll(HttpJarResponse.class.getResourceAsStream("mime.txt"));
  }

  @Test
  public void tableUrlServesResourceWhole() throws Exception
  {
    start(null);
    get("/mime.txt", "HTTP/1.1", "");
    assertTrue(m_head.startsWith("HTTP/1.1 200 "));
    assertEquals("text/plain", header("Content-Type"));
    assertEquals("no-cache", header("Cache-Control"));
    assertArrayEquals(mimeFile(), m_body);
  }

  @Test
  public void quotaErrorKeepsAcceptLoopRunning() throws Exception
  {
    start("HttpServer.HttpListenerTest$Quota");
    // This first connection takes the Quota failure. The get that follows must still be answered,
    // which shows the accept loop survived.
    connect().close();
    get("/mime.txt", "HTTP/1.1", "");
    assertArrayEquals(mimeFile(), m_body);
  }

  @Test
  public void urlOutsideTableGives404() throws Exception
  {
    start(null);
    get("/none.html", "HTTP/1.1", "");
    assertTrue(m_head.startsWith("HTTP/1.1 404 Not Found"));
    assertTrue(new String(m_body).contains("/none.html"));
  }

  @Test
  public void missingResourceOrAnchorGives404PageWhole() throws Exception
  {
    start(null);
    m_listener.getUrls().put("/missing.txt", "HttpServer.HttpJarResponse");
    // Covers two failures: a resource missing beside a valid anchor, and an anchor class that does
    // not exist. Each must give a complete HTML page whose length matches Content-Length.
    m_listener.getUrls().put("/anchor.txt", "NoSuchClass");
    String[] urls = {"/missing.txt", "/anchor.txt"};
    for(int i=0; i<urls.length; i++)
    {
      get(urls[i], "HTTP/1.1", "");
      assertTrue(m_head.startsWith("HTTP/1.1 404 Not Found"));
      assertEquals("text/html", header("Content-Type"));
      assertTrue(new String(m_body).trim().endsWith("</html>"));
    }
  }

  @Test
  public void handlerPageEscapesClientText() throws Exception
  {
    start("HttpServer.HttpListenerTest$Page");
    get("/a<b>", "HTTP/1.1", "");
    // The angle brackets in the requested URL come back as entities.
    assertTrue(new String(m_body).contains("/a&lt;b&gt;"));
  }

  @Test
  public void gzipForPagesButNotJarResources() throws Exception
  {
    start("HttpServer.HttpListenerTest$Page");
    get("/page", "HTTP/1.1", "Accept-Encoding: gzip, deflate\r\n");
    assertEquals("gzip", header("Content-Encoding"));
    // "<p>\n/page\n" shows that addLine and encodeLine each end their text with a newline.
    assertEquals("<p>\n/page\n", new String(readAll(new GZIPInputStream(new ByteArrayInputStream(m_body)))));

    get("/mime.txt", "HTTP/1.1", "Accept-Encoding: gzip\r\n");
    // A class-path resource is sent plain even when the client accepts gzip.
    assertNull(header("Content-Encoding"));
    assertArrayEquals(mimeFile(), m_body);
  }

  @Test
  public void defaultHeadersYieldToOwnAndHttp10GetsPragma() throws Exception
  {
    start(null);
    m_listener.addDefaultHeader("X-Default", "yes");
    m_listener.addDefaultHeader("Cache-Control", "max-age=60");
    get("/mime.txt", "HTTP/1.0", "");
    assertTrue(m_head.startsWith("HTTP/1.0 200 "));
    assertEquals("yes", header("X-Default"));
    assertEquals("no-cache", header("Pragma"));
    assertNull(header("Cache-Control"));
  }

  @Test
  public void readerWriterModeAnswersOneRequest() throws Exception
  {
    PipedInputStream in = new PipedInputStream();
    HttpListener listener = new HttpListener(new BufferedReader(new StringReader("GET /mime.txt HTTP/1.1\n\n")), new PipedOutputStream(in));
    listener.getUrls().put("/mime.txt", "HttpServer.HttpJarResponse");
    // In reader/writer mode run executes on the test thread and answers the single request in the
    // StringReader.
    listener.run();
    read(in);
    assertArrayEquals(mimeFile(), m_body);
  }

  @Test
  public void shutdownEndsRun() throws Exception
  {
    Thread runner = start(null);
    // connect retries until the listener accepts, so shutdown is only called once the server is
    // really up.
    connect().close();
    m_listener.shutdown();
    runner.join(5000);
    assertFalse(runner.isAlive());
  }

  @Test
  public void fullShutdownClosesServerAndIdleConnections() throws Exception
  {
    start(null);
    Socket idle = connect();
    // Waits until a handler is registered for the idle connection, so fullShutdown has a live
    // connection to close, and the read then returns -1.
    waitFor(() -> !HttpProcessThread.s_activeThreads.isEmpty());
    m_listener.fullShutdown();
    idle.setSoTimeout(5000);
    assertEquals(-1, idle.getInputStream().read());
    // Succeeds only once new connections are refused, which shows the server socket is closed.
    waitFor(() ->
    {
      try
      {
        new Socket("127.0.0.1", m_port).close();
        return false;
      }
      catch(IOException closed)
      {
        return true;
      }
    });
  }

  @Test
  public void changeLoggingTurnsRequestLogOnAndOff() throws Exception
  {
    PrintStream stdout = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    start(null);
    connect().close();
    try
    {
      System.setOut(new PrintStream(log, true));
      m_listener.changeLogging(true);
      // changeLogging takes effect on the shared flag asynchronously, so the test polls for it.
      waitFor(() -> HttpProcessThread.s_logging);
      get("/mime.txt", "HTTP/1.1", "");
      assertTrue(log.toString().contains("GET /mime.txt HTTP/1.1"));

      m_listener.changeLogging(false);
      waitFor(() -> !HttpProcessThread.s_logging);
      log.reset();
      get("/mime.txt", "HTTP/1.1", "");
      assertEquals("", log.toString());
    }
    finally
    {
      System.setOut(stdout);
      // Restores the shared flag so later tests start with logging off.
      HttpProcessThread.s_logging = false;
    }
  }

  @Test
  public void mimeTypeByExtension()
  {
    assertEquals("image/png", HttpFileResponse.getContentType("a.png"));
    // An extension missing from the table falls back to application/octet-stream.
    assertEquals("application/octet-stream", HttpFileResponse.getContentType("a.unknown"));
  }

  @Test
  public void vmsCopiesResourceWhole() throws Exception
  {
    String os = System.getProperty("os.name");
    start(null);
    try
    {
      // os.name is changed only for this one request and restored in finally. The body must still
      // arrive whole.
      System.setProperty("os.name", "OpenVMS");
      assertTrue(CheckJVM.isOSvms());
      get("/mime.txt", "HTTP/1.1", "");
    }
    finally
    {
      System.setProperty("os.name", os);
    }
    assertArrayEquals(mimeFile(), m_body);
  }

  @Test
  public void encodeEscapesEachCharacter()
  {
    // Five input characters map to five entities; the space becomes &nbsp;.
    assertEquals("&quot;&amp;&lt;&gt;&nbsp;", HttpResponse.encode("\"&<> "));
  }
}

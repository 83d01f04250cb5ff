/*
 * Handles one HTTP exchange per thread. The connection comes either from init, which must run
 * before start and takes a socket, or from the reader/writer constructor. run reads the request
 * line and the headers, noting whether the client accepts gzip. It then flips the shared logging
 * flag, ignores a SHUTDOWN request, or builds a page with getResponse and writes it with
 * sendResponse. Every running thread sits in the static s_activeThreads registry, so
 * killActiveThreads can close all open connections from another thread.
 */
package HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Reads one request from a socket, or from the reader of the reader/writer mode, and writes its
 * response. Handler subclasses override getResponse to build their own pages.
 */
public class HttpProcessThread extends Thread
{
  /**
   * Logging is shared by every process thread and is changed by a LOGGING request.
   */
  static volatile boolean s_logging = false;
  /**
   * Holds the threads currently inside run. Vector is synchronized, so many threads can add and
   * remove entries at the same time.
   */
  static Vector s_activeThreads = new Vector();

  protected Socket m_sock = null;
  protected BufferedReader m_in = null;
  protected OutputStream m_out = null;
  protected HttpListener m_listener = null;

  public HttpProcessThread()
  {
  }

  public HttpProcessThread(BufferedReader in, OutputStream out, HttpListener listener)
  {
    m_in = in;
    m_out = out;
    m_listener = listener;
  }

  /**
   * The socket path sets all four fields here instead of in a constructor, so init must be called
   * before the thread is started.
   */
  public void init(Socket sock, HttpListener listener) throws Exception
  {
    m_sock = sock;
    m_in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
    m_out = sock.getOutputStream();
    m_listener = listener;
  }

  public void run()
  {
    // Registered before the first read, so killActiveThreads can also close a connection that is
    // still waiting for its request line.
    s_activeThreads.addElement(this);
    try
    {
      String request = m_in.readLine();
      // A client that closes without sending anything ends the thread quietly, and the finally
      // block still deregisters it and closes the socket.
      if(request == null)
        return;
      logOut(request);
      // "GET /mime.txt HTTP/1.1" splits on whitespace into method GET, url /mime.txt and version
      // HTTP/1.1. A line with fewer than three tokens makes nextToken throw, and the catch below
      // logs it.
      StringTokenizer st = new StringTokenizer(request);
      String method = st.nextToken();
      String url = st.nextToken();
      String version = st.nextToken();
      boolean gzip = false;
      // Reads every header up to the blank line, so the request is fully consumed. Only
      // Accept-Encoding counts, matched without regard to case and with gzip anywhere in the
      // value, as in "Accept-Encoding: gzip, deflate".
      for(String ln = m_in.readLine(); ln != null && ln.length() > 0; ln = m_in.readLine())
      {
        if(ln.toLowerCase().startsWith("accept-encoding:") && ln.indexOf("gzip") > -1)
          gzip = true;
      }
      // LOGGING carries its value in the URL slot: "true" turns logging on and any other word
      // turns it off. Neither LOGGING nor SHUTDOWN gets a reply.
      if(method.equals("LOGGING"))
        s_logging = url.equals("true");
      else if(!method.equals("SHUTDOWN"))
        sendResponse(getResponse(url), version, gzip);
    }
    catch(Exception ex)
    {
      System.err.println("Error Occured during HttpProcessThread Run: \n" + ex.getClass().getName() + " " + ex);
      ex.printStackTrace();
    }
    finally
    {
      s_activeThreads.removeElement(this);
      closeConnection();
    }
  }

  /**
   * The default serves the URLs of the listener's URLTable from the class path.
   */
  protected HttpResponse getResponse(String url) throws Exception
  {
    HttpResponse ret;
    String anchor = (String)m_listener.getUrls().get(url);
    if(anchor == null)
      ret = new HttpExceptionResponse("URL not found: " + url);
    else
      ret = new HttpJarResponse(anchor, url);
    return ret;
  }

  protected void sendResponse(HttpResponse resp, String version, boolean gzip) throws Exception
  {
    resp.setProcThread(this);
    resp.mergeHeaders(m_listener.getDefaultHeaders());
    gzip = gzip && resp.isGZable();
    // Uses the HTTP date form in GMT, with the US locale so day and month names come out in
    // English. A new formatter is built on each call because SimpleDateFormat must not be shared
    // between threads.
    SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
    PrintWriter pw = new PrintWriter(new OutputStreamWriter(m_out));
    pw.println(version + " " + resp.getStatus());
    pw.println("Content-Type: " + resp.getContentType());
    pw.println("Last-Modified: " + httpDate.format(resp.getModDate()));
    if(gzip)
    {
      pw.println("Content-Encoding: gzip");
      pw.println("Content-Length: " + resp.getGZContentSize());
    }
    else
      pw.println("Content-Length: " + resp.getContentSize());
    // The response's own header lines come after the fixed ones and before the blank line, and
    // depend on the version.
    resp.writeHeader(pw, version);
    pw.println();
    // Flushes the buffered header text before the body goes straight to m_out; otherwise the
    // headers could arrive after the body bytes.
    pw.flush();
    if(gzip)
      resp.writeGZipContent(m_out);
    else
      resp.writeContent(m_out);
  }

  /**
   * Closes the socket, so that a read blocked on it returns. In the reader/writer mode the stream
   * is only flushed.
   */
  protected void closeConnection()
  {
    try
    {
      if(m_sock != null)
        m_sock.close();
      else
        m_out.flush();
    }
    catch(Exception ex)
    {
      System.err.println("Error closing HttpProcessThread connection: " + ex);
    }
  }

  public static void killActiveThreads()
  {
    // Iterates over a snapshot, because each run removes its own entry from the Vector while its
    // connection is being closed.
    Object[] threads = s_activeThreads.toArray();
    for(int i=0; i<threads.length; i++)
      ((HttpProcessThread)threads[i]).closeConnection();
  }

  public void logOut(String msg)
  {
    if(s_logging)
      System.out.println(msg);
  }
}

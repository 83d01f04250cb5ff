/*
 * Accepts HTTP connections on a port and hands each one to a new request-processing thread. When
 * built with a reader and writer instead of a port, it runs one processing thread on those
 * streams. Each thread is given the listener itself, through which it can reach the shared URL
 * table and default headers. Stopping works by clearing m_running and then connecting to the
 * listener's own port, so the blocked accept returns and the loop sees the flag. Logging is
 * toggled the same way, by sending a special request line to the port.
 */
package HttpServer;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

public class HttpListener implements Runnable
{
  public final int DEFAULT_HTTP_PORT=80;

  protected int m_port = 0;
  protected BufferedReader m_in = null;
  protected OutputStream m_out = null;
  private Hashtable m_defaultHeaders = null;
  protected URLTable m_urls = new URLTable();

  protected ServerSocket m_serverSock= null;
  /**
   * Cleared by shutdown and set again by run, both while holding this object's lock.
   */
  boolean m_running=true;
  
  /**
   * Class name of the processing-thread type to create for each connection. Null or empty selects
   * HttpProcessThread itself.
   */
  private String m_reqHandler;
  private String m_description;
  
  public HttpListener(int port)
  {
    m_port = port;
  }

  /**
   * A port of 0 makes run use these streams instead of opening a server socket.
   */
  public HttpListener(BufferedReader in, OutputStream out)
  {
    m_in = in;
    m_out = out;
    m_port = 0;
  }

  public HttpListener()
  {
    m_port = DEFAULT_HTTP_PORT;
  }
  
  
  public HttpListener(int port, String reqHandler, String descrip) 
  {
	this( port );
	m_reqHandler = reqHandler;
	m_description = descrip;
  }
  
  public String getHandler()
  {
	return m_reqHandler; 
  }
  
  public String getDescription()
  {
  	return m_description; 
  }

  public int getPort()
  {
  	return m_port; 
  }
  
  public void run()
  {
    try
    {
      // Any port above 0 runs the accept loop. A port of 0 or less uses the stream mode below.
      if(m_port > 0)
      {
        synchronized(this)
        {
          m_running=true;
          m_serverSock = new ServerSocket(m_port);
        }
        // Compiled once, case-insensitive, so that messages such as "Connection reset by peer"
        // match.
        Pattern connRst = new Perl5Compiler().compile("connection.*reset.*peer", Perl5Compiler.CASE_INSENSITIVE_MASK);
        while(m_running)
        {
          try
          {
            Socket sock =m_serverSock.accept();
            HttpProcessThread hpt = getRequestHandler();
            // Every accepted socket gets its own new thread, bound to this listener.
            hpt.init(sock, this);
            hpt.start();
          }
          catch(SocketException se)
          {
            // Three cases keep the loop running: the exact quota message, any message containing
            // "socket closed", and a connection reset. Any other SocketException is rethrown to
            // the outer catch, which logs it and ends run.
            if("exceeded byte count quota".equals(se.getMessage()))
            {
              System.err.println("Recovered from " + se);
              continue;
            }
            if(se.toString().indexOf("socket closed") > -1)
            {
              System.err.println("Closing HttpListener socket.");
              se.printStackTrace();
              continue;
            }
            Perl5Matcher match = new Perl5Matcher();
            if(match.contains(se.toString(), connRst))
            {
              System.err.println("recovered from " + se);
              continue;
            }
            throw se;
          }
        }
      }
      else
        (new HttpProcessThread(m_in, m_out, this)).start();
    }catch(Exception ex){
      System.err.println("Error Occured during HttpListener Run: \n" + ex.getClass().getName() + " " + ex);
      ex.printStackTrace();
    }
  }
  /**
   * Does nothing once m_running is false, so repeated calls send only one wake-up request.
   */
  public void shutdown()
  {
    try
    {	
      synchronized(this)
      {
        if(m_running)
        {
          // The flag alone is not enough, because accept stays blocked. The request below wakes
          // accept, and the loop then exits on its next check.
          m_running = false;
	      //try to cleanly shutdown the server socket accept loop..
	      Socket shutdownSock = new Socket("localhost",m_port);
	      PrintWriter pw = new PrintWriter(new OutputStreamWriter(shutdownSock.getOutputStream()));
	      pw.println("SHUTDOWN / HTTP/1.1");
	      pw.println("");
	      pw.flush();
	      shutdownSock.close();
        }
      }
    }
    catch(Exception ex)
    {
      System.err.println("Error during shutdown: " + ex);
      ex.printStackTrace();
    }
  }
  
  /**
   * Closes the server socket and stops the active processing threads. If run never opened a
   * socket, the null reference fails here and is caught and logged.
   */
  public void fullShutdown()
  {
    try
    {
      m_serverSock.close();
    }
    catch(Exception ex)
    {
      System.err.println("Error during HttpListener server socket shutdown: " + ex);
      ex.printStackTrace();
    }
    m_serverSock = null;
    HttpProcessThread.killActiveThreads();
  }
  
  /**
   * Sends "LOGGING true HTTP/1.1" or "LOGGING false HTTP/1.1", then a blank line, through the
   * normal accept path, so the listener must be running on m_port.
   */
  public void changeLogging(boolean isON)
  {
    try
    {	
	      Socket loggingSock = new Socket("localhost",m_port);
	      PrintWriter pw = new PrintWriter(new OutputStreamWriter(loggingSock.getOutputStream()));
	      pw.println("LOGGING " + isON + " HTTP/1.1");
	      pw.println("");
	      pw.flush();
	      loggingSock.close();
    }
    catch(Exception ex)
    {
      System.err.println("Error during changeLogging: " + ex);
      ex.printStackTrace();
    }
  }
  
  
  /**
   * Creates the thread by reflection. The named class must extend HttpProcessThread and have a
   * no-argument constructor. Otherwise the exception escapes the accept loop's SocketException
   * catch and ends run.
   */
  private HttpProcessThread getRequestHandler() throws Exception
  {
	HttpProcessThread ht = null;
	if(m_reqHandler == null || m_reqHandler.equals(""))
		ht = new HttpProcessThread();
	else
		ht = (HttpProcessThread)Class.forName( m_reqHandler).newInstance();
	return ht;
  }

  public URLTable getUrls()
  {
    return m_urls;
  }
  public void setUrls(URLTable urls)
  {
    m_urls = urls;
  }

  public Hashtable getDefaultHeaders()
  {
    return m_defaultHeaders;
  }
  public void setDefaultHeaders(Hashtable defaultHeaders)
  {
    m_defaultHeaders = defaultHeaders;
  }

  /**
   * Creates the table on first use. Hashtable rejects null keys and values.
   */
  public void addDefaultHeader(String key, String val)
  {
    if(m_defaultHeaders == null)
      m_defaultHeaders = new Hashtable();
    m_defaultHeaders.put(key, val);
  }
}

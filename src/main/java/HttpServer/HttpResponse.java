/*
 * Builds an HTTP response in memory: body lines are printed into a byte buffer, headers are kept
 * in a table, and status, content type and modification date are stored alongside. The first call
 * that needs the bytes (size, write, string form or compression) freezes the buffer into m_body,
 * and lines added after that are ignored. The body is sent as is or GZIP-compressed. The
 * compressed form is made once and cached, and it is tried up to three times before the response
 * falls back to plain output. The gzip paths log through the processing thread, so setProcThread
 * must be called before them.
 */
package HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

public class HttpResponse
{
  protected HttpProcessThread m_procThread = null;

  protected String m_ContentType = "text/html";
  /**
   * Once true, m_body is final and addLine does nothing.
   */
  protected boolean m_bodyClosed = false;
  protected byte[] m_body = null;
  protected ByteArrayOutputStream m_bodyOut = new ByteArrayOutputStream();
  protected PrintWriter m_out = new PrintWriter(m_bodyOut);

  /**
   * Maps header name to value. Hashtable keeps no order, so headers are written in no set order.
   */
  protected Hashtable m_headerLines = new Hashtable();
  protected Date m_mod = new Date();
  protected String m_status = "200 Document Follows";
  
  /**
   * Compressed body cache. m_isGZipped becomes true after a successful compression, and
   * m_GZipFailed becomes true after three failures.
   */
  protected byte[] m_linesGZipped = null;
  protected boolean m_isGZable = true;
  protected boolean m_isGZipped = false;
  protected boolean m_GZipFailed = false;
  protected int m_GZfailures = 0;



  private static final int TERMSIZE = System.getProperty("line.separator").getBytes().length;

  public HttpResponse()
  {
  }
  public HttpResponse(String ct)
  {
    m_ContentType = ct;
  }
  
  public void setProcThread(HttpProcessThread pt)
  {
  	m_procThread = pt;
  }
  
  public HttpProcessThread getProcThread()
  {
  	return m_procThread; 
  }

  public void addHeaderDir(String key, String ct)
  {
    m_headerLines.put(key, ct);
  }

  /**
   * Keys already present are kept, so headers set on this response win over the merged ones. A
   * null table is ignored.
   */
  public void mergeHeaders(Hashtable ht)
  {
    if(ht != null)
    {
      for(Enumeration enm = ht.keys(); enm.hasMoreElements();)
      {
        String str = (String)enm.nextElement();
        if(!m_headerLines.containsKey(str))
          m_headerLines.put(str, ht.get(str));
      }
    }
    return;
  }

  /**
   * Lines end with the platform line separator, because println is used.
   */
  public void addLine(String ln)
  {
    if(!m_bodyClosed && ln != null)
      m_out.println(ln);
    return;
  }
  public void encodeLine(String ln)
  {
    if(ln != null)
      addLine( encode(ln) );
    return; 
  }

  public String getContentType()
  {
    return m_ContentType;
  }

  /**
   * Calling this again has no effect. m_out is closed first so that characters buffered in the
   * PrintWriter reach m_bodyOut before toByteArray; without that, the last lines could be missing.
   * If an IOException occurs, m_bodyClosed stays false.
   */
  private void closeBody()
  {
    try
    {
    	if(!m_bodyClosed)
    	{
    	    m_out.close();
        	m_bodyOut.close();
        	m_body = m_bodyOut.toByteArray();
    		m_bodyClosed = true;
    	}
    }
    catch(IOException e)
    {
      System.err.println("Error closing HttpResponse Body.");
      e.printStackTrace();
    }
  }

  public int getContentSize()
  {
    closeBody();
    return m_body.length;
  }

  public String getStatus()
  {
    return m_status;
  }
  public void setStatus(String status)
  {
    m_status = status;
  }

  /**
   * A SocketException (client gone) is ignored. ret is then 0, because it is set only after the
   * write.
   */
  public int writeContent(OutputStream os)
  {
    int ret = 0;
    try
    {
      closeBody();
      os.write(m_body);
      ret = m_body.length;
      os.flush();
    }
    catch(SocketException se)
    {
    }
    catch(IOException e)
    {
      System.err.println("Error during writeContent of HTTPResponse: " + e);
      e.printStackTrace();
    }
    return ret;
  }

  public String contentToString()
  {
    closeBody();
    // Decodes with the platform default charset.
    return new String(m_body);
  }

  public String headerToString()
  {
    StringBuffer sb = new StringBuffer();
    Enumeration enm = m_headerLines.keys();
    String key=null, val=null;
    while(enm.hasMoreElements())
    {
      key = (String)enm.nextElement();
      val = (String)m_headerLines.get(key);
      sb.append(key + ": " + val);
      sb.append(System.getProperty("line.separator"));
    }
    return sb.toString();
  }
  
  public void writeHeader(PrintWriter out, String version)
  {
    Enumeration enm = m_headerLines.keys();
    String key=null, val=null;
    while(enm.hasMoreElements())
    {
      key = (String)enm.nextElement();
      val = (String)m_headerLines.get(key);
      // HTTP/1.0 clients get Cache-Control as Pragma
      if(version.equals("HTTP/1.0") && key.startsWith("Cache-Control"))
      	key = "Pragma";
      out.println(key + ": " + val);
    }
  }
  
  /**
   * Three states: after failure, send plain output; once compressed, send the cached bytes;
   * otherwise compress and call again. The recursion ends because gzipLines always leaves either
   * m_isGZipped or m_GZipFailed set.
   */
  public int writeGZipContent(OutputStream os)
  {
    int ret = 0;
    HttpProcessThread pt = getProcThread();
    if(m_GZipFailed)
    {
    	pt.logOut("GZip Compression failed for this page.  Sending as normal output.");
    	ret = writeContent(os);
    }
    else if(m_isGZipped)
    {
	    try
	    {
	      os.write(m_linesGZipped);
	      os.flush();
	      ret = m_linesGZipped.length;
	      pt.logOut("Sent GZipped page. Size: " + m_linesGZipped.length);
	    }
	    catch(SocketException se)
	    {
	    }
	    catch(IOException e)
	    {
	      System.err.println("Error during writeGZipContent of HTTPResponse: " + e);
	      e.printStackTrace();
	    }
    }
    else
    {
    	gzipLines();
    	ret = writeGZipContent(os);
    }
    return ret;
  }
  
  protected boolean isGZable()
  {
  	return m_isGZable;	
  }
    
  public void setGZable(boolean isGZable)
  {
  	m_isGZable=isGZable;	
  } 
  
  protected boolean hasGZipFailed()
  {
  	return m_GZipFailed; 
  }
  
  /**
   * Compresses on first use and returns the length of the same cached bytes that writeGZipContent
   * sends.
   */
  public int getGZContentSize()
  {
    int ret = 0;
  	if(m_isGZipped)
  		ret = m_linesGZipped.length;
  	else
  	{
  		gzipLines();
	    ret = m_linesGZipped.length;
  	}
  	return ret;
  }
  
  /**
   * Each failed attempt raises m_GZfailures. On the third failure (count 1, 2, then 3)
   * m_GZipFailed is set. finish is called before toByteArray so that the GZIP trailer is included.
   */
  protected void gzipLines()
  {
  	final int MAX_FAILS = 3;
    HttpProcessThread pt = getProcThread();
    for(int x=0; x<MAX_FAILS; x++)
    {
    	try
    	{
		    ByteArrayOutputStream gzBytes = new ByteArrayOutputStream();
		    GZIPOutputStream gzStream = new GZIPOutputStream(gzBytes);
		    closeBody();
		    gzStream.write(m_body);
	    	gzStream.finish();
	    	gzStream.close();
		    gzBytes.close();
		    m_linesGZipped = gzBytes.toByteArray();
		    m_isGZipped = true;
		    pt.logOut("GZCompression complete.");
    		break;
    	}
    	catch(Exception ce)
    	{
    		m_GZfailures++;
    		if(m_GZfailures >= MAX_FAILS)
    			m_GZipFailed = true;
    		pt.logOut("GZFailure logged [" + m_GZfailures + "]: " + ce);
    	}
    }
  }

  public void setModDate(Date md)
  {
    m_mod = md;
  }

  public Date getModDate()
  {
    return m_mod;
  }
    
  /**
   * trans[i] replaces transChars.charAt(i), so both must keep the same order and length.
   */
  private static final String[] trans = {"&quot;","&amp;","&lt;","&gt;","&nbsp;"};
  private static final String transChars = "\"&<> ";

  /**
   * HTML-escapes quotes, ampersands, angle brackets and spaces. For example, "a <b>" becomes
   * "a&nbsp;&lt;b&gt;".
   */
  public static String encode(String s)
  {
    int len = s.length();
    StringBuffer sb = new StringBuffer(len+100);
    for(int i=0; i<len; i++)
    {
      char c = s.charAt(i);
      int p = transChars.indexOf(c);
      if(p >=0 )
        sb.append(trans[p]);
      else
        sb.append(c);
    }

    return sb.toString();
  }
}

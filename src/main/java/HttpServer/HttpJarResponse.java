/*
 * Serves a resource found through a named anchor class's classpath as an HTTP response body. The
 * constructor loads the class, opens the resource stream and reads its size. If anything fails
 * there, it stores an error response in m_notFound, and the content type, size, status and write
 * methods all hand off to that error response. Writing streams the resource once and then closes
 * it, in 1024-byte chunks or, on VMS, one byte at a time.
 */
package HttpServer;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Properties;

public class HttpJarResponse extends HttpResponse {

	HttpFileResponse m_jarFileResponce = null;
	Class m_anchorClass = null;
	String m_resourceName = null;
	InputStream m_jarInStream = null;
	int m_size = 0;
	protected boolean m_isGZable = false;
	
	protected HttpExceptionResponse m_notFound = null;
	
	protected static Properties m_mimeTable = null;
	
	public static String s_mimeFile = "mime.txt";
	
	
	/**
	 * Exceptions raised while loading the class or opening the resource are caught below and kept
	 * as m_notFound, so a failed lookup is reported when the response is written.
	 */
	public HttpJarResponse(String anchorClassName, String resourceName) throws Exception
	{
		try
		{
			m_anchorClass = Class.forName(anchorClassName );
			m_resourceName = resourceName;
			// The leading slash is stripped so Class.getResource resolves the name relative to the
			// anchor class's package. For example, "/img/a.gif" becomes "img/a.gif" in that
			// package.
			if(m_resourceName.startsWith("/"))
				m_resourceName = m_resourceName.substring(1);
				
			// A missing resource gives null here, so openConnection() throws and the catch below
			// records m_notFound.
			URLConnection conn = m_anchorClass.getResource( m_resourceName ).openConnection();
			m_jarInStream = conn.getInputStream();
			// The reported content size is the resource's full length.
			m_size = conn.getContentLength();
			// The no-cache header is added only after the stream has opened without error.
			this.addHeaderDir("Cache-Control","no-cache");
			if(m_anchorClass == null)
			{
				m_notFound = new HttpExceptionResponse("Could not find anchor class: " + anchorClassName);
			}
		}
		catch(Exception ex)
		{
			m_notFound = new HttpExceptionResponse("Problem encountered in HttpJarResponse class: " + anchorClassName + "\n" + ex);
		}
	}

	/**
	 * Returns this class's own field, which stays false and hides the parent's field of the same
	 * name, so setGZable does not change the result here.
	 */
	protected boolean isGZable()
	{
		return m_isGZable;	
	}
	
	public String getContentType()
	{
		String ret;
		if(m_notFound != null)
			ret = m_notFound.getContentType();
		else
			ret = getContentType(m_resourceName);
		return ret;
	}	
	 
	 
	public static String getContentType(String fileName)
	{
		return HttpFileResponse.getContentType( fileName );
	}
	
	/**
	 * Reads until read returns -1. A full buffer is written whole, and a shorter read is copied
	 * into an array of exactly that length so that stale bytes beyond it are not sent. For
	 * example, reads of 1024, 1024 and 452 bytes give 2500. The stream is closed at the end, so
	 * the content can be written only once.
	 */
	public int writeNormalContent(OutputStream out) throws Exception
	{
		int retSize = 0;
		BufferedInputStream bin = new BufferedInputStream(m_jarInStream);
		byte[] data = new byte[1024];
		int amount = 0;
		while(amount != -1)
		{
			amount = bin.read(data);
			if(amount == data.length)
			{
				out.write(data);
				retSize += data.length;
				out.flush();
			}
			else if(amount < 0)
			{
				break;
			}
			else //amount < data.length
			{
				byte[] dRun = new byte[amount];
				System.arraycopy(data, 0, dRun, 0, amount);
				out.write(dRun);
				retSize += dRun.length;
				out.flush();
			}
		}
		bin.close();
		out.flush();
		return retSize;
	}
	
	/**
	 * Copies one byte per read and per write, with the same count and closing as the chunked path.
	 */
	public int writeVMSContent(OutputStream out) throws Exception
	{
		int retSize = 0;
		BufferedInputStream bin = new BufferedInputStream(m_jarInStream);
		int b = 0;
		while( (b=bin.read()) != -1)
		{
			out.write(b);
			retSize++;
		}
		bin.close();
		out.flush();
		return retSize;
	}
	
	public int writeContent(OutputStream out)
	{
		int retSize = 0;
		if(m_notFound != null)
		{
			retSize = m_notFound.writeContent(out);
		}
		else
		{
			try
			{
				if (CheckJVM.isOSvms())
					retSize = writeVMSContent(out);
				else
					retSize = writeNormalContent(out);
			}
			catch(Exception e)
			{
				// retSize stays 0 here because the failed call never assigned it, and the bytes of
				// the error page are not counted.
				HttpExceptionResponse ex = new HttpExceptionResponse("Error Occurred during JarResponse send of " + m_resourceName, e);
				ex.writeContent(out);
				try
				{
					m_jarInStream.close();
				}
				catch(Exception ce)
				{
				}
			}
		}
		return retSize;
	}	
	
	public int getContentSize()
	{
		int ret;
		if(m_notFound != null)
			ret = m_notFound.getContentSize();
		else
			ret = m_size;
		return ret;
	}

	public String getStatus()
	{
		String ret;
		if(m_notFound != null)
			ret = m_notFound.getStatus();
		else
			ret = super.getStatus();
		return ret;
	}
}

package HttpServer;

import java.io.InputStream;
import java.util.Properties;

public class HttpFileResponse extends HttpResponse
{
  /**
   * The MIME type for the file name's extension. The table is loaded on first use from the
   * resource that HttpJarResponse.s_mimeFile names, next to these classes.
   */
  public static synchronized String getContentType(String fileName)
  {
    if(HttpJarResponse.m_mimeTable == null)
    {
      Properties table = new Properties();
      try
      {
        InputStream in = HttpFileResponse.class.getResourceAsStream(HttpJarResponse.s_mimeFile);
        table.load(in);
        in.close();
      }
      catch(Exception ex)
      {
        System.err.println("Error loading MIME table " + HttpJarResponse.s_mimeFile + ": " + ex);
      }
      HttpJarResponse.m_mimeTable = table;
    }
    String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
    return HttpJarResponse.m_mimeTable.getProperty(ext, "application/octet-stream");
  }
}

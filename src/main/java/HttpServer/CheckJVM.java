package HttpServer;

public class CheckJVM
{
  /**
   * True when the os.name system property names VMS, for instance "OpenVMS".
   */
  public static boolean isOSvms()
  {
    return System.getProperty("os.name").toUpperCase().indexOf("VMS") > -1;
  }
}

package HttpServer;

import java.util.Hashtable;

/**
 * Maps a URL path, as it stands in the request line, to the name of the anchor class that its
 * resource is served next to.
 */
public class URLTable extends Hashtable
{
}

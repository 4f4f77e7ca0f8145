package ralvavio.shareonwifi.server;

import fi.iki.elonen.NanoHTTPD;

/**
 * NanoHTTPD 2.3.1 under the name the server code uses; Response, IHTTPSession and the static
 * response factories are NanoHTTPD's own.
 */
public abstract class NanoHTTPDCustom extends NanoHTTPD {

    public NanoHTTPDCustom(int port) {
        super(port);
    }

    public NanoHTTPDCustom(String hostname, int port) {
        super(hostname, port);
    }
}

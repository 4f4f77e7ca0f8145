/*
 * Sets up the routing HTTP server and provides base handlers that concrete routes extend.
 * FileCheckHandler says whether a download is allowed, FileHandler streams a file, JsonHandler
 * returns JSON text, IndexHandler serves the browser page and Error404UriHandler answers unknown
 * paths. Each failure goes through newErrorResponse, which wraps a message in ErrorShare JSON.
 * Subclasses supply the file, the key or share check and a Context, which the handlers need for
 * localised error messages.
 */
package ralvavio.shareonwifi.server;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.network.models.ErrorShare;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.content.Context;

import com.bluelinelabs.logansquare.LoganSquare;

import fi.iki.elonen.router.RouterNanoHTTPD;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * RouterNanoHTTPD (UriResource, DefaultHandler, addRoute and the routing) plus the handlers the
 * server's routes are built on. Every error reply is an ErrorShare JSON body, which is how peers
 * read it.
 */
public class Router extends RouterNanoHTTPD {

    public Router(int port) {
        super(port);
    }

    /**
     * The library's mappings, with its not-found handler and its "/" page replaced by ours.
     */
    @Override
    public void addMappings() {
        // The library's routes are added first, then the not-found handler and the "/" route are
        // replaced. Calling super after these lines would bring the defaults back.
        super.addMappings();
        setNotFoundHandler(Error404UriHandler.class);
        removeRoute("/");
        addRoute("/", IndexHandler.class);
    }

    /**
     * Serializes an ErrorShare holding the message. If LoganSquare throws, json is null and the
     * reply keeps its status but has an empty body.
     */
    private static NanoHTTPDCustom.Response newErrorResponse(NanoHTTPDCustom.Response.IStatus status, String message) {
        String json;
        try {
            json = LoganSquare.serialize(new ErrorShare(message));
        } catch (IOException e) {
            json = null;
        }
        return NanoHTTPDCustom.newFixedLengthResponse(status, "application/json", json);
    }

    /**
     * The page a browser gets at the address shared from the hotspot screen: a link to the app.
     */
    public static class IndexHandler extends DefaultHandler {

        @Override
        public String getText() {
            // The favicon and app-download routes come from Server's constants. The download
            // attribute asks the browser to save the file as ShareOnWifi.apk.
            return "<html><head><title>ShareOnWifi</title><link rel=\"icon\" href=\"" + Server.API_FAVICON + "\"></head>"
                    + "<body><h3>ShareOnWifi</h3><a href=\"" + Server.API_GET_THIS_APP + "\" download=\"ShareOnWifi.apk\">Download ShareOnWifi</a></body></html>";
        }

        @Override
        public String getMimeType() {
            return "text/html";
        }

        @Override
        public NanoHTTPDCustom.Response.IStatus getStatus() {
            return NanoHTTPDCustom.Response.Status.OK;
        }

    }

    public static class Error404UriHandler extends DefaultHandler {

        private String message;

        /**
         * The router is given only the class of the not-found handler, so it builds the handler
         * with this no-argument constructor and the default message.
         */
        public Error404UriHandler() {
            this("Error 404: the requested page doesn't exist.");
        }

        public Error404UriHandler(String message) {
            this.message = message;
        }

        @Override
        public String getText() {
            // Never reached, because get below builds the reply itself; it throws so that any path
            // using the default text reply fails at once.
            throw new IllegalStateException("this method should not be called");
        }

        @Override
        public String getMimeType() {
            return "application/json";
        }

        @Override
        public NanoHTTPDCustom.Response.IStatus getStatus() {
            return NanoHTTPDCustom.Response.Status.NOT_FOUND;
        }

        @Override
        public NanoHTTPDCustom.Response get(UriResource uriResource, Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session) {
            // Sends the message chosen at construction under the 404 status.
            return newErrorResponse(getStatus(), message);
        }

    }

    /**
     * Answers whether the caller may download the file: OK when checkIfShareOK gives 1 and the
     * file exists. checkIfShareOK gives -1 for a wrong key, else the share the caller lacks.
     */
    public static abstract class FileCheckHandler extends DefaultHandler {

        public abstract File getFile(Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session);

        public abstract long checkIfShareOK(Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session);

        public abstract Context getContextFromServer();

        @Override
        public String getText() {
            throw new IllegalStateException("this method should not be called");
        }

        @Override
        public String getMimeType() {
            return "text/plain";
        }

        @Override
        public NanoHTTPDCustom.Response.IStatus getStatus() {
            return NanoHTTPDCustom.Response.Status.OK;
        }

        @Override
        public NanoHTTPDCustom.Response get(UriResource uriResource, Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session) {
            Context context = getContextFromServer();
            // Example: -1 gives 401. A result of 1 goes on to the file check. Any other value, 0
            // included, is taken as the lacking share, so 524288000 gives 403 with that size
            // formatted and the stored user's name.
            long shareOK = checkIfShareOK(urlParams, session);
            if (shareOK == -1) {
                return newErrorResponse(NanoHTTPDCustom.Response.Status.UNAUTHORIZED, context.getString(R.string.api_key_error));
            } else if (shareOK != 1) {
                String name = SharedPrefUtil.getUserInfoNow(context).getName();
                return newErrorResponse(NanoHTTPDCustom.Response.Status.FORBIDDEN, context.getString(R.string.min_share_error, DataHelper.getFileSizeStr(shareOK), name));
            }
            File file = getFile(urlParams, session);
            // exists() is true for folders too, while FileHandler accepts only a regular file.
            if (file == null || !file.exists()) {
                // Reuses the 404 handler so this reply has the same ErrorShare JSON shape as an
                // unknown path.
                return new Error404UriHandler(context.getString(R.string.file_not_available)).get(uriResource, urlParams, session);
            }
            // A plain-text "OK" body with status 200 is the only success signal.
            return NanoHTTPDCustom.newFixedLengthResponse(getStatus(), getMimeType(), "OK");
        }

    }

    /**
     * Streams the requested file when the caller's key is right.
     */
    public static abstract class FileHandler extends DefaultHandler {

        public abstract File getFile(Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session);

        public abstract boolean checkIfShareOK(Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session);

        public abstract Context getContextFromServer();

        @Override
        public String getText() {
            throw new IllegalStateException("this method should not be called");
        }

        @Override
        public String getMimeType() {
            return "application/octet-stream";
        }

        @Override
        public NanoHTTPDCustom.Response.IStatus getStatus() {
            return NanoHTTPDCustom.Response.Status.OK;
        }

        @Override
        public NanoHTTPDCustom.Response get(UriResource uriResource, Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session) {
            Context context = getContextFromServer();
            // Only the key is checked here; the share test lives in FileCheckHandler.
            if (!checkIfShareOK(urlParams, session)) {
                return newErrorResponse(NanoHTTPDCustom.Response.Status.UNAUTHORIZED, context.getString(R.string.api_key_error));
            }
            File file = getFile(urlParams, session);
            // Built once, because both the missing-file path and the failed-open path below give
            // this same reply.
            Error404UriHandler notFound = new Error404UriHandler(context.getString(R.string.file_not_available));
            if (file == null || !file.isFile()) {
                return notFound.get(uriResource, urlParams, session);
            }
            try {
                // The MIME type comes from the file name's extension and the length from
                // file.length(). The stream is handed to the response, which reads it while
                // sending.
                return NanoHTTPDCustom.newFixedLengthResponse(getStatus(), NanoHTTPDCustom.getMimeTypeForFile(file.getName()),
                        new BufferedInputStream(new FileInputStream(file)), file.length());
            } catch (IOException e) {
                return notFound.get(uriResource, urlParams, session);
            }
        }

    }

    /**
     * Replies with the text of getJsonString; null gives an empty body.
     */
    public static abstract class JsonHandler extends DefaultHandler {

        public abstract String getJsonString(Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session);

        @Override
        public String getText() {
            throw new IllegalStateException("this method should not be called");
        }

        @Override
        public String getMimeType() {
            return "application/json";
        }

        @Override
        public NanoHTTPDCustom.Response.IStatus getStatus() {
            return NanoHTTPDCustom.Response.Status.OK;
        }

        @Override
        public NanoHTTPDCustom.Response get(UriResource uriResource, Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session) {
            // The JSON text is sent as given, with status 200.
            return NanoHTTPDCustom.newFixedLengthResponse(getStatus(), getMimeType(), getJsonString(urlParams, session));
        }

    }
}

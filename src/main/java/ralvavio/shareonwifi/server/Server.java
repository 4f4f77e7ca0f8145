/*
 * Embedded HTTP server that lets other devices fetch shared files, this app's own package, a
 * favicon and the user's info. The constructor binds a fixed port and adds five path routes, each
 * mapped to a static handler class. Handlers read the Api-Key, File-Path and User-Share request
 * headers. File, file-check and user-info requests compare the key with AppUtil.getApiKey(), and
 * the check route also weighs the caller's share against the locally stored required share.
 */
package ralvavio.shareonwifi.server;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class Server extends Router {

    public static final String URL_START = "http://";
    public static final String API_FAVICON = "/favicon.png";
    public static final String API_GET_THIS_APP = "/shareonwifi";
    public static final String API_GET_FILE = "/get/file/";
    public static final String API_USER_INFO = "/user/info/";
    public static final String API_CHECK_FILE = "/get/file/check/";

    /**
     * Handlers are registered as classes, not instances, and reach the context only through this
     * field. The constructor sets it, so building another Server replaces it for every handler.
     */
    private static Context mContext;

    /**
     * The port must be known before super runs, hence the static getOpenPort. addMappings runs
     * only after mContext is assigned.
     */
    public Server(Context context) throws IOException {
        super(getOpenPort());
        mContext = context;
        addMappings();
    }

    @Override
    public void addMappings() {
        super.addMappings();
        addRoute(API_FAVICON, FaviconHandler.class);
        addRoute(API_USER_INFO, UserInfoHandler.class);
        addRoute(API_GET_FILE, FileServerHandler.class);
        addRoute(API_CHECK_FILE, CheckFileBeforeServeHandler.class);
        addRoute(API_GET_THIS_APP, ShareThisAppHandler.class);
    }

    public static int getOpenPort() {
        return 9768;
    }

    public static class FaviconHandler extends Router.DefaultHandler {

        /**
         * get builds the response itself, so this text is not used here; calling it throws
         * IllegalStateException.
         */
        @Override
        public String getText() {
            throw new IllegalStateException("this method should not be called");
        }

        @Override
        public String getMimeType() {
            return "image/png";
        }

        @Override
        public NanoHTTPDCustom.Response.IStatus getStatus() {
            return NanoHTTPDCustom.Response.Status.OK;
        }

        @Override
        public NanoHTTPDCustom.Response get(UriResource uriResource, Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session) {
            NanoHTTPDCustom.Response response;
            InputStream in;
            // Streams the bundled favicon.png asset in chunks, so no length is needed. Any failure
            // answers 404 with the localized not-available message.
            try {
                in = mContext.getAssets().open("favicon.png");
                response = NanoHTTPDCustom.newChunkedResponse(getStatus(), getMimeType(), in);
            } catch (Exception e) {
                response = new Router.Error404UriHandler(mContext.getString(R.string.file_not_available)).get(uriResource, urlParams, session);
            }
            return response;
        }

    }

    public static class ShareThisAppHandler extends Router.DefaultHandler {

        @Override
        public String getText() {
            throw new IllegalStateException("this method should not be called");
        }

        @Override
        public String getMimeType() {
            return "application/vnd.android.package-archive";
        }

        @Override
        public NanoHTTPDCustom.Response.IStatus getStatus() {
            return NanoHTTPDCustom.Response.Status.OK;
        }

        @Override
        public NanoHTTPDCustom.Response get(UriResource uriResource, Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session) {
            PackageManager pm = mContext.getPackageManager();
            File file = null;
            try {
                ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(), 0);
                file = new File(ai.publicSourceDir);
            } catch (final Exception e) {

            }
            NanoHTTPDCustom.Response response;
            // file stays null when the lookup of this app's own package threw. So a failed lookup,
            // a missing path and a path that is not a file all answer 404.
            if (file == null || !file.exists() || !file.isFile()) {
                response = new Router.Error404UriHandler(mContext.getString(R.string.file_not_available)).get(uriResource, urlParams, session);
            } else {
                try {
                    // The file length becomes the fixed response length. If the stream cannot be
                    // opened, the client gets REQUEST_TIMEOUT with no body.
                    response = NanoHTTPDCustom.newFixedLengthResponse(getStatus(), getMimeType(), fileToInputStream(file), file.length());
                } catch (IOException e) {
                    response = NanoHTTPDCustom.newFixedLengthResponse(NanoHTTPDCustom.Response.Status.REQUEST_TIMEOUT, "text/plain", null);
                }

            }
            return response;
        }

        protected BufferedInputStream fileToInputStream(File file) throws IOException {
            return new BufferedInputStream(new FileInputStream(file));
        }

    }

    public static class CheckFileBeforeServeHandler extends Router.FileCheckHandler {

        @Override
        public File getFile(Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session) {
            return getFileFromRequest(urlParams, session);
        }

        @Override
        public long checkIfShareOK(Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session) {
            // Result codes: -1 means refused, 1 means the caller's share is enough, and any other
            // value is the required share the caller fell short of.
            long toReturn = -1;
            boolean keyOK = false;

            // Headers are read in map order. A wrong Api-Key ends the loop and forces -1, while a
            // User-Share header sets toReturn whether it comes before or after the key.
            for (Map.Entry<String, String> header : session.getHeaders().entrySet()) {
                String key = header.getKey();
                String value = header.getValue();
                if (key.equalsIgnoreCase("User-Share")) {
                    UserInfo userInfo = SharedPrefUtil.getUserInfoNow(mContext);
                    // With no stored user info there is no requirement, so any share passes.
                    if (userInfo == null) toReturn = 1;
                    else {
                        // Example: with a required share of 1000, a header of 1500 gives 1 and a
                        // header of 500 gives 1000.
                        if (Long.valueOf(value) >= userInfo.getRequiredShare()) toReturn = 1;
                        else toReturn = userInfo.getRequiredShare();
                    }
                } else if (key.equalsIgnoreCase("Api-Key")) {
                    if (!value.equals(AppUtil.getApiKey())) {
                        toReturn = -1;
                        break;
                    }
                    keyOK = true;
                }
            }

            // Even a correct key yields -1 when no User-Share header was sent, since toReturn
            // keeps its initial -1.
            return keyOK ? toReturn : -1;
        }

        @Override
        public Context getContextFromServer() {
            return mContext;
        }

    }

    public static class FileServerHandler extends Router.FileHandler {

        @Override
        public File getFile(Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session) {
            return getFileFromRequest(urlParams, session);
        }

        @Override
        public boolean checkIfShareOK(Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session) {
            // Only the first Api-Key header is checked. A match grants access, a mismatch ends the
            // loop with false, and a missing header also gives false.
            boolean toReturn = false;

            for (Map.Entry<String, String> header : session.getHeaders().entrySet()) {
                String key = header.getKey();
                String value = header.getValue();
                if (key.equalsIgnoreCase("Api-Key")) {
                    if (value.equals(AppUtil.getApiKey())) toReturn = true;
                    break;
                }
            }

            return toReturn;
        }

        @Override
        public Context getContextFromServer() {
            return mContext;
        }

    }

    /**
     * Uses only the first File-Path header and resolves it through ServerHelper.getFileByPath.
     * With no such header the result is null.
     */
    private static File getFileFromRequest(Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session) {
        File file = null;
        String filePath = "";

        for (Map.Entry<String, String> header : session.getHeaders().entrySet()) {
            String key = header.getKey();
            String value = header.getValue();
            if (key.equalsIgnoreCase("File-Path")) {
                filePath = value;
                file = ServerHelper.getFileByPath(mContext, filePath);
                break;
            }
        }

        return file;
    }

    public static class UserInfoHandler extends Router.JsonHandler {

        @Override
        public String getJsonString(Map<String, String> urlParams, NanoHTTPDCustom.IHTTPSession session) {
            // This fixed string is sent unless the first Api-Key header matches, in which case the
            // stored user info string replaces it.
            String toSend = "naaaa :-D";
            for (Map.Entry<String, String> header : session.getHeaders().entrySet()) {
                String key = header.getKey();
                String value = header.getValue();
                if (key.equalsIgnoreCase("Api-Key")) {
                    if (value.equals(AppUtil.getApiKey()))
                        toSend = SharedPrefUtil.getUserInfoStr(mContext);
                    break;
                }
            }

            return toSend;
        }

    }

}

/*
 * Holds shared string constants: the header names sent with download requests, the storage
 * directory that downloads land under, grouped Android permissions to request together, and four
 * DOWNLOAD_REALM_ keys.
 */
package ralvavio.shareonwifi.util;

import android.Manifest;

public class Constants {

    public static final String HEADER_API_KEY = "Api-Key";
    public static final String HEADER_FILE_PATH = "File-Path";
    public static final String HEADER_USER_SHARE = "User-Share";
    public static final String STORAGE_DIR_NAME = "ShareOnWifi";

    public static final String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] PERMISSIONS_ACCESS_COARSE = {Manifest.permission.ACCESS_COARSE_LOCATION};

    public static final String DOWNLOAD_REALM_COMPLETE = "complete";
    public static final String DOWNLOAD_REALM_ID = "id";
    public static final String DOWNLOAD_REALM_UNSUCCESSFUL = "unsuccessful";
    public static final String DOWNLOAD_REALM_DATE_ADDED = "dateAdded";

}

/*
 * Downloads files that a peer shares, given the peer's UserInfo and paths from its share map. A
 * background thread walks each requested path, descending through directory entries down to files.
 * For every file, checkStatus asks the peer's check endpoint, sending the caller's own share size,
 * and only a successful reply lets downloadViaSystem queue the file with the Android system
 * download manager and record it through DBUtil. Rejected checks, unreachable peers and refused
 * targets are posted as ErrorEvent on the default EventBus rather than thrown.
 */
package ralvavio.shareonwifi.util;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.analytics.Analytics;
import ralvavio.shareonwifi.bus.ErrorEvent;
import ralvavio.shareonwifi.database.DBUtil;
import ralvavio.shareonwifi.network.NetworkClient;
import ralvavio.shareonwifi.network.models.ErrorShare;
import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.server.Server;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownloadManager {

    /**
     * Runs on a new thread so the map walk stays off the caller's thread, and returns at once.
     */
    public static void queueDownload(UserInfo userInfo, String filePath, long ownShareSize, Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                processDownload(filePath, userInfo, ownShareSize, context);
            }
        }).start();
    }

    /**
     * One thread handles the list in order, but each file's check is queued asynchronously, so
     * checks for all paths can be in flight together.
     */
    public static void queueMultipleDownload(ArrayList<String> paths, UserInfo userInfo, long ownShareSize, Context context) {
        //start downloading files
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String path : paths) {
                    processDownload(path, userInfo, ownShareSize, context);
                }
            }
        }).start();

    }

    /**
     * The path must be a key in the peer's share map. A directory passes its path so the local
     * copy keeps the tree from that directory down; a single file goes straight into the storage
     * directory.
     */
    private static void processDownload(String path, UserInfo userInfo, long ownShareSize, Context context) {
        MyFile myFile = userInfo.getSharedFiles().getMyFiles().get(path);
        if (myFile.isDirectory()) {
            Analytics.log("DOWNLOAD_DIRECTORY", "DIRECTORY_NAME", myFile.getName());
            downloadFileOrFolder(myFile.getPath(), myFile.getPath(), userInfo, ownShareSize, context);
        } else {
            Analytics.log("DOWNLOAD_FILE", "FILE_NAME", myFile.getName());
            downloadFileOrFolder(myFile.getPath(), null, userInfo, ownShareSize, context);
        }
    }

    /**
     * downloadDir passes through the recursion unchanged, so every file keeps its path relative to
     * the directory that was picked. A directory entry must have a non-null children list. Every
     * file uses the same URL; the File-Path header added in downloadViaSystem tells the peer which
     * file to serve.
     */
    private static void downloadFileOrFolder(String path, String downloadDir, UserInfo userInfo, long ownShareSize, Context context) {
        MyFile myFile = userInfo.getSharedFiles().getMyFiles().get(path);
        if (myFile.isDirectory()) {
            for (String childPath : myFile.getChildrenPaths()) {
                downloadFileOrFolder(childPath, downloadDir, userInfo, ownShareSize, context);
            }
        } else {
            String url = "http://" + userInfo.getIpAddress() + ":" + Server.getOpenPort() + "/get/file/";
            checkStatus(url, path, downloadDir, myFile.getSize(), userInfo.getName(), ownShareSize, myFile.getName(), userInfo, context);
        }
    }

    private static void checkStatus(final String url, final String path, final String downloadDir, final long totalSize, final String userName, final long ownShare,
                                    final String filename, final UserInfo userInfo, final Context context) {
        // The check sends the file path, the caller's own share size as text and the API key. The
        // download is queued only from the success callback, after the peer accepts.
        NetworkClient.get().checkFile(path, String.valueOf(ownShare), AppUtil.getApiKey(), "http://" + userInfo.getIpAddress() + ":" + Server.getOpenPort() + "/get/file/check/").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    downloadViaSystem(url, path, downloadDir, totalSize, filename, userInfo, context);
                } else {
                    try {
                        // The peer's error body is parsed as an ErrorShare. A null body or
                        // unparsable text ends in the catch and becomes the generic error message.
                        ErrorShare errorShare = LoganSquare.parse(response.errorBody().string(), ErrorShare.class);
                        EventBus.getDefault().post(new ErrorEvent(errorShare));
                    } catch (Exception e) {
                        ErrorShare errorShare = new ErrorShare(context.getResources().getString(R.string.generic_error));
                        EventBus.getDefault().post(new ErrorEvent(errorShare));
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A connection failure names the peer in its message instead of using the generic
                // error.
                ErrorShare errorShare = new ErrorShare(context.getResources().getString(R.string.cannot_connect_to, userName));
                EventBus.getDefault().post(new ErrorEvent(errorShare));
            }
        });
    }

    /**
     * Builds the local target from the remote path and refuses it unless it stays inside the
     * storage directory. It then queues a Wi-Fi-only request with a visible notification and media
     * scanning, hidden from the Downloads app list.
     */
    private static void downloadViaSystem(String url, String path, String downloadDir, long totalSize, String filename, UserInfo userInfo, Context context) {
        android.app.DownloadManager downloadManager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(url);
        String downloadDirPath = getDownloadDirectory(path, downloadDir);
        // Stops here, posting the generic error, when the name or the folder mapping would lead
        // outside the storage directory, so nothing is queued or recorded.
        if (!isInsideStorageDir(downloadDirPath, filename)) {
            ErrorShare errorShare = new ErrorShare(context.getResources().getString(R.string.generic_error));
            EventBus.getDefault().post(new ErrorEvent(errorShare));
            return;
        }
        String downloadingFrom = context.getResources().getString(R.string.download_desc, userInfo.getName());
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(downloadUri);
        request.setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(false);
        request.allowScanningByMediaScanner();
        request.setTitle(filename);
        request.setDescription(downloadingFrom);
        // Android 10+ takes only its standard directories there, so the same place goes as a file Uri.
        request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), downloadDirPath + File.separatorChar + filename)));
        request.addRequestHeader(Constants.HEADER_FILE_PATH, path);
        request.addRequestHeader(Constants.HEADER_API_KEY, AppUtil.getApiKey());
        // The ID returned by enqueue is saved with the name, the path relative to external
        // storage, the expected size and the description, linking the system download to the app's
        // own record.
        DBUtil.addNewDownload(downloadManager.enqueue(request), filename, downloadDirPath + File.separatorChar + filename, totalSize, downloadingFrom);
    }

    /**
     * Maps a remote path to a directory under STORAGE_DIR_NAME. With rootDirPath "/sdcard/Music",
     * "/sdcard/Music/Rock/a.mp3" gives "ShareOnWifi/Music/Rock". Without it, "/sdcard/x/a.mp3"
     * gives "ShareOnWifi".
     */
    private static String getDownloadDirectory(String filePath, String rootDirPath) {
        String downloadDir = new File(filePath).getAbsolutePath();
        String endDirPath = Constants.STORAGE_DIR_NAME;
        if (rootDirPath != null) {
            // The cut index is taken from rootDirPath but applied to filePath, so filePath must
            // begin with rootDirPath for the kept part to start at the chosen directory's name.
            endDirPath = endDirPath + File.separatorChar + downloadDir.substring(rootDirPath.lastIndexOf(File.separatorChar) + 1);
        } else {
            endDirPath = endDirPath + downloadDir.substring(downloadDir.lastIndexOf(File.separatorChar));
        }
        return endDirPath.substring(0, endDirPath.lastIndexOf(File.separatorChar));
    }

    /**
     * Both paths resolve against the same working directory, so comparing canonical forms catches
     * ".." steps in either the folder or the name; folder "ShareOnWifi" with name "../x" resolves
     * outside and returns false. The trailing separator keeps a sibling such as "ShareOnWifiX"
     * from passing. Null or empty input and resolution errors also return false.
     */
    private static boolean isInsideStorageDir(String downloadDirPath, String filename) {
        if (downloadDirPath == null || filename == null || filename.isEmpty()) {
            return false;
        }
        try {
            String basePath = new File(Constants.STORAGE_DIR_NAME).getCanonicalPath();
            String targetPath = new File(new File(downloadDirPath), filename).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}

/*
 * Keeps a peer's shared-file map, keyed by path with a "ROOT" entry at the top, in step with the
 * disk, and formats sizes, speeds and durations for display. updateFileList decides whether a
 * rescan is due, prunes missing entries through checkExists, rebuilds from disk through
 * addFileOrDirectory and addMyFile, and then recomputes directory sizes with refreshFolderSize.
 * Entries added here record their parent in parentPath and are listed in that parent's
 * childrenPaths. Those child lists are what the pruning and size walks follow. The remaining
 * static methods are standalone formatters and checks.
 */
package ralvavio.shareonwifi.util;

import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.network.models.files.AppFile;
import ralvavio.shareonwifi.network.models.files.AudioFile;
import ralvavio.shareonwifi.network.models.files.ImageFile;
import ralvavio.shareonwifi.network.models.files.NormalFile;
import ralvavio.shareonwifi.network.models.files.VideoFile;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Base64;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DataHelper {

    /**
     * One hour in milliseconds. Without a forced refresh, the disk is rescanned only when the last
     * refresh is older than this.
     */
    private static final long FILE_LIST_UPDATE_TIME = 3600000;
    /**
     * Exposed to callers only in Base64 form, through getKeyPart2.
     */
    public static final String KEY_PART2 = "qdjqf1#!rjneqjf1!#qcqkhb139e7h1!#R";

    /**
     * Reads the saved UserInfo, refreshes it without forcing a rescan and saves it back. A null
     * saved value skips the write.
     */
    public static void updateFileList(Context context) {
        UserInfo userInfo = updateFileList(context, SharedPrefUtil.getUserInfoNow(context), false);
        if (userInfo != null) {
            SharedPrefUtil.setUserInfo(context, userInfo);
        }
    }

    /**
     * Returns the UserInfo it was given, changed in place; null passes straight through. Requires
     * getSharedFiles() and a ROOT entry with a non-null childrenPaths list. Folder sizes are
     * recomputed on every call, even when the rescan is skipped.
     */
    public static UserInfo updateFileList(Context context, UserInfo userInfo, boolean forceRefresh) {
        if (userInfo != null) {

            boolean refreshList;

            if (forceRefresh) {
                refreshList = true;
            } else {
                long currTime = new Date().getTime();
                long lastRefreshTime = userInfo.getSharedFiles().getLastRefreshedTime();
                // Example: a lastRefreshedTime of 1,000 and a current time of 3,601,001 give
                // 3,600,001 ms, just over the limit, so a rescan runs. A difference of exactly
                // 3,600,000 does not trigger one.
                long diffInMs = currTime - lastRefreshTime;
                if (diffInMs > FILE_LIST_UPDATE_TIME) {
                    refreshList = true;
                } else {
                    refreshList = false;
                }
            }

            if (refreshList) {
                // Collects missing children, grouped under the path of the parent list they must
                // leave. It is filled first and applied later, so no children list changes while
                // it is being iterated.
                ArrayMap<String, List<String>> toRemoveChilds = new ArrayMap<>();
                HashMap<String, MyFile> myShare = userInfo.getSharedFiles().getMyFiles();
                // rootFile is the live map entry, so removals applied through myShare below also
                // change the list that the rescan loop iterates.
                MyFile rootFile = myShare.get("ROOT");
                for (String path : rootFile.getChildrenPaths()) {
                    if (myShare.get(path) != null) {
                        checkExists(myShare.get(path), myShare, toRemoveChilds);
                    } else {
                        // A top-level path with no map entry is queued for removal from ROOT's own
                        // list.
                        if (toRemoveChilds.containsKey("ROOT")) {
                            List<String> list = toRemoveChilds.get("ROOT");
                            list.add(path);
                            toRemoveChilds.put("ROOT", list);
                        } else {
                            List<String> list = new ArrayList<>();
                            list.add(path);
                            toRemoveChilds.put("ROOT", list);
                        }
                    }
                }
                // Second pass: removes each queued path from its parent's children list. Parents
                // that checkExists already dropped from the map are skipped.
                for (int i = 0; i < toRemoveChilds.size(); i++) {
                    if (myShare.get(toRemoveChilds.keyAt(i)) != null) {
                        for (int j = 0; j < toRemoveChilds.valueAt(i).size(); j++) {
                            myShare.get(toRemoveChilds.keyAt(i)).getChildrenPaths().remove(toRemoveChilds.valueAt(i).get(j));
                        }
                    }
                }
                // Rescans each surviving top-level path from disk. Existing entries get a fresh
                // size, MIME type and parent links, and new files or folders beneath them are
                // added.
                for (String path : rootFile.getChildrenPaths()) {
                    addFileOrDirectory(context, new File(path), myShare);
                }
                // Sizes are computed after the rescan so that newly added entries are counted.
                refreshFolderSize(myShare);
                userInfo.getSharedFiles().setMyFiles(myShare);
                // The timestamp is set only after a completed rescan, so a skipped rescan does not
                // push back the next one.
                userInfo.getSharedFiles().setLastRefreshedTime(new Date().getTime());
            } else {
                HashMap<String, MyFile> myShare = userInfo.getSharedFiles().getMyFiles();
                refreshFolderSize(myShare);
                userInfo.getSharedFiles().setMyFiles(myShare);
            }
        }
        return userInfo;
    }

    /**
     * Stores the sum of the top-level items' sizes on the ROOT entry. As a side effect,
     * computeFolderSize also stores each subdirectory's total on that directory's own entry.
     */
    private static void refreshFolderSize(HashMap<String, MyFile> myShare) {
        MyFile rootFile = myShare.get("ROOT");
        long rootFolderSize = 0;
        for (String path : rootFile.getChildrenPaths()) {
            File file = new File(path);
            long fileSize = computeFolderSize(file, myShare);
            rootFolderSize += fileSize;
        }
        rootFile.setSize(rootFolderSize);
        myShare.put("ROOT", rootFile);
    }

    /**
     * Recurses through the map's children lists, not the disk listing, so any path that is a
     * directory on disk needs a map entry with a non-null children list. Files report
     * File.length(), which is 0 for a file no longer on disk. Example: a folder listing files of
     * 100 and 250 bytes plus a subfolder with an empty list gets size 350, and the subfolder gets
     * 0.
     */
    private static long computeFolderSize(File file, HashMap<String, MyFile> myShare) {
        long size;
        if (file.isDirectory()) {
            long totalSize = 0;
            MyFile myFile = myShare.get(file.getPath());
            for (String path : myFile.getChildrenPaths()) {
                File currFile = new File(path);
                long fileSize = computeFolderSize(currFile, myShare);
                totalSize += fileSize;
            }
            myFile.setSize(totalSize);
            myShare.put(file.getPath(), myFile);
            size = totalSize;
        } else {
            size = file.length();
        }
        return size;
    }

    /**
     * Walks one entry's subtree depth-first. Child paths with no map entry are queued under this
     * entry's path. If isExists() reports this entry as gone, its path is queued under its parent
     * path and the entry is removed from the map straight away. A null entry, or one whose
     * children list is null, is passed over entirely.
     */
    private static void checkExists(MyFile myFile, HashMap<String, MyFile> myShare, ArrayMap<String, List<String>> toRemoveChilds) {
        if (myFile != null && myFile.getChildrenPaths() != null) {
            for (String path : myFile.getChildrenPaths()) {
                if (myShare.get(path) != null) {
                    checkExists(myShare.get(path), myShare, toRemoveChilds);
                } else {
                    if (toRemoveChilds.containsKey(myFile.getPath())) {
                        List<String> list = toRemoveChilds.get(myFile.getPath());
                        list.add(path);
                        toRemoveChilds.put(myFile.getPath(), list);
                    } else {
                        List<String> list = new ArrayList<>();
                        list.add(path);
                        toRemoveChilds.put(myFile.getPath(), list);
                    }
                }
            }
            // Descendants are visited before this check. The map removal comes only after the loop
            // above has finished with this entry's list.
            if (!myFile.isExists()) {
                if (toRemoveChilds.containsKey(myFile.getParentPath())) {
                    List<String> list = toRemoveChilds.get(myFile.getParentPath());
                    list.add(myFile.getPath());
                    toRemoveChilds.put(myFile.getParentPath(), list);
                } else {
                    List<String> list = new ArrayList<>();
                    list.add(myFile.getPath());
                    toRemoveChilds.put(myFile.getParentPath(), list);
                }
                myShare.remove(myFile.getPath());
            }
        }
    }

    /**
     * Each single-hint overload fills exactly one of the five media slots of the full method and
     * passes null for the rest.
     */
    public static void addFileOrDirectory(Context context, File fileOrDirectory, HashMap<String, MyFile> myShare) {
        addFileOrDirectory(context, fileOrDirectory, myShare, null, null, null, null, null);
    }

    public static void addFileOrDirectory(Context context, File fileOrDirectory, HashMap<String, MyFile> myShare, ImageFile imageFile) {
        addFileOrDirectory(context, fileOrDirectory, myShare, imageFile, null, null, null, null);
    }

    public static void addFileOrDirectory(Context context, File fileOrDirectory, HashMap<String, MyFile> myShare, AudioFile audioFile) {
        addFileOrDirectory(context, fileOrDirectory, myShare, null, audioFile, null, null, null);
    }

    public static void addFileOrDirectory(Context context, File fileOrDirectory, HashMap<String, MyFile> myShare, VideoFile videoFile) {
        addFileOrDirectory(context, fileOrDirectory, myShare, null, null, videoFile, null, null);
    }

    public static void addFileOrDirectory(Context context, File fileOrDirectory, HashMap<String, MyFile> myShare, AppFile appFile) {
        addFileOrDirectory(context, fileOrDirectory, myShare, null, null, null, appFile, null);
    }

    public static void addFileOrDirectory(Context context, File fileOrDirectory, HashMap<String, MyFile> myShare, NormalFile normalFile) {
        addFileOrDirectory(context, fileOrDirectory, myShare, null, null, null, null, normalFile);
    }

    /**
     * Adds or refreshes the entry for a path and, for a directory, every non-hidden descendant; a
     * hidden item is skipped together with its whole subtree. The hint applies only to the top
     * item, so descendants get their kind from name and MIME type. Being static synchronized,
     * concurrent scans run one at a time on DataHelper.class, and the recursive calls re-enter the
     * same lock.
     */
    public static synchronized void addFileOrDirectory(Context context, File fileOrDirectory, HashMap<String, MyFile> myShare, ImageFile imageFile, AudioFile audioFile, VideoFile videoFile, AppFile appFile, NormalFile normalFile) {
        if (!fileOrDirectory.isHidden()) {
            addMyFile(context, fileOrDirectory, myShare, imageFile, audioFile, videoFile, appFile, normalFile);
            if (fileOrDirectory.isDirectory()) {
                // listFiles returns null when the path cannot be listed, and then the contents are
                // skipped.
                File[] innerFiles = fileOrDirectory.listFiles();
                if (innerFiles != null) {
                    for (File file : innerFiles) {
                        addFileOrDirectory(context, file, myShare, null, null, null, null, null);
                    }
                }
            }
        }
    }

    /**
     * Creates a map entry for a path not yet in the map, or refreshes the existing one. A media
     * hint, when given, fixes the kind and copies its metadata. With no hint, the kind comes from
     * the .apk check and then the MIME type. A new entry is attached to its parent directory's
     * entry if that directory is in the map, otherwise to ROOT.
     */
    private static void addMyFile(Context context, File fileToAdd, HashMap<String, MyFile> myShare, ImageFile imageFile, AudioFile audioFile, VideoFile videoFile, AppFile appFile, NormalFile normalFile) {
        MyFile oldMyFile = myShare.get(fileToAdd.getPath());
        if (oldMyFile == null) {
            MyFile myFile = new MyFile();
            myFile.setName(fileToAdd.getName());
            myFile.setPath(fileToAdd.getPath());
            myFile.setSize(fileToAdd.length());
            // NanoHTTPD looks up the MIME type from the name's extension.
            myFile.setMimeType(NanoHTTPD.getMimeTypeForFile("." + myFile.getName()));
            boolean allNull = true;
            // The hint blocks run in order and each one overwrites the name; the single-hint
            // overloads pass only one hint, so only one block applies. With an app hint, the name
            // becomes the hint's name plus ".apk".
            if (appFile != null) {
                allNull = false;
                myFile.setName(appFile.getName() + ".apk");
                myFile.setApplication(true);
                myFile.setThumbNotAvailable(true);
            }
            if (imageFile != null) {
                allNull = false;
                myFile.setImage(true);
                myFile.setName(fileToAdd.getName());
                myFile.setBucketName(imageFile.getBucketName());
                myFile.setDateTaken(imageFile.getDateTaken());
                myFile.setThumbNotAvailable(true);
            }
            if (videoFile != null) {
                allNull = false;
                myFile.setVideo(true);
                myFile.setName(fileToAdd.getName());
                myFile.setBucketName(videoFile.getBucketName());
                myFile.setDateTaken(videoFile.getDateTaken());
                myFile.setDuration(videoFile.getDuration());
                myFile.setThumbNotAvailable(true);
            }
            if (audioFile != null) {
                allNull = false;
                myFile.setMusic(true);
                myFile.setName(fileToAdd.getName());
                myFile.setTitle(audioFile.getTitle());
                myFile.setArtist(audioFile.getArtist());
                myFile.setAlbum(audioFile.getAlbum());
                myFile.setDuration(audioFile.getDuration());
                myFile.setThumbNotAvailable(true);
            }
            if (normalFile != null) {
                allNull = false;
                myFile.setName(fileToAdd.getName());
                myFile.setMusic(normalFile.isMusic());
                myFile.setVideo(normalFile.isVideo());
                myFile.setApplication(normalFile.isApplication());
                myFile.setImage(normalFile.isImage());
                if (normalFile.getThumbnail() == null) {
                    if (normalFile.isApplication()) {
                        myFile.setThumbNotAvailable(true);
                    } else {
                        myFile.setThumbNotAvailable(true);
                    }
                } else {
                    myFile.setThumbNotAvailable(true);
                }
            }
            // With no hint, a name ending in .apk marks an application. Otherwise the first of
            // image, video or audio found in the MIME type sets the kind and loads extra details
            // through MediaHelper; for example, "video/mp4" selects the video branch.
            if (allNull) {
                myFile.setName(fileToAdd.getName());
                if (isAPK(fileToAdd.getName())) {
                    myFile.setApplication(true);
                    myFile.setThumbNotAvailable(true);
                } else {
                    myFile.setApplication(false);
                    if (myFile.getMimeType().contains("image")) {
                        myFile.setImage(true);
                        MediaHelper.loadImageInfo(myFile);
                    } else if (myFile.getMimeType().contains("video")) {
                        myFile.setVideo(true);
                        MediaHelper.loadVideoInfo(myFile);
                    } else if (myFile.getMimeType().contains("audio")) {
                        myFile.setMusic(true);
                        MediaHelper.loadAudioInfo(myFile);
                    } else {
                        myFile.setMusic(false);
                        myFile.setImage(false);
                        myFile.setVideo(false);
                        myFile.setThumbNotAvailable(true);
                    }
                }
            }

            myFile.setDirectory(fileToAdd.isDirectory());
            String parentPath = fileToAdd.getParent();
            MyFile parentFile;
            // A top-level item, whose disk parent is not itself in the map, hangs under ROOT.
            // parentPath is taken from the chosen parent entry's path, not from the disk parent.
            if (myShare.containsKey(parentPath)) {
                parentFile = myShare.get(parentPath);
            } else {
                parentFile = myShare.get("ROOT");
            }
            // Children lists are created lazily, so ROOT or a folder entry may hold null until its
            // first child is attached.
            if (parentFile.getChildrenPaths() == null) {
                parentFile.setChildrenPaths(new ArrayList<String>());
            }
            myFile.setParentPath(parentFile.getPath());
            parentFile.getChildrenPaths().add(myFile.getPath());
            myShare.put(myFile.getPath(), myFile);
        } else {
            // For an existing entry the name is kept, while the application flag, MIME type, size
            // and directory flag are recomputed from the name and the disk.
            if (isAPK(oldMyFile.getName())) {
                oldMyFile.setApplication(true);
            } else {
                oldMyFile.setApplication(false);
            }
            oldMyFile.setMimeType(NanoHTTPD.getMimeTypeForFile("." + oldMyFile.getName()));
            oldMyFile.setSize(fileToAdd.length());
            oldMyFile.setDirectory(fileToAdd.isDirectory());
            // Re-parenting happens only when the entry's computed parent path is a key in the map.
            // Otherwise the stored parent link and the children lists are left as they were.
            String parentPath = oldMyFile.getCalculatedParentPath();
            if (myShare.containsKey(parentPath)) {
                MyFile parentFile = myShare.get(parentPath);
                if (parentFile.getChildrenPaths() == null) {
                    parentFile.setChildrenPaths(new ArrayList<String>());
                }
                // Checks membership first so that repeated rescans do not list the same child path
                // twice.
                boolean hasPath = false;
                for (String path : parentFile.getChildrenPaths()) {
                    if (path.equals(oldMyFile.getPath())) {
                        hasPath = true;
                        break;
                    }
                }
                if (!hasPath) {
                    parentFile.getChildrenPaths().add(oldMyFile.getPath());
                }
                // The previously recorded parent must still be in the map. When it differs from
                // the computed parent, the path is taken out of its list so the entry is listed
                // under one parent only.
                MyFile currParentFile = myShare.get(oldMyFile.getParentPath());
                if (!currParentFile.getPath().equals(parentPath)) {
                    if (currParentFile.getChildrenPaths() != null && currParentFile.getChildrenPaths().size() > 0) {
                        currParentFile.getChildrenPaths().remove(oldMyFile.getPath());
                    }
                }
                oldMyFile.setParentPath(parentFile.getPath());
            }
            myShare.put(oldMyFile.getPath(), oldMyFile);
        }
    }

    /**
     * Uses decimal units (steps of 1000), and whole values are printed without decimals. Examples:
     * 999 gives "999 B", 2000 gives "2 KB", 1500 gives "1.50 KB" and 2500000 gives "2.50 MB".
     * English formatting keeps the decimal separator a dot.
     */
    public static String getFileSizeStr(long bytes) {
        String sizeStr;
        if (bytes < 1000) {
            sizeStr = String.format(Locale.ENGLISH, "%d B", bytes);
        } else if (bytes < 1000000) {
            float kb = bytes / 1000.0f;
            if (kb == (long) kb) {
                sizeStr = String.format(Locale.ENGLISH, "%d KB", (long) kb);
            } else {
                sizeStr = String.format(Locale.ENGLISH, "%.2f KB", kb);
            }
        } else if (bytes < 1000000000) {
            float mb = bytes / 1000000.0f;
            if (mb == (long) mb) {
                sizeStr = String.format(Locale.ENGLISH, "%d MB", (long) mb);
            } else {
                sizeStr = String.format(Locale.ENGLISH, "%.2f MB", mb);
            }
        } else {
            float gb = bytes / 1000000000.0f;
            if (gb == (long) gb) {
                sizeStr = String.format(Locale.ENGLISH, "%d GB", (long) gb);
            } else {
                sizeStr = String.format(Locale.ENGLISH, "%.2f GB", gb);
            }
        }
        return sizeStr;
    }

    /**
     * Gives the average rate since startDate. After more than one second, bytes are divided by the
     * whole seconds elapsed (truncated); within the first second, the byte count itself is used as
     * the rate. Example: 5,000,000 bytes after 4,500 ms gives 4 s, then 1,250,000 bytes/s, shown
     * as "10 Mb/s".
     */
    public static String getSpeedStr(long downloadedBytes, Date startDate) {
        String speedStr;
        long additionalMs = new Date().getTime() - startDate.getTime();
        if (additionalMs > 1000) {
            speedStr = getFileSizeStrInMb((downloadedBytes / (additionalMs /= 1000))) + "/s";
        } else {
            speedStr = getFileSizeStrInMb(downloadedBytes) + "/s";
        }
        return speedStr;
    }

    /**
     * 125,000 bytes make one megabit (1,000,000 bits divided by 8). Smaller values fall back to
     * byte units, so 50,000 gives "50 KB".
     */
    private static String getFileSizeStrInMb(long bytes) {
        String fileSizeStr;
        if (bytes < 125000) {
            fileSizeStr = getFileSizeStr(bytes);
        } else {
            float Mb = bytes / 125000.0f;
            if (Mb == (long) Mb) {
                fileSizeStr = String.format(Locale.ENGLISH, "%d Mb", (long) Mb);
            } else {
                fileSizeStr = String.format(Locale.ENGLISH, "%.2f Mb", Mb);
            }
        }
        return fileSizeStr;
    }

    /**
     * Returns KEY_PART2's bytes in the platform default charset, Base64-encoded with NO_WRAP so no
     * line breaks are added.
     */
    public static String getKeyPart2() {
        return Base64.encodeToString(DataHelper.KEY_PART2.getBytes(), Base64.NO_WRAP);
    }

    /**
     * True only when the lowercased name ends in ".apk" with at least one character before it.
     * Examples: "App.APK" is true, ".apk" is false because it is too short, and "x.apk.zip" is
     * false.
     */
    public static boolean isAPK(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 4) {
            filename = filename.toLowerCase();
            int index = filename.lastIndexOf(".apk");
            if (index > 0) {
                if (index == (filename.length() - 4)) {
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * Splits a duration into hours, minutes and seconds, each taken modulo its unit. Example:
     * 3,725,000 ms gives "01:02:05". Anything under one second, and any exact multiple of 24
     * hours, shows "--:--:--".
     */
    public static String getVideoLengthStr(long milliseconds) {
        int seconds = (int) (milliseconds / 1000) % 60;
        int minutes = (int) ((milliseconds / (1000 * 60)) % 60);
        int hours = (int) ((milliseconds / (1000 * 60 * 60)) % 24);

        if (seconds == 0 && minutes == 0 && hours == 0) {
            return "--:--:--";
        } else {
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
        }
    }

}

/*
 * One file or folder entry that LoganSquare maps to and from JSON and that Java serialization can
 * also write. Its fields are public for the JSON mapper and also have getters and setters. The
 * copy constructor gives the copy its own children list. getCalculatedParentPath and isExists read
 * the path against this device's file system.
 */
package ralvavio.shareonwifi.network.models;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One entry of the share tree, keyed by its path in MyShare's map. The path is the absolute path
 * on the owner's device, or "ROOT" for the root entry. parentPath is the key of the parent entry:
 * "ROOT" for a top-level entry and null only for the root. The thumbnail is a Base64 image.
 */
@JsonObject
public class MyFile implements Serializable {

    @JsonField
    public String name;
    @JsonField
    public String path;
    @JsonField
    public String parentPath;
    @JsonField
    public ArrayList<String> childrenPaths;
    @JsonField
    public long size;
    @JsonField
    public String mimeType;
    /**
     * Folders are skipped by the media tabs in BrowseUserShareActivity and show only in its Files
     * tab.
     */
    @JsonField
    public boolean directory;
    /**
     * sortFiles tests application, image, video, then music, so an entry with several flags lands
     * only in the first matching list.
     */
    @JsonField
    public boolean application;
    @JsonField
    public boolean image;
    @JsonField
    public boolean video;
    @JsonField
    public boolean music;
    @JsonField
    public boolean thumbNotAvailable;
    @JsonField
    public String thumbnail;
    /**
     * An image or video with a null bucket name stays out of the image and video grids.
     */
    @JsonField
    public String bucketName;
    @JsonField
    public long dateTaken;
    @JsonField
    public long duration;
    @JsonField
    public String title;
    @JsonField
    public String artist;
    @JsonField
    public String album;

    public MyFile() {
        // The children list is walked without null checks, the root's included.
        childrenPaths = new ArrayList<>();
    }

    /**
     * A copy with its own children list, so that changes to one do not reach the other.
     */
    public MyFile(MyFile myFile) {
        name = myFile.name;
        path = myFile.path;
        parentPath = myFile.parentPath;
        // A null children list stays null in the copy, rather than becoming an empty list.
        childrenPaths = myFile.childrenPaths == null ? null : new ArrayList<>(myFile.childrenPaths);
        size = myFile.size;
        mimeType = myFile.mimeType;
        directory = myFile.directory;
        application = myFile.application;
        image = myFile.image;
        video = myFile.video;
        music = myFile.music;
        thumbNotAvailable = myFile.thumbNotAvailable;
        thumbnail = myFile.thumbnail;
        bucketName = myFile.bucketName;
        dateTaken = myFile.dateTaken;
        duration = myFile.duration;
        title = myFile.title;
        artist = myFile.artist;
        album = myFile.album;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    /**
     * The parent folder on disk, which may differ from parentPath.
     */
    public String getCalculatedParentPath() {
        // Built only from path. "/sdcard/a.jpg" gives "/sdcard", and "ROOT", which has no
        // separator, gives null.
        return new File(path).getParent();
    }

    public boolean isExists() {
        // Checks this device's disk, so for a peer's entry it only tells whether a local file
        // happens to exist at the same path.
        return new File(path).exists();
    }

    public ArrayList<String> getChildrenPaths() {
        return childrenPaths;
    }

    public void setChildrenPaths(ArrayList<String> childrenPaths) {
        this.childrenPaths = childrenPaths;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public boolean isApplication() {
        return application;
    }

    public void setApplication(boolean application) {
        this.application = application;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isMusic() {
        return music;
    }

    public void setMusic(boolean music) {
        this.music = music;
    }

    public boolean isThumbNotAvailable() {
        return thumbNotAvailable;
    }

    public void setThumbNotAvailable(boolean thumbNotAvailable) {
        this.thumbNotAvailable = thumbNotAvailable;
    }

    /**
     * The class has no setter for the thumbnail; it is filled only by JSON parsing or the copy
     * constructor.
     */
    public String getThumbnail() {
        return thumbnail;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }
}

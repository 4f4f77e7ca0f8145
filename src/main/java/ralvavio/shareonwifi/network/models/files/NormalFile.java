/*
 * Holds one file or folder chosen in the file browser, with its type flags, passed as a Parcelable
 * or kept as a Serializable. Setters fill it in. Only the path, the thumbnail and the application,
 * music, video and image flags have getters. The name, size, mime type and directory flag are kept
 * only to travel in the Parcel or the serialized form. Unlike the media picker classes, the
 * thumbnail here is a String, so both forms carry it.
 */
package ralvavio.shareonwifi.network.models.files;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A file or folder picked in the file browser, with the type flags the browser found for it. The
 * path is absolute. No thumbnail is set by the browser.
 */
public class NormalFile implements Parcelable, Serializable {

    private String name;
    private String path;
    private long size;
    private String mimeType;
    private boolean directory;
    private boolean application;
    private boolean music;
    private boolean video;
    private boolean image;
    /**
     * There is no setter, so it stays null except when read back from a Parcel or a serialized
     * stream.
     */
    private String thumbnail;

    public NormalFile() {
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

    public void setSize(long size) {
        this.size = size;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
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

    public boolean isMusic() {
        return music;
    }

    public void setMusic(boolean music) {
        this.music = music;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are written music, video, image, an order different from SearchedFile's. The
        // Parcel constructor below, not the other class, is the reader this order must match.
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeLong(this.size);
        dest.writeString(this.mimeType);
        dest.writeByte(this.directory ? (byte) 1 : (byte) 0);
        dest.writeByte(this.application ? (byte) 1 : (byte) 0);
        dest.writeByte(this.music ? (byte) 1 : (byte) 0);
        dest.writeByte(this.video ? (byte) 1 : (byte) 0);
        dest.writeByte(this.image ? (byte) 1 : (byte) 0);
        // writeString accepts null, so the thumbnail that is usually unset still round-trips as
        // null.
        dest.writeString(this.thumbnail);
    }

    protected NormalFile(Parcel in) {
        this.name = in.readString();
        this.path = in.readString();
        this.size = in.readLong();
        this.mimeType = in.readString();
        // Each flag is read from its own byte, and any nonzero value reads as true.
        this.directory = in.readByte() != 0;
        this.application = in.readByte() != 0;
        this.music = in.readByte() != 0;
        this.video = in.readByte() != 0;
        this.image = in.readByte() != 0;
        this.thumbnail = in.readString();
    }

    public static final Creator<NormalFile> CREATOR = new Creator<NormalFile>() {
        @Override
        public NormalFile createFromParcel(Parcel source) {
            return new NormalFile(source);
        }

        @Override
        public NormalFile[] newArray(int size) {
            return new NormalFile[size];
        }
    };
}

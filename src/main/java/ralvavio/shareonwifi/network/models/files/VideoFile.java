/*
 * Holds one media store video for the picker, passed as a Parcelable or kept as a Serializable.
 * Its fields are filled through setters. The thumbnail bitmap is transient, so Java serialization
 * drops it and leaves it null, while the Parcel form writes the bitmap in full. thumbNotAvailable
 * travels in both forms, so a known missing thumbnail stays marked.
 */
package ralvavio.shareonwifi.network.models.files;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One video of the device's media store, for the picker. The id is the media store id, the date
 * taken and the duration are in milliseconds and the size in bytes. The thumbnail is kept once
 * loaded; it is not serialized.
 */
public class VideoFile implements Parcelable, Serializable {

    /**
     * An int, read and written with readInt and writeInt; a change of type must be made on both
     * sides of the Parcel code.
     */
    private int videoId;
    private String path;
    private String displayname;
    private String bucketName;
    private long dateTaken;
    private long duration;
    private long size;
    /**
     * Transient, so it is null after Java deserialization.
     */
    private transient Bitmap curThumb;
    /**
     * With curThumb null, false means the thumbnail is not loaded yet and true means there is none
     * to load.
     */
    private boolean thumbNotAvailable;

    public VideoFile() {
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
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

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Bitmap getCurThumb() {
        return curThumb;
    }

    public void setCurThumb(Bitmap curThumb) {
        this.curThumb = curThumb;
    }

    public boolean isThumbNotAvailable() {
        return thumbNotAvailable;
    }

    public void setThumbNotAvailable(boolean thumbNotAvailable) {
        this.thumbNotAvailable = thumbNotAvailable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor exactly: the three longs go dateTaken, duration,
        // size, and swapping two of them would still read without error but give wrong values.
        dest.writeInt(this.videoId);
        dest.writeString(this.path);
        dest.writeString(this.displayname);
        dest.writeString(this.bucketName);
        dest.writeLong(this.dateTaken);
        dest.writeLong(this.duration);
        dest.writeLong(this.size);
        // Writes the whole bitmap when present and a null marker when absent.
        dest.writeParcelable(this.curThumb, 0);
        dest.writeByte(this.thumbNotAvailable ? (byte) 1 : (byte) 0);
    }

    protected VideoFile(Parcel in) {
        this.videoId = in.readInt();
        this.path = in.readString();
        this.displayname = in.readString();
        this.bucketName = in.readString();
        this.dateTaken = in.readLong();
        this.duration = in.readLong();
        this.size = in.readLong();
        // Bitmap's class loader lets readParcelable find the creator for the bitmap written above.
        this.curThumb = in.readParcelable(Bitmap.class.getClassLoader());
        this.thumbNotAvailable = in.readByte() != 0;
    }

    public static final Creator<VideoFile> CREATOR = new Creator<VideoFile>() {
        @Override
        public VideoFile createFromParcel(Parcel source) {
            return new VideoFile(source);
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };
}

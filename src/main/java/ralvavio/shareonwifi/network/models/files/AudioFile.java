/*
 * Holds one media store track for the picker, passed between components as a Parcelable or kept as
 * a Serializable. The two forms differ on the cover. Java serialization skips the transient
 * bitmap, so a deserialized track has a null cover. The Parcel form writes the bitmap itself.
 * noCoverAvailable travels in both forms, so the knowledge that a track has no cover survives
 * either one.
 */
package ralvavio.shareonwifi.network.models.files;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One track of the device's media store, for the picker. The ids are media store ids, the
 * duration is in milliseconds and the size in bytes. The album cover is kept once loaded; it is
 * not serialized. noCoverAvailable is set once the album is known to have no cover.
 */
public class AudioFile implements Parcelable, Serializable {

    /**
     * An int, while albumId is a long. writeToParcel and the Parcel constructor use matching
     * writeInt and readInt, and writeLong and readLong, so a change of type here must change both.
     */
    private int audioId;
    private long albumId;
    private String path;
    private String title;
    private String artist;
    private String album;
    private long duration;
    private long size;
    /**
     * Transient, so Java serialization leaves it out and it is null after deserialization. Only
     * the Parcel form carries the bitmap.
     */
    private transient Bitmap coverImage;
    /**
     * Lets a null cover mean two different things: not loaded yet while this is false, and known
     * to have none once it is true.
     */
    private boolean noCoverAvailable;

    public AudioFile() {
    }

    public int getAudioId() {
        return audioId;
    }

    public void setAudioId(int audioId) {
        this.audioId = audioId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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

    public Bitmap getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(Bitmap coverImage) {
        this.coverImage = coverImage;
    }

    public boolean isNoCoverAvailable() {
        return noCoverAvailable;
    }

    public void setNoCoverAvailable(boolean noCoverAvailable) {
        this.noCoverAvailable = noCoverAvailable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these in this exact order, so the two lists must be changed
        // together.
        dest.writeInt(this.audioId);
        dest.writeLong(this.albumId);
        dest.writeString(this.path);
        dest.writeString(this.title);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeLong(this.duration);
        dest.writeLong(this.size);
        // When a cover is present the bitmap is written in full, which can make the Parcel large.
        // A null cover is recorded as null and reads back as null.
        dest.writeParcelable(this.coverImage, 0);
        dest.writeByte(this.noCoverAvailable ? (byte) 1 : (byte) 0);
    }

    protected AudioFile(Parcel in) {
        this.audioId = in.readInt();
        this.albumId = in.readLong();
        this.path = in.readString();
        this.title = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.duration = in.readLong();
        this.size = in.readLong();
        // The class loader is passed so readParcelable can find Bitmap's creator.
        this.coverImage = in.readParcelable(Bitmap.class.getClassLoader());
        this.noCoverAvailable = in.readByte() != 0;
    }

    public static final Creator<AudioFile> CREATOR = new Creator<AudioFile>() {
        @Override
        public AudioFile createFromParcel(Parcel source) {
            return new AudioFile(source);
        }

        @Override
        public AudioFile[] newArray(int size) {
            return new AudioFile[size];
        }
    };
}

/*
 * Holds one media store image for the picker, passed between components as a Parcelable or kept as
 * a Serializable. Java serialization skips the transient thumbnail, so it is null after
 * deserialization. The Parcel form carries the bitmap itself, and thumbNotAvailable travels in
 * both forms.
 */
package ralvavio.shareonwifi.network.models.files;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One image of the device's media store, for the picker. The id is the media store id and the
 * date taken is in epoch milliseconds. The thumbnail is kept once loaded; it is not serialized.
 */
public class ImageFile implements Parcelable, Serializable {

    /**
     * An int id, written and read with writeInt and readInt below; widening it means changing both
     * sides.
     */
    private int imageId;
    private String path;
    private String bucketName;
    private long dateTaken;
    /**
     * Transient, so it is left out of Java serialization and comes back null.
     */
    private transient Bitmap thumbnail;
    /**
     * Tells a thumbnail still to be loaded (null here, false) apart from one known to be missing
     * (true).
     */
    private boolean thumbNotAvailable;

    public ImageFile() {
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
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
        // Must match the read order in the Parcel constructor one field at a time.
        dest.writeInt(this.imageId);
        dest.writeString(this.path);
        dest.writeString(this.bucketName);
        dest.writeLong(this.dateTaken);
        dest.writeParcelable(this.thumbnail, 0);
        dest.writeByte(this.thumbNotAvailable ? (byte) 1 : (byte) 0);
    }

    protected ImageFile(Parcel in) {
        this.imageId = in.readInt();
        this.path = in.readString();
        this.bucketName = in.readString();
        this.dateTaken = in.readLong();
        // A null thumbnail was recorded as null and reads back as null. Otherwise the whole bitmap
        // is rebuilt from the Parcel.
        this.thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        this.thumbNotAvailable = in.readByte() != 0;
    }

    public static final Creator<ImageFile> CREATOR = new Creator<ImageFile>() {
        @Override
        public ImageFile createFromParcel(Parcel source) {
            return new ImageFile(source);
        }

        @Override
        public ImageFile[] newArray(int size) {
            return new ImageFile[size];
        }
    };
}

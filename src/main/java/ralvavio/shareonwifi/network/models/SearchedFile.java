/*
 * Carries one search hit between Android components. setDataFromMyFile fills the inherited file
 * fields from a MyFile and adds the peer's address and user name. The Parcelable members then
 * write and read those same fields in one fixed order, and the platform rebuilds an instance from
 * a Parcel through CREATOR.
 */
package ralvavio.shareonwifi.network.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file found by a search, with the IP address and name of the user who shares it.
 */
public class SearchedFile extends MyFile implements Parcelable {

    /**
     * Set only by setDataFromMyFile or the Parcel constructor, since there is no setter; both this
     * and fromUser are null in a hit built with the empty constructor.
     */
    private String ipAddress;
    private String fromUser;

    public SearchedFile() {
    }

    /**
     * Copies values out of myFile rather than keeping a reference to it, so later changes to the
     * hit's flags or size do not reach the tree entry. Strings are shared, which is harmless
     * because String is immutable.
     */
    public void setDataFromMyFile(MyFile myFile, String ipAddress, String fromUser) {
        this.name = myFile.getName();
        this.path = myFile.getPath();
        this.size = myFile.getSize();
        this.directory = myFile.isDirectory();
        this.application = myFile.isApplication();
        this.image = myFile.isImage();
        this.video = myFile.isVideo();
        this.music = myFile.isMusic();
        this.thumbNotAvailable = myFile.isThumbNotAvailable();
        this.thumbnail = myFile.getThumbnail();
        this.ipAddress = ipAddress;
        this.fromUser = fromUser;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getFromUser() {
        return fromUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor, field by field. Each boolean travels as
        // one byte, 1 for true and 0 for false; moving one write alone shifts every later read.
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeLong(this.size);
        dest.writeByte(this.directory ? (byte) 1 : (byte) 0);
        dest.writeByte(this.application ? (byte) 1 : (byte) 0);
        dest.writeByte(this.image ? (byte) 1 : (byte) 0);
        dest.writeByte(this.video ? (byte) 1 : (byte) 0);
        dest.writeByte(this.music ? (byte) 1 : (byte) 0);
        dest.writeByte(this.thumbNotAvailable ? (byte) 1 : (byte) 0);
        dest.writeString(this.thumbnail);
        dest.writeString(this.ipAddress);
        dest.writeString(this.fromUser);
    }

    protected SearchedFile(Parcel in) {
        this.name = in.readString();
        this.path = in.readString();
        this.size = in.readLong();
        // Any nonzero byte reads as true, matching the 1 or 0 written for each flag.
        this.directory = in.readByte() != 0;
        this.application = in.readByte() != 0;
        this.image = in.readByte() != 0;
        this.video = in.readByte() != 0;
        this.music = in.readByte() != 0;
        this.thumbNotAvailable = in.readByte() != 0;
        this.thumbnail = in.readString();
        this.ipAddress = in.readString();
        this.fromUser = in.readString();
    }

    /**
     * The platform looks this field up by name to turn a Parcel back into a SearchedFile, so it
     * must stay public, static and named CREATOR.
     */
    public static final Creator<SearchedFile> CREATOR = new Creator<SearchedFile>() {
        @Override
        public SearchedFile createFromParcel(Parcel source) {
            return new SearchedFile(source);
        }

        @Override
        public SearchedFile[] newArray(int size) {
            return new SearchedFile[size];
        }
    };
}

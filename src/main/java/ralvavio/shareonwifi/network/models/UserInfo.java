/*
 * Holds one user's profile and share tree and moves it three ways: LoganSquare JSON through the
 * annotated public fields, Parcels through writeToParcel and the Parcel constructor, and Java
 * serialization. The no-argument constructor starts the share with a root-only tree. The copy
 * constructor builds on it, so a null argument still gives that tree. In a Parcel the share tree
 * travels as a Serializable, so MyShare and every MyFile it holds must remain serializable.
 */
package ralvavio.shareonwifi.network.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.io.Serializable;

/**
 * A user's profile and shared files. The id is the Wi-Fi MAC address, the required share is in
 * bytes and the profile picture is a Base64 image. The same JSON is stored in preferences and
 * served to peers.
 */
@JsonObject
public class UserInfo implements Parcelable, Serializable {

    @JsonField
    public String id;
    @JsonField
    public String name;
    @JsonField
    public String description;
    @JsonField
    public String ipAddress;
    @JsonField
    public long requiredShare;
    @JsonField
    public String profilePic;
    @JsonField
    public MyShare sharedFiles;

    /**
     * A new profile gets a root-only tree instead of null. Only setSharedFiles or a copy of a
     * profile whose tree is null can leave it null.
     */
    public UserInfo() {
        sharedFiles = new MyShare();
    }

    /**
     * A deep copy, so that changes to it, its share tree included, do not reach the argument. A
     * null argument gives a new profile.
     */
    public UserInfo(UserInfo userInfo) {
        // Runs first so that a null argument still ends with the root-only tree. When an argument
        // is given, every field below overwrites what this call set.
        this();
        if (userInfo != null) {
            id = userInfo.id;
            name = userInfo.name;
            description = userInfo.description;
            ipAddress = userInfo.ipAddress;
            requiredShare = userInfo.requiredShare;
            profilePic = userInfo.profilePic;
            // A null tree in the argument stays null in the copy rather than falling back to the
            // root-only tree. Any other tree is copied entry by entry, so editing the copy's tree
            // leaves the argument's tree untouched.
            sharedFiles = userInfo.sharedFiles == null ? null : new MyShare(userInfo.sharedFiles);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public long getRequiredShare() {
        return requiredShare;
    }

    public void setRequiredShare(long requiredShare) {
        this.requiredShare = requiredShare;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public MyShare getSharedFiles() {
        return sharedFiles;
    }

    public void setSharedFiles(MyShare sharedFiles) {
        this.sharedFiles = sharedFiles;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these in the same order. Adding or moving a field on one
        // side only makes every later field read the wrong value.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.ipAddress);
        dest.writeLong(this.requiredShare);
        dest.writeString(this.profilePic);
        // The whole tree, map and entries alike, goes through Java serialization, so the Parcel
        // grows with the number of shared entries.
        dest.writeSerializable(this.sharedFiles);
    }

    protected UserInfo(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.ipAddress = in.readString();
        this.requiredShare = in.readLong();
        this.profilePic = in.readString();
        // The cast holds only because writeToParcel put a MyShare in this position.
        this.sharedFiles = (MyShare) in.readSerializable();
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}

/*
 * Describes one installed app as a shareable file: its launcher ResolveInfo, label, package file
 * path, size and icon. setDetails derives the other fields from appInfo through the
 * PackageManager, so appInfo must be set first. Instances are passed between Android components as
 * Parcelables. LoganSquare converts them to and from JSON, creating them with the no-argument
 * constructor and filling them through the setters.
 */
package ralvavio.shareonwifi.network.models.files;

import ralvavio.shareonwifi.util.MediaHelper;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.io.File;

@JsonObject
public class AppFile implements Parcelable {

    @JsonField
    public ResolveInfo appInfo;
    @JsonField
    public Bitmap icon;
    @JsonField
    public String name;
    @JsonField
    public String path;
    @JsonField
    public long size;
    @JsonField
    public boolean iconNotAvailable;

    public ResolveInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(ResolveInfo appInfo) {
        this.appInfo = appInfo;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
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

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isIconNotAvailable() {
        return iconNotAvailable;
    }

    public void setIconNotAvailable(boolean iconNotAvailable) {
        this.iconNotAvailable = iconNotAvailable;
    }

    public AppFile(ResolveInfo appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * Needs appInfo with activityInfo set, or it throws NullPointerException. The path is the
     * app's publicSourceDir, and the size is that file's length in bytes, which File.length
     * reports as 0 if the file is missing.
     */
    public void setDetails(PackageManager packageManager) {
        name = appInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString();
        path = appInfo.activityInfo.applicationInfo.publicSourceDir;
        size = new File(path).length();
        // Converting a large icon to a Bitmap can exhaust memory. The error is caught so the app
        // is still listed, only without an icon.
        try {
            icon = MediaHelper.drawableToBitmap(appInfo.activityInfo.applicationInfo.loadIcon(packageManager));
        } catch (OutOfMemoryError e) {
            icon = null;
        }
        // The flag is only ever raised here and never cleared, so it stays true if a later
        // setDetails call does load an icon.
        if(icon == null) iconNotAvailable = true;
    }

    public AppFile(){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly, because a Parcel carries no
        // field names. The boolean travels as one byte, 1 for true and 0 for false.
        dest.writeParcelable(this.appInfo, 0);
        dest.writeParcelable(this.icon, 0);
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeLong(this.size);
        dest.writeByte(this.iconNotAvailable ? (byte) 1 : (byte) 0);
    }

    protected AppFile(Parcel in) {
        this.appInfo = in.readParcelable(ResolveInfo.class.getClassLoader());
        this.icon = in.readParcelable(Bitmap.class.getClassLoader());
        this.name = in.readString();
        this.path = in.readString();
        this.size = in.readLong();
        this.iconNotAvailable = in.readByte() != 0;
    }

    public static final Creator<AppFile> CREATOR = new Creator<AppFile>() {
        @Override
        public AppFile createFromParcel(Parcel source) {
            return new AppFile(source);
        }

        @Override
        public AppFile[] newArray(int size) {
            return new AppFile[size];
        }
    };
}

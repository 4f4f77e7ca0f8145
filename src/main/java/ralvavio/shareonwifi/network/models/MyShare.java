package ralvavio.shareonwifi.network.models;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The shared-file tree: every entry keyed by its path, under a "ROOT" entry. The refresh time is
 * in epoch milliseconds, 0 before the first scan.
 */
@JsonObject
public class MyShare implements Serializable {

    @JsonField
    public HashMap<String, MyFile> myFiles;
    @JsonField
    public long lastRefreshedTime;

    /**
     * A tree with only the root entry.
     */
    public MyShare() {
        myFiles = new HashMap<>();
        MyFile rootFile = new MyFile();
        rootFile.setName("ROOT");
        rootFile.setPath("ROOT");
        rootFile.setParentPath(null);
        myFiles.put("ROOT", rootFile);
    }

    /**
     * A copy with its own map and entries, so that changes to one do not reach the other.
     */
    public MyShare(MyShare myShare) {
        lastRefreshedTime = myShare.lastRefreshedTime;
        if (myShare.myFiles != null) {
            myFiles = new HashMap<>();
            for (Map.Entry<String, MyFile> entry : myShare.myFiles.entrySet()) {
                myFiles.put(entry.getKey(), new MyFile(entry.getValue()));
            }
        }
    }

    public HashMap<String, MyFile> getMyFiles() {
        return myFiles;
    }

    public void setMyFiles(HashMap<String, MyFile> myFiles) {
        this.myFiles = myFiles;
    }

    public long getLastRefreshedTime() {
        return lastRefreshedTime;
    }

    public void setLastRefreshedTime(long lastRefreshedTime) {
        this.lastRefreshedTime = lastRefreshedTime;
    }
}

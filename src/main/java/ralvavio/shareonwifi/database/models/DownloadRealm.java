/*
 * Holds one tracked download as a Realm model: DBUtil persists it, and the downloads screen lists
 * and polls it. The record carries its state in two flags rather than a status value. It is
 * running while complete and unsuccessful are both false.
 */
package ralvavio.shareonwifi.database.models;

import io.realm.RealmObject;

import java.util.Date;

public class DownloadRealm extends RealmObject {
    /**
     * This is the system download id. It is not declared a primary key, so nothing here stops
     * duplicates, and DBUtil lookups take the first match.
     */
    private long id;
    private String filename;
    /**
     * The path is relative: the fragment prefixes the external storage directory when opening the
     * file.
     */
    private String path;
    private long totalBytes;
    private long downloadedBytes;
    /**
     * This is text written on each poll by DBUtil.updateDownloadSpeed, not a number.
     */
    private String speed;
    /**
     * Set once at creation, this date drives both the speed text and the weekly age purge.
     */
    private Date dateAdded;
    private boolean complete;
    private boolean unsuccessful;
    private String downloadingFrom;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDownloadingFrom() {
        return downloadingFrom;
    }

    public void setDownloadingFrom(String downloadingFrom) {
        this.downloadingFrom = downloadingFrom;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public boolean isUnsuccessful() {
        return unsuccessful;
    }

    public void setUnsuccessful(boolean unsuccessful) {
        this.unsuccessful = unsuccessful;
    }
}

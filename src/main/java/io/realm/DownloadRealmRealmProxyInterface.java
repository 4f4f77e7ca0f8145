/*
 * Declares paired get and set accessors for a download record's fields: file name, path, byte
 * counts, status flags, numeric id, date added, source and speed, each typed as stored.
 */
package io.realm;

import java.util.Date;

public interface DownloadRealmRealmProxyInterface {
    public String realmGet$filename();
    public void realmSet$filename(String value);
    public String realmGet$path();
    public void realmSet$path(String value);
    /**
     * Both byte counts are long, so sizes above the int range fit.
     */
    public long realmGet$totalBytes();
    public void realmSet$totalBytes(long value);
    public long realmGet$downloadedBytes();
    public void realmSet$downloadedBytes(long value);
    public boolean realmGet$unsuccessful();
    public void realmSet$unsuccessful(boolean value);
    public boolean realmGet$complete();
    public void realmSet$complete(boolean value);
    public long realmGet$id();
    public void realmSet$id(long value);
    public Date realmGet$dateAdded();
    public void realmSet$dateAdded(Date value);
    public String realmGet$downloadingFrom();
    public void realmSet$downloadingFrom(String value);
    /**
     * Speed is held as text, not as a number.
     */
    public String realmGet$speed();
    public void realmSet$speed(String value);
}

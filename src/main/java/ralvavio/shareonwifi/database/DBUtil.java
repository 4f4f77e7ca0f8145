/*
 * Keeps the Realm records for downloads in step with the system downloads they track. Each write
 * opens the default instance, runs one short transaction and closes the instance in a finally
 * block. Writes look records up by id with findFirst and do nothing when no record matches. The
 * two query methods return live results and leave their instance open, because closing it would
 * make those results unusable. A record counts as running while complete and unsuccessful are both
 * false. The mark methods move a record out of that state, and the removal methods delete records
 * by id, by finished state or by age.
 */
package ralvavio.shareonwifi.database;

import ralvavio.shareonwifi.database.models.DownloadRealm;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

public class DBUtil {
    public static RealmResults<DownloadRealm> getAllDownloads() {
        Realm mRealm = Realm.getDefaultInstance();
        RealmResults<DownloadRealm> results = mRealm.where(DownloadRealm.class).findAll();
        results.sort("dateAdded", Sort.DESCENDING);
        return results;
    }

    public static RealmResults<DownloadRealm> getAllRunningDownloads() {
        Realm mRealm = Realm.getDefaultInstance();
        // This matches exactly the records that addNewDownload leaves with both flags at their
        // default false, and these are the records the fragment polls each second.
        return mRealm.where(DownloadRealm.class)
                .equalTo("complete", false)
                .equalTo("unsuccessful", false)
                .findAll();
    }

    /**
     * The id is the system download id, which the fragment later uses to query and remove the
     * download in DownloadManager.
     */
    public static void addNewDownload(long id, String filename, String path, long totalSize, String downloadingFrom) {
        Realm mRealm = null;
        try {
            mRealm = Realm.getDefaultInstance();
            mRealm.beginTransaction();
            DownloadRealm downloadRealm = mRealm.createObject(DownloadRealm.class);
            // dateAdded is the baseline for the speed text in updateDownloadSpeed and for the age
            // test in removeObsoleteDownloads. complete and unsuccessful stay false, so the new
            // record counts as running.
            downloadRealm.setDateAdded(new Date());
            downloadRealm.setId(id);
            downloadRealm.setFilename(filename);
            downloadRealm.setPath(path);
            downloadRealm.setTotalBytes(totalSize);
            downloadRealm.setDownloadingFrom(downloadingFrom);
            mRealm.commitTransaction();
        } finally {
            if(mRealm != null)
                mRealm.close();
        }
    }

    public static void markDownloadComplete(long downloadId) {
        Realm mRealm = null;
        try {
            mRealm = Realm.getDefaultInstance();
            DownloadRealm downloadRealm = mRealm.where(DownloadRealm.class).equalTo("id", downloadId).findFirst();
            // An unknown id leaves the database untouched and never opens a transaction.
            if(downloadRealm != null) {
                mRealm.beginTransaction();
                downloadRealm.setComplete(true);
                mRealm.commitTransaction();
            }
        } finally {
            if(mRealm != null)
                mRealm.close();
        }
    }

    public static void markDownloadFailed(long downloadId) {
        Realm mRealm = null;
        try {
            mRealm = Realm.getDefaultInstance();
            DownloadRealm downloadRealm = mRealm.where(DownloadRealm.class).equalTo("id", downloadId).findFirst();
            if(downloadRealm != null) {
                mRealm.beginTransaction();
                downloadRealm.setUnsuccessful(true);
                mRealm.commitTransaction();
            }
        } finally {
            if(mRealm != null)
                mRealm.close();
        }
    }

    public static void updateDownloadSpeed(long downloadId, long bytesSoFar) {
        Realm mRealm = null;
        try {
            mRealm = Realm.getDefaultInstance();
            DownloadRealm downloadRealm = mRealm.where(DownloadRealm.class).equalTo("id", downloadId).findFirst();
            if(downloadRealm != null) {
                mRealm.beginTransaction();
                downloadRealm.setDownloadedBytes(bytesSoFar);
                // The speed text comes from DataHelper using the new byte count and the record's
                // dateAdded, and it is stored already formatted.
                downloadRealm.setSpeed(DataHelper.getSpeedStr(bytesSoFar, downloadRealm.getDateAdded()));
                mRealm.commitTransaction();
            }
        } finally {
            if(mRealm != null)
                mRealm.close();
        }
    }

    public static void removeDownload(long downloadId) {
        Realm mRealm = null;
        try {
            mRealm = Realm.getDefaultInstance();
            DownloadRealm downloadRealm = mRealm.where(DownloadRealm.class).equalTo("id", downloadId).findFirst();
            if(downloadRealm != null) {
                mRealm.beginTransaction();
                downloadRealm.removeFromRealm();
                mRealm.commitTransaction();
            }
        } finally {
            if(mRealm != null)
                mRealm.close();
        }
    }

    public static void removeAllNonRunningDownload() {
        Realm mRealm = null;
        try {
            mRealm = Realm.getDefaultInstance();
            // Complete or unsuccessful is the exact complement of the running query, so running
            // downloads are never deleted here.
            RealmResults<DownloadRealm> results = mRealm.where(DownloadRealm.class)
                    .equalTo("complete", true)
                    .or()
                    .equalTo("unsuccessful", true)
                    .findAll();
            // The transaction is skipped when nothing matches. clear() deletes the matched records
            // from the Realm, not only from the results list.
            if(results.size() > 0) {
                mRealm.beginTransaction();
                results.clear();
                mRealm.commitTransaction();
            }
        } finally {
            if(mRealm != null)
                mRealm.close();
        }
    }

    public static void removeObsoleteDownloads(Context context) {
        // A stored value above zero is taken as the last clear time in epoch milliseconds. A value
        // of -1 only records the current time as the starting point, without clearing. Any other
        // value does nothing.
        long clearDate = SharedPrefUtil.getDownloadsClearDate(context);
        boolean shouldClear = false;
        Date currentDate = new Date();
        if(clearDate > 0) {
            // For example, a clear date 8 days old gives 691,200,000 ms, which is above the
            // 604,800,000 ms week, so clearing runs. At 6 days the method waits.
            if((currentDate.getTime() - clearDate) > 604800000)
                shouldClear = true;
        } else if(clearDate == -1) {
            SharedPrefUtil.setDownloadsClearDate(context, currentDate.getTime());
        }
        if(shouldClear) {
            //Clear Now. Items created a week before get removed.
            Date weekAgo = new Date(currentDate.getTime() - 604800000);
            Realm mRealm = null;
            try {
                mRealm = Realm.getDefaultInstance();
                // Records are selected by age alone, so any record older than a week is removed
                // whatever its complete and unsuccessful flags say.
                RealmResults<DownloadRealm> results = mRealm.where(DownloadRealm.class)
                        .lessThan("dateAdded", weekAgo)
                        .findAll();
                if(results.size() > 0) {
                    mRealm.beginTransaction();
                    results.clear();
                    mRealm.commitTransaction();
                }
            } finally {
                if(mRealm != null)
                    mRealm.close();
            }
            // Storing the current time restarts the one-week wait, so the purge runs at most once
            // per week however often it is called.
            SharedPrefUtil.setDownloadsClearDate(context, currentDate.getTime());
        }
    }
}

/*
 * Exercises the Realm-backed download records in DBUtil: adding rows, changing their status,
 * removing them and the weekly purge of old rows. setUp empties a preferences file and deletes
 * every DownloadRealm row, so each test starts with no data. Order checks go through assertIds,
 * which compares ids position by position.
 */
package ralvavio.shareonwifi.database;

import ralvavio.shareonwifi.database.models.DownloadRealm;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {

    /**
     * One day in milliseconds, 86,400,000; the L suffix makes the last multiplication long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clears this preferences file, then deletes every download row inside one transaction, so
        // no test sees another's data.
        context.getSharedPreferences("POCKET_SHARE_PREF", Context.MODE_PRIVATE).edit().clear().commit();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(DownloadRealm.class).findAll().clear();
        realm.commitTransaction();
        realm.close();
    }

    @Test
    public void downloadListKeepsNewestFirstAndFollowsEachChange() throws Exception {
        for (long id = 1; id <= 3; id++) {
            DBUtil.addNewDownload(id, "file" + id + ".txt", "ShareOnWifi/file" + id + ".txt", 100 * id, "Pixel");
            // The pause gives the rows distinct add times, so the newest-first order is 3, 2, 1.
            Thread.sleep(5);
        }
        RealmResults<DownloadRealm> all = DBUtil.getAllDownloads();
        assertIds(all, 3, 2, 1);
        assertEquals("ShareOnWifi/file2.txt", all.get(1).getPath());
        // Total size is 100 * id, so row 2 holds 200.
        assertEquals(200, all.get(1).getTotalBytes());

        DBUtil.markDownloadComplete(1);
        DBUtil.markDownloadFailed(2);
        DBUtil.updateDownloadSpeed(3, 50);
        // all is a live RealmResults, so the updates show through it without a new query. Index 2
        // is id 1 and index 1 is id 2.
        assertTrue(all.get(2).isComplete());
        assertTrue(all.get(1).isUnsuccessful());
        assertEquals(50, all.get(0).getDownloadedBytes());
        // Only id 3 is neither complete nor failed, so it is the one running download.
        assertIds(DBUtil.getAllRunningDownloads(), 3);

        DBUtil.removeDownload(2);
        assertIds(all, 3, 1);
        // removeDownload has dropped id 2; clearing non-running rows now drops the completed id 1.
        DBUtil.removeAllNonRunningDownload();
        assertIds(all, 3);
    }

    @Test
    public void obsoleteDownloadsGoOnceAWeekByAgeAlone() {
        DBUtil.addNewDownload(1, "old.txt", "ShareOnWifi/old.txt", 10, "Pixel");
        DBUtil.addNewDownload(2, "new.txt", "ShareOnWifi/new.txt", 10, "Pixel");
        Realm realm = Realm.getDefaultInstance();
        DownloadRealm old = realm.where(DownloadRealm.class).equalTo("id", 1L).findFirst();
        realm.beginTransaction();
        // Id 1 is backdated eight days, past one week. It is never marked complete, so its age
        // alone decides whether it is removed.
        old.setDateAdded(new Date(System.currentTimeMillis() - 8 * DAY));
        realm.commitTransaction();
        realm.close();

        // The first run, with no clear date stored, only records the current time and removes
        // nothing.
        DBUtil.removeObsoleteDownloads(context);
        long firstRun = SharedPrefUtil.getDownloadsClearDate(context);
        assertTrue(firstRun > System.currentTimeMillis() - DAY);
        // Six days since the last clear is under a week, so this run removes nothing and both rows
        // stay.
        SharedPrefUtil.setDownloadsClearDate(context, System.currentTimeMillis() - 6 * DAY);
        DBUtil.removeObsoleteDownloads(context);
        assertIds(DBUtil.getAllDownloads(), 2, 1);

        // Eight days since the last clear triggers the purge: the eight-day-old row goes, the new
        // one stays, and the clear date moves to now.
        SharedPrefUtil.setDownloadsClearDate(context, System.currentTimeMillis() - 8 * DAY);
        DBUtil.removeObsoleteDownloads(context);
        assertIds(DBUtil.getAllDownloads(), 2);
        assertTrue(SharedPrefUtil.getDownloadsClearDate(context) > System.currentTimeMillis() - DAY);
    }

    @Test
    public void unknownIdsChangeNothingAndRunningDownloadsSurviveTheClear() {
        DBUtil.addNewDownload(1, "a.txt", "ShareOnWifi/a.txt", 10, "Pixel");
        // Id 9 was never added, and each call on it leaves the one real row as it was.
        DBUtil.markDownloadComplete(9);
        DBUtil.markDownloadFailed(9);
        DBUtil.updateDownloadSpeed(9, 5);
        DBUtil.removeDownload(9);
        DBUtil.removeAllNonRunningDownload();

        // Clearing kept id 1 because it is still running, with no bytes downloaded.
        RealmResults<DownloadRealm> running = DBUtil.getAllRunningDownloads();
        assertIds(running, 1);
        assertEquals(0, running.get(0).getDownloadedBytes());
    }

    /**
     * Fails unless the ids appear in exactly the given order; passing no ids demands an empty
     * list.
     */
    private static void assertIds(List<DownloadRealm> downloads, long... ids) {
        List<Long> actual = new ArrayList<>();
        for (DownloadRealm download : downloads) {
            actual.add(download.getId());
        }
        List<Long> expected = new ArrayList<>();
        for (long id : ids) {
            expected.add(id);
        }
        assertEquals(expected, actual);
    }
}

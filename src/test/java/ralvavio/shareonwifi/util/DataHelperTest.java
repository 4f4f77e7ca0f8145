/*
 * Checks how DataHelper turns shared files and folders into the flat MyFile map of a UserInfo,
 * keyed by path with a ROOT entry at the top. Each test builds share in a temporary folder holding
 * notes.txt of 3 bytes and sub/b.txt of 5 bytes, the latter held in song. Tests add paths with
 * addFileOrDirectory and then refresh with updateFileList. assertChildren and assertSizes read the
 * map held in myFiles, so a test that gets a new UserInfo back reassigns myFiles first.
 */
package ralvavio.shareonwifi.util;

import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.network.models.UserInfo;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private UserInfo userInfo;
    /**
     * The map inside userInfo itself, so entries added through it are what updateFileList later
     * sees.
     */
    private HashMap<String, MyFile> myFiles;
    private File share, notes, sub, song;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        userInfo = new UserInfo();
        myFiles = userInfo.getSharedFiles().getMyFiles();
        share = temp.newFolder("share");
        notes = PeerSetup.newFile(share, "notes.txt", 3);
        song = PeerSetup.newFile(share, "sub/b.txt", 5);
        sub = song.getParentFile();
    }

    @Test
    public void folderTreeBecomesEntriesWithChildrenAndSizes() {
        DataHelper.addFileOrDirectory(context, share, myFiles);

        // ROOT, share, notes.txt, sub and b.txt make five entries.
        assertEquals(5, myFiles.size());
        assertChildren("ROOT", share);
        assertChildren(share.getPath(), notes, sub);
        assertChildren(sub.getPath(), song);
        assertEquals("ROOT", myFiles.get(share.getPath()).getParentPath());
        assertEquals(sub.getPath(), myFiles.get(song.getPath()).getParentPath());
        assertTrue(myFiles.get(sub.getPath()).isDirectory());
        assertFalse(myFiles.get(notes.getPath()).isDirectory());
        assertEquals(3, myFiles.get(notes.getPath()).getSize());
        assertEquals("text/plain", myFiles.get(song.getPath()).getMimeType());

        // A forced update fills in sizes: sub is 5, share is 3 + 5 = 8, and ROOT holds only share,
        // so it is also 8.
        DataHelper.updateFileList(context, userInfo, true);
        assertSizes(8, 8, 5);
    }

    @Test
    public void updateAfterDeletionDropsTheFileAndFixesSizes() {
        DataHelper.addFileOrDirectory(context, share, myFiles);
        DataHelper.updateFileList(context, userInfo, true);
        // Deleting b.txt from disk leaves its entry in place until the next forced update.
        song.delete();

        UserInfo updated = DataHelper.updateFileList(context, userInfo, true);

        myFiles = updated.getSharedFiles().getMyFiles();
        assertNull(myFiles.get(song.getPath()));
        assertChildren(sub.getPath());
        assertChildren(share.getPath(), notes, sub);
        // With b.txt gone, sub totals 0, and share and ROOT total the 3 bytes of notes.txt.
        assertSizes(3, 3, 0);
        assertTrue(updated.getSharedFiles().getLastRefreshedTime() > 0);
    }

    @Test
    public void withinAnHourOnlySizesAreRecomputed() throws Exception {
        DataHelper.addFileOrDirectory(context, share, myFiles);
        DataHelper.updateFileList(context, userInfo, true);
        File later = PeerSetup.newFile(share, "later.txt", 4);
        // notes.txt is rewritten at 10 bytes, and later.txt of 4 bytes is new on disk.
        PeerSetup.newFile(share, "notes.txt", 10);

        // An unforced update within an hour of the last refresh keeps the same entries but
        // recomputes sizes: 10 + 5 = 15.
        DataHelper.updateFileList(context, userInfo, false);
        assertNull(myFiles.get(later.getPath()));
        assertSizes(15, 15, 5);

        // Moving the last refresh time back 3600001 ms, one millisecond past an hour, makes the
        // unforced update rescan and add later.txt: 10 + 5 + 4 = 19.
        userInfo.getSharedFiles().setLastRefreshedTime(System.currentTimeMillis() - 3600001);
        DataHelper.updateFileList(context, userInfo, false);
        assertChildren(share.getPath(), notes, sub, later);
        assertSizes(19, 19, 5);
        // A null UserInfo yields null.
        assertNull(DataHelper.updateFileList(context, null, true));
    }

    @Test
    public void hiddenFilesAreSkippedAndAFileMovesUnderItsFolderOnceThatIsShared() throws Exception {
        PeerSetup.newFile(share, ".hidden", 1);
        // A dot-named file and a dot-named folder are created; the count of five entries
        // afterwards shows both are skipped.
        PeerSetup.newFile(share, ".cache/c.txt", 1);

        // Shared on its own, b.txt hangs directly under ROOT.
        DataHelper.addFileOrDirectory(context, song, myFiles);
        assertChildren("ROOT", song);
        assertEquals("ROOT", myFiles.get(song.getPath()).getParentPath());

        // Sharing its ancestor later moves b.txt under sub and leaves share as ROOT's only child.
        DataHelper.addFileOrDirectory(context, share, myFiles);
        assertEquals(5, myFiles.size());
        assertChildren("ROOT", share);
        assertChildren(sub.getPath(), song);
        assertEquals(sub.getPath(), myFiles.get(song.getPath()).getParentPath());
    }

    @Test
    public void onlyNamesEndingInApkAreApps() throws Exception {
        // A name counts as an app when it ends in .apk in any letter case and has something before
        // the suffix; .apk alone, apk, a.apkx and null do not count.
        for (String name : Arrays.asList("x.apk.apk", "App.APK", "my.apkmirror.apk")) {
            assertTrue(name, DataHelper.isAPK(name));
        }
        for (String name : Arrays.asList(".apk", "a.apkx", "apk", null)) {
            assertFalse(name, DataHelper.isAPK(name));
        }
        File app = PeerSetup.newFile(share, "x.apk.apk", 2);
        DataHelper.addFileOrDirectory(context, app, myFiles);
        // addFileOrDirectory marks such a file as an application.
        assertTrue(myFiles.get(app.getPath()).isApplication());
    }

    private void assertChildren(String path, File... children) {
        HashSet<String> expected = new HashSet<>();
        for (File child : children) {
            expected.add(child.getPath());
        }
        List<String> actual = myFiles.get(path).getChildrenPaths();
        // Checking the count as well as the set catches a child path listed twice.
        assertEquals(expected.size(), actual.size());
        assertEquals(expected, new HashSet<>(actual));
    }

    private void assertSizes(long root, long shareSize, long subSize) {
        assertEquals(root, myFiles.get("ROOT").getSize());
        assertEquals(shareSize, myFiles.get(share.getPath()).getSize());
        assertEquals(subSize, myFiles.get(sub.getPath()).getSize());
    }
}

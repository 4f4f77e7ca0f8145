/*
 * Checks, under Robolectric's application context, that SharedPrefUtil stores a UserInfo profile
 * and gives it back through three routes: the sticky GetUserInfoEvent on the default EventBus, the
 * synchronous getUserInfoNow read, and the JSON string parsed with LoganSquare as a peer would. It
 * also checks the null results for empty or unparsable preferences, that reads hand out
 * independent copies, and how AppUtil.isUserBeforeV3 tells an old share tree from a current one.
 * Each test starts and ends with PeerSetup.clearStatics. Waiting for the event consumes it, so a
 * later wait sees only a newly posted one.
 */
package ralvavio.shareonwifi.util;

import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.bus.GetUserInfoEvent;
import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.network.models.UserInfo;

import android.content.Context;

import com.bluelinelabs.logansquare.LoganSquare;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefUtilTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        PeerSetup.clearStatics();
    }

    @After
    public void tearDown() throws Exception {
        PeerSetup.clearStatics();
    }

    @Test
    public void savedProfileComesBackWithItsSharesAndAsJsonForPeers() throws Exception {
        UserInfo userInfo = new UserInfo();
        userInfo.setId("02:00:00:00:00:00");
        userInfo.setName("Pixel");
        userInfo.setDescription("Files for the team");
        userInfo.setIpAddress("127.0.0.2");
        // 20000000000 is above the int maximum of 2147483647, so this checks that the required
        // share survives storage and JSON as a full long.
        userInfo.setRequiredShare(20000000000L);
        File share = temp.newFolder("share");
        PeerSetup.newFile(share, "notes.txt", 7);
        // Builds the share tree in the profile's own file map, which the comparison below walks
        // entry by entry.
        DataHelper.addFileOrDirectory(context, share, userInfo.getSharedFiles().getMyFiles());

        SharedPrefUtil.setUserInfo(context, userInfo);
        GetUserInfoEvent event = awaitUserInfoEvent();

        assertSameProfile(userInfo, event.getUserInfo());
        assertSameProfile(userInfo, SharedPrefUtil.getUserInfoNow(context));
        UserInfo peerCopy = LoganSquare.parse(SharedPrefUtil.getUserInfoStr(context), UserInfo.class);
        assertSameProfile(userInfo, peerCopy);
        // A tree saved now must carry the ROOT entry and parent links that the last test shows
        // isUserBeforeV3 looks for.
        assertFalse(AppUtil.isUserBeforeV3(peerCopy));
    }

    @Test
    public void readsGoToPreferencesWhenNothingIsCachedAndHandOutCopies() throws Exception {
        assertNull(SharedPrefUtil.getUserInfoNow(context));
        // The asynchronous read still posts an event when nothing is stored; it just carries a
        // null user.
        SharedPrefUtil.getUserInfo(context);
        assertNull(awaitUserInfoEvent().getUserInfo());

        // A value that is not valid profile JSON must read back as null rather than throw.
        context.getSharedPreferences("POCKET_SHARE_PREF", Context.MODE_PRIVATE).edit()
                .putString("USER_INFORMATION", "naaaa :-D").commit();
        assertNull(SharedPrefUtil.getUserInfoNow(context));

        UserInfo userInfo = new UserInfo();
        userInfo.setName("Pixel");
        SharedPrefUtil.setUserInfo(context, userInfo);
        awaitUserInfoEvent();
        // Per the test name, after this call the next read is expected to come from preferences
        // rather than from a cached object.
        PeerSetup.clearStatics();
        UserInfo stored = SharedPrefUtil.getUserInfoNow(context);
        assertSameProfile(userInfo, stored);
        // Changing the returned object, even a nested child list, must not alter what the next
        // read returns.
        stored.setName("Changed");
        stored.getSharedFiles().getMyFiles().get("ROOT").getChildrenPaths().add("/sdcard/x");
        assertSameProfile(userInfo, SharedPrefUtil.getUserInfoNow(context));
    }

    @Test
    public void aShareTreeWithoutRootOrParentsComesFromBeforeV3() throws Exception {
        UserInfo old = LoganSquare.parse("{\"name\":\"Old\",\"sharedFiles\":{\"myFiles\":"
                + "{\"/sdcard/a.txt\":{\"name\":\"a.txt\",\"path\":\"/sdcard/a.txt\"}}}}", UserInfo.class);
        assertTrue(AppUtil.isUserBeforeV3(old));
        // The ROOT entry of a fresh UserInfo is borrowed here; the key alone is not enough while
        // the file still has no parent path.
        old.getSharedFiles().getMyFiles().put("ROOT", new UserInfo().getSharedFiles().getMyFiles().get("ROOT"));
        assertTrue(AppUtil.isUserBeforeV3(old));
        old.getSharedFiles().getMyFiles().get("/sdcard/a.txt").setParentPath("ROOT");
        assertFalse(AppUtil.isUserBeforeV3(old));
    }

    /**
     * Polls about 5 seconds (500 tries, 10 ms apart); removing the sticky event keeps a stale
     * event from satisfying the next wait.
     */
    private GetUserInfoEvent awaitUserInfoEvent() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            GetUserInfoEvent event = EventBus.getDefault().removeStickyEvent(GetUserInfoEvent.class);
            if (event != null) {
                return event;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no GetUserInfoEvent");
    }

    /**
     * Compares field by field, so UserInfo and MyFile need no equals; each file is looked up by
     * its getPath, which relies on map keys being the paths.
     */
    private static void assertSameProfile(UserInfo expected, UserInfo actual) {
        assertNotNull(actual);
        assertEquals(expected.getId(), actual.getId());
        assertEquals(expected.getName(), actual.getName());
        assertEquals(expected.getDescription(), actual.getDescription());
        assertEquals(expected.getIpAddress(), actual.getIpAddress());
        assertEquals(expected.getRequiredShare(), actual.getRequiredShare());
        Map<String, MyFile> expectedFiles = expected.getSharedFiles().getMyFiles();
        Map<String, MyFile> actualFiles = actual.getSharedFiles().getMyFiles();
        assertEquals(expectedFiles.keySet(), actualFiles.keySet());
        for (MyFile file : expectedFiles.values()) {
            MyFile other = actualFiles.get(file.getPath());
            assertEquals(file.getName(), other.getName());
            assertEquals(file.getParentPath(), other.getParentPath());
            assertEquals(file.getChildrenPaths(), other.getChildrenPaths());
            assertEquals(file.getSize(), other.getSize());
            assertEquals(file.isDirectory(), other.isDirectory());
            assertEquals(file.getMimeType(), other.getMimeType());
        }
    }
}

/*
 * Runs DownloadManager.queueDownload with the app's own server, at Wi-Fi last number 11, as the
 * peer, and Robolectric's shadow of the system download manager recording requests. queueDownload
 * checks with the peer, then either hands requests to the system manager and stores DownloadRealm
 * rows read back through DBUtil, or posts an ErrorEvent on the default EventBus, which this test
 * subscribes to. waitForRequestsOrError polls until the expected request count is reached or any
 * error has arrived, so both outcomes end the wait. EventBus registration and
 * PeerSetup.clearStatics bracket each test.
 */
package ralvavio.shareonwifi.util;

import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.ErrorEvent;
import ralvavio.shareonwifi.database.DBUtil;
import ralvavio.shareonwifi.database.models.DownloadRealm;
import ralvavio.shareonwifi.network.models.UserInfo;

import android.app.Application;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Queuing a download from a peer: the peer is the app's own server on a loopback Wi-Fi address,
 * the system download manager is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private Application app;
    private ShadowDownloadManager systemDownloads;
    private File music;
    private File song;
    /**
     * Guarded by its own lock because the subscriber and the polling wait may run on different
     * threads.
     */
    private final List<ErrorEvent> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PeerSetup.clearStatics();
        app = RuntimeEnvironment.getApplication();
        PeerSetup.waitForOwnServer(app);
        PeerSetup.setWifiAddress(app, 11);
        systemDownloads = shadowOf((android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        music = new File(app.getFilesDir(), "Music");
        song = PeerSetup.newFile(music, "song.txt", "la la la");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        PeerSetup.clearStatics();
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent event) {
        synchronized (errors) {
            errors.add(event);
        }
    }

    private void waitForRequestsOrError(final int requests) throws Exception {
        PeerSetup.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (errors) {
                    return systemDownloads.getRequestCount() == requests || !errors.isEmpty();
                }
            }
        });
    }

    /**
     * Returns the value of the first header with the given name on the recorded request, or null
     * when there is none.
     */
    private static String header(Request request, String name) {
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
            if (header.first.equals(name)) return header.second;
        }
        return null;
    }

    @Test
    public void queueDownloadChecksWithPeerThenHandsFileToSystem() throws Exception {
        UserInfo peer = PeerSetup.saveProfile(app, "Peer", 0L, music);

        // Our share of 0 meets the peer's requirement of 0.
        DownloadManager.queueDownload(peer, song.getPath(), 0L, app);
        waitForRequestsOrError(1);

        assertTrue(errors.isEmpty());
        DownloadRealm row = DBUtil.getAllDownloads().get(0);
        assertEquals("song.txt", row.getFilename());
        // Rows store the path relative to the download root, with the file placed in a ShareOnWifi
        // folder.
        assertEquals("ShareOnWifi/song.txt", row.getPath());
        Request request = systemDownloads.getRequest(row.getId());
        // The request goes to the peer's get-file route at the address built from last number 11,
        // with the file path and API key sent as headers.
        assertEquals("http://127.0.0.11:9768/get/file/", shadowOf(request).getUri().toString());
        assertEquals(song.getPath(), header(request, "File-Path"));
        assertEquals(AppUtil.getApiKey(), header(request, "Api-Key"));
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/ShareOnWifi/song.txt"));
    }

    @Test
    public void queueDownloadOfFolderKeepsItsTree() throws Exception {
        PeerSetup.newFile(new File(music, "Rock"), "rock.txt", "rock");
        // This file's name contains its ancestor folder's name, Music, yet must still land under
        // Rock.
        PeerSetup.newFile(new File(music, "Rock"), "Music.txt", "its name holds the folder's");
        UserInfo peer = PeerSetup.saveProfile(app, "Peer", 0L, music);

        DownloadManager.queueDownload(peer, music.getPath(), 0L, app);
        // A shared folder becomes one request per file, three here, each keeping its path below
        // Music.
        waitForRequestsOrError(3);

        List<String> paths = new ArrayList<>();
        for (DownloadRealm row : DBUtil.getAllDownloads()) {
            paths.add(row.getPath());
        }
        assertEquals(3, paths.size());
        assertTrue(paths.toString(), paths.contains("ShareOnWifi/Music/song.txt"));
        assertTrue(paths.toString(), paths.contains("ShareOnWifi/Music/Rock/rock.txt"));
        assertTrue(paths.toString(), paths.contains("ShareOnWifi/Music/Rock/Music.txt"));
    }

    @Test
    public void peerAboveOurShareSendsItsMessageAndNothingIsQueued() throws Exception {
        UserInfo peer = PeerSetup.saveProfile(app, "Peer", 100000000L, music);

        // Our share of 5 is below the peer's 100000000, so the check fails and only the error
        // arrives.
        DownloadManager.queueDownload(peer, song.getPath(), 5L, app);
        waitForRequestsOrError(1);

        assertEquals(app.getString(R.string.min_share_error, DataHelper.getFileSizeStr(100000000L), "Peer"),
                errors.get(0).getErrorShare().getMessage());
        assertEquals(0, systemDownloads.getRequestCount());
        // Neither a system request nor a database row is made.
        assertEquals(0, DBUtil.getAllDownloads().size());
    }

    @Test
    public void unreachablePeerGivesCannotConnect() throws Exception {
        UserInfo peer = PeerSetup.saveProfile(app, "Peer", 0L, music);
        // the peer phone has stopped its server
        app.onTerminate();

        // With the server stopped, the connection fails and the error message names the peer.
        DownloadManager.queueDownload(peer, song.getPath(), 0L, app);
        waitForRequestsOrError(1);

        assertEquals(app.getString(R.string.cannot_connect_to, "Peer"), errors.get(0).getErrorShare().getMessage());
        assertEquals(0, systemDownloads.getRequestCount());
    }
}

/*
 * Calls NetworkClient's getUsers against the app's own server, reached at a Wi-Fi address that
 * PeerSetup sets to last number 9, as a peer would be reached. fetchUser builds the peer URL from
 * ServerHelper's address parts and the server's open port, then enqueues the Retrofit call. It
 * blocks through PeerSetup.waitFor until either callback has fired, recording the response or
 * failure and the looper it ran on. setUp waits for the own server before any call, and static
 * state is cleared around each test.
 */
package ralvavio.shareonwifi.network;

import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.server.Server;
import ralvavio.shareonwifi.server.ServerHelper;
import ralvavio.shareonwifi.util.AppUtil;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Listing a peer the way PeopleFragment asks: the peer is the app's own server on a loopback
 * Wi-Fi address.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    private Application app;
    private Response<UserInfo> response;
    private Throwable failure;
    private Looper callbackLooper;

    @Before
    public void setUp() throws Exception {
        PeerSetup.clearStatics();
        app = RuntimeEnvironment.getApplication();
        PeerSetup.waitForOwnServer(app);
        PeerSetup.setWifiAddress(app, 9);
    }

    @After
    public void tearDown() throws Exception {
        PeerSetup.clearStatics();
    }

    private void fetchUser() throws Exception {
        // Only the address prefix and port come from the running app; the last number is the 9 set
        // in setUp.
        String url = "http://" + ServerHelper.getWifiHalfIP(app) + ServerHelper.getWifiIPLastNumber(app) + ":" + Server.getOpenPort() + "/user/info/";
        NetworkClient.get().getUsers(AppUtil.getApiKey(), url).enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> r) {
                callbackLooper = Looper.myLooper();
                response = r;
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
                callbackLooper = Looper.myLooper();
                failure = t;
            }
        });
        // Waits for whichever callback comes first, so a failure also ends the wait.
        PeerSetup.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return response != null || failure != null;
            }
        });
    }

    @Test
    public void getUsersReturnsThePeersProfileWithItsShares() throws Exception {
        File file = PeerSetup.newFile(new File(app.getFilesDir(), "Docs"), "notes.txt", "notes");
        // The profile shares the Docs folder holding notes.txt and requires no share.
        PeerSetup.saveProfile(app, "Peer", 0L, file.getParentFile());

        fetchUser();

        UserInfo peer = response.body();
        assertEquals("Peer", peer.getName());
        assertEquals(file.length(), peer.getSharedFiles().getMyFiles().get(file.getPath()).getSize());
        // The file is keyed by its full path with its size on disk, and its folder is listed as a
        // child of the ROOT entry.
        assertTrue(peer.getSharedFiles().getMyFiles().get("ROOT").getChildrenPaths().contains(file.getParent()));
        // The callback ran on the main looper, not on a network thread.
        assertSame(Looper.getMainLooper(), callbackLooper);
    }
}

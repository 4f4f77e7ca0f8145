/*
 * Sends HTTP requests to the server that ShareOnWifi starts and checks each route's status,
 * headers and body. setUp waits for that server, gives it Wi-Fi last number 7, creates
 * Music/song.txt and saves a profile named Peer that shares Music and requires a share of
 * 100000000. PeerSetup.get takes the route followed by alternating header names and values, so
 * leaving out KEY sends a request without the key. Error bodies are LoganSquare-encoded ErrorShare
 * objects, read through message.
 */
package ralvavio.shareonwifi.server;

import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.ShareOnWifi;
import ralvavio.shareonwifi.network.models.ErrorShare;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.app.Application;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.File;
import java.io.InputStream;

import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The routes of the server that ShareOnWifi starts, asked over loopback as a peer asks them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /**
     * Header name under which requests carry AppUtil's API key.
     */
    private static final String KEY = "Api-Key";

    private Application app;
    private File song;
    private UserInfo profile;

    @Before
    public void setUp() throws Exception {
        PeerSetup.clearStatics();
        app = RuntimeEnvironment.getApplication();
        PeerSetup.waitForOwnServer(app);
        PeerSetup.setWifiAddress(app, 7);
        File music = new File(app.getFilesDir(), "Music");
        song = PeerSetup.newFile(music, "song.txt", "la la la");
        profile = PeerSetup.saveProfile(app, "Peer", 100000000L, music);
    }

    @After
    public void tearDown() throws Exception {
        PeerSetup.clearStatics();
    }

    /**
     * Parses an error body as ErrorShare and returns its message; a body that is not ErrorShare
     * JSON makes the parse fail.
     */
    private static String message(Response response) throws Exception {
        return LoganSquare.parse(response.body().string(), ErrorShare.class).getMessage();
    }

    @Test
    public void userInfoGivesStoredProfileForTheApiKey() throws Exception {
        Response response = PeerSetup.get(app, Server.API_USER_INFO, KEY, AppUtil.getApiKey());

        String body = response.body().string();
        // The route returns the stored profile string unchanged, so the body must equal
        // SharedPrefUtil's copy character for character.
        assertEquals(SharedPrefUtil.getUserInfoStr(app), body);
        UserInfo served = LoganSquare.parse(body, UserInfo.class);
        assertEquals("Peer", served.getName());
        assertTrue(served.getSharedFiles().getMyFiles().containsKey(song.getPath()));
    }

    @Test
    public void userInfoRefusesWrongOrMissingKey() throws Exception {
        // A wrong key and a missing key both get the same fixed refusal text instead of the
        // profile.
        assertEquals("naaaa :-D", PeerSetup.get(app, Server.API_USER_INFO, KEY, "wrong").body().string());
        assertEquals("naaaa :-D", PeerSetup.get(app, Server.API_USER_INFO).body().string());
    }

    @Test
    public void fileCheckPassesOnlyWhenUserShareMeetsRequirement() throws Exception {
        String path = song.getPath();
        // A user share equal to the requirement, 100000000 against 100000000, passes, so the limit
        // is inclusive.
        assertEquals(200, PeerSetup.get(app, Server.API_CHECK_FILE, "File-Path", path, "User-Share", "100000000", KEY, AppUtil.getApiKey()).code());

        Response below = PeerSetup.get(app, Server.API_CHECK_FILE, "File-Path", path, "User-Share", "5", KEY, AppUtil.getApiKey());
        assertEquals(403, below.code());
        // The 403 message formats the required size with DataHelper.getFileSizeStr and names the
        // profile owner.
        assertEquals(app.getString(R.string.min_share_error, DataHelper.getFileSizeStr(100000000L), "Peer"), message(below));
    }

    @Test
    public void fileCheckErrorsCarryAMessage() throws Exception {
        String path = song.getPath();
        Response wrongKey = PeerSetup.get(app, Server.API_CHECK_FILE, "File-Path", path, "User-Share", "100000000", KEY, "wrong");
        assertEquals(401, wrongKey.code());
        assertEquals(app.getString(R.string.api_key_error), message(wrongKey));
        // Without the key header the check also fails with 401.
        assertEquals(401, PeerSetup.get(app, Server.API_CHECK_FILE, "File-Path", path, "User-Share", "100000000").code());

        File notShared = PeerSetup.newFile(app.getFilesDir(), "secret.txt", "x");
        // A file in the app's files directory but outside the shared Music folder is reported as
        // not available with 404.
        Response outside = PeerSetup.get(app, Server.API_CHECK_FILE, "File-Path", notShared.getPath(), "User-Share", "100000000", KEY, AppUtil.getApiKey());
        assertEquals(404, outside.code());
        assertEquals(app.getString(R.string.file_not_available), message(outside));
    }

    @Test
    public void getFileStreamsSharedFilesOnly() throws Exception {
        Response response = PeerSetup.get(app, Server.API_GET_FILE, "File-Path", song.getPath(), KEY, AppUtil.getApiKey());
        assertEquals(200, response.code());
        assertEquals("la la la", response.body().string());

        File notShared = PeerSetup.newFile(app.getFilesDir(), "secret.txt", "x");
        assertEquals(404, PeerSetup.get(app, Server.API_GET_FILE, "File-Path", notShared.getPath(), KEY, AppUtil.getApiKey()).code());
        // A directory path is refused with 404 too, even though that folder is shared.
        assertEquals(404, PeerSetup.get(app, Server.API_GET_FILE, "File-Path", song.getParent(), KEY, AppUtil.getApiKey()).code());
        assertEquals(401, PeerSetup.get(app, Server.API_GET_FILE, "File-Path", song.getPath(), KEY, "wrong").code());
    }

    @Test
    public void servesFaviconAndTheAppToBrowsers() throws Exception {
        Response favicon = PeerSetup.get(app, Server.API_FAVICON);
        assertEquals("image/png", favicon.header("Content-Type"));
        InputStream asset = app.getAssets().open("favicon.png");
        // The body must match favicon.png from the assets exactly.
        byte[] expected = new byte[asset.available()];
        asset.read(expected);
        assertArrayEquals(expected, favicon.body().bytes());

        // The root page carries a link to /shareonwifi.
        assertTrue(PeerSetup.get(app, "/").body().string().contains("href=\"/shareonwifi\""));

        Response apk = PeerSetup.get(app, Server.API_GET_THIS_APP);
        assertEquals("application/vnd.android.package-archive", apk.header("Content-Type"));
        // The app download sends the installed package file, checked by comparing its length with
        // publicSourceDir.
        assertEquals(new File(app.getApplicationInfo().publicSourceDir).length(), apk.body().bytes().length);

        // Unknown routes get 404.
        assertEquals(404, PeerSetup.get(app, "/no/such/route").code());
    }

    @Test
    public void reConnectToOpenPortServesAgain() throws Exception {
        ((ShareOnWifi) app).reConnectToOpenPort();

        // After reconnecting, the user-info route still answers 200 to the same key.
        assertEquals(200, PeerSetup.get(app, Server.API_USER_INFO, KEY, AppUtil.getApiKey()).code());
    }
}

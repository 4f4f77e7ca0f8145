package ralvavio.shareonwifi;

import ralvavio.shareonwifi.bus.GetUserInfoEvent;
import ralvavio.shareonwifi.database.DBUtil;
import ralvavio.shareonwifi.database.models.DownloadRealm;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.server.Server;
import ralvavio.shareonwifi.server.ServerHelper;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.bluelinelabs.logansquare.LoganSquare;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * For tests that talk to the app's own server (started by ShareOnWifi) as a peer would, or to a
 * stand-in peer, over a loopback Wi-Fi address set through Robolectric; and the files, waits and
 * resets the tests share.
 */
public class PeerSetup {

    /**
     * ShareOnWifi could not bind port 9768 while another process holds it (another test run on
     * this machine): retries for a minute, then fails.
     */
    public static void waitForOwnServer(Application app) throws Exception {
        Field server = ShareOnWifi.class.getDeclaredField("mServer");
        server.setAccessible(true);
        long end = System.currentTimeMillis() + 60000;
        while (server.get(app) == null && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            ((ShareOnWifi) app).reConnectToOpenPort();
        }
        assertNotNull("port " + Server.getOpenPort() + " is taken by another process", server.get(app));
    }

    public static void setWifiAddress(Context context, int lastNumber) throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0." + lastNumber));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    /**
     * A new default bus: subscribers that an earlier test's screens left registered go with the old one.
     */
    public static void resetEventBus() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /**
     * EventBus, SharedPrefUtil's cached profile and the stand-in Realm's download list are static
     * and outlive a Robolectric test.
     */
    public static void clearStatics() throws Exception {
        for (DownloadRealm download : new ArrayList<>(DBUtil.getAllDownloads())) {
            DBUtil.removeDownload(download.getId());
        }
        PeerSetup.resetEventBus();
        Field cached = SharedPrefUtil.class.getDeclaredField("mUserInfo");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    /**
     * A profile as MainActivity makes it, sharing the given files and folders, saved by
     * SharedPrefUtil (waits for its sticky event).
     */
    public static UserInfo saveProfile(Context context, String name, long requiredShare, File... shared) throws Exception {
        UserInfo userInfo = new UserInfo();
        userInfo.setName(name);
        userInfo.setDescription("test");
        userInfo.setIpAddress(ServerHelper.getWifiFullIP(context));
        userInfo.setId(ServerHelper.getWifiMacAddress(context));
        userInfo.setRequiredShare(requiredShare);
        for (File file : shared) {
            DataHelper.addFileOrDirectory(context, file, userInfo.getSharedFiles().getMyFiles());
        }
        EventBus.getDefault().removeStickyEvent(GetUserInfoEvent.class);
        SharedPrefUtil.setUserInfo(context, userInfo);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return EventBus.getDefault().getStickyEvent(GetUserInfoEvent.class) != null;
            }
        });
        EventBus.getDefault().removeStickyEvent(GetUserInfoEvent.class);
        return userInfo;
    }

    /**
     * The file at path under dir, its folders made.
     */
    public static File newFile(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * One of this many bytes.
     */
    public static File newFile(File dir, String path, int bytes) throws Exception {
        return newFile(dir, path, new String(new char[bytes]));
    }

    /**
     * A peer's profile sharing the file or folder, with the sizes the app works out.
     */
    public static UserInfo profile(Context context, String name, long requiredShare, File shared) {
        UserInfo userInfo = new UserInfo();
        userInfo.setName(name);
        userInfo.setDescription(name + "'s files");
        userInfo.setRequiredShare(requiredShare);
        DataHelper.addFileOrDirectory(context, shared, userInfo.getSharedFiles().getMyFiles());
        return DataHelper.updateFileList(context, userInfo, true);
    }

    /**
     * Answers /user/info/ with the profile on the app's port of the address; the file check lets
     * every file through. The phone's own server must be stopped first.
     */
    public static NanoHTTPD peer(String ip, UserInfo userInfo) throws Exception {
        final String json = LoganSquare.serialize(userInfo);
        NanoHTTPD peer = new NanoHTTPD(ip, Server.getOpenPort()) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse(session.getUri().equals(Server.API_USER_INFO) ? json : "1");
            }
        };
        // another test run on this machine may hold the port for a while
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(500)) {
            try {
                peer.start();
                return peer;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /**
     * The phone on a Wi-Fi network at 127.0.0.1.
     */
    public static void joinWifi(Context context) throws Exception {
        setWifiAddress(context, 1);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    public static String baseUrl(Context context) {
        return Server.URL_START + ServerHelper.getWifiFullIP(context) + ":" + Server.getOpenPort();
    }

    /**
     * GET on the app's server; headers come as name, value pairs.
     */
    public static Response get(Context context, String path, String... headers) throws Exception {
        Request.Builder request = new Request.Builder().url(baseUrl(context) + path);
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return new OkHttpClient().newCall(request.build()).execute();
    }

    /**
     * Runs the main looper (where network callbacks and delayed posts land) while other threads
     * work, until the condition holds, 30 s at most.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            }
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}

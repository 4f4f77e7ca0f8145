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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * For tests that talk to the app's own server (started by ShareOnWifi) as a peer would, over a
 * loopback Wi-Fi address set through Robolectric.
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

    public static File newFile(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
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
     * Runs the main looper (where network callbacks land) until the condition holds, 10 s at most.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}

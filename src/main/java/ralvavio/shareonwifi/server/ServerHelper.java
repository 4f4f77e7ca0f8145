package ralvavio.shareonwifi.server;

import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.util.HotspotHelper;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class ServerHelper {

    /**
     * Only paths in the stored share map are served; anything else gives null.
     */
    public static File getFileByPath(Context context, String filePath) {
        UserInfo userInfo = SharedPrefUtil.getUserInfoNow(context);
        if (userInfo == null || !userInfo.getSharedFiles().getMyFiles().containsKey(filePath)) {
            return null;
        }
        File file = new File(filePath);
        return file.exists() ? file : null;
    }

    /**
     * WifiInfo holds the address with its first octet in the lowest byte.
     */
    private static int getWifiIP(Context context) {
        return HotspotHelper.getWifiManager(context).getConnectionInfo().getIpAddress();
    }

    public static String getWifiFullIP(Context context) {
        int ip = getWifiIP(context);
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    /**
     * The first three octets with the trailing dot, e.g. "192.168.1.".
     */
    public static String getWifiHalfIP(Context context) {
        int ip = getWifiIP(context);
        return String.format(Locale.ENGLISH, "%d.%d.%d.", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff);
    }

    public static int getWifiIPLastNumber(Context context) {
        return (getWifiIP(context) >> 24) & 0xff;
    }

    public static String getWifiMacAddress(Context context) {
        return HotspotHelper.getWifiManager(context).getConnectionInfo().getMacAddress();
    }
}

/*
 * Wraps WifiManager calls for Wi-Fi and portable-hotspot control, reaching the hotspot methods
 * through reflection. Each reflective helper catches failures and returns a fallback (false, null
 * or 4) instead of throwing. toggleHotspot passes the open configuration from getAppsOpenConfig
 * along with the on/off flag, and toggleWifi reports a SecurityException by posting an ErrorEvent
 * on the default EventBus.
 */
package ralvavio.shareonwifi.util;

import ralvavio.shareonwifi.analytics.Analytics;
import ralvavio.shareonwifi.bus.ErrorEvent;
import ralvavio.shareonwifi.network.models.ErrorShare;
import ralvavio.shareonwifi.network.models.UserInfo;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;

public class HotspotHelper {

   public static WifiManager getWifiManager(Context context) {
      return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
   }

   public static boolean isHotspotOn(WifiManager wifiManager) {
      boolean flag = false;

      try {
         // getDeclaredMethod looks only at methods declared on the runtime class itself, and
         // setAccessible lets a non-public one be called; any failure, including a null result,
         // leaves flag false.
         Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
         method.setAccessible(true);
         flag = (Boolean)method.invoke(wifiManager);
      } catch (Throwable e) {
         Logger.d("" + e);
      }

      return flag;
   }

   public static WifiConfiguration getAppsOpenConfig(Context context) {
      // Open authentication with key management NONE means clients join without a password; the
      // SSID is the saved user's name, or a fixed fallback when no user info is stored.
      WifiConfiguration netConfig = new WifiConfiguration();
      UserInfo userInfo = SharedPrefUtil.getUserInfoNow(context);
      if (userInfo != null) {
         netConfig.SSID = userInfo.getName();
      } else {
         netConfig.SSID = "ShareOnWifi_user";
      }

      netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
      netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
      netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
      netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
      return netConfig;
   }

   public static WifiConfiguration getCurrentConfig(WifiManager manager) {
      try {
         // getMethod finds public methods only, unlike the lookup in isHotspotOn; any failure
         // yields null.
         Method method = manager.getClass().getMethod("getWifiApConfiguration");
         return (WifiConfiguration)method.invoke(manager);
      } catch (Exception ignored) {
         return null;
      }
   }

   public static void toggleWifi(WifiManager wifiManager, boolean enable) {
      try {
         // A SecurityException becomes an ErrorEvent for subscribers instead of propagating; other
         // exceptions still propagate.
         wifiManager.setWifiEnabled(enable);
      } catch (SecurityException se) {
         ErrorShare finalError = new ErrorShare("This requires 'WriteSettings' access to work properly.");
         EventBus.getDefault().post(new ErrorEvent(finalError));
      }

   }

   public static boolean isWifiEnabled(WifiManager wifiManager) {
      // Also true while Wi-Fi is still turning on.
      return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING;
   }

   /**
    * True means only that the reflective call completed without an exception, not that the hotspot
    * changed state; the app's configuration is passed even when turning off.
    */
   public static boolean toggleHotspot(Context context, WifiManager wifiManager, boolean turnOn) {
      boolean methodCalled = true;

      try {
         Method method = wifiManager.getClass().getMethod("setWifiApEnabled", new Class[]{WifiConfiguration.class, Boolean.TYPE});
         method.invoke(wifiManager, new Object[]{getAppsOpenConfig(context), turnOn});
      } catch (Exception e) {
         Analytics.log("EXCEPTION_HOTSPOT", "toggleHotspot", e.toString());
         methodCalled = false;
      }

      return methodCalled;
   }


   public static int getHotspotState(WifiManager wifiManager) {
      try {
         Method method = wifiManager.getClass().getMethod("getWifiApState");
         return ((Integer)method.invoke(wifiManager)).intValue();
      } catch (Exception ignored) {
         // 4 is returned on any failure, including a null result that fails to unbox.
         return 4;
      }
   }
}

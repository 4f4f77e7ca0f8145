package ralvavio.shareonwifi.util;

import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.network.models.UserInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class AppUtil {

    /**
     * The same on every device: a server accepts only requests that carry its own key.
     */
    public static String getApiKey() {
        return DataHelper.getKeyPart2();
    }

    /**
     * From version 3 on, the share tree hangs under a "ROOT" entry and every other entry names its
     * parent. A tree without that root, or with an entry that has no parent, comes from an older
     * version.
     */
    public static boolean isUserBeforeV3(UserInfo userInfo) {
        if (userInfo.getSharedFiles() == null || userInfo.getSharedFiles().getMyFiles() == null) {
            return true;
        }
        HashMap<String, MyFile> myFiles = userInfo.getSharedFiles().getMyFiles();
        if (!myFiles.containsKey("ROOT")) {
            return true;
        }
        for (MyFile myFile : myFiles.values()) {
            if (!"ROOT".equals(myFile.getPath()) && myFile.getParentPath() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null for a null, empty or undecodable string.
     */
    public static Bitmap getBitmapFromString(String bitmapStr) {
        if (TextUtils.isEmpty(bitmapStr)) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(bitmapStr, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A JPEG in Base64, small enough to travel in the profile that peers fetch.
     */
    public static String getStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isConnectedToWifi(Context context) {
        return isActiveNetworkConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedToMobileData(Context context) {
        return isActiveNetworkConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isActiveNetworkConnected(Context context, int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == type;
    }

    /**
     * The hotspot switch lives under the wireless settings.
     */
    public static void openSettingsScreen(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    public static void openMobileDataSettingsScreen(Context context) {
        context.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
    }

    /**
     * Toggling Wi-Fi and the hotspot needs "modify system settings" from Android 6 on. This only
     * opens the screen that grants it and does not wait for the answer.
     */
    public static void requestNetworkWritePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * In pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

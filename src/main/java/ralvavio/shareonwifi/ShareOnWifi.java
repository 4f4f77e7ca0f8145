package ralvavio.shareonwifi;

import ralvavio.shareonwifi.bus.DownloadCompleteEvent;
import ralvavio.shareonwifi.bus.RefreshPeopleEvent;
import ralvavio.shareonwifi.server.Server;
import ralvavio.shareonwifi.util.Logger;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs the server that peers talk to for as long as the app lives.
 */
public class ShareOnWifi extends Application {

    private Server mServer;

    @Override
    public void onCreate() {
        super.onCreate();
        startServer();
        // The Downloads screen refreshes when the system reports a finished download.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EventBus.getDefault().post(new DownloadCompleteEvent());
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Joining a Wi-Fi network makes the People screen scan it. Sticky, so a screen that is not
        // showing scans when it comes back.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (!isInitialStickyBroadcast() && networkInfo.isConnected()) {
                    EventBus.getDefault().postSticky(new RefreshPeopleEvent());
                }
            }
        }, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Stops the server, if one runs, and starts a new one on the open port.
     */
    public void reConnectToOpenPort() {
        stopServer();
        startServer();
    }

    private void startServer() {
        try {
            mServer = new Server(this);
            mServer.start();
        } catch (IOException e) {
            Logger.e("" + e);
            mServer = null;
        }
    }

    private void stopServer() {
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
    }

    /**
     * Called only in emulated processes (tests), where the next app needs the port.
     */
    @Override
    public void onTerminate() {
        stopServer();
        super.onTerminate();
    }
}

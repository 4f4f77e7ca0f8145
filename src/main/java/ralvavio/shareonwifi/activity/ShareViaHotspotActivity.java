/*
 * Turns on the Wi-Fi hotspot and records whether Wi-Fi was on, so that leaving the screen can
 * restore it. It then waits up to ten seconds for the hotspot to report on, using a polling thread
 * and a countdown timer that share the volatile breakIt flag. Success shows the hotspot SSID, and
 * a timeout or a failed toggle shows a dialog that offers the settings screen. The screen also
 * offers clickable text that shares a fixed local URL. The back and home buttons both turn the
 * hotspot off and turn Wi-Fi back on if it had been on.
 */
package ralvavio.shareonwifi.activity;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.HotspotHelper;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import icepick.State;

public class ShareViaHotspotActivity extends BaseActivity {

    private WifiManager wifiManager;

    private TextView hotspotName, shareURL;

    /**
     * Volatile because the timer side writes it while the polling thread reads it. A true value
     * ends the wait.
     */
    @State
    public volatile boolean breakIt = false;
    private Handler handler;
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_via_hotspot);

        AppUtil.requestNetworkWritePermission(this);

        initViews();
        setupViews();
        startHotspot();
    }


    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarAsActionBar(toolbar);

        hotspotName = (TextView) findViewById(R.id.tv_hotspot_name);
        shareURL = (TextView) findViewById(R.id.tv_hotspot_url_share);

        wifiManager = HotspotHelper.getWifiManager(this);
        // A Handler created without a looper argument uses the current thread's looper, and the
        // polling thread posts its UI work through it.
        handler = new Handler();
    }

    private void setupViews() {
        String shareMsg = getString(R.string.share_url);
        SpannableString ss = new SpannableString(shareMsg);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is this fixed address, whatever hotspot settings are in use.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://192.168.43.1:9768");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_url_via)));
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                // Keeps the link styling but removes the underline.
                ds.setUnderlineText(false);
            }
        };
        // The span covers the whole message, so a tap anywhere in the text opens the share
        // chooser.
        ss.setSpan(clickableSpan, 0, shareMsg.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        shareURL.setText(ss);
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        shareURL.setMovementMethod(LinkMovementMethod.getInstance());
        shareURL.setHighlightColor(Color.TRANSPARENT);
    }


    private void startHotspot() {

        showProgressDialog(getString(R.string.hs_turning_on));

        // If the hotspot is already on, no toggling is done and the SSID is shown straight away.
        if (!HotspotHelper.isHotspotOn(wifiManager)) {

            // This value is what onBackPressed and the home button read to decide whether to turn
            // Wi-Fi back on.
            if (HotspotHelper.isWifiEnabled(wifiManager)) {
                SharedPrefUtil.setWasWifiOn(this, true);
            } else {
                SharedPrefUtil.setWasWifiOn(this, false);
            }

            // Wi-Fi is switched off before the hotspot is requested.
            HotspotHelper.toggleWifi(wifiManager, false);
            boolean success = HotspotHelper.toggleHotspot(this, wifiManager, true);

            if (success) {

                // With the total and the interval both at 10000 ms, onTick does nothing and
                // onFinish runs once after ten seconds.
                countDownTimer = new CountDownTimer(10000, 10000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        // Setting this flag stops the polling loop, and the thread then skips the
                        // SSID update.
                        breakIt = true;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                showCreateHotspotErrorDialog();
                            }
                        });
                    }
                };

                countDownTimer.start();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Busy-waits without sleeping until the hotspot reports on or breakIt is
                        // set.
                        while (!HotspotHelper.isHotspotOn(wifiManager) && !breakIt) {
                            // DO NOTHING
                        }
                        // Cancelling the timer stops the error dialog from appearing after the
                        // hotspot has come up.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        if (!breakIt) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateHotspotName();
                                }
                            });
                        } else {
                            // This resets the flag after a timeout, so a later wait does not end
                            // immediately.
                            breakIt = false;
                        }
                    }
                });

                thread.start();

            } else {
                // The toggle reported failure right away, so the timer and the polling thread are
                // never started.
                Toast.makeText(this, getString(R.string.hs_error), Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                showCreateHotspotErrorDialog();
            }

        } else {
            updateHotspotName();
        }
    }

    private void showCreateHotspotErrorDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.hs_create_error))
                .setCancelable(false)
                .setPositiveButton(R.string.hs_go_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        AppUtil.openSettingsScreen(ShareViaHotspotActivity.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void updateHotspotName() {

        dismissProgressDialog();

        // When there is no current configuration, the name is shown as empty text.
        WifiConfiguration config = HotspotHelper.getCurrentConfig(wifiManager);
        if (config != null) {
            hotspotName.setText(config.SSID);
        } else {
            hotspotName.setText("");
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button performs the same teardown as back, then always returns true.
                HotspotHelper.toggleHotspot(this, wifiManager, false);
                if (SharedPrefUtil.wasWifiOn(this)) {
                    HotspotHelper.toggleWifi(wifiManager, true);
                }
                finish();
                break;
        }
        return true;
    }

    /**
     * The wait ends with the screen: the timer shows no dialog and the polling thread stops.
     */
    @Override
    protected void onDestroy() {
        breakIt = true;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Turns the hotspot off and restores Wi-Fi only if it was on before this screen switched
        // it off.
        HotspotHelper.toggleHotspot(this, wifiManager, false);
        if (SharedPrefUtil.wasWifiOn(this)) {
            HotspotHelper.toggleWifi(wifiManager, true);
        }
        finish();
    }

}

/*
 * Checks the path from ShareFragment to ShareViaHotspotActivity and what that page does to Wi-Fi.
 * openShareViaHotspot clicks the share button in a hosted ShareFragment, asserts that the started
 * intent targets ShareViaHotspotActivity, then builds and sets up that activity from the same
 * intent. Each test sets the Wi-Fi state through the shadowed WifiManager before opening the page,
 * then checks the state after leaving it. setUp resets the EventBus through PeerSetup and tearDown
 * closes the hosted activity.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.activity.FragmentHostActivity;
import ralvavio.shareonwifi.activity.ShareViaHotspotActivity;
import ralvavio.shareonwifi.server.Server;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

    private WifiManager wifiManager;

    @Before
    public void setUp() throws Exception {
        PeerSetup.resetEventBus();
        wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void tearDown() {
        FragmentHostActivity.close();
    }

    private ShareViaHotspotActivity openShareViaHotspot() {
        FragmentHostActivity host = FragmentHostActivity.host(new ShareFragment());
        host.findViewById(R.id.btn_share_via_hotspot).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ShareViaHotspotActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the activity is built here from it;
        // idling the main looper then runs posted work such as the toast and dialog.
        ShareViaHotspotActivity activity = Robolectric.buildActivity(ShareViaHotspotActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void shareThisAppOpensTheHotspotPageWhoseLinkOffersTheServerAddressAndLeavingRestoresWifi() {
        wifiManager.setWifiEnabled(true);
        ShareViaHotspotActivity activity = openShareViaHotspot();
        // Opening the page turns Wi-Fi off; it also shows the hs_error toast and an alert dialog,
        // dismissed here so the link can be clicked.
        assertFalse(wifiManager.isWifiEnabled());
        assertEquals(activity.getString(R.string.hs_error), ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        TextView link = (TextView) activity.findViewById(R.id.tv_hotspot_url_share);
        Spanned text = (Spanned) link.getText();
        // The link text is a Spanned whose first ClickableSpan opens a chooser wrapping an
        // ACTION_SEND intent that carries the server URL.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String url = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared URL begins with Server.URL_START and ends with the port the server currently
        // listens on.
        assertTrue(url.startsWith(Server.URL_START) && url.endsWith(":" + Server.getOpenPort()));

        // Going back turns Wi-Fi on again, since it was on before the page opened, and finishes
        // the activity.
        activity.onBackPressed();
        assertTrue(wifiManager.isWifiEnabled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingByTheUpArrowLeavesWifiOffWhenItWasOff() {
        wifiManager.setWifiEnabled(false);
        ShareViaHotspotActivity activity = openShareViaHotspot();

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        // Leaving by the home item restores the earlier state, which here is off.
        assertFalse(wifiManager.isWifiEnabled());
        assertTrue(activity.isFinishing());
    }
}

/*
 * Exercises WifiHotspotFragment's create and join buttons against Robolectric's shadowed
 * WifiManager. The join path opens WifiListDialogFragment, which asks for coarse location before
 * listing scan results. answerPermission feeds the requested permission its result, and list,
 * names and idle read back what the dialog shows. Scan results are built with scan and installed
 * on the shadow before the list opens. The test registers itself on the default EventBus in setUp
 * and unregisters in tearDown, collecting each SwitchToPeopleScreenEvent so the join test can see
 * when the fragment moves on.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.activity.FragmentHostActivity;
import ralvavio.shareonwifi.bus.SwitchToPeopleScreenEvent;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiHotspotFragmentTest {

    private WifiManager wifiManager;
    private FragmentHostActivity activity;
    /**
     * Filled by the EventBus subscriber; its size counts how many times the people screen was
     * requested.
     */
    private final List<Object> peopleEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PeerSetup.resetEventBus();
        wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        FragmentHostActivity.close();
    }

    @Subscribe
    public void onSwitchToPeopleScreenEvent(SwitchToPeopleScreenEvent event) {
        peopleEvents.add(event);
    }

    /**
     * Builds a ScanResult with SSID, capability string and signal level set; other fields keep
     * their defaults.
     */
    static ScanResult scan(String ssid, String capabilities, int rssi) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.level = rssi;
        return result;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView openWifiList() {
        activity = FragmentHostActivity.host(new WifiHotspotFragment());
        activity.findViewById(R.id.btnJoin).performClick();
        idle();
        return list();
    }

    private RecyclerView list() {
        WifiListDialogFragment dialog = (WifiListDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(WifiListDialogFragment.TAG);
        // Returns null once the dialog is gone, which tests use to check that the list closed.
        return dialog == null ? null : (RecyclerView) dialog.getView().findViewById(R.id.wifi_list);
    }

    private List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads the wifiName text of each row the RecyclerView has laid out as a child, in display
        // order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.wifiName)).getText().toString());
        }
        return names;
    }

    private void answerPermission(int result) {
        // Fails unless the last request asked for coarse location, then reports the given result
        // under that request's own code.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{result});
        idle();
    }

    @Test
    public void createGroupOffersSettingsAndGivesWifiBackWhereThePhoneHasNoHotspot() {
        wifiManager.setWifiEnabled(true);
        activity = FragmentHostActivity.host(new WifiHotspotFragment());

        activity.findViewById(R.id.btnCreate).performClick();
        idle();

        // Wi-Fi stays on and is recorded as having been on; on a phone without a hotspot, as here,
        // the hs_error toast and the hs_create_error dialog appear.
        assertTrue(wifiManager.isWifiEnabled());
        assertTrue(SharedPrefUtil.wasWifiOn(activity));
        assertEquals(activity.getString(R.string.hs_error), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.hs_create_error), shadowOf(dialog).getMessage().toString());
        // The positive button sends the user to the wireless settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void joinGroupListsOpenNetworksOnceAndJoinsThePickedOneThenShowsPeople() {
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scan("Ana", "[ESS]", -50), scan("Ana", "[ESS]", -90), scan("Ben", "[ESS]", -60)));
        wifiManager.setWifiEnabled(false);
        RecyclerView list = openWifiList();
        // Opening the list turns Wi-Fi on, but nothing is listed until location permission is
        // granted.
        assertTrue(wifiManager.isWifiEnabled());
        assertEquals(0, list.getAdapter().getItemCount());

        answerPermission(PackageManager.PERMISSION_GRANTED);

        // The two Ana results collapse into one row, so each open network name appears once.
        assertEquals(Arrays.asList("Ana", "Ben"), names(list));
        list.getChildAt(0).performClick();
        idle();

        assertNull(list());
        int netId = shadowOf(wifiManager).getLastEnabledNetwork().first;
        WifiConfiguration config = shadowOf(wifiManager).getWifiConfiguration(netId);
        // The picked network is saved with its SSID in quotes and no key management, the form of
        // an open network.
        assertEquals("\"Ana\"", config.SSID);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // The people screen is requested only after a delay; five seconds of main-looper time
        // brings exactly one event.
        assertTrue(peopleEvents.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, peopleEvents.size());
    }

    @Test
    public void refusedLocationPermissionShowsWhyAndClosesTheList() {
        openWifiList();

        answerPermission(PackageManager.PERMISSION_DENIED);

        // A denied permission shows access_permission and dismisses the list.
        assertEquals(activity.getString(R.string.access_permission), ShadowToast.getTextOfLatestToast());
        assertNull(list());
    }

    @Test
    public void listSkipsNamelessNetworksKeepsOtherSecurityApartAndPutsOpenOnesFirstWhenMany() {
        // Granting up front means no permission request is made and the list fills straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scan("Home", "[WPA2-PSK-CCMP][ESS]", -40), scan("", "[ESS]", -40), scan("Ana", "[ESS]", -50),
                scan("Ana", "[ESS]", -52), scan("Ana", "[WPA2-PSK-CCMP][ESS]", -45)));
        RecyclerView list = openWifiList();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The blank-SSID result is dropped, the two open Ana results merge, and the secured Ana
        // stays a separate row; the open Ana comes before both secured entries.
        assertEquals(Arrays.asList("Ana", "Home", "Ana"), names(list));
    }
}

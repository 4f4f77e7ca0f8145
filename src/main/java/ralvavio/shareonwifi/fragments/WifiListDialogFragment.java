/*
 * Lists nearby Wi-Fi networks and joins the one picked as an open network. On resume it turns
 * Wi-Fi on if not connected and registers for scan results. It then either starts a scan or,
 * lacking coarse location permission, posts a sticky GetPermissionEvent and scans once
 * GrantedPermissionEvent says yes. Each scan broadcast rebuilds mItems with one entry per SSID and
 * capabilities pair and hands the adapter a copy. A pick dismisses the dialog, connects and posts
 * WifiListDialogDismissEvent.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.adapter.WifiListAdapter;
import ralvavio.shareonwifi.bus.GetPermissionEvent;
import ralvavio.shareonwifi.bus.GrantedPermissionEvent;
import ralvavio.shareonwifi.bus.WifiListDialogDismissEvent;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.Constants;
import ralvavio.shareonwifi.util.HotspotHelper;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WifiListDialogFragment extends DialogFragment implements WifiListAdapter.WifiListListener {
    public static final String TAG = "WifiListDialogFragment";

    private RecyclerView mWifiList;
    private WifiListAdapter mAdapter;

    private WifiManager mWifiManager;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Scan results with duplicates merged, rebuilt by each broadcast; the adapter only receives
     * copies of it.
     */
    private ArrayList<ScanResult> mItems;


    public WifiListDialogFragment() {
    }

    public static WifiListDialogFragment newInstance() {
        return new WifiListDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        mItems = new ArrayList<>();
        mWifiManager = HotspotHelper.getWifiManager(getContext());

        // Built once here, then registered in onResume and unregistered in onPause.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mItems.clear();
                List<ScanResult> results = mWifiManager.getScanResults();
                final int size = results.size();
                // With more than four results, entries are ordered by capabilities string length,
                // shortest first, and a null entry or null capabilities counts as 0. For example,
                // "[ESS]" (5) comes before "[WPA2-PSK-CCMP][ESS]" (20). Collections.sort is
                // stable, so equal lengths keep scan order.
                if (size > 4) {
                    Collections.sort(results, new Comparator<ScanResult>() {
                        public int compare(ScanResult lhs, ScanResult rhs) {
                            int left = (lhs != null && lhs.capabilities != null) ? lhs.capabilities.length() : 0;
                            int right = (rhs != null && rhs.capabilities != null) ? rhs.capabilities.length() : 0;
                            int i = 0;
                            if (left < right) {
                                i = -1;
                            } else if (left != right) {
                                i = 1;
                            }
                            return i;
                        }
                    });
                }
                try {
                    // Position in mItems of the first entry per SSID and security type
                    HashMap<String, Integer> positionByKey = new HashMap<>();
                    for (int i = 0; i < size; i++) {
                        ScanResult result = results.get(i);
                        if (!result.SSID.isEmpty()) {
                            // The key joins name and capabilities, so one SSID with two security
                            // settings appears twice; empty SSIDs are skipped.
                            String key = result.SSID + " " + result.capabilities;

                            if (!positionByKey.containsKey(key)) {
                                positionByKey.put(key, mItems.size());
                                mItems.add(result);
                            } else {
                                // A duplicate replaces the stored entry only if its 1-to-5
                                // strength bucket is strictly higher, for example 4 over 3. A
                                // stronger raw level in the same bucket keeps the entry seen
                                // first.
                                int position = positionByKey.get(key);
                                ScanResult updateItem = mItems.get(position);
                                int level = calculateSignalStrength(updateItem.level);
                                if (calculateSignalStrength(result.level) > level) {
                                    mItems.set(position, result);
                                }
                            }
                        }
                    }
                    // A copy goes to the adapter, so the next broadcast's clear does not change
                    // the list it holds.
                    mAdapter.setData(new ArrayList<>(mItems));
                } catch (Exception e) {
                }
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_wifi_list, container, false);
        initViews(view);
        setupViews();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // Turns Wi-Fi on before any scan when the device is not on a Wi-Fi network.
        if (!AppUtil.isConnectedToWifi(getContext())) {
            HotspotHelper.toggleWifi(mWifiManager, true);
        }

        // Registered before startScan, so this scan's results are not missed.
        getActivity().registerReceiver(mBroadcastReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Reading scan results needs location permission. Without it, a sticky GetPermissionEvent
        // asks for it, and the scan waits for onGrantedPermissionEvent.
        if (!AppUtil.hasPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            EventBus.getDefault().postSticky(
                    new GetPermissionEvent(Manifest.permission.ACCESS_COARSE_LOCATION, Constants.PERMISSIONS_ACCESS_COARSE));
        } else {
            mWifiManager.startScan();
        }
    }

    /**
     * Sticky and on the main thread, so an answer posted before registration still arrives. The
     * event is removed so that a later resume does not handle the same answer again; a denial
     * shows a notice and closes the dialog.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGrantedPermissionEvent(GrantedPermissionEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (event.isPermissionGranted()) {
            mWifiManager.startScan();
        } else {
            Toast.makeText(getContext(), getString(R.string.access_permission), Toast.LENGTH_LONG).show();
            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);

        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * calculateSignalLevel with 5 levels gives 0 to 4, so this returns 1 to 5; it is used only to
     * compare duplicates.
     */
    private int calculateSignalStrength(int signalLevel) {
        return WifiManager.calculateSignalLevel(signalLevel, 5) + 1;
    }

    private void initViews(View rootView) {
        mWifiList = (RecyclerView) rootView.findViewById(R.id.wifi_list);
    }

    private void setupViews() {
        mWifiList.setHasFixedSize(false);
        mWifiList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts from a copy of mItems, which holds whatever the receiver last built and is empty
        // on first creation.
        mAdapter = new WifiListAdapter(new ArrayList<ScanResult>(mItems), this);
        mWifiList.setAdapter(mAdapter);
    }

    /**
     * Closes the dialog, then saves the SSID in double quotes, as WifiConfiguration expects for a
     * plain name, with no key management, so the network is set up as open. The device disconnects
     * and enables the new id with disableOthers true before reconnecting. WifiHotspotFragment
     * answers the posted event with its five-second wait.
     */
    @Override
    public void selectedWifi(ScanResult item) {
        dismiss();

        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = String.format("\"%s\"", item.SSID);
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int netId = mWifiManager.addNetwork(wifiConfiguration);
        mWifiManager.disconnect();
        mWifiManager.enableNetwork(netId, true);
        mWifiManager.reconnect();

        EventBus.getDefault().post(new WifiListDialogDismissEvent());
    }
}

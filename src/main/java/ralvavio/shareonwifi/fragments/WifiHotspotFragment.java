/*
 * Lets the user either start a Wi-Fi hotspot as group owner or open a list of networks to join.
 * Starting records whether Wi-Fi was on, turns Wi-Fi off and enables the hotspot. It then races a
 * ten-second CountDownTimer against a background thread that polls the hotspot state; the volatile
 * breakIt flag tells each side when to stop, and UI work goes through handler. Joining shows
 * WifiListDialogFragment, whose dismiss event leads to a five-second wait and then
 * SwitchToPeopleScreenEvent. EventBus delivery runs only from onResume to onPause.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.analytics.Analytics;
import ralvavio.shareonwifi.bus.RefreshPeopleEvent;
import ralvavio.shareonwifi.bus.SwitchToMyShareScreenEvent;
import ralvavio.shareonwifi.bus.SwitchToPeopleScreenEvent;
import ralvavio.shareonwifi.bus.WifiListDialogDismissEvent;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.HotspotHelper;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import icepick.Icepick;
import icepick.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WifiHotspotFragment extends Fragment {
    public static final String TAG = "WifiHotspotFragment";

    private View btnCreateGroup;
    private View btnJoinGroup;
    private ViewFlipper viewFlipper;
    private View btnCloseGroup;
    private View btnMyShare;
    private TextView joinGrpMsg;

    private WifiManager wifiManager;
    private Handler handler;
    private ProgressDialog mProgressDialog;

    /**
     * Set only by onRefreshPeopleEvent, and only once isDialogDismissed is true; Icepick saves and
     * restores it with the other two flags.
     */
    @State
    public boolean isRefreshReceived;
    /**
     * Becomes true when the network list dialog reports a choice, and from then on lets a
     * RefreshPeopleEvent set isRefreshReceived.
     */
    @State
    public boolean isDialogDismissed;
    /**
     * Written on the main thread by the timer and onDestroy and read by the polling thread, hence
     * volatile. True means stop waiting for the hotspot, and the polling thread resets it to false
     * once it has stopped.
     */
    @State
    public volatile boolean breakIt = false;
    private CountDownTimer countDownTimer;

    public WifiHotspotFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the three flags before anything reads them; on first creation the bundle is
        // null and the defaults stay.
        Icepick.restoreInstanceState(this, savedInstanceState);
        wifiManager = HotspotHelper.getWifiManager(getContext());
        // Created in onCreate on the main thread, so runnables posted from the polling thread run
        // there and may touch views and dialogs.
        handler = new Handler();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_hotspot, container, false);
        initViews(view);
        setupListeners();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The wait ends with the screen: the timer shows no dialog and the polling thread stops.
     */
    @Override
    public void onDestroy() {
        breakIt = true;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // Checked on every resume, so a hotspot that is already on, for example after the fragment
        // is recreated, goes straight to the owner screen.
        if (HotspotHelper.isHotspotOn(wifiManager)) {
            switchToGroupOwnerScreen();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void initViews(View rootView) {
        btnCreateGroup = rootView.findViewById(R.id.btnCreate);
        btnJoinGroup = rootView.findViewById(R.id.btnJoin);
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.hs_view_flipper);
        joinGrpMsg = (TextView) rootView.findViewById(R.id.join_group_msg);
        btnCloseGroup = rootView.findViewById(R.id.btn_close_group);
        btnMyShare = rootView.findViewById(R.id.btn_my_share);
    }

    private void setupListeners() {
        btnCreateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.log("CLICK_HOTSPOT_CREATE_GROUP");
                showProgressDialog(getString(R.string.hs_turning_on));

                // Recorded before startHotspot turns Wi-Fi off; the timeout, failure and close
                // paths read it back to decide whether to turn Wi-Fi on again.
                if (HotspotHelper.isWifiEnabled(wifiManager)) {
                    SharedPrefUtil.setWasWifiOn(getContext(), true);
                } else {
                    SharedPrefUtil.setWasWifiOn(getContext(), false);
                }
                startHotspot();
            }
        });

        btnCloseGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.log("CLICK_HOTSPOT_CLOSE_GROUP");
                stopHotspot();
            }
        });

        btnJoinGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.log("CLICK_HOTSPOT_JOIN_GROUP");
                // A list dialog already under the tag is removed in the same transaction, so only
                // one is added; the back-stack entry lets Back pop it.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag(WifiListDialogFragment.TAG);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                DialogFragment dialogFragment = WifiListDialogFragment.newInstance();
                dialogFragment.show(ft, WifiListDialogFragment.TAG);
            }
        });

        btnMyShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.log("CLICK_HOTSPOT_MY_SHARE");
                EventBus.getDefault().post(new SwitchToMyShareScreenEvent());
            }
        });
    }

    /**
     * With the hotspot already on, it only switches screens. Otherwise Wi-Fi goes off first and
     * the hotspot is toggled on; a true result starts the timeout and the polling thread, while a
     * false one fails at once.
     */
    private void startHotspot() {
        if (!HotspotHelper.isHotspotOn(wifiManager)) {
            HotspotHelper.toggleWifi(wifiManager, false);
            boolean result = HotspotHelper.toggleHotspot(getContext(), wifiManager, true);
            if (result) {
                // The interval equals the total, so only onFinish does work, ten seconds after
                // start, unless the polling thread or onDestroy cancels the timer first.
                countDownTimer = new CountDownTimer(10000, 10000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // Set before the error is posted, so the polling loop exits into its else
                        // branch, which resets the flag instead of showing the owner screen.
                        breakIt = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Wi-Fi comes back on if it was on before the attempt.
                                if (SharedPrefUtil.wasWifiOn(getContext())) {
                                    HotspotHelper.toggleWifi(wifiManager, true);
                                }
                                dismissProgressDialog();
                                showCreateHotspotErrorDialog();
                            }
                        });
                    }
                }.start();

                // Checks the hotspot state over and over with no delay until it is on or breakIt
                // turns true. Example: on after 3 s, the loop ends with breakIt false, the timer
                // is cancelled and the owner screen is posted; still off at 10 s, onFinish sets
                // breakIt, the loop ends and the flag is reset while the error dialog is posted.
                Thread wifiTh = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (!HotspotHelper.isHotspotOn(wifiManager)) {
                            if (breakIt) {
                                break;
                            }
                        }
                        // Cancelled on both exits, so a pending timeout cannot show the error
                        // dialog after the hotspot has come up.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        if (!breakIt) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    switchToGroupOwnerScreen();
                                }
                            });
                        } else {
                            // Resetting here lets the next start's loop run; left true, that loop
                            // would stop on its first check.
                            breakIt = false;
                        }
                    }
                });
                wifiTh.start();
            } else {
                // The hotspot could not be enabled at all, so fail immediately instead of waiting
                // for the timeout, with Wi-Fi back on if it was on.
                Toast.makeText(getContext(), getString(R.string.hs_error), Toast.LENGTH_SHORT).show();
                if (SharedPrefUtil.wasWifiOn(getContext())) {
                    HotspotHelper.toggleWifi(wifiManager, true);
                }
                dismissProgressDialog();
                showCreateHotspotErrorDialog();
            }
        } else {
            switchToGroupOwnerScreen();
        }
    }

    /**
     * A running hotspot is closed only after a non-cancelable yes/no prompt. On yes the hotspot
     * goes off, Wi-Fi comes back if it was on when the group was created, and child 0 is shown.
     * With the hotspot already off, child 0 is shown at once.
     */
    private void stopHotspot() {
        if (HotspotHelper.isHotspotOn(wifiManager)) {
            new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.close_group_msg))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            HotspotHelper.toggleHotspot(getContext(), wifiManager, false);
                            if (SharedPrefUtil.wasWifiOn(getContext())) {
                                HotspotHelper.toggleWifi(wifiManager, true);
                            }
                            viewFlipper.setDisplayedChild(0);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            viewFlipper.setDisplayedChild(0);
        }
    }

    /**
     * Called on each success path and from onResume; it closes the progress dialog first because
     * the create flow leaves it open.
     */
    private void switchToGroupOwnerScreen() {
        dismissProgressDialog();
        viewFlipper.setDisplayedChild(1);

        // Labels the group with the SSID of the current hotspot configuration, or with fixed text
        // when HotspotHelper returns none.
        WifiConfiguration config = HotspotHelper.getCurrentConfig(wifiManager);
        if (config != null) {
            joinGrpMsg.setText(config.SSID);
        } else {
            joinGrpMsg.setText("your group");
        }

        // With mobile data connected, a non-cancelable reminder offers the mobile data settings
        // screen or lets the user ignore it.
        if (AppUtil.isConnectedToMobileData(getContext())) {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.reminder))
                    .setMessage(getString(R.string.reminder_msg))
                    .setCancelable(false)
                    .setPositiveButton(R.string.switch_off, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            AppUtil.openMobileDataSettingsScreen(getContext());
                        }
                    })
                    .setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Keeps a single ProgressDialog: the first call creates and shows it with no title, and later
     * calls change the message and show it again.
     */
    private void showProgressDialog(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(getContext(), null, msg);
        } else {
            mProgressDialog.setMessage(msg);
            mProgressDialog.show();
        }
    }

    /**
     * Checks both null and isShowing, so any path may call it, even when no dialog was ever shown.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Runs on the posting thread, EventBus's default. After a list choice it waits a fixed five
     * seconds behind a progress dialog, then posts SwitchToPeopleScreenEvent without checking the
     * connection. This timer is not stored, so onDestroy does not cancel it.
     */
    @Subscribe
    public void onWifiListDialogDismissEvent(WifiListDialogDismissEvent event) {
        isDialogDismissed = true;
        showProgressDialog(getString(R.string.hs_joining_grp));
        new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
                EventBus.getDefault().post(new SwitchToPeopleScreenEvent());
            }
        }.start();
    }

    /**
     * Sticky, so the last RefreshPeopleEvent posted with postSticky arrives on each registration
     * in onResume; events that come before a list choice leave isRefreshReceived unchanged.
     */
    @Subscribe(sticky = true)
    public void onRefreshPeopleEvent(RefreshPeopleEvent event) {
        if (isDialogDismissed) {
            isRefreshReceived = true;
        }
    }

    private void showCreateHotspotErrorDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.hs_create_error))
                .setCancelable(false)
                .setPositiveButton(R.string.hs_go_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        AppUtil.openSettingsScreen(getContext());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}

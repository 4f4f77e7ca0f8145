/*
 * Inflates the share layout and wires its one button to log a click and open
 * ShareViaHotspotActivity. Each resume logs a screen view.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.activity.ShareViaHotspotActivity;
import ralvavio.shareonwifi.analytics.Analytics;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The "Share this app" screen: opens ShareViaHotspotActivity, whose hotspot lets a phone without
 * the app fetch it from this phone's server.
 */
public class ShareFragment extends Fragment {
    public static final String TAG = "ShareFragment";

    public ShareFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        view.findViewById(R.id.btn_share_via_hotspot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.log(Analytics.CLICK_SHARE_VIA_HOTSPOT);
                // getActivity() serves as the context; the button can only be clicked while the
                // fragment's view is attached to that activity.
                startActivity(new Intent(getActivity(), ShareViaHotspotActivity.class));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged in onResume rather than onCreateView, so returning from the hotspot screen counts
        // as another view.
        Analytics.log(Analytics.SCREEN_SHARE_THIS_APP);
    }
}

/*
 * Builds a single-button AlertDialog. Pressing OK stores the news key as shown in preferences.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Announces the laptop app. MainActivity shows it on each launch until it is answered here.
 */
public class NewsDialogFragment extends DialogFragment {

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them after a
     * configuration change.
     */
    public NewsDialogFragment() {
    }

    public static NewsDialogFragment newInstance() {
        return new NewsDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.drawer_laptop_app)
                .setMessage(R.string.news_laptop_app)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button records the key. Dismissing with Back or a tap outside
                        // stores nothing.
                        SharedPrefUtil.setNewsShown(getActivity(), "news_laptop_123", true);
                    }
                })
                .create();
    }
}

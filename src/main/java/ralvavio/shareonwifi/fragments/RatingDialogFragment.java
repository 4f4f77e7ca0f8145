/*
 * Builds a two-button AlertDialog. Rate stores the done flag in preferences, then opens the app's
 * store page through a market: URI. Later only closes the dialog and records nothing.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks for a store rating. Rating ends the prompts; Later leaves them to MainActivity's open count.
 */
public class RatingDialogFragment extends DialogFragment {

    public RatingDialogFragment() {
    }

    public static RatingDialogFragment newInstance() {
        return new RatingDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.rating_msg)
                .setPositiveButton(R.string.rating_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is written before startActivity, so it stays set even if the
                        // store page cannot be opened.
                        SharedPrefUtil.setRatingDone(getActivity(), true);
                        // The URI is built from this app's package name, read from the activity
                        // when the button is pressed.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getActivity().getPackageName())));
                    }
                })
                .setNegativeButton(R.string.rating_later, null)
                .create();
    }
}

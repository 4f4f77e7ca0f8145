package com.freshdesk.mobihelp;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for Freshdesk Mobihelp (no registry serves it), with the one call the app makes. The
 * real library opens the user's conversations with the support desk; there is no support account
 * here, so this only says so.
 */
public class Mobihelp {

    public static void showConversations(Context context) {
        Toast.makeText(context, "Support conversations are not available in this build.", Toast.LENGTH_LONG).show();
    }
}

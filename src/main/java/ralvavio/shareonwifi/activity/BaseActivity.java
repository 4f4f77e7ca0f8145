/*
 * Base for every screen, keeping bus work tied to the resumed activity. Icepick restores the
 * @State fields in onCreate and saves them in onSaveInstanceState. The activity receives events
 * only between onResume and onPause, so anything that must reach a paused screen is posted sticky.
 * A permission request arrives as a sticky GetPermissionEvent and is removed on receipt. The
 * permission name is held until the system answers, and the answer goes back as a sticky
 * GrantedPermissionEvent. Confirmation and error events are turned into an AlertDialog and a long
 * toast.
 */
package ralvavio.shareonwifi.activity;

import ralvavio.shareonwifi.bus.ConfirmationResultEvent;
import ralvavio.shareonwifi.bus.ErrorEvent;
import ralvavio.shareonwifi.bus.GetPermissionEvent;
import ralvavio.shareonwifi.bus.GrantedPermissionEvent;
import ralvavio.shareonwifi.bus.ShowConfirmationEvent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import icepick.Icepick;

/**
 * Base of every activity: restores and saves the @State fields, registers the activity on the bus
 * while it is resumed, and answers the permission, confirmation and error events that screens post.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Results with any other request code are ignored in onRequestPermissionsResult, so a subclass
     * that calls requestPermissions with its own code gets no GrantedPermissionEvent.
     */
    private static final int PERMISSION_REQUEST_CODE = 77;

    /**
     * Created by the first showProgressDialog and kept afterwards; dismissing only hides it, so
     * later calls reuse the same instance.
     */
    private ProgressDialog mProgressDialog;

    /**
     * The permission of the request in flight, handed back with its result.
     */
    private String requestedPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so subclasses, which call super first, see their @State
        // fields already restored in the rest of their onCreate.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on every resume, and EventBus delivers the current sticky
        // GetPermissionEvent to the sticky subscriber as soon as it registers.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        // The check keeps unregister from being called for an object that is not registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    protected void setToolbarAsActionBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        // The up arrow is turned on only when an action bar was actually set.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The up arrow goes back, unless the activity handles it itself.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reuses one dialog instance and only updates its message on later calls.
     */
    protected void showProgressDialog(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, null, msg);
        } else {
            mProgressDialog.setMessage(msg);
            mProgressDialog.show();
        }
    }

    protected void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetPermissionEvent(GetPermissionEvent event) {
        // Removing the sticky event first makes it fire once; left on the bus, every later
        // registration of any activity would receive it and request the permission again.
        EventBus.getDefault().removeStickyEvent(event);
        // Only one name is kept, so a second request made before the first answer replaces it, and
        // both answers then carry the second name.
        requestedPermission = event.getPermission();
        ActivityCompat.requestPermissions(this, event.getGetPermissions(), PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty result array counts as denied. For [GRANTED, DENIED] the loop ends with false,
        // and for [GRANTED] with true.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        // sticky: the fragment that asked is paused while the system dialog shows
        EventBus.getDefault().postSticky(new GrantedPermissionEvent(granted, requestedPermission));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowConfirmationEvent(final ShowConfirmationEvent event) {
        // Each way the user closes the dialog posts a result with the event's request code: yes
        // gives true, while no and cancel (back or a tap outside) both give false.
        new AlertDialog.Builder(this)
                .setTitle(event.getTitle())
                .setMessage(event.getMessage())
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new ConfirmationResultEvent(true, event.getRequestCode()));
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new ConfirmationResultEvent(false, event.getRequestCode()));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        EventBus.getDefault().post(new ConfirmationResultEvent(false, event.getRequestCode()));
                    }
                })
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onErrorEvent(ErrorEvent event) {
        Toast.makeText(this, event.getErrorShare().getMessage(), Toast.LENGTH_LONG).show();
    }
}

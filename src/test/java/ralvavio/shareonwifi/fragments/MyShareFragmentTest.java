/*
 * Drives the My Share fragment inside MyShareHostActivity under Robolectric, checking the screen
 * against the profile stored through SharedPrefUtil. Each test creates files on the emulated
 * external storage, sets the storage permission and opens the host through open(). It then polls
 * with waitFor instead of asserting at once, because the rows and the stored profile change after
 * the triggering call has returned. assertRows polls the visible rows and waitForSaved polls the
 * stored profile. Statics are cleared before and after every test, so a profile saved by one test
 * does not reach the next.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.ConfirmationResultEvent;
import ralvavio.shareonwifi.bus.GetPermissionEvent;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralvavio.shareonwifi.PeerSetup.newFile;
import static ralvavio.shareonwifi.PeerSetup.waitFor;
import static ralvavio.shareonwifi.fragments.MyShareHostActivity.findText;
import static ralvavio.shareonwifi.fragments.MyShareHostActivity.savedProfile;

@RunWith(RobolectricTestRunner.class)
public class MyShareFragmentTest {

    private Application app;
    private File sdcard;
    /**
     * Set by open(); null until a test calls it, so list() and breadcrumb() need open() first.
     */
    private MyShareHostActivity host;

    @Before
    public void setUp() throws Exception {
        // Clearing here as well as in tearDown means a test starts clean even if an earlier one
        // failed before reaching its own cleanup.
        PeerSetup.clearStatics();
        app = RuntimeEnvironment.getApplication();
        sdcard = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() throws Exception {
        PeerSetup.clearStatics();
    }

    private ActivityController<MyShareHostActivity> open() {
        // setup() takes the activity through create, start and resume, so the fragment has been
        // added and has begun loading when this returns.
        ActivityController<MyShareHostActivity> controller = Robolectric.buildActivity(MyShareHostActivity.class).setup();
        host = controller.get();
        return controller;
    }

    private RecyclerView list() {
        return (RecyclerView) host.findViewById(R.id.shared_list);
    }

    /**
     * Waits until the list shows exactly these names, in this order.
     */
    private void assertRows(final String... names) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Comparing the child count first makes any extra or missing row fail the check
                // before names are read; only laid-out children are counted.
                if (list().getChildCount() != names.length) {
                    return false;
                }
                for (int i = 0; i < names.length; i++) {
                    TextView name = (TextView) list().getChildAt(i).findViewById(R.id.file_name);
                    if (!names[i].equals(name.getText().toString())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private void waitForSaved(final String path, final boolean shared) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                UserInfo saved = savedProfile();
                // A null profile counts as not yet saved. The equality against shared lets one
                // helper wait both for a path to appear and for it to be gone.
                return saved != null && saved.getSharedFiles().getMyFiles().containsKey(path) == shared;
            }
        });
    }

    private String breadcrumb() {
        // The breadcrumb is the file_name text inside the back button, not a separate view.
        return ((TextView) host.findViewById(R.id.shared_list_back_btn).findViewById(R.id.file_name)).getText().toString();
    }

    @Test
    public void listsBrowsesRefreshesAndRemovesShares() throws Exception {
        // Granted before opening, because without this permission the fragment loads nothing (see
        // the third test).
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        newFile(sdcard, "Zeta/inner.txt", 100);
        newFile(sdcard, "Zeta/Sub/deep.txt", 50);
        File alpha = newFile(sdcard, "Alpha.txt", 10);
        UserInfo userInfo = new UserInfo();
        DataHelper.addFileOrDirectory(app, new File(sdcard, "Zeta"), userInfo.getSharedFiles().getMyFiles());
        DataHelper.addFileOrDirectory(app, alpha, userInfo.getSharedFiles().getMyFiles());
        SharedPrefUtil.setUserInfo(app, userInfo, true);
        // The profile must be stored before open(), since the list is built from the saved
        // profile.
        waitForSaved(alpha.getPath(), true);

        open();
        assertRows("Zeta", "Alpha.txt");
        // The title comes from setTotalSize: 100 + 50 in Zeta plus 10 for Alpha.txt gives 160
        // bytes.
        assertEquals(host.getString(R.string.drawer_myshare) + " (" + DataHelper.getFileSizeStr(160) + ")",
                host.getTitle().toString());

        list().getChildAt(0).performClick();
        assertRows("Sub", "inner.txt");
        assertEquals(host.getString(R.string.dotdotdot_name, "/Zeta"), breadcrumb());
        // Inside a shared folder the row keeps its delete button's space but hides it, so only
        // top-level shares can be removed.
        assertEquals(View.INVISIBLE, list().getChildAt(0).findViewById(R.id.file_delete).getVisibility());
        host.findViewById(R.id.shared_list_back_btn).performClick();
        assertRows("Zeta", "Alpha.txt");
        assertEquals(host.getString(R.string.dotdotdot), breadcrumb());

        // refresh finds what was added to a shared folder meanwhile
        File added = newFile(sdcard, "Zeta/added.txt", 40);
        shadowOf(host).clickMenuItem(R.id.menu_add_refresh);
        waitForSaved(added.getPath(), true);
        // The ROOT entry's size is the share total: 160 before plus the 40 added to Zeta gives
        // 200.
        assertEquals(200, savedProfile().getSharedFiles().getMyFiles().get("ROOT").getSize());

        // removal asks first; "No", or an answer to another screen's question, keeps the file
        list().getChildAt(1).findViewById(R.id.file_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.getString(R.string.remove_confirmation, "Alpha.txt"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Posted after "No" to check that a positive result carrying another request code does not
        // remove Alpha.txt either.
        EventBus.getDefault().post(new ConfirmationResultEvent(true, 245));
        assertRows("Zeta", "Alpha.txt");
        list().getChildAt(1).findViewById(R.id.file_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForSaved(alpha.getPath(), false);
        assertRows("Zeta");
        // Removing a share only drops it from the profile; the file stays on disk.
        assertTrue(alpha.exists());
    }

    @Test
    public void emptyShareShowsTheBlankState() throws Exception {
        // Permission granted but nothing shared, so loading finishes with an empty profile.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.findViewById(R.id.my_share_blank_state).getVisibility() == View.VISIBLE;
            }
        });
        // With nothing to show, the list is hidden and the progress bar is no longer visible.
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(View.INVISIBLE, host.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void withoutStoragePermissionNothingLoadsAndRefusalShowsSnackbar() throws Exception {
        // Denied, so the fragment must not load or save anything.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MyShareHostActivity> controller = open();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE;
            }
        });
        // A null adapter shows the list was never filled, even though the progress bar has already
        // been hidden.
        assertNull(list().getAdapter());

        // as MainActivity asks for it; the user refuses
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Sticky, so the fragment receives it even if it subscribes after the post.
        EventBus.getDefault().postSticky(new GetPermissionEvent(permission, new String[]{permission}));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(host).getLastRequestedPermission() != null;
            }
        });
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // The denial is delivered through the request code the fragment itself used, as the system
        // would send it back.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        final String text = host.getString(R.string.require_storage_permission);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // findText walks the whole view tree under the root layout, so the snackbar is
                // found wherever it was attached.
                return findText(host.findViewById(R.id.my_share_root_layout), text) != null;
            }
        });
        controller.pause();
        // Pausing is where a save would happen; a null profile afterwards shows that nothing was
        // stored.
        assertNull(savedProfile());
    }
}

/*
 * Drives the settings screen inside FragmentHostActivity under Robolectric. show stores a starting
 * profile through SharedPrefUtil, waits until it can be read back, then hosts SettingsFragment and
 * looks up its name, description and minimum-share views. Tests edit those views and press the
 * save menu item. They read the outcome either from the snackbar text or from the profile string
 * in SharedPrefUtil, parsed with LoganSquare. The string captured in stored is what each test
 * compares against to tell whether a save reached storage. PeerSetup.clearStatics runs before and
 * after every test, and tearDown also closes the hosted activity.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.activity.FragmentHostActivity;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bluelinelabs.logansquare.LoganSquare;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsFragmentTest {

    private Context context;
    private FragmentHostActivity activity;
    private EditText name, desc;
    private Spinner minShare;
    /**
     * Profile JSON as stored before any edit; a save is detected by the stored string no longer
     * equalling it.
     */
    private String stored;

    @Before
    public void setUp() throws Exception {
        PeerSetup.clearStatics();
    }

    @After
    public void tearDown() throws Exception {
        FragmentHostActivity.close();
        PeerSetup.clearStatics();
    }

    /**
     * Stores a profile as the app does, then opens Settings once the profile has filled it.
     */
    private void show(long requiredShare) throws InterruptedException {
        context = RuntimeEnvironment.getApplication();
        UserInfo profile = new UserInfo();
        profile.setName("Old name");
        profile.setDescription("Old description");
        profile.setRequiredShare(requiredShare);
        SharedPrefUtil.setUserInfo(context, profile, true);
        // The profile may not read back at once after setUserInfo, so this polls every 10 ms; the
        // fragment is hosted only afterwards, so it finds this profile in place and the Old name
        // check can hold.
        while (SharedPrefUtil.getUserInfoNow(context) == null) {
            Thread.sleep(10);
        }
        stored = SharedPrefUtil.getUserInfoStr(context);
        activity = FragmentHostActivity.host(new SettingsFragment());
        name = (EditText) activity.findViewById(R.id.settings_name);
        desc = (EditText) activity.findViewById(R.id.settings_desc);
        minShare = (Spinner) activity.findViewById(R.id.settings_spinner_min_share);
    }

    private String snackbar() {
        // Runs pending main-looper work first so a snackbar posted by the save is attached; with
        // no snackbar view the result is null, which the validation test relies on.
        shadowOf(getMainLooper()).idle();
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void savesNameDescriptionMinimumShareAndPictureIntoTheServedProfile() throws Exception {
        show(0);
        assertEquals("Old name", name.getText().toString());
        name.setText("Ann");
        desc.setText("Films and music");
        // Index 4 is expected to reach the saved profile as a required share of 5000000000.
        minShare.setSelection(4);

        // picked and cropped in the phone's own activities; Robolectric's MediaStore reads any
        // picture as 100 x 100
        activity.findViewById(R.id.settings_profile_pic_layout).performClick();
        // Pausing around the two results mirrors the host leaving for the picker and crop
        // activities and coming back.
        FragmentHostActivity.pause();
        ShadowActivity host = shadowOf(activity);
        // The first started activity is the picker, answered with a content URI; the fragment then
        // starts a crop activity, whose own EXTRA_OUTPUT is echoed back as its result.
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = host.getNextStartedActivityForResult().intent;
        host.receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, (Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        FragmentHostActivity.resume();

        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals(context.getString(R.string.s_save_success), snackbar());
        // The stored string may change after the snackbar shows, so this waits for it to differ
        // from the string captured in show before parsing.
        while (SharedPrefUtil.getUserInfoStr(context).equals(stored)) {
            Thread.sleep(10);
        }
        UserInfo served = LoganSquare.parse(SharedPrefUtil.getUserInfoStr(context), UserInfo.class);
        assertEquals("Ann", served.getName());
        assertEquals("Films and music", served.getDescription());
        assertEquals(5000000000L, served.getRequiredShare());
        Bitmap picture = AppUtil.getBitmapFromString(served.getProfilePic());
        // The source reads as 100 x 100 but the saved picture is 200 x 200, so the save path
        // resizes the picture before storing it in the profile.
        assertEquals(200, picture.getWidth());
        assertEquals(200, picture.getHeight());
    }

    @Test
    public void emptyNameOrDescriptionShowsTheFieldErrorAndSavesNothing() throws Exception {
        show(0);
        name.setText("");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // An empty name stops the save with s_error_name set on the name field.
        assertEquals(context.getString(R.string.s_error_name), name.getError().toString());
        name.setText("Ann");
        desc.setText("");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals(context.getString(R.string.s_error_description), desc.getError().toString());
        // No snackbar, and an unchanged stored profile after a 100 ms grace period for any late
        // write, show that neither rejected save reached storage.
        assertNull(snackbar());
        Thread.sleep(100);
        assertEquals(stored, SharedPrefUtil.getUserInfoStr(context));
    }

    @Test
    public void storedMinimumShareIsSelectedAndFieldErrorsClearOnPause() throws Exception {
        show(20000000000L);
        // A stored requirement of 20000000000 preselects the spinner item labelled 20 GB.
        assertEquals("20 GB", minShare.getSelectedItem());
        name.setText("");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertNotNull(name.getError());
        // Pausing the host clears the error left by the rejected save.
        FragmentHostActivity.pause();
        assertNull(name.getError());
    }
}

/*
 * Lets the user edit their name, description, required share and profile picture, and saves them
 * through SharedPrefUtil. onCreateView calls SharedPrefUtil.getUserInfo, and the view stays
 * invisible until a sticky GetUserInfoEvent on the main thread fills mUserInfo and the fields. The
 * save menu item validates the fields, then writes the edits onto the stored info. A picked
 * picture is cropped square, scaled down, and held as a string on mUserInfo until the next save.
 * Two helper methods map between required-share bytes and the spinner's text, and both must agree
 * with the spinner's array resource.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.analytics.Analytics;
import ralvavio.shareonwifi.bus.GetUserInfoEvent;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.soundcloud.android.crop.Crop;

import icepick.Icepick;
import icepick.State;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends Fragment{
    public static final String TAG = "SettingsFragment";

    private View rootView, profilePicLayout;
    /**
     * The working copy kept across recreation. Once it is non-null, the event handler keeps the
     * field edits instead of replacing them.
     */
    @State public UserInfo mUserInfo;
    private EditText name, desc;
    private ImageView profilePic, profilePicBlank;
    private Spinner minShareSpinner;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu is not called and the save item never appears.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        initViews();
        setupListeners();
        // Its return value is not used; the fields are filled by onGetUserInfoEvent.
        SharedPrefUtil.getUserInfo(getContext());
        return rootView;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override public void onDetach() {
        super.onDetach();
    }

    @Override public void onResume() {
        super.onResume();
        // The sticky event is never removed, so each registration delivers it again, including
        // after every pause.
        EventBus.getDefault().register(this);
        Analytics.log("SCREEN_SETTINGS");
    }

    @Override public void onPause() {
        super.onPause();
        // Clears validation errors so they do not reappear when the user returns.
        clearTextErrors();
        EventBus.getDefault().unregister(this);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings, menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_save:
                // Invalid input leaves the error on its field, and the item still counts as
                // handled.
                if (allValid()) {
                    saveSettings();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void initViews() {
        // Stays hidden until setupViews has user info to show.
        rootView.setVisibility(View.INVISIBLE);
        minShareSpinner = (Spinner) rootView.findViewById(R.id.settings_spinner_min_share);
        name = (EditText) rootView.findViewById(R.id.settings_name);
        desc = (EditText) rootView.findViewById(R.id.settings_desc);
        profilePic = (ImageView) rootView.findViewById(R.id.settings_profile_pic);
        profilePicBlank = (ImageView) rootView.findViewById(R.id.settings_profile_pic_blank);
        profilePicLayout = rootView.findViewById(R.id.settings_profile_pic_layout);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.s_min_share_array, R.layout.row_spinner_min_share_selected);
        spinnerAdapter.setDropDownViewResource(R.layout.row_spinner_min_share);
        minShareSpinner.setAdapter(spinnerAdapter);
    }

    private void setupListeners() {
        profilePicLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The picker's result comes back to onActivityResult under Crop.REQUEST_PICK.
                Crop.pickImage(getContext(), SettingsFragment.this);
            }
        });
    }

    private void setupViews() {
        rootView.setVisibility(View.VISIBLE);
        name.setText(mUserInfo.getName());
        desc.setText(mUserInfo.getDescription());
        // A byte value that is not listed maps to the first position.
        minShareSpinner.setSelection(getSelectionFromBytes(mUserInfo.getRequiredShare()));
        String profilePicStr = mUserInfo.getProfilePic();
        if (profilePicStr != null && !TextUtils.isEmpty(profilePicStr)) {
            profilePic.setVisibility(View.VISIBLE);
            profilePicBlank.setVisibility(View.GONE);
            // Decodes the string form that handleCrop produces with AppUtil.getStringFromBitmap.
            profilePic.setImageBitmap(AppUtil.getBitmapFromString(profilePicStr));
        }
        else {
            profilePic.setVisibility(View.GONE);
            profilePicBlank.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetUserInfoEvent(GetUserInfoEvent event){
        // Get userInfo from Sticky event
        if (mUserInfo == null) {
            mUserInfo = new UserInfo(event.getUserInfo());
        } else {
            // What was typed and not saved yet stays in the fields refilled below.
            mUserInfo.setName(name.getText().toString());
            mUserInfo.setDescription(desc.getText().toString());
            // Without this branch, each redelivery of the sticky event at resume would wipe
            // unsaved field edits.
            mUserInfo.setRequiredShare(getBytesFromSelection((String) minShareSpinner.getSelectedItem()));
        }
        setupViews();
    }

    private boolean allValid(){
        // The name is checked first, so only one error shows at a time; with both fields empty,
        // only the name gets an error.
        boolean valid = false;

        if (TextUtils.isEmpty(name.getText())){
            name.setError(getString(R.string.s_error_name));
        }
        else if (TextUtils.isEmpty(desc.getText())){
            desc.setError(getString(R.string.s_error_description));
        }
        else valid = true;

        return valid;
    }

    private void clearTextErrors(){
        name.setError(null);
        desc.setError(null);
    }

    private void saveSettings(){
        // The edits go onto the stored info, so the share and the rest saved since this screen
        // got its copy stay as they are. Only the picture is taken from that copy.
        UserInfo userInfo = SharedPrefUtil.getUserInfoNow(getContext());
        // If nothing is stored, the working copy is saved as it is; if both are null, the failure
        // message shows.
        if (userInfo != null) {
            if (mUserInfo != null) {
                userInfo.setProfilePic(mUserInfo.getProfilePic());
            }
            mUserInfo = userInfo;
        }
        if (mUserInfo != null) {
            mUserInfo.setName(name.getText().toString());
            mUserInfo.setDescription(desc.getText().toString());
            // The spinner text is turned into bytes, for example "1 GB" becomes 1000000000.
            mUserInfo.setRequiredShare(getBytesFromSelection((String)minShareSpinner.getSelectedItem()));

            // save user info
            SharedPrefUtil.setUserInfo(getContext(), mUserInfo);
            AppUtil.hideKeyboard(getContext(), name);

            showMessage(getString(R.string.s_save_success));
        }
        else showMessage(getString(R.string.s_save_failure));
    }

    /**
     * Uses decimal units, so 50 MB is 50,000,000 bytes. Any other value, including 0, gives
     * position 0. The positions must line up with the entries of s_min_share_array.
     */
    private int getSelectionFromBytes(long bytes){
        int selection = 0;
        if (bytes != 0){
            if (bytes == 50000000) selection = 1;
            else if (bytes == 100000000) selection = 2;
            else if (bytes == 1000000000) selection = 3;
            else if (bytes == 5000000000L) selection = 4;
            else if (bytes == 20000000000L) selection = 5;
        }
        return selection;
    }
    /**
     * Matches the spinner's displayed text. Unknown text gives 0, and a null item makes the string
     * switch throw NullPointerException.
     */
    private long getBytesFromSelection(String selection){
        long bytes = 0;
        switch (selection) {
            case "50 MB":
                bytes = 50000000;
                break;
            case "100 MB":
                bytes = 100000000;
                break;
            case "1 GB":
                bytes = 1000000000;
                break;
            case "5 GB":
                bytes = 5000000000L;
                break;
            case "20 GB":
                bytes = 20000000000L;
                break;
            case "0 MB":
                break;
        }
        return bytes;
    }

    private void showMessage(String msg){
        Snackbar.make(name, msg, Snackbar.LENGTH_SHORT).show();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A cancelled pick does nothing.
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            beginCrop(result.getData());
        }
        else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    private void beginCrop(Uri source) {
        // A fixed cache file name, so each crop overwrites the one before.
        Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(getContext(), this);
    }
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Crop.getOutput(result));
                // Only the in-memory info changes; the picture is written when the user saves.
                mUserInfo.setProfilePic(AppUtil.getStringFromBitmap(getProfilePicBitmap(bitmap)));
            }
            catch (Exception e) {
                showMessage(getString(R.string.image_decoding_error));
            }
        }
    }

    /**
     * Scales the longer side to 200 pixels and keeps the aspect ratio; for example, 800x400 gives
     * prop 0.25 and a 200x100 image. A non-square image already within 200 keeps its size, but any
     * square image becomes 200x200, so 100x100 is scaled up.
     */
    private Bitmap getProfilePicBitmap(Bitmap bitmap){
        int desiredWidth = 200, desiredHeight = 200;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > height){
            if (width > desiredWidth) {
                float prop = (float) desiredWidth / width;
                width = desiredWidth;
                height = (int) (height * prop);
            }
        }
        else if (height > width){
            if (height > desiredHeight){
                float prop = (float)desiredHeight / height;
                height = desiredHeight;
                width = (int)(width * prop);
            }
        }
        else {
            width = desiredWidth;
            height = desiredHeight;
        }

        // Passing false turns off filtering during scaling.
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }
}

/*
 * Runs the app's main screen, which has four parts: a navigation drawer whose header shows the
 * local user's profile, a content area that drawer picks and event-bus messages switch between
 * fragments, a banner ad, and an interstitial ad offered on back press. onCreate builds the
 * drawer, asks for user info and opens either the default screen or the restored one. toolbarTitle
 * and selectedMenuId are kept across recreation by the Icepick companion. User info arrives
 * through a sticky GetUserInfoEvent or a NotifyMainActivityEvent. processUserInfo migrates or
 * creates it, persists changes and posts the drawer header update through a Handler.
 * selectedMenuId links onOptionMenuSelect, which ignores a repeat of the current id, and
 * setSelectedMenuChecked, which maps the id to a drawer item position.
 */
package ralvavio.shareonwifi.activity;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.analytics.Analytics;
import ralvavio.shareonwifi.bus.GetPermissionEvent;
import ralvavio.shareonwifi.bus.GetUserInfoEvent;
import ralvavio.shareonwifi.bus.NotifyMainActivityEvent;
import ralvavio.shareonwifi.bus.SwitchToDownloadScreen;
import ralvavio.shareonwifi.bus.SwitchToMyShareScreenEvent;
import ralvavio.shareonwifi.bus.SwitchToPeopleScreenEvent;
import ralvavio.shareonwifi.bus.SwitchToWithoutWifiScreenEvent;
import ralvavio.shareonwifi.fragments.DownloadsFragment;
import ralvavio.shareonwifi.fragments.HelpFragment;
import ralvavio.shareonwifi.fragments.MyShareFragment;
import ralvavio.shareonwifi.fragments.NewsDialogFragment;
import ralvavio.shareonwifi.fragments.PeopleFragment;
import ralvavio.shareonwifi.fragments.RatingDialogFragment;
import ralvavio.shareonwifi.fragments.SettingsFragment;
import ralvavio.shareonwifi.fragments.ShareFragment;
import ralvavio.shareonwifi.fragments.WifiHotspotFragment;
import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.network.models.MyShare;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.server.ServerHelper;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.Constants;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.freshdesk.mobihelp.Mobihelp;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import icepick.State;

import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, MyShareFragment.MyShareListener {

    private DrawerLayout drawer;
    private TextView drawerName, drawerDesc, drawerShare;
    private ImageView drawerProfilePic, drawerProfilePicBlank;
    /**
     * Current toolbar text, kept up to date by every screen switch and by setTotalSize so that
     * onResume can reapply it.
     */
    @State public String toolbarTitle;
    /**
     * Id of the drawer entry whose screen is showing; 0 means none yet. Feedback and laptop-app
     * ids are never stored here because they open no fragment.
     */
    @State public int selectedMenuId;
    /**
     * Created as the activity is constructed, so it is bound to that thread's looper;
     * setHeaderInfo posts view changes through it.
     */
    private Handler handler = new Handler();
    private AdView mAdView;
    /**
     * Loaded in onResume and shown by onBackPressed; closing it finishes the activity.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // finish() does not return from onCreate, so for a new user the rest of this setup still
        // runs on this instance before it is torn down.
        if(!SharedPrefUtil.isOldUser(this)){
            startActivity(new Intent(this, IntroActivity.class));
            finish();
        }

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.adUnitIdInterstitial));
        // Closing the ad completes the back press that showed it, so the activity ends here rather
        // than in onBackPressed.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                finish();
            }
        });

        // A null or empty title, as on a first launch, falls back to the app name.
        if (TextUtils.isEmpty(toolbarTitle))
            toolbarTitle = getString(R.string.app_name);
        setupDrawerAndToolbar();
        setUserInfo();

        // On a first launch the people screen opens. With a restored id, onOptionMenuSelect sees
        // the id equal to selectedMenuId and does nothing, so the screen the fragment manager
        // restored stays in place.
        if(selectedMenuId == 0)
            onOptionMenuSelect(R.id.nav_people);
        else
            onOptionMenuSelect(selectedMenuId);

        // Runs on every onCreate, so each launch counts toward the rating prompt.
        checkForRatingOrNews();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSupportActionBar().setTitle(toolbarTitle);
        if (mAdView != null)
            mAdView.resume();
        // A new interstitial is requested on every resume where none is ready, so one is usually
        // loaded before back is pressed.
        if(!mInterstitialAd.isLoaded())
            requestNewInterstitial();


        // Re-checks the drawer item that matches selectedMenuId each time the activity comes to
        // the front.
        setSelectedMenuChecked();
    }

    @Override
    protected void onPause() {
        if (mAdView != null)
            mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }

    /**
     * Must run before setUserInfo and onOptionMenuSelect. It assigns drawer and the header views
     * that setHeaderInfo and onNavigationItemSelected rely on.
     */
    private void setupDrawerAndToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarAsActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        // Matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The header views live inside the first header of the NavigationView, not in the activity
        // layout, so they are looked up there.
        View headerView = navigationView.getHeaderView(0);
        drawerName = (TextView) headerView.findViewById(R.id.drawer_name);
        drawerDesc = (TextView) headerView.findViewById(R.id.drawer_desc);
        drawerShare = (TextView) headerView.findViewById(R.id.drawer_share);
        drawerProfilePic = (ImageView) headerView.findViewById(R.id.drawer_profile_pic);
        drawerProfilePicBlank = (ImageView) headerView.findViewById(R.id.drawer_profile_pic_blank);
    }

    private void setUserInfo(){
        // The return value is ignored. The header is filled when processUserInfo receives a
        // GetUserInfoEvent or NotifyMainActivityEvent.
        SharedPrefUtil.getUserInfo(this);
    }

    /**
     * Sticky, so an event posted before this subscriber registered is still delivered when it
     * registers.
     */
    @Subscribe(sticky = true)
    public void onGetUserInfoEvent(GetUserInfoEvent event){
        processUserInfo(event.getUserInfo());
    }

    @Subscribe
    public void onNotifyMainActivityEvent(NotifyMainActivityEvent event){
        processUserInfo(event.getUserInfo());
    }

    /**
     * With no user info or an empty id, a default profile is built and saved: device model,
     * default description, Wi-Fi IP, and Wi-Fi MAC as id. Otherwise the stored info may be
     * migrated, its ROOT size is shown and its IP is refreshed.
     */
    private void processUserInfo(UserInfo userInfo){
        if(userInfo != null && !TextUtils.isEmpty(userInfo.getId())) {
            MyShare myShare = userInfo.getSharedFiles();
            if(myShare != null) {
                HashMap<String, MyFile> myFilesMap = myShare.getMyFiles();
                // Only maps with more than one entry are reset. For example, a map with 5 entries
                // becomes a single "ROOT" record with a null parent path.
                if (myFilesMap != null && myFilesMap.size() > 1 && AppUtil.isUserBeforeV3(userInfo)) {
                    // Users from before v3 get their shared files reset to only the root entry.
                    myFilesMap.clear();

                    // Records the reset moment in milliseconds since the epoch.
                    myShare.setLastRefreshedTime(new Date().getTime());
                    MyFile rootFile = new MyFile();
                    rootFile.setName("ROOT");
                    rootFile.setPath("ROOT");
                    rootFile.setParentPath(null);
                    // The "ROOT" key is the same one the size lookup below reads.
                    myFilesMap.put("ROOT", rootFile);

                    myShare.setMyFiles(myFilesMap);
                    userInfo.setSharedFiles(myShare);
                    SharedPrefUtil.setUserInfo(this, userInfo);
                }

            }
            // A share from before v3 with no record, no map or no "ROOT" entry starts empty.
            if (AppUtil.isUserBeforeV3(userInfo)) {
                // For a pre-v3 user this replaces whatever share is left, including the ROOT-only
                // map built just above, with a new MyShare.
                userInfo.setSharedFiles(new MyShare());
                SharedPrefUtil.setUserInfo(this, userInfo);
            }
            // The header's share size is the size stored on the "ROOT" entry, formatted by
            // DataHelper.
            String sizeStr = DataHelper.getFileSizeStr(userInfo.getSharedFiles().getMyFiles().get("ROOT").getSize());
            setHeaderInfo(userInfo.getName(), userInfo.getDescription(), sizeStr, userInfo.getProfilePic());

            // Info is saved only when the current Wi-Fi address differs, compared
            // case-insensitively, so an unchanged address causes no write.
            if (!ServerHelper.getWifiFullIP(this).equalsIgnoreCase(userInfo.getIpAddress())) {
                userInfo.setIpAddress(ServerHelper.getWifiFullIP(this));
                SharedPrefUtil.setUserInfo(this, userInfo);
            }
        }
        else{
            UserInfo newUserInfo = new UserInfo();
            newUserInfo.setName(Build.MODEL);
            newUserInfo.setDescription(getString(R.string.user_default_description));
            newUserInfo.setIpAddress(ServerHelper.getWifiFullIP(this));
            newUserInfo.setId(ServerHelper.getWifiMacAddress(this));
            // A new profile starts with a required share of 0L and shows a formatted size of 0 in
            // the header.
            newUserInfo.setRequiredShare(0L);
            setHeaderInfo(Build.MODEL, getString(R.string.user_default_description), DataHelper.getFileSizeStr(0L), null);
            SharedPrefUtil.setUserInfo(this, newUserInfo);
        }
    }

    /**
     * Updates go through handler.post, so the view changes run on the handler's thread whichever
     * thread the event callback ran on.
     */
    private void setHeaderInfo(final String name, final String desc, final String share, final String profilePicStr){
        handler.post(new Runnable() {
            @Override
            public void run() {
                drawerName.setText(name);
                drawerDesc.setText(desc);
                drawerShare.setText(share);
                // A null or empty picture string hides the image view and shows the blank
                // placeholder; otherwise AppUtil turns the string into the bitmap.
                if(profilePicStr != null && !TextUtils.isEmpty(profilePicStr)) {
                    drawerProfilePic.setVisibility(View.VISIBLE);
                    drawerProfilePicBlank.setVisibility(View.GONE);
                    drawerProfilePic.setImageBitmap(AppUtil.getBitmapFromString(profilePicStr));
                }
                else{
                    drawerProfilePic.setVisibility(View.GONE);
                    drawerProfilePicBlank.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back press order: an open drawer is closed first. Otherwise a loaded interstitial is
        // shown, and its onAdClosed finishes the activity. Otherwise the activity finishes at
        // once. The fragment back stack is never popped because super is not called.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if(mInterstitialAd.isLoaded()){
            mInterstitialAd.show();
        }
        else {
            finish();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The content switches before the drawer closes, and true marks the item as selected.
        onOptionMenuSelect(item.getItemId());

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void onOptionMenuSelect(int id) {
        // Picking the id already showing does nothing, so re-tapping the active entry adds no
        // transaction. Feedback and laptop-app are not stored, so they can be picked again and
        // again while the previous screen stays current.
        if(selectedMenuId != id) {
            if(id != R.id.nav_feedback && id != R.id.nav_laptop_app)
                selectedMenuId = id;
            switch (id) {
                case R.id.nav_without_wifi:
                    // The permission request is made and the screen opens at once, without waiting
                    // for the result.
                    AppUtil.requestNetworkWritePermission(MainActivity.this);
                    onWithoutWifiSelected();
                    break;
                case R.id.nav_people:
                    onPeopleSelected();
                    break;
                case R.id.nav_my_share:
                    if(!AppUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        // A sticky GetPermissionEvent carries the permission and request code to
                        // whichever subscriber handles it. The screen opens either way.
                        EventBus.getDefault().postSticky(new GetPermissionEvent(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.PERMISSIONS_STORAGE));
                    }
                    onMyShareSelected();
                    break;
                case R.id.nav_downloads:
                    onDownloadsSelected();
                    break;
                case R.id.nav_laptop_app:
                    onLaptopAppSelected();
                    break;
                case R.id.nav_settings:
                    onSettingsSelected();
                    break;
                case R.id.nav_how_to_use:
                    onHelpSelected();
                    break;
                case R.id.nav_share_this_app:
                    onShareThisAppSelected();
                    break;
                case R.id.nav_feedback:
                    onFeedbackSelected();
                    break;
            }
        }
    }

    /**
     * Each screen method follows the same steps: set and show the title, then replace content_main
     * with the fragment found by its tag or a new one, tagged so a later call finds it again.
     */
    private void onWithoutWifiSelected(){
        toolbarTitle = getString(R.string.drawer_without_wifi);
        getSupportActionBar().setTitle(toolbarTitle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        WifiHotspotFragment wifiHotspotFragment = (WifiHotspotFragment) fragmentManager.findFragmentByTag("WifiHotspotFragment");
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if(wifiHotspotFragment == null){
            wifiHotspotFragment = new WifiHotspotFragment();
        }
        ft.replace(R.id.content_main, wifiHotspotFragment, "WifiHotspotFragment");
        // Each switch adds a back-stack entry, but onBackPressed finishes the activity instead of
        // popping these entries.
        ft.addToBackStack(null);
        ft.commit();

    }

    private void onPeopleSelected(){
        toolbarTitle = getString(R.string.drawer_people);
        getSupportActionBar().setTitle(toolbarTitle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        PeopleFragment peopleFragment = (PeopleFragment) fragmentManager.findFragmentByTag("PeopleFragment");
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if(peopleFragment == null){
            peopleFragment = new PeopleFragment();
        }
        ft.replace(R.id.content_main, peopleFragment, "PeopleFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    private void onMyShareSelected(){
        toolbarTitle = getString(R.string.drawer_myshare);
        getSupportActionBar().setTitle(toolbarTitle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        MyShareFragment myShareFragment = (MyShareFragment) fragmentManager.findFragmentByTag("MyShareFragment");
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if(myShareFragment == null){
            myShareFragment = new MyShareFragment();
        }
        ft.replace(R.id.content_main, myShareFragment, "MyShareFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    private void onDownloadsSelected(){
        toolbarTitle = getString(R.string.drawer_downloads);
        getSupportActionBar().setTitle(toolbarTitle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        DownloadsFragment downloadsFragment = (DownloadsFragment) fragmentManager.findFragmentByTag("DownloadsFragment");
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if(downloadsFragment == null){
            downloadsFragment = new DownloadsFragment();
        }
        ft.replace(R.id.content_main, downloadsFragment, "DownloadsFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void onSettingsSelected(){
        toolbarTitle = getString(R.string.drawer_settings);
        getSupportActionBar().setTitle(toolbarTitle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        SettingsFragment settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag("SettingsFragment");
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if(settingsFragment == null){
            settingsFragment = new SettingsFragment();
        }
        ft.replace(R.id.content_main, settingsFragment, "SettingsFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void onHelpSelected(){
        toolbarTitle = getString(R.string.drawer_how_to_use);
        getSupportActionBar().setTitle(toolbarTitle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        HelpFragment helpFragment = (HelpFragment) fragmentManager.findFragmentByTag("HelpFragment");
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if(helpFragment == null){
            helpFragment = new HelpFragment();
        }
        ft.replace(R.id.content_main, helpFragment, "HelpFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void onShareThisAppSelected(){
        toolbarTitle = getString(R.string.drawer_share);
        getSupportActionBar().setTitle(toolbarTitle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        ShareFragment shareFragment = (ShareFragment) fragmentManager.findFragmentByTag("ShareFragment");
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if(shareFragment == null){
            shareFragment = new ShareFragment();
        }
        ft.replace(R.id.content_main, shareFragment, "ShareFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void onFeedbackSelected(){
        Analytics.log("CLICK_FEEDBACK_MENU");
        // Opens the support conversations screen after logging the menu click.
        Mobihelp.showConversations(this);
    }

    private void onLaptopAppSelected(){
        // Leaves the app for an external viewer; selectedMenuId and the checked drawer item stay
        // unchanged.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://laptop-app.example/download")));
    }


    /**
     * Called through MyShareListener with a byte count. It appends the formatted size in
     * parentheses to the My Share title and stores the result so onResume reapplies it.
     */
    @Override
    public void setTotalSize(long bytes) {
        toolbarTitle = getString(R.string.drawer_myshare) + " (" + DataHelper.getFileSizeStr(bytes) + ")";
        getSupportActionBar().setTitle(toolbarTitle);
    }

    @Subscribe
    public void onSwitchToPeopleScreenEvent(SwitchToPeopleScreenEvent event){
        // If the people screen is already showing, onOptionMenuSelect does nothing, but the drawer
        // item is still checked. Positions 0 to 3 used by these handlers must match the drawer
        // menu order.
        onOptionMenuSelect(R.id.nav_people);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(1).setChecked(true);
    }

    @Subscribe
    public void onSwitchToMyShareScreenEvent(SwitchToMyShareScreenEvent event){
        onOptionMenuSelect(R.id.nav_my_share);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(2).setChecked(true);
    }

    @Subscribe
    public void onSwitchToWithoutWifiScreenEvent(SwitchToWithoutWifiScreenEvent event){
        onOptionMenuSelect(R.id.nav_without_wifi);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(0).setChecked(true);
    }

    @Subscribe(sticky = true)
    public void onSwitchToDownloadScreenEvent(SwitchToDownloadScreen event){
        // The sticky event is removed first so that it is not delivered again the next time this
        // subscriber registers.
        EventBus.getDefault().removeStickyEvent(event);
        onOptionMenuSelect(R.id.nav_downloads);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(3).setChecked(true);
    }

    /**
     * Maps each stored id to its drawer item position from 0 to 6. These positions must match the
     * order in the menu resource. An id of 0 matches no case and leaves the checked state as it
     * was.
     */
    private void setSelectedMenuChecked(){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        switch (selectedMenuId){
            case R.id.nav_without_wifi:
                navigationView.getMenu().getItem(0).setChecked(true);
                break;
            case R.id.nav_people:
                navigationView.getMenu().getItem(1).setChecked(true);
                break;
            case R.id.nav_my_share:
                navigationView.getMenu().getItem(2).setChecked(true);
                break;
            case R.id.nav_downloads:
                navigationView.getMenu().getItem(3).setChecked(true);
                break;
            case R.id.nav_settings:
                navigationView.getMenu().getItem(4).setChecked(true);
                break;
            case R.id.nav_how_to_use:
                navigationView.getMenu().getItem(5).setChecked(true);
                break;
            case R.id.nav_share_this_app:
                navigationView.getMenu().getItem(6).setChecked(true);
                break;
        }
    }

    /**
     * Until rating is done, the stored open count is read on each launch. A count above 10 is
     * reset to 0 and the rating dialog is shown; a lower count is incremented and saved. Starting
     * from 0, launches that read 0 through 10 only increment, so the dialog appears on the twelfth
     * launch.
     */
    private void checkForRatingOrNews(){
        boolean checkNews = true;
        if(!SharedPrefUtil.isRatingDone(this)) {
            int count = SharedPrefUtil.getAppOpenCount(this);
            if(count > 10) {
                SharedPrefUtil.setAppOpenCount(this, 0);
                // When the rating dialog shows, the news dialog is skipped, so at most one of the
                // two appears per launch.
                checkNews = false;

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("RatingDialogFragment");
                // Any existing dialog with this tag is removed in the same transaction, so a
                // second copy is not stacked on top.
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                RatingDialogFragment.newInstance().show(ft, "RatingDialogFragment");
            }
            else
                SharedPrefUtil.setAppOpenCount(this, ++count);
        }
        // The news dialog is shown while SharedPrefUtil reports the fixed news key as not shown.
        // It uses the same remove-then-show steps as the rating dialog.
        if(checkNews && !SharedPrefUtil.isNewsShown(this, "news_laptop_123")){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("NewsDialogFragment");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            NewsDialogFragment.newInstance().show(ft, "NewsDialogFragment");
        }
    }
}

/*
 * Drives MainActivity under Robolectric the way a user would: launching it from the launcher
 * intent, tapping drawer items, answering dialogs and passing through the share picker and the
 * browse activity. It then checks the screens, the profile saved as JSON in shared preferences,
 * and what the app's own server serves. The helpers build on one another: launch and
 * launchAsOldUser start the app, tap and findItem click drawer items, saved and
 * waitForSavedProfile read the stored profile, joinBo and boRow bring in a peer server, and
 * shareFolder picks a folder. Profile loading, saving and peer scans finish later than the call
 * that starts them, so most checks poll with PeerSetup.waitFor instead of asserting at once.
 */
package ralvavio.shareonwifi.activity;

import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.SwitchToDownloadScreen;
import ralvavio.shareonwifi.bus.SwitchToMyShareScreenEvent;
import ralvavio.shareonwifi.bus.SwitchToPeopleScreenEvent;
import ralvavio.shareonwifi.bus.SwitchToWithoutWifiScreenEvent;
import ralvavio.shareonwifi.fragments.DownloadsFragment;
import ralvavio.shareonwifi.fragments.HelpFragment;
import ralvavio.shareonwifi.fragments.IntroFragment;
import ralvavio.shareonwifi.fragments.MyShareFragment;
import ralvavio.shareonwifi.fragments.PeopleFragment;
import ralvavio.shareonwifi.fragments.SettingsFragment;
import ralvavio.shareonwifi.fragments.ShareFragment;
import ralvavio.shareonwifi.fragments.WifiHotspotFragment;
import ralvavio.shareonwifi.fragments.WifiListDialogFragment;
import ralvavio.shareonwifi.network.NetworkClient;
import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.server.Server;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bluelinelabs.logansquare.LoganSquare;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On a phone screen tall enough for the whole drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainActivityTest {

    /**
     * Fresh from RuntimeEnvironment for every test; all preference reads and writes go through it.
     */
    private Application app;
    private File sdcard;
    /**
     * Set only by tests that start a peer server; tearDown stops it when present.
     */
    private NanoHTTPD peer;

    @Before
    public void setUp() throws Exception {
        // PeerSetup.clearStatics runs both before and after each test, so the state it resets
        // cannot carry from one test to the next.
        PeerSetup.clearStatics();
        app = RuntimeEnvironment.getApplication();
        sdcard = Environment.getExternalStorageDirectory();
        // Storage is granted by default; only the browsed-share test denies it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.stop();
        }
        PeerSetup.clearStatics();
    }

    /**
     * As a tap on the launcher icon starts the app.
     */
    private ActivityController<MainActivity> launch() {
        // Asserting the launcher intent's target makes the tests start the same activity an icon
        // tap would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * A user past the intro who has answered the news.
     */
    private ActivityController<MainActivity> launchAsOldUser() {
        // Marking the user as old skips the intro, and marking this news key as shown keeps the
        // news dialog off the launch.
        SharedPrefUtil.setIsOldUser(app, true);
        SharedPrefUtil.setNewsShown(app, "news_laptop_123", true);
        return launch();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Polls until all three drawer header texts match, because the profile reaches the header only
     * after the activity has started.
     */
    private static void assertHeader(final MainActivity main, final String name, final String desc, final String share) throws Exception {
        PeerSetup.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.equals(text(main, R.id.drawer_name)) && desc.equals(text(main, R.id.drawer_desc))
                        && share.equals(text(main, R.id.drawer_share));
            }
        });
    }

    /**
     * The until check runs only once a profile string exists (the && short-circuits), so it may
     * call saved() without meeting a null.
     */
    private UserInfo waitForSavedProfile(final Callable<Boolean> until) throws Exception {
        PeerSetup.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return SharedPrefUtil.getUserInfoStr(app) != null && until.call();
            }
        });
        return saved();
    }

    private UserInfo saved() throws Exception {
        // Parses the stored JSON with LoganSquare on every call, so each poll sees the latest
        // write.
        return LoganSquare.parse(SharedPrefUtil.getUserInfoStr(app), UserInfo.class);
    }

    private static Fragment screen(MainActivity main) {
        // The current screen is whichever fragment sits in the content_main container.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private static NavigationView nav(MainActivity main) {
        return (NavigationView) main.findViewById(R.id.nav_view);
    }

    private static void idle() {
        // idleFor runs everything due within the next second, including delayed tasks that a plain
        // idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /**
     * Opens the drawer and taps the item, as the user does.
     */
    private static void tap(MainActivity main, int itemId) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Idles after opening, so work queued by the drawer runs before its item views are
        // searched.
        idle();
        findItem(nav(main), itemId).performClick();
        idle();
    }

    /**
     * Depth-first search of the view tree for the menu item view with this id; it returns the
     * first match, or null. The loop condition's instanceof check ends the search at leaf views at
     * once.
     */
    private static View findItem(View view, int itemId) {
        if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData().getItemId() == itemId) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findItem(((ViewGroup) view).getChildAt(i), itemId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static DialogFragment dialog(MainActivity main, String tag) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Clicks one button of the AlertDialog held by the DialogFragment with this tag, then idles so
     * the click's effects run.
     */
    private static void answer(MainActivity main, String tag, int button) {
        ((AlertDialog) dialog(main, tag).getDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * The phone on Wi-Fi, its own server stopped, and one peer, Bo, asking for this share.
     */
    private void joinBo(long requiredShare) throws Exception {
        app.onTerminate();
        // The peer serves a profile that asks for requiredShare bytes and shares one small file.
        peer = PeerSetup.peer("127.0.0.2", PeerSetup.profile(app, "Bo", requiredShare, PeerSetup.newFile(app.getFilesDir(), "bo/song.txt", "la")));
        PeerSetup.joinWifi(app);
    }

    /**
     * Bo's row on People, once the scan has ended.
     */
    private static View boRow(MainActivity main) throws Exception {
        // Waits until the scan is over and the list has exactly one row, then idles so that row is
        // bound before it is read at position 0.
        final PeopleFragment people = (PeopleFragment) screen(main);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.people_list);
        PeerSetup.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !people.onGoingCall && list.getAdapter().getItemCount() == 1;
            }
        });
        idle();
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * My Share's button, the folder ticked on the picker's Files tab, OK; returns once the share
     * update has saved the folder's size.
     */
    private void shareFolder(ActivityController<MainActivity> controller, String folder, final long size) throws Exception {
        MainActivity main = controller.get();
        // The picker is reached from My Share's button, which starts it as the next activity.
        tap(main, R.id.nav_my_share);
        main.findViewById(R.id.my_share_fab).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Main is paused and stopped while the picker runs, as when another activity covers it.
        controller.pause().stop();
        SharePickerActivity picker = Robolectric.buildActivity(SharePickerActivity.class, intent).setup().get();
        ((ViewPager) picker.findViewById(R.id.pager)).setCurrentItem(4);
        // Polls until the picker's file list has rows to search.
        final RecyclerView files = (RecyclerView) picker.findViewById(R.id.file_list);
        PeerSetup.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return files.getChildCount() > 0;
            }
        });
        // Only laid-out rows (getChildCount) are searched; each row whose name equals the folder
        // gets its tick clicked.
        for (int i = 0; i < files.getChildCount(); i++) {
            if (folder.equals(((TextView) files.getChildAt(i).findViewById(R.id.file_name)).getText().toString())) {
                files.getChildAt(i).findViewById(R.id.file_tick_layout).performClick();
            }
        }
        picker.findViewById(R.id.ok_btn).performClick();
        // Main comes back through restart and resume, as on return from the picker.
        controller.restart().resume();
        // For example, Docs holding only report.txt with "quarterly numbers" (9 + 1 + 7
        // characters) waits until the saved ROOT size is 17.
        waitForSavedProfile(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return saved().getSharedFiles().getMyFiles().get("ROOT").getSize() == size;
            }
        });
    }

    /**
     * First launch: MainActivity finishes at once and starts the intro; the intro's Done must then
     * mark the user old and start MainActivity.
     */
    @Test
    public void firstRunShowsTheIntroUntilDoneOnItsLastPage() throws Exception {
        MainActivity main = launch().get();
        assertTrue(main.isFinishing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        ((ViewPager) intro.findViewById(R.id.intro_pager)).setCurrentItem(3);
        idle();
        for (Fragment page : intro.getSupportFragmentManager().getFragments()) {
            if (((IntroFragment) page).page == 4) {
                page.getView().findViewById(R.id.intro_done_btn).performClick();
            }
        }
        assertTrue(intro.isFinishing());
        assertTrue(SharedPrefUtil.isOldUser(app));
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        // A second launch neither finishes nor starts any activity.
        main = launch().get();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void startUpOpensPeopleWithTheDefaultProfileThenTheSavedOne() throws Exception {
        // People opens first: its title, its fragment, and menu item 1 checked.
        ActivityController<MainActivity> controller = launchAsOldUser();
        MainActivity main = controller.get();
        assertEquals(main.getString(R.string.drawer_people), main.getSupportActionBar().getTitle());
        assertTrue(screen(main) instanceof PeopleFragment);
        assertTrue(nav(main).getMenu().getItem(1).isChecked());
        String description = main.getString(R.string.user_default_description);
        // Before anything is saved, the header shows the device model, the default description and
        // a zero size, formatted the way the app formats sizes.
        assertHeader(main, Build.MODEL, description, DataHelper.getFileSizeStr(0L));
        UserInfo saved = waitForSavedProfile(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        assertEquals(Build.MODEL, saved.getName());
        assertEquals(description, saved.getDescription());
        assertEquals(0L, saved.getRequiredShare());
        // The first activity is destroyed before the stored profile is rewritten.
        controller.pause().stop().destroy();

        // Statics are cleared around the write and again before relaunch, so the new header can
        // only come from the stored profile.
        PeerSetup.clearStatics();
        saved.setName("Asha");
        saved.setDescription("Holiday photos");
        saved.getSharedFiles().getMyFiles().get("ROOT").setSize(1234567L);
        SharedPrefUtil.setUserInfo(app, saved, true);
        waitForSavedProfile(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "Asha".equals(saved().getName());
            }
        });
        PeerSetup.clearStatics();
        assertHeader(launch().get(), "Asha", "Holiday photos", DataHelper.getFileSizeStr(1234567L));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndOutsideLinksKeepTheCheckedOne() throws Exception {
        MainActivity main = launchAsOldUser().get();
        // The three arrays run in menu order, so tapping items[i] must check menu item i and show
        // screens[i].
        int[] items = {R.id.nav_without_wifi, R.id.nav_people, R.id.nav_my_share, R.id.nav_downloads,
                R.id.nav_settings, R.id.nav_how_to_use, R.id.nav_share_this_app};
        int[] titles = {R.string.drawer_without_wifi, R.string.drawer_people, R.string.drawer_myshare,
                R.string.drawer_downloads, R.string.drawer_settings, R.string.drawer_how_to_use, R.string.drawer_share};
        Class<?>[] screens = {WifiHotspotFragment.class, PeopleFragment.class, MyShareFragment.class,
                DownloadsFragment.class, SettingsFragment.class, HelpFragment.class, ShareFragment.class};
        for (int i = 0; i < items.length; i++) {
            tap(main, items[i]);
            // startsWith, since the title may carry more than the drawer label.
            assertTrue(main.getSupportActionBar().getTitle().toString().startsWith(main.getString(titles[i])));
            assertEquals(screens[i], screen(main).getClass());
            assertTrue(nav(main).getMenu().getItem(i).isChecked());
        }

        shadowOf(main).clearNextStartedActivities();
        // The outside links start a browser view of the download page or show a toast; neither
        // moves the check off item 6 or changes the screen.
        tap(main, R.id.nav_laptop_app);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://laptop-app.example/download", browser.getDataString());
        tap(main, R.id.nav_feedback);
        assertEquals("Support conversations are not available in this build.", ShadowToast.getTextOfLatestToast());
        assertTrue(nav(main).getMenu().getItem(6).isChecked());
        assertEquals(main.getString(R.string.drawer_share), main.getSupportActionBar().getTitle());
        assertTrue(screen(main) instanceof ShareFragment);
    }

    /**
     * Rating and news rule traced here: at an open count of 10 the news shows without the rating;
     * the next launch passes 10, resets the count to 0 and shows the rating without the news;
     * after a positive rating, a count of 11 shows only the news, and answering it keeps it away.
     */
    @Test
    public void ratingAfterTenOpensUntilRatedAndNewsUntilAnswered() throws Exception {
        SharedPrefUtil.setIsOldUser(app, true);
        SharedPrefUtil.setAppOpenCount(app, 10);
        ActivityController<MainActivity> controller = launch();
        assertNull(dialog(controller.get(), "RatingDialogFragment"));
        assertNotNull(dialog(controller.get(), "NewsDialogFragment"));
        controller.pause().stop().destroy();

        // the count passed 10: the rating dialog, and no news on the same launch
        controller = launch();
        assertEquals(0, SharedPrefUtil.getAppOpenCount(app));
        assertNull(dialog(controller.get(), "NewsDialogFragment"));
        // A positive rating answer marks the rating done and opens the store page for this
        // package.
        answer(controller.get(), "RatingDialogFragment", DialogInterface.BUTTON_POSITIVE);
        assertTrue(SharedPrefUtil.isRatingDone(app));
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
        controller.pause().stop().destroy();

        SharedPrefUtil.setAppOpenCount(app, 11);
        controller = launch();
        assertNull(dialog(controller.get(), "RatingDialogFragment"));
        answer(controller.get(), "NewsDialogFragment", DialogInterface.BUTTON_POSITIVE);
        assertTrue(SharedPrefUtil.isNewsShown(app, "news_laptop_123"));
        controller.pause().stop().destroy();

        assertNull(dialog(launch().get(), "NewsDialogFragment"));
    }

    /**
     * Back with the drawer open only closes it; a second Back finishes the activity on Settings
     * without returning to People first.
     */
    @Test
    public void backClosesAnOpenDrawerThenFinishesWithoutGoingBackAScreen() throws Exception {
        MainActivity main = launchAsOldUser().get();
        tap(main, R.id.nav_settings);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // nothing is drawn here, so the drawer slides shut only as its scroll is computed
        for (int i = 0; i < 50 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(screen(main) instanceof SettingsFragment);
    }

    /**
     * Settings and a shared folder saved on the device must be served by the app's own server, and
     * a later Settings save must keep the share's saved size.
     */
    @Test
    public void settingsAndMySharedFileAreServedToAPeerAndALaterSettingsSaveKeepsTheShare() throws Exception {
        PeerSetup.waitForOwnServer(app);
        PeerSetup.setWifiAddress(app, 3);
        File report = PeerSetup.newFile(sdcard, "Docs/report.txt", "quarterly numbers");
        ActivityController<MainActivity> controller = launchAsOldUser();
        final MainActivity main = controller.get();
        assertHeader(main, Build.MODEL, main.getString(R.string.user_default_description), DataHelper.getFileSizeStr(0L));

        tap(main, R.id.nav_settings);
        final EditText name = (EditText) main.findViewById(R.id.settings_name);
        PeerSetup.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Build.MODEL.equals(name.getText().toString());
            }
        });
        // Renaming and saving must reach the drawer header.
        name.setText("Asha's phone");
        shadowOf(main).clickMenuItem(R.id.menu_save);
        assertHeader(main, "Asha's phone", main.getString(R.string.user_default_description), DataHelper.getFileSizeStr(0L));

        shareFolder(controller, "Docs", 17L);
        // Settings again, as MainActivity keeps it: a new minimum
        tap(main, R.id.nav_settings);
        ((Spinner) main.findViewById(R.id.settings_spinner_min_share)).setSelection(2);
        shadowOf(main).clickMenuItem(R.id.menu_save);
        // Spinner position 2 is stored as a required share of 100000000 bytes; the wait ensures
        // the save has finished before the server is asked.
        waitForSavedProfile(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return saved().getRequiredShare() == 100000000L;
            }
        });

        // Reads the profile over HTTP from the app's own server with the app's API key; the saved
        // name and the 17-byte share both survive the second Settings save.
        UserInfo served = NetworkClient.get().getUsers(AppUtil.getApiKey(), PeerSetup.baseUrl(app) + Server.API_USER_INFO).execute().body();
        assertEquals("Asha's phone", served.getName());
        assertEquals(17L, served.getSharedFiles().getMyFiles().get("ROOT").getSize());
        // The shared file is fetched by its path through the file endpoint, sending the API key
        // and the path as headers.
        assertEquals("quarterly numbers", PeerSetup.get(app, Server.API_GET_FILE, "Api-Key", AppUtil.getApiKey(),
                "File-Path", report.getPath()).body().string());
    }

    /**
     * The peer asks for 10 bytes; with nothing shared, tapping the peer starts nothing.
     */
    @Test
    public void peopleWeighsAPeersMinimumAgainstTheShareMyShareSaved() throws Exception {
        joinBo(10L);
        PeerSetup.newFile(sdcard, "Docs/report.txt", "quarterly numbers");
        ActivityController<MainActivity> controller = launchAsOldUser();
        MainActivity main = controller.get();
        boRow(main).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // After 17 bytes are shared (17 ≥ 10), the same tap opens the peer's share and passes the
        // own share size along.
        shareFolder(controller, "Docs", 17L);
        tap(main, R.id.nav_people);
        boRow(main).performClick();

        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowseUserShareActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(17L, browse.getLongExtra("OWN_SHARE_SIZE", 0));
    }

    /**
     * With no peers found there is no search item; once a peer asking for 0 bytes appears and is
     * found by a refresh, search is offered.
     */
    @Test
    public void searchIsOfferedOnceAPeerWhoseMinimumWeMeetIsFound() throws Exception {
        app.onTerminate();
        PeerSetup.joinWifi(app);
        final MainActivity main = launchAsOldUser().get();
        PeerSetup.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((PeopleFragment) screen(main)).onGoingCall;
            }
        });
        idle();
        // A null view here means the search item is not on the toolbar.
        assertNull(main.findViewById(R.id.menu_search));

        peer = PeerSetup.peer("127.0.0.2", PeerSetup.profile(app, "Bo", 0L, PeerSetup.newFile(app.getFilesDir(), "bo/song.txt", "la")));
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        boRow(main);
        assertNotNull(main.findViewById(R.id.menu_search));
    }

    /**
     * A storage request denied inside the browsed share must not be taken as the answer to a later
     * request on another screen.
     */
    @Test
    public void aStorageRequestOnABrowsedShareLeavesNoAnswerForTheWifiList() throws Exception {
        joinBo(0L);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = launchAsOldUser();
        MainActivity main = controller.get();
        boRow(main).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller.pause().stop();
        ActivityController<BrowseUserShareActivity> browse = Robolectric.buildActivity(BrowseUserShareActivity.class, intent).setup();
        browse.get().findViewById(R.id.ok_btn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(browse.get()).getLastRequestedPermission();
        // The result arrives while the browse activity is paused, and it carries two denials.
        browse.pause();
        browse.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        browse.resume();
        browse.get().findViewById(R.id.cancel_btn).performClick();
        browse.pause().stop().destroy();
        controller.restart().resume();

        // On the without-Wi-Fi screen, Join must ask for coarse location and still show the Wi-Fi
        // list dialog.
        tap(main, R.id.nav_without_wifi);
        main.findViewById(R.id.btnJoin).performClick();
        idle();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(WifiListDialogFragment.TAG));
    }

    /**
     * A stored profile with an extra loose file and an old address must be cut to its ROOT entry,
     * and saved with the current address.
     */
    @Test
    public void ownProfileFromBeforeV3IsCutToItsRootAndANewWifiAddressIsSaved() throws Exception {
        PeerSetup.setWifiAddress(app, 4);
        UserInfo old = PeerSetup.saveProfile(app, "Old", 0L);
        MyFile loose = new MyFile();
        loose.setName("song.mp3");
        loose.setPath("/sdcard/song.mp3");
        old.getSharedFiles().getMyFiles().put(loose.getPath(), loose);
        old.setIpAddress("127.0.0.9");
        PeerSetup.clearStatics();
        SharedPrefUtil.setUserInfo(app, old, true);
        // The old profile is confirmed as stored before relaunch, so any later change must come
        // from the launch.
        waitForSavedProfile(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "127.0.0.9".equals(saved().getIpAddress());
            }
        });
        PeerSetup.clearStatics();

        launchAsOldUser();
        UserInfo saved = waitForSavedProfile(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "127.0.0.4".equals(saved().getIpAddress()) && saved().getSharedFiles().getMyFiles().size() == 1;
            }
        });
        assertNotNull(saved.getSharedFiles().getMyFiles().get("ROOT"));
    }

    /**
     * A stored profile whose only entry is a loose file, with no ROOT, must show its name and
     * description with a zero size and gain a ROOT entry.
     */
    @Test
    public void ownProfileFromBeforeV3WithoutARootStartsAnEmptyShare() throws Exception {
        UserInfo old = PeerSetup.saveProfile(app, "Old", 0L);
        MyFile loose = new MyFile();
        loose.setPath("/sdcard/song.mp3");
        old.getSharedFiles().getMyFiles().clear();
        old.getSharedFiles().getMyFiles().put(loose.getPath(), loose);
        PeerSetup.clearStatics();
        SharedPrefUtil.setUserInfo(app, old, true);
        waitForSavedProfile(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return saved().getSharedFiles().getMyFiles().containsKey("/sdcard/song.mp3");
            }
        });
        PeerSetup.clearStatics();

        assertHeader(launchAsOldUser().get(), "Old", "test", DataHelper.getFileSizeStr(0L));
        waitForSavedProfile(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return saved().getSharedFiles().getMyFiles().containsKey("ROOT");
            }
        });
    }

    @Test
    public void chosenScreenSurvivesRecreationAndOtherScreensCanSwitchIt() throws Exception {
        ActivityController<MainActivity> controller = launchAsOldUser();
        // Tapping the current item again must keep the very same fragment instance, checked by
        // identity.
        tap(controller.get(), R.id.nav_downloads);
        Fragment downloads = screen(controller.get());
        tap(controller.get(), R.id.nav_downloads);
        assertTrue(downloads == screen(controller.get()));

        // After recreation, Downloads stays as the screen, the title and the checked menu item 3.
        controller.recreate();
        MainActivity main = controller.get();
        assertEquals(main.getString(R.string.drawer_downloads), main.getSupportActionBar().getTitle());
        assertTrue(screen(main) instanceof DownloadsFragment);
        assertTrue(nav(main).getMenu().getItem(3).isChecked());

        // Each switch event must open its screen and check menu items 0, 1 and 2 in turn.
        Object[] events = {new SwitchToWithoutWifiScreenEvent(), new SwitchToPeopleScreenEvent(),
                new SwitchToMyShareScreenEvent()};
        Class<?>[] screens = {WifiHotspotFragment.class, PeopleFragment.class, MyShareFragment.class};
        for (int i = 0; i < events.length; i++) {
            EventBus.getDefault().post(events[i]);
            idle();
            assertEquals(screens[i], screen(main).getClass());
            assertTrue(nav(main).getMenu().getItem(i).isChecked());
        }
        // sticky: sent while People had the user on another screen
        controller.pause();
        // A sticky switch posted while paused is applied on resume and then removed from the bus.
        EventBus.getDefault().postSticky(new SwitchToDownloadScreen());
        controller.resume();
        idle();
        assertTrue(screen(main) instanceof DownloadsFragment);
        assertTrue(nav(main).getMenu().getItem(3).isChecked());
        assertNull(EventBus.getDefault().getStickyEvent(SwitchToDownloadScreen.class));
    }
}

/*
 * Drives PeopleFragment, BrowseUserShareActivity and SearchFilesDialogFragment through
 * FragmentHostActivity against real HTTP peers that PeerSetup starts on loopback addresses. setUp
 * builds three profiles from files in a temporary folder. Bob shares a rock folder of 2000 bytes
 * and asks for no minimum. Alice shares 1000 bytes and asks for 50000000. Our own share is 3000
 * bytes. A test joins Wi-Fi, starts its peers and then calls openPeople, which stores our profile
 * and waits until the fragment's scan ends. UI work posted to the main looper is run by settle(),
 * and downloads are checked through the download table and the shadowed system DownloadManager in
 * downloadedPaths.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.activity.BrowseUserShareActivity;
import ralvavio.shareonwifi.activity.FragmentHostActivity;
import ralvavio.shareonwifi.bus.SwitchToDownloadScreen;
import ralvavio.shareonwifi.bus.SwitchToWithoutWifiScreenEvent;
import ralvavio.shareonwifi.database.DBUtil;
import ralvavio.shareonwifi.database.models.DownloadRealm;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import fi.iki.elonen.NanoHTTPD;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * People, browsing a person's share and search, hosted in a plain BaseActivity until MainActivity
 * is in. The phone is 127.0.0.1 on a Wi-Fi set through Robolectric; its own server is stopped, and
 * each peer is a stand-in serving a profile made by the app's classes on its own loopback address
 * and the app's port.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleFragmentTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private FragmentHostActivity host;
    private PeopleFragment people;
    private UserInfo me, bob, alice;
    private File rock;
    /**
     * Every peer started by a test, kept so tearDown can stop them and free their addresses for
     * the next test.
     */
    private final List<NanoHTTPD> peers = new ArrayList<>();
    /**
     * Set by the subscriber below when the fragment posts SwitchToWithoutWifiScreenEvent.
     */
    private boolean switchedToWithoutWifi;

    @Before
    public void setUp() throws Exception {
        PeerSetup.clearStatics();
        app = RuntimeEnvironment.getApplication();
        // stops the phone's own server: the peers take the port on their own addresses
        app.onTerminate();
        // Granted up front; the OK test denies it for one step and grants it again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rock = temp.newFolder("rock");
        PeerSetup.newFile(rock, "zeta-song.txt", 1000);
        PeerSetup.newFile(rock, "alpha-song.txt", 500);
        PeerSetup.newFile(rock, "player.apk", 500);
        bob = PeerSetup.profile(app, "bob", 0, rock);
        // Alice's minimum of 50000000 bytes is far above our 3000, which decides the colour, the
        // tap and the search tests.
        alice = PeerSetup.profile(app, "Alice", 50000000L, PeerSetup.newFile(temp.getRoot(), "pics/song-list.txt", 1000));
        me = PeerSetup.profile(app, "me", 0, PeerSetup.newFile(temp.getRoot(), "mine/a.txt", 3000));
        // Registers onSwitchToWithoutWifiScreenEvent; tearDown unregisters, so a finished test
        // instance stops receiving events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // The host closes before the peers stop, so no scan from a closing screen meets a stopped
        // peer.
        FragmentHostActivity.close();
        for (NanoHTTPD peer : peers) {
            peer.stop();
        }
        EventBus.getDefault().unregister(this);
        PeerSetup.clearStatics();
    }

    @Subscribe
    public void onSwitchToWithoutWifiScreenEvent(SwitchToWithoutWifiScreenEvent event) {
        switchedToWithoutWifi = true;
    }

    /**
     * People asks for the own profile as the app stored it, and scans once it has it.
     */
    private void openPeople() throws Exception {
        hostPeople();
        waitForScan();
    }

    private void hostPeople() throws Exception {
        // The store is read back through polling, so the fragment is only created once
        // getUserInfoNow sees the profile.
        SharedPrefUtil.setUserInfo(app, me, true);
        PeerSetup.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SharedPrefUtil.getUserInfoNow(app) != null;
            }
        });
        people = new PeopleFragment();
        host = FragmentHostActivity.host(people);
    }

    private void waitForScan() throws Exception {
        PeerSetup.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // onGoingCall stays true while any peer is still being asked, so this waits for
                // the whole scan.
                return !people.onGoingCall;
            }
        });
        settle();
    }

    private static void settle() {
        // Runs up to 600 ms of virtual time on the main looper, so posted and delayed UI updates
        // take effect before asserting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private View find(int id) {
        return host.findViewById(id);
    }

    private static View row(View list, int position) {
        // Returns the bound row for an adapter position; a position not laid out yet makes
        // findViewHolderForAdapterPosition return null and this throw.
        return ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private boolean searchShown() {
        // A throwaway PopupMenu only supplies a Menu for the fragment to inflate its options into;
        // it is never shown.
        PopupMenu popup = new PopupMenu(host, find(R.id.people_list));
        people.onCreateOptionsMenu(popup.getMenu(), host.getMenuInflater());
        return popup.getMenu().findItem(R.id.menu_search).isVisible();
    }

    /**
     * File-Path of each download the app queued, checking that each system request goes to the
     * peer with the key.
     */
    private Set<String> downloadedPaths(final int count, String peerIp) throws Exception {
        PeerSetup.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the expected count, so a missing or extra download fails by timing out
                // here.
                return DBUtil.getAllDownloads().size() == count;
            }
        });
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Set<String> paths = new HashSet<>();
        for (DownloadRealm download : DBUtil.getAllDownloads()) {
            DownloadManager.Request request = shadowOf(downloads).getRequest(download.getId());
            // Each request must go to the get/file endpoint on port 9768 of the given peer.
            assertEquals("http://" + peerIp + ":9768/get/file/", shadowOf(request).getUri().toString());
            for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
                if (header.first.equals("File-Path")) {
                    paths.add(header.second);
                } else {
                    // Any header other than File-Path must carry the API key.
                    assertEquals(AppUtil.getApiKey(), header.second);
                }
            }
        }
        // A set, so the check ignores the order in which the downloads were queued.
        return paths;
    }

    @Test
    public void scanListsEachPeerSortedByShareOrByName() throws Exception {
        PeerSetup.joinWifi(app);
        peers.add(PeerSetup.peer("127.0.0.2", alice));
        peers.add(PeerSetup.peer("127.0.0.3", bob));
        openPeople();

        View list = find(R.id.people_list);
        // Only the two answering peers are listed; our own address does not appear.
        assertEquals(2, ((RecyclerView) list).getAdapter().getItemCount());
        View bobRow = row(list, 0);
        assertEquals("bob", text(bobRow, R.id.user_name));
        assertEquals("bob's files", text(bobRow, R.id.user_description));
        // Bob's 1000 + 500 + 500 bytes show as 2 KB and rank him above Alice's 1000 bytes in the
        // default order.
        assertEquals("2 KB", text(bobRow, R.id.user_share));
        assertEquals("0 B", text(bobRow, R.id.user_min_share));
        View aliceRow = row(list, 1);
        assertEquals("Alice's files", text(aliceRow, R.id.user_description));
        assertEquals("1 KB", text(aliceRow, R.id.user_share));
        assertEquals("50 MB", text(aliceRow, R.id.user_min_share));
        // her minimum is above our 3 KB
        assertEquals(ContextCompat.getColor(app, R.color.pocket_red),
                ((TextView) aliceRow.findViewById(R.id.user_min_share)).getCurrentTextColor());

        ((Spinner) find(R.id.people_spinner_sort)).setSelection(1);
        // Selection 1 sorts by name, which puts Alice before bob.
        settle();
        assertEquals("Alice", text(row(list, 0), R.id.user_name));
    }

    @Test
    public void aScanCutShortByATurnOfThePhoneLeavesNoSpinnerRunning() throws Exception {
        PeerSetup.joinWifi(app);
        peers.add(PeerSetup.peer("127.0.0.2", bob));
        // takes the connection and never answers, so the scan goes on
        ServerSocket silent = new ServerSocket(9768, 50, InetAddress.getByName("127.0.0.3"));
        try {
            hostPeople();
            PeerSetup.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Bob has answered while the silent address still holds the scan open, so a
                    // scan is in progress when the phone turns.
                    return people.getUsersMap().size() == 1;
                }
            });
            assertTrue(people.onGoingCall);

            host = FragmentHostActivity.turn();
            // The turn replaces the fragment, so the new instance is looked up by its container.
            people = (PeopleFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content);
            waitForScan();
            // The new fragment's scan must finish and hide the progress bar instead of inheriting
            // the unfinished one.
            assertEquals(View.INVISIBLE, find(R.id.progressBar).getVisibility());
            assertEquals("bob", text(row(find(R.id.people_list), 0), R.id.user_name));
        } finally {
            // Closed in finally so the port is freed even if an assertion fails.
            silent.close();
        }
    }

    @Test
    public void withoutWifiTheMessageLeadsToTheWithoutWifiScreen() throws Exception {
        // No joinWifi here, so the fragment finds no Wi-Fi and shows the message instead of
        // scanning.
        openPeople();

        TextView message = (TextView) find(R.id.people_message_user);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.not_wifi), message.getText().toString());
        Spanned spanned = (Spanned) message.getText();
        ClickableSpan link = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
        // Only the WITHOUT WIFI part of the message is a link.
        assertEquals("WITHOUT WIFI", spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString());
        link.onClick(message);
        assertTrue(switchedToWithoutWifi);
    }

    @Test
    public void joiningWifiScansAgain() throws Exception {
        // The peer is up before Wi-Fi, but the first scan is skipped because there is no Wi-Fi
        // yet.
        peers.add(PeerSetup.peer("127.0.0.3", bob));
        openPeople();
        PeerSetup.joinWifi(app);

        // A CONNECTED Wi-Fi network state broadcast is what makes the fragment scan again.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        // Lets the broadcast reach the fragment before waiting for the new scan.
        settle();
        waitForScan();

        assertEquals(View.GONE, find(R.id.people_message_user).getVisibility());
        assertEquals("bob", text(row(find(R.id.people_list), 0), R.id.user_name));
    }

    @Test
    public void tappedPeerOpensItsShareAndOkQueuesTheSelectionThenPeopleSwitchesToDownloads() throws Exception {
        PeerSetup.joinWifi(app);
        peers.add(PeerSetup.peer("127.0.0.2", bob));
        openPeople();
        row(find(R.id.people_list), 0).performClick();

        Intent intent = shadowOf(host).peekNextStartedActivityForResult().intent;
        assertEquals(BrowseUserShareActivity.class.getName(), intent.getComponent().getClassName());
        // OWN_SHARE_SIZE carries our 3000-byte share to the browse screen.
        assertEquals(3000, intent.getLongExtra("OWN_SHARE_SIZE", 0));
        // The browse activity is built by hand from the captured intent, since Robolectric does
        // not start activities on its own.
        BrowseUserShareActivity browse = Robolectric.buildActivity(BrowseUserShareActivity.class, intent).setup().get();
        settle();
        assertEquals("bob", browse.getTitle().toString());
        // by type: the Applications tab opens first
        GridView apps = (GridView) browse.findViewById(R.id.app_gridview);
        assertEquals(1, apps.getCount());
        assertEquals("player.apk", text(apps.getChildAt(0), R.id.tv_app_name));
        // Tapping an app tile selects player.apk for download.
        apps.getChildAt(0).performClick();
        // as a folder tree; the breadcrumb names the folder opened
        ((ViewPager) browse.findViewById(R.id.pager)).setCurrentItem(4);
        settle();
        View tree = browse.findViewById(R.id.shared_list);
        assertEquals("rock", text(row(tree, 0), R.id.file_name));
        row(tree, 0).performClick();
        settle();
        assertEquals(".../rock", text(browse.findViewById(R.id.shared_list_back_btn), R.id.file_name));
        assertEquals("alpha-song.txt", text(row(tree, 0), R.id.file_name));
        row(tree, 0).findViewById(R.id.file_tick_layout).performClick();
        TextView ok = (TextView) browse.findViewById(R.id.ok_btn);
        // Two selected: player.apk from the grid and alpha-song.txt ticked in the tree.
        assertEquals("OK (2)", ok.getText().toString());
        // without storage access OK only asks for it
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ok.performClick();
        assertFalse(browse.isFinishing());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(browse).getLastRequestedPermission().requestedPermissions[1]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ok.performClick();
        Set<String> expected = new HashSet<>();
        expected.add(new File(rock, "player.apk").getPath());
        expected.add(new File(rock, "alpha-song.txt").getPath());
        assertEquals(expected, downloadedPaths(2, "127.0.0.2"));
        assertEquals(Activity.RESULT_OK, shadowOf(browse).getResultCode());
        assertTrue(browse.isFinishing());

        // Feeding RESULT_OK back to the host is what makes People post the sticky
        // SwitchToDownloadScreen.
        shadowOf(host).receiveResult(intent, Activity.RESULT_OK, null);
        assertNotNull(EventBus.getDefault().getStickyEvent(SwitchToDownloadScreen.class));
    }

    @Test
    public void aFolderOpenedInAPeersShareStaysOpenWithItsWayBackAfterATurnOfThePhone() throws Exception {
        PeerSetup.joinWifi(app);
        peers.add(PeerSetup.peer("127.0.0.2", bob));
        openPeople();
        row(find(R.id.people_list), 0).performClick();
        ActivityController<BrowseUserShareActivity> browse = Robolectric.buildActivity(BrowseUserShareActivity.class,
                shadowOf(host).peekNextStartedActivityForResult().intent).setup();
        ((ViewPager) browse.get().findViewById(R.id.pager)).setCurrentItem(4);
        settle();
        row(browse.get().findViewById(R.id.shared_list), 0).performClick();
        settle();

        // recreate() rebuilds the activity as on a turn; the folder opened before it must still be
        // open.
        browse.recreate();
        settle();
        View tree = browse.get().findViewById(R.id.shared_list);
        assertEquals(".../rock", text(browse.get().findViewById(R.id.shared_list_back_btn), R.id.file_name));
        assertEquals("alpha-song.txt", text(row(tree, 0), R.id.file_name));
        browse.get().findViewById(R.id.shared_list_back_btn).performClick();
        settle();
        // The back button still leads out of rock to the top of the tree.
        assertEquals("rock", text(row(tree, 0), R.id.file_name));
    }

    @Test
    public void peerAskingMoreThanWeShareGetsTheMinShareMessageAndNothingOpens() throws Exception {
        PeerSetup.joinWifi(app);
        peers.add(PeerSetup.peer("127.0.0.3", alice));
        openPeople();
        // With Alice as the only peer, the search item is hidden.
        assertFalse(searchShown());

        row(find(R.id.people_list), 0).performClick();
        settle();

        // No activity starts for a peer whose minimum we miss; a snackbar explains why instead.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(app.getString(R.string.min_share_error, "50 MB", "Alice"),
                text(host.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
    }

    @Test
    public void searchFindsFilesOfPeersWhoseShareWeMeetSortsThemAndQueuesOne() throws Exception {
        PeerSetup.joinWifi(app);
        peers.add(PeerSetup.peer("127.0.0.2", bob));
        peers.add(PeerSetup.peer("127.0.0.3", alice));
        openPeople();
        assertTrue(searchShown());
        shadowOf(host).clickMenuItem(R.id.menu_search);
        settle();
        View dialog = ((SearchFilesDialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("SearchFilesDialogFragment")).getView();
        EditText term = (EditText) dialog.findViewById(R.id.dialog_search);
        View results = dialog.findViewById(R.id.search_list);

        // Alice's song-list.txt is left out: she asks for more than we share
        term.setText("SONG");
        // The search runs on the keyboard's search action, not while the text is typed.
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // Both of bob's song files match the upper-case SONG; the default order puts zeta-song.txt
        // (1000 bytes) before alpha-song.txt (500).
        assertEquals(2, ((RecyclerView) results).getAdapter().getItemCount());
        assertEquals("zeta-song.txt", text(row(results, 0), R.id.file_name));
        assertEquals("bob", text(row(results, 0), R.id.file_owner));
        ((Spinner) dialog.findViewById(R.id.search_spinner_sort)).setSelection(1);
        settle();
        assertEquals("alpha-song.txt", text(row(results, 0), R.id.file_name));

        row(results, 0).findViewById(R.id.file_download).performClick();
        // Only the file tapped is queued, addressed to bob at 127.0.0.2.
        assertEquals(1, downloadedPaths(1, "127.0.0.2").size());

        term.setText("");
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty term clears the results and shows the blank state.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.search_blank_state).getVisibility());
        assertEquals(0, ((RecyclerView) results).getAdapter().getItemCount());
    }
}

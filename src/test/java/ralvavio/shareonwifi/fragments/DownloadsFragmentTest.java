/*
 * Checks the downloads screen against DBUtil rows and Robolectric's fake system DownloadManager.
 * Each test queues downloads the way the app does: a system request plus a database row under the
 * same id. It then hosts DownloadsFragment through show and inspects the list rows. The fragment's
 * one-second poll reads status and bytes from the system downloads and writes them into the rows;
 * pollUntilShown advances the main looper clock to drive it. Removing and clearing both go through
 * confirmation dialogs answered by answer, and removing a running download also cancels its system
 * request.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.activity.FragmentHostActivity;
import ralvavio.shareonwifi.database.DBUtil;
import ralvavio.shareonwifi.database.models.DownloadRealm;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.realm.Realm;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsFragmentTest {

    private Context context;
    private DownloadManager system;
    private DownloadsFragment fragment;
    private FragmentHostActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // The event bus and the download rows are reset before each test; tearDown closes the host
        // activity and resets the bus again.
        PeerSetup.resetEventBus();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(DownloadRealm.class).findAll().clear();
        realm.commitTransaction();
        realm.close();
        context = RuntimeEnvironment.getApplication();
        system = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @After
    public void tearDown() {
        FragmentHostActivity.close();
        PeerSetup.resetEventBus();
    }

    /**
     * As util.DownloadManager queues a file: a system download, then its DBUtil row.
     */
    private long queue(String name, long size) throws InterruptedException {
        // Only the id returned by enqueue is used, so the database row and the system request
        // share it.
        long id = system.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.2:9768/get/file/")));
        DBUtil.addNewDownload(id, name, "ShareOnWifi/" + name, size, "Peer");
        // The 5 ms pause keeps add times distinct, so later queues sort first.
        Thread.sleep(5);
        return id;
    }

    private void show() {
        fragment = new DownloadsFragment();
        // Rows queued before show are already in the list when it first lays out.
        activity = FragmentHostActivity.host(fragment);
        list = (RecyclerView) activity.findViewById(R.id.download_list);
    }

    /**
     * Lets the 1 s poll run until the row shows the view; the poll writes from its own thread.
     */
    private void pollUntilShown(int row, int id) throws InterruptedException {
        // Runs at most 100 rounds. Each round sleeps 20 ms for the poll thread's write and
        // advances the main looper one second so the next poll is due. If the row never changes,
        // the caller's assertion reports it.
        for (int i = 0; i < 100 && visibility(row, id) != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private TextView text(int row, int id) {
        return (TextView) list.getChildAt(row).findViewById(id);
    }

    private int visibility(int row, int id) {
        return list.getChildAt(row).findViewById(id).getVisibility();
    }

    private void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper after the click runs whatever the dialog handler posted before
        // the test checks the list.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void queuedDownloadsShowAsRowsNewestFirst() throws Exception {
        DBUtil.markDownloadComplete(queue("done.mp3", 2048));
        DBUtil.markDownloadFailed(queue("failed.txt", 500));
        long running = queue("running.zip", 2000000);
        DBUtil.updateDownloadSpeed(running, 500000);
        show();

        // Rows run newest first: running, failed, done.
        assertEquals(3, list.getChildCount());
        assertEquals("running.zip", text(0, R.id.download_file_name).getText().toString());
        assertEquals("2 MB", text(0, R.id.download_size).getText().toString());
        // 500000 of 2000000 bytes is 25 percent. The speed shows the same 500000 bytes as 4 Mb/s,
        // since 500000 × 8 = 4,000,000 bits.
        assertEquals(25, ((ProgressBar) list.getChildAt(0).findViewById(R.id.download_progressBar)).getProgress());
        assertEquals("4 Mb/s", text(0, R.id.download_speed).getText().toString());
        assertEquals(View.GONE, visibility(0, R.id.download_complete));
        assertEquals("failed.txt", text(1, R.id.download_file_name).getText().toString());
        assertEquals(View.VISIBLE, visibility(1, R.id.download_failed));
        assertEquals(View.GONE, visibility(1, R.id.download_speed));
        assertEquals("done.mp3", text(2, R.id.download_file_name).getText().toString());
        // 2048 bytes show as 2.05 KB, so sizes count in thousands: 2048 / 1000 = 2.048.
        assertEquals("2.05 KB", text(2, R.id.download_size).getText().toString());
        assertEquals(View.VISIBLE, visibility(2, R.id.download_complete));
        assertEquals(View.GONE, activity.findViewById(R.id.download_blank_view).getVisibility());
    }

    @Test
    public void pollTurnsAFinishedSystemDownloadIntoACompletedRow() throws Exception {
        long id = queue("song.mp3", 1000);
        show();
        assertEquals(View.GONE, visibility(0, R.id.download_complete));

        // Only the system status changes here; the row turns complete once a poll copies that
        // status into it.
        shadowOf(shadowOf(system).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        pollUntilShown(0, R.id.download_complete);

        assertEquals(View.VISIBLE, visibility(0, R.id.download_complete));
        assertEquals(View.GONE, visibility(0, R.id.download_progressBar));
    }

    @Test
    public void removingARowAndClearingTheListAskForConfirmation() throws Exception {
        DBUtil.markDownloadComplete(queue("a.txt", 10));
        DBUtil.markDownloadComplete(queue("b.txt", 10));
        show();

        list.getChildAt(0).findViewById(R.id.download_remove).performClick();
        // Row 0 is b.txt, the newer download. Declining leaves both rows; confirming removes it
        // and leaves a.txt.
        assertEquals("Remove b.txt?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.download_remove).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("a.txt", DBUtil.getAllDownloads().get(0).getFilename());

        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        // Clearing asks with the clear_downloads_confirmation text. Declining keeps the remaining
        // row; confirming empties the list and shows the blank view.
        assertEquals(context.getString(R.string.clear_downloads_confirmation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list.getAdapter().getItemCount());
        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_blank_view).getVisibility());
    }

    @Test
    public void emptyListShowsBlankViewUntilTheSystemReportsAFinishedDownload() throws Exception {
        show();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_blank_view).getVisibility());
        // With no rows, a freshly built menu hides the clear item.
        Menu menu = new RoboMenu(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        assertFalse(menu.findItem(R.id.menu_clear).isVisible());

        // no poll runs until the clock moves on
        DBUtil.markDownloadComplete(queue("song.mp3", 1000));
        // The completion broadcast, followed by idle rather than idleFor, refreshes the list and
        // hides the blank view on its own.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.download_blank_view).getVisibility());
    }

    @Test
    public void pollMarksAFailedDownloadAndUpdatesARunningOne() throws Exception {
        long running = queue("a.bin", 1000);
        // b.bin is newer, so it is row 0 and a.bin is row 1.
        long failed = queue("b.bin", 1000);
        show();
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(system).getRequest(running));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setBytesSoFar(250);
        shadowOf(shadowOf(system).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        // the poll goes through running downloads oldest first
        pollUntilShown(0, R.id.download_failed);

        // 250 of 1000 bytes gives 25 percent on the running row, and its speed is shown in bytes
        // per second.
        assertEquals(25, ((ProgressBar) list.getChildAt(1).findViewById(R.id.download_progressBar)).getProgress());
        assertTrue(text(1, R.id.download_speed).getText().toString().endsWith(" B/s"));
    }

    @Test
    public void removingARunningDownloadCancelsItAndClearingKeepsRunningOnes() throws Exception {
        // a.bin and c.bin stay running and b.bin is complete; row 0 is c.bin, the newest.
        queue("a.bin", 1000);
        DBUtil.markDownloadComplete(queue("b.bin", 1000));
        queue("c.bin", 1000);
        show();
        list.getChildAt(0).findViewById(R.id.download_remove).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Three requests were queued; removing the running c.bin cancels its request, leaving two.
        assertEquals(2, shadowOf(system).getRequestCount());

        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Clearing drops only the complete b.bin. It leaves a.bin and its system request alone, so
        // the request count stays at two.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("a.bin", DBUtil.getAllDownloads().get(0).getFilename());
        assertEquals(2, shadowOf(system).getRequestCount());
    }
}

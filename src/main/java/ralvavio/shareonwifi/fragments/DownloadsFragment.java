/*
 * Shows the download history stored in Realm and keeps running entries in step with the system
 * DownloadManager while the screen is resumed. mStatusChecker runs on the main thread every
 * second. It starts a background thread that reads each running record's system status and writes
 * completion, failure or progress through DBUtil, then refreshes the list, the blank view and the
 * menu. Removal and clear-all are confirmed over EventBus: a ShowConfirmationEvent carries a
 * request code, the matching ConfirmationResultEvent triggers the action, and removeRealm holds
 * the chosen item in between. onCreateView must run before onResume, because the poll and updateUI
 * need the manager, adapter and blank view that it sets up.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.adapter.DownloadsAdapter;
import ralvavio.shareonwifi.adapter.RealmModelAdapter;
import ralvavio.shareonwifi.analytics.Analytics;
import ralvavio.shareonwifi.bus.ConfirmationResultEvent;
import ralvavio.shareonwifi.bus.DownloadCompleteEvent;
import ralvavio.shareonwifi.bus.ShowConfirmationEvent;
import ralvavio.shareonwifi.database.DBUtil;
import ralvavio.shareonwifi.database.models.DownloadRealm;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import icepick.Icepick;

import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadsFragment extends Fragment implements DownloadsAdapter.DownloadItemListener {

    public static final String TAG = "DownloadsFragment";
    /**
     * These two request codes only tell the removal and clear confirmations apart when their
     * results come back on the bus.
     */
    private static final int REMOVAL_CONFIRM_REQUEST_CODE = 243;
    private static final int CLEAR_CONFIRM_REQUEST_CODE = 245;
    private View blankView;
    private RecyclerView recyclerView;
    private DownloadsAdapter downloadsAdapter;
    /**
     * Schedules the repeating status poll. onPause removes its pending run through stopTimer.
     */
    private final Handler handler = new Handler();
    private DownloadManager mDownloadManager;
    /**
     * The item awaiting removal confirmation. It is cleared once the removal is carried out.
     */
    private DownloadRealm removeRealm;

    public DownloadsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        // The purge is attempted on each creation, and DBUtil itself limits it to one run per
        // week.
        DBUtil.removeObsoleteDownloads(getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_downloads, container, false);
        mDownloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        initViews(rootView);
        // The order matters: blankView and downloadsAdapter must exist before updateUI uses them.
        setupViews(rootView);
        updateUI();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the fragment registers here and unregisters in onPause, confirmation results and
        // completion events are handled only while it is resumed.
        EventBus.getDefault().register(this);
        Analytics.log("SCREEN_DOWNLOADS");
        // Runs one poll immediately. Each run then reschedules itself.
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        stopTimer();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_downloads, menu);
        MenuItem clearMenu = menu.findItem(R.id.menu_clear);
        // The clear item is hidden only once an adapter exists and is empty, and it stays visible
        // before the first updateUI. invalidateOptionsMenu in updateUI re-runs this method, so
        // visibility follows the item count.
        if(downloadsAdapter != null && downloadsAdapter.getItemCount() == 0)
            clearMenu.setVisible(false);
        else
            clearMenu.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_clear:
                EventBus.getDefault().post(new ShowConfirmationEvent(getString(R.string.app_name), getString(R.string.clear_downloads_confirmation), CLEAR_CONFIRM_REQUEST_CODE));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void clearDownloads() {
        DBUtil.removeAllNonRunningDownload();
        updateUI();
    }

    private void initViews(View rootView) {
        blankView = rootView.findViewById(R.id.download_blank_view);
    }

    private void setupViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.download_list);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        downloadsAdapter = new DownloadsAdapter(this);
        recyclerView.setAdapter(downloadsAdapter);
    }

    private void startTimer() {
        mStatusChecker.run();
    }

    public void stopTimer() {
        if (handler != null)
            handler.removeCallbacks(mStatusChecker);
    }

    private void updateDownloadData() {
        RealmResults<DownloadRealm> runningDownloads = DBUtil.getAllRunningDownloads();
        // This runs on the poll's background thread, so the running records and every DBUtil write
        // use Realm instances opened on that thread.
        if(runningDownloads.size() > 0) {
            for (int i = 0; i < runningDownloads.size(); i++) {
                queryDownload(runningDownloads.get(i));
            }
        }
    }

    private void queryDownload(DownloadRealm downloadRealm) {
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadRealm.getId()));
        if (cursor != null) {
            // An empty cursor leaves the record running, as do statuses other than the three
            // handled below, such as pending or paused.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        DBUtil.markDownloadComplete(downloadRealm.getId());
                        break;
                    case DownloadManager.STATUS_FAILED:
                        DBUtil.markDownloadFailed(downloadRealm.getId());
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        // Only running downloads report progress. DBUtil turns this byte count
                        // into the stored speed text.
                        long bytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        DBUtil.updateDownloadSpeed(downloadRealm.getId(), bytesSoFar);
                        break;
                }
            }
            // Errors while closing the cursor are ignored so that the poll continues.
            try {
                cursor.close();
            } catch (Exception e) {}
        }
    }

    private void updateUI() {
        RealmBaseAdapter<DownloadRealm> adapter = downloadsAdapter.getRealmAdapter();
        // The first call builds the Realm-backed adapter over all downloads. Later calls reuse
        // that adapter and only notify the RecyclerView that data changed.
        if(adapter == null) {
            RealmResults<DownloadRealm> downloadRealms = DBUtil.getAllDownloads();
            adapter = new RealmModelAdapter<>(getActivity().getApplicationContext(), downloadRealms, true);
            downloadsAdapter.setRealmAdapter(adapter);
            downloadsAdapter.notifyDataSetChanged();
        } else
            downloadsAdapter.notifyDataSetChanged();

        if(adapter.getCount() > 0)
            blankView.setVisibility(View.GONE);
        else
            blankView.setVisibility(View.VISIBLE);

        // Rebuilds the options menu so the clear item follows the current item count.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Delivered on the main thread because updateUI touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadCompleteEvent(DownloadCompleteEvent event) {
        updateUI();
    }

    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // The background thread keeps DownloadManager queries and database writes off the main
            // thread. updateUI does not wait for that thread, so this tick's writes may only
            // appear on a later refresh.
            try {
                Thread background = new Thread(new Runnable() {
                    public void run() {
                        updateDownloadData();
                    }
                });
                background.start();

                updateUI();
            } finally {
                // Rescheduling in finally keeps the one-second poll going even if updateUI throws.
                if (handler != null)
                    handler.postDelayed(mStatusChecker, 1000);
            }
        }
    };

    @Override
    public void onDownloadItemClick(DownloadRealm downloadRealm) {
        // Any exception while building or launching the chooser is shown in a Snackbar instead of
        // propagating.
        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + downloadRealm.getPath());
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            // The MIME type is looked up from the file extension, and an unknown extension gives
            // null.
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            myIntent.setDataAndType(Uri.fromFile(file), mimetype);
            startActivity(Intent.createChooser(myIntent, getString(R.string.select_app)));
        } catch (Exception e) {
            Snackbar.make(recyclerView, e.getMessage(), Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDownloadRemoveClick(DownloadRealm downloadRealm) {
        // The item is kept until the confirmation result arrives, because the result is matched
        // only by its request code.
        removeRealm = downloadRealm;
        EventBus.getDefault().post(new ShowConfirmationEvent(getString(R.string.app_name), getString(R.string.remove_confirmation, downloadRealm.getFilename()), REMOVAL_CONFIRM_REQUEST_CODE));
    }

    /**
     * With no thread mode, this runs on the posting thread. A declined confirmation does nothing
     * and leaves removeRealm set.
     */
    @Subscribe
    public void onConfirmationResultEvent(ConfirmationResultEvent event) {
        if(event.getRequestCode() == REMOVAL_CONFIRM_REQUEST_CODE && event.isConfirmed()) {
            if (removeRealm != null) {
                beginRemoval(removeRealm);
            }
        } else if(event.getRequestCode() == CLEAR_CONFIRM_REQUEST_CODE && event.isConfirmed()) {
            clearDownloads();
        }
    }

    private void beginRemoval(DownloadRealm downloadRealm) {
        // A finished entry only needs its record deleted. A running one is first removed from
        // DownloadManager so the system stops the transfer before the record is deleted.
        if(downloadRealm.isComplete() || downloadRealm.isUnsuccessful()) {
            DBUtil.removeDownload(downloadRealm.getId());
            updateUI();
            removeRealm = null;
        } else {
            DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.remove(downloadRealm.getId());
            DBUtil.removeDownload(downloadRealm.getId());
            updateUI();
            removeRealm = null;
        }
    }
}

package ralvavio.shareonwifi.activity;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.analytics.Analytics;
import ralvavio.shareonwifi.bus.BrowseShareFragmentsRefreshEvent;
import ralvavio.shareonwifi.bus.BrowseUserShareEvent;
import ralvavio.shareonwifi.fragments.browse_share.BrowseAppsFragment;
import ralvavio.shareonwifi.fragments.browse_share.BrowseAudioFragment;
import ralvavio.shareonwifi.fragments.browse_share.BrowseFilesFragment;
import ralvavio.shareonwifi.fragments.browse_share.BrowseImagesFragment;
import ralvavio.shareonwifi.fragments.browse_share.BrowseVideosFragment;
import ralvavio.shareonwifi.listeners.BrowseShareListener;
import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.Constants;
import ralvavio.shareonwifi.util.DownloadManager;
import ralvavio.shareonwifi.widget.CustomViewPager;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the share of the user picked on the People screen in the same five tabs as the share
 * picker. The user comes with the sticky BrowseUserShareEvent, which is left in place so a
 * re-created activity reads it again. OK queues the selected files and folders for download and
 * returns RESULT_OK, on which the People screen switches to Downloads.
 */
public class BrowseUserShareActivity extends BaseActivity implements BrowseShareListener {

    /**
     * Not BaseActivity's code, so no GrantedPermissionEvent is left on the bus for other screens.
     */
    private static final int STORAGE_REQUEST_CODE = 1;

    private UserInfo userInfo;
    private long ownShareSize;

    /**
     * Keyed by path, like the user's share map, so selecting the same file on two tabs keeps one
     * entry.
     */
    private HashMap<String, MyFile> selectedFiles = new HashMap<>();
    private ArrayList<MyFile> appsList = new ArrayList<>();
    private ArrayList<MyFile> imageList = new ArrayList<>();
    private ArrayList<MyFile> videoList = new ArrayList<>();
    private ArrayList<MyFile> musicList = new ArrayList<>();

    private CustomViewPager mViewPager;
    private TextView cancelBtn, okBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_picker);

        // Read before any tab builds its view: BrowseFilesFragment needs the share map by then.
        userInfo = EventBus.getDefault().getStickyEvent(BrowseUserShareEvent.class).getUserInfo();
        ownShareSize = getIntent().getLongExtra("OWN_SHARE_SIZE", 0);
        sortFiles();

        initViews();
        setupListeners();
        updateOK();

        mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        // Same tab order as the share picker, so Applications opens first here too.
        mViewPager.setCurrentItem(1);
        Analytics.log("SCREEN_BROWSE_FILE_LIST");
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The grid tabs are registered once resumed; each rebuilds its grid if it is still empty.
        EventBus.getDefault().post(new BrowseShareFragmentsRefreshEvent());
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarAsActionBar(toolbar);
        setTitle(userInfo.getName());

        mViewPager = (CustomViewPager) findViewById(R.id.pager);

        cancelBtn = (TextView) findViewById(R.id.cancel_btn);
        okBtn = (TextView) findViewById(R.id.ok_btn);
    }

    private void setupListeners() {
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloads are saved to external storage. Without the permission only the request
                // is made; OK is tapped again once it is granted.
                if (!AppUtil.hasPermission(BrowseUserShareActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(BrowseUserShareActivity.this, Constants.PERMISSIONS_STORAGE, STORAGE_REQUEST_CODE);
                    return;
                }
                DownloadManager.queueMultipleDownload(new ArrayList<>(selectedFiles.keySet()), userInfo, ownShareSize, getApplicationContext());
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Splits the user's shared files over the media tabs. Folders only show in the Files tab.
     * Images and videos picked through the file browser have no bucket name, which the grids group
     * by, so they show in the Files tab only.
     */
    private void sortFiles() {
        for (MyFile file : getSharedFilesMap().values()) {
            if (file.isDirectory()) {
                continue;
            }
            if (file.isApplication()) {
                appsList.add(file);
            } else if (file.isImage() && file.getBucketName() != null) {
                imageList.add(file);
            } else if (file.isVideo() && file.getBucketName() != null) {
                videoList.add(file);
            } else if (file.isMusic()) {
                musicList.add(file);
            }
        }
    }

    private void updateOK() {
        okBtn.setText(getString(R.string.ok_args, selectedFiles.size()));
    }

    @Override
    public void addFileToSelected(MyFile file) {
        selectedFiles.put(file.getPath(), file);
        updateOK();
    }

    @Override
    public void removeFileFromSelected(String path) {
        selectedFiles.remove(path);
        updateOK();
    }

    @Override
    public HashMap<String, MyFile> getSelectedFilesMap() {
        return selectedFiles;
    }

    @Override
    public HashMap<String, MyFile> getSharedFilesMap() {
        return userInfo.getSharedFiles().getMyFiles();
    }

    @Override
    public ArrayList<MyFile> getAppsList() {
        return appsList;
    }

    @Override
    public ArrayList<MyFile> getImageList() {
        return imageList;
    }

    @Override
    public ArrayList<MyFile> getVideoList() {
        return videoList;
    }

    @Override
    public ArrayList<MyFile> getMusicList() {
        return musicList;
    }


    /**
     * View pager adapter for tabs
     */

    public class PagerAdapter extends FragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = new BrowseImagesFragment();
                    break;
                case 1:
                    fragment = new BrowseAppsFragment();
                    break;
                case 2:
                    fragment = new BrowseVideosFragment();
                    break;
                case 3:
                    fragment = new BrowseAudioFragment();
                    break;
                case 4:
                    fragment = new BrowseFilesFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "Images";
                    break;
                case 1:
                    title = "Applications";
                    break;
                case 2:
                    title = "Videos";
                    break;
                case 3:
                    title = "Music";
                    break;
                case 4:
                    title = "Files and Folders";
                    break;
            }
            return title;
        }

    }
}

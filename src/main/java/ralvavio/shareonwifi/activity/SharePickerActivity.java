/*
 * Shows a five-tab picker whose fragments read the loaded media lists and edit selection maps held
 * by this activity through listener callbacks. Each bus event replaces one full list and rebuilds
 * a path-keyed lookup for it. When OK is pressed, each selected plain file whose path matches a
 * loaded app, image, audio or video entry is moved into that type's selection, and all other files
 * are sent as plain files. Everything is then posted as one sticky SharePickerResponseEvent before
 * the screen closes. Selection maps are created lazily by the getSelected…Map methods, and the add
 * and remove callbacks rely on that having happened.
 */
package ralvavio.shareonwifi.activity;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.AppInfoLoadedEvent;
import ralvavio.shareonwifi.bus.MobileAudioLoadedEvent;
import ralvavio.shareonwifi.bus.MobileImagesLoadedEvent;
import ralvavio.shareonwifi.bus.MobileVideosLoadedEvent;
import ralvavio.shareonwifi.bus.SharePickerResponseEvent;
import ralvavio.shareonwifi.fragments.picker.AppPickerFragment;
import ralvavio.shareonwifi.fragments.picker.AudioPickerFragment;
import ralvavio.shareonwifi.fragments.picker.FilePickerFragment;
import ralvavio.shareonwifi.fragments.picker.ImagePickerFragment;
import ralvavio.shareonwifi.fragments.picker.VideoPickerFragment;
import ralvavio.shareonwifi.network.models.files.AppFile;
import ralvavio.shareonwifi.network.models.files.AudioFile;
import ralvavio.shareonwifi.network.models.files.ImageFile;
import ralvavio.shareonwifi.network.models.files.NormalFile;
import ralvavio.shareonwifi.network.models.files.VideoFile;
import ralvavio.shareonwifi.widget.CustomViewPager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import icepick.State;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SharePickerActivity extends BaseActivity
        implements ImagePickerFragment.ImagePickerListener,
        VideoPickerFragment.VideoPickerListener,
        AudioPickerFragment.AudioPickerListener,
        AppPickerFragment.AppPickerListener,
        FilePickerFragment.FilePickerListener {

    /**
     * A lookup from file path to the loaded image, rebuilt from mImageFiles whenever images
     * arrive. The OK handler uses it to recognise plain files that are also images.
     */
    @State
    public HashMap<String, ImageFile> mImageFilesMap;
    @State
    public HashMap<String, VideoFile> mVideoFilesMap;
    @State
    public HashMap<String, AudioFile> mAudioFilesMap;
    @State
    public HashMap<String, AppFile> mAppFilesMap;

    /**
     * The full image list exactly as the last event delivered it, and what getImageList hands to
     * the image tab.
     */
    @State
    public ArrayList<ImageFile> mImageFiles;
    @State
    public ArrayList<VideoFile> mVideoFiles;
    @State
    public ArrayList<AudioFile> mAudioFiles;
    @State
    public ArrayList<AppFile> mAppFiles;

    /**
     * Selected images keyed by image id. Picking the same id twice therefore keeps one entry.
     */
    @State
    public HashMap<Integer, ImageFile> selectedImageFiles;
    @State
    public HashMap<Integer, VideoFile> selectedVideoFiles;
    @State
    public HashMap<Integer, AudioFile> selectedAudioFiles;
    /**
     * Selected apps are keyed by path rather than by a numeric id, which matches how mAppFilesMap
     * is keyed.
     */
    @State
    public HashMap<String, AppFile> selectedAppFiles;
    /**
     * Files chosen in the files tab, keyed by path. On OK they are sorted into typed or plain
     * output.
     */
    @State
    public HashMap<String, NormalFile> selectedNormalFiles;

    private CustomViewPager mViewPager;
    private TextView cancelBtn, okBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_picker);

        initViews();
        setupListeners();

        // Page positions map to tabs in the order Images, Applications, Videos, Music, Files and
        // Folders.
        mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        // Position 1 is AppPickerFragment in getItem, so the screen opens on the Applications tab.
        mViewPager.setCurrentItem(1);
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarAsActionBar(toolbar);

        mViewPager = (CustomViewPager) findViewById(R.id.pager);

        cancelBtn = (TextView) findViewById(R.id.cancel_btn);
        okBtn = (TextView) findViewById(R.id.ok_btn);
    }

    private void setupListeners() {
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the screen without posting any response event.
                finish();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<NormalFile> normalFiles;
                // A null map means no file was ever picked in the files tab, so the loop below
                // runs zero times.
                if (selectedNormalFiles == null) {
                    normalFiles = new ArrayList<>();
                } else {
                    normalFiles = new ArrayList<>(selectedNormalFiles.values());
                }
                ArrayList<NormalFile> normalFilesToSend = new ArrayList<>();

                // The checks run in the order application, image, music, video, so a file
                // reporting more than one type is handled by the first check that matches. Files
                // matching none of them are sent as plain files.
                for (NormalFile file : normalFiles) {
                    if (file.isApplication()) {
                        // For example, a plain file at /a/b.apk that is also a loaded app is sent
                        // once inside the app list and is not added to normalFilesToSend.
                        if (mAppFilesMap != null && mAppFilesMap.containsKey(file.getPath())) {
                            AppFile appFile = mAppFilesMap.get(file.getPath());
                            // Calling the getter creates selectedAppFiles if it is still null, so
                            // the put on the next line has a map to write to.
                            if (!getSelectedAppFilesMap().containsKey(appFile.getPath())) {
                                selectedAppFiles.put(appFile.getPath(), appFile);
                            }
                        } else {
                            normalFilesToSend.add(file);
                        }
                    } else if (file.isImage()) {
                        if (mImageFilesMap != null && mImageFilesMap.containsKey(file.getPath())) {
                            ImageFile imageFile = mImageFilesMap.get(file.getPath());
                            // Images are matched to the selection by image id, so an image already
                            // ticked in the Images tab is not added a second time.
                            if (!getSelectedImageFilesMap().containsKey(imageFile.getImageId())) {
                                selectedImageFiles.put(imageFile.getImageId(), imageFile);
                            }
                        } else {
                            normalFilesToSend.add(file);
                        }
                    } else if (file.isMusic()) {
                        if (mAudioFilesMap != null && mAudioFilesMap.containsKey(file.getPath())) {
                            AudioFile audioFile = mAudioFilesMap.get(file.getPath());
                            // Audio is matched to the selection by audio id, again using the
                            // getter so that the map exists before the put.
                            if (!getSelectedAudioFilesMap().containsKey(audioFile.getAudioId())) {
                                selectedAudioFiles.put(audioFile.getAudioId(), audioFile);
                            }
                        } else {
                            normalFilesToSend.add(file);
                        }
                    } else if (file.isVideo()) {
                        if (mVideoFilesMap != null && mVideoFilesMap.containsKey(file.getPath())) {
                            VideoFile videoFile = mVideoFilesMap.get(file.getPath());
                            if (!getSelectedVideoFilesMap().containsKey(videoFile.getVideoId())) {
                                selectedVideoFiles.put(videoFile.getVideoId(), videoFile);
                            }
                        } else {
                            normalFilesToSend.add(file);
                        }
                    } else {
                        normalFilesToSend.add(file);
                    }
                }

                // Each null selection map becomes an empty list, and the map values are copied
                // into new lists for the event.
                SharePickerResponseEvent sharePickerResponseEvent
                        = new SharePickerResponseEvent(
                        selectedImageFiles == null ? new ArrayList<ImageFile>()
                                : new ArrayList<>(selectedImageFiles.values()),
                        selectedVideoFiles == null ? new ArrayList<VideoFile>()
                                : new ArrayList<>(selectedVideoFiles.values()),
                        selectedAudioFiles == null ? new ArrayList<AudioFile>()
                                : new ArrayList<>(selectedAudioFiles.values()),
                        selectedAppFiles == null ? new ArrayList<AppFile>()
                                : new ArrayList<>(selectedAppFiles.values()),
                        normalFilesToSend
                );

                // Because the event is sticky, it stays on the bus for subscribers that register
                // after this activity has finished.
                EventBus.getDefault().postSticky(sharePickerResponseEvent);
                finish();
            }
        });
    }


    @Override
    public ArrayList<ImageFile> getImageList() {
        // When no images have arrived, a fresh empty list is returned and not stored, so changes a
        // caller makes to it are not kept.
        return mImageFiles == null ? new ArrayList<ImageFile>() : mImageFiles;
    }

    @Override
    public ArrayList<VideoFile> getVideoList() {
        return mVideoFiles == null ? new ArrayList<VideoFile>() : mVideoFiles;
    }

    @Override
    public ArrayList<AudioFile> getAudioList() {
        return mAudioFiles == null ? new ArrayList<AudioFile>() : mAudioFiles;
    }

    @Override
    public ArrayList<AppFile> getAppList() {
        return mAppFiles == null ? new ArrayList<AppFile>() : mAppFiles;
    }

    @Override
    public HashMap<Integer, VideoFile> getSelectedVideoFilesMap() {
        // Lazy creation here is what the add and remove methods depend on, because they use the
        // field directly.
        if (selectedVideoFiles == null) {
            selectedVideoFiles = new HashMap<>();
        }
        return selectedVideoFiles;
    }

    @Override
    public void addVideoFileToSelected(VideoFile file) {
        // The map must already exist, which getSelectedVideoFilesMap guarantees. The OK button
        // label is refreshed after every change.
        selectedVideoFiles.put(file.getVideoId(), file);
        updateOK();
    }

    @Override
    public void removeVideoFileFromSelected(int videoId) {
        // The int id is autoboxed to Integer, so this removes by key, and an id that is not
        // present leaves the map unchanged.
        selectedVideoFiles.remove(videoId);
        updateOK();
    }

    @Override
    public HashMap<Integer, ImageFile> getSelectedImageFilesMap() {
        if (selectedImageFiles == null) {
            selectedImageFiles = new HashMap<>();
        }
        return selectedImageFiles;
    }

    @Override
    public void addImageFileToSelected(ImageFile file) {
        // The image id is the key, so adding an image that is already selected just replaces its
        // entry and the count stays the same.
        selectedImageFiles.put(file.getImageId(), file);
        updateOK();
    }

    @Override
    public void removeImageFileFromSelected(int imageId) {
        selectedImageFiles.remove(imageId);
        updateOK();
    }

    @Override
    public HashMap<Integer, AudioFile> getSelectedAudioFilesMap() {
        if (selectedAudioFiles == null) {
            selectedAudioFiles = new HashMap<>();
        }
        return selectedAudioFiles;
    }

    @Override
    public void addAudioFileToSelected(AudioFile file) {
        selectedAudioFiles.put(file.getAudioId(), file);
        updateOK();
    }

    @Override
    public void removeAudioFileFromSelected(int audioId) {
        selectedAudioFiles.remove(audioId);
        updateOK();
    }

    @Override
    public HashMap<String, AppFile> getSelectedAppFilesMap() {
        if (selectedAppFiles == null) {
            selectedAppFiles = new HashMap<>();
        }
        return selectedAppFiles;
    }

    @Override
    public void addAppFileToSelected(AppFile file) {
        // Apps are added by path, which is the same key that removeAppFileFromSelected receives.
        selectedAppFiles.put(file.getPath(), file);
        updateOK();
    }

    @Override
    public void removeAppFileFromSelected(String path) {
        selectedAppFiles.remove(path);
        updateOK();
    }

    @Override
    public HashMap<String, NormalFile> getSelectedNormalFilesMap() {
        if (selectedNormalFiles == null) {
            selectedNormalFiles = new HashMap<>();
        }
        return selectedNormalFiles;
    }

    @Override
    public void addNormalFileToSelected(NormalFile file) {
        // Plain files are added by path, so selecting the same path twice keeps a single entry.
        selectedNormalFiles.put(file.getPath(), file);
        updateOK();
    }

    @Override
    public void removeNormalFileFromSelected(String path) {
        // Removing a path that is not selected changes nothing, but the label is still refreshed.
        selectedNormalFiles.remove(path);
        updateOK();
    }


    /**
     * Update count of selected items
     */

    private void updateOK() {
        // The getters create any map that is still null, so the sum never meets a null. For
        // example, 2 images, 1 app and 0 others pass 3 as the format argument of ok_args.
        int count = 0;
        count += getSelectedImageFilesMap().size();
        count += getSelectedAppFilesMap().size();
        count += getSelectedAudioFilesMap().size();
        count += getSelectedVideoFilesMap().size();
        count += getSelectedNormalFilesMap().size();
        okBtn.setText(getString(R.string.ok_args, count));
    }


    /**
     * Receive events from greenrobot EventBus
     */

    @Subscribe
    public void onMobileImagesLoadedEvent(MobileImagesLoadedEvent event) {
        // The list is replaced wholesale rather than merged. If it is null, the lookup stays empty
        // and getImageList returns an empty list.
        mImageFiles = event.getImageFiles();

        mImageFilesMap = new HashMap<>();
        if (mImageFiles != null) {
            for (ImageFile file : mImageFiles) {
                // If two entries share a path, the later one overwrites the earlier one in the
                // lookup.
                mImageFilesMap.put(file.getPath(), file);
            }
        }
    }

    @Subscribe
    public void onMobileVideosLoadedEvent(MobileVideosLoadedEvent event) {
        mVideoFiles = event.getVideoFiles();

        mVideoFilesMap = new HashMap<>();
        if (mVideoFiles != null) {
            for (VideoFile file : mVideoFiles) {
                mVideoFilesMap.put(file.getPath(), file);
            }
        }
    }

    @Subscribe
    public void onMobileAudioLoadedEvent(MobileAudioLoadedEvent event) {
        // The audio list and its path lookup are rebuilt in the same way as for images, so a null
        // list leaves an empty lookup.
        mAudioFiles = event.getAudioFiles();

        mAudioFilesMap = new HashMap<>();
        if (mAudioFiles != null) {
            for (AudioFile file : mAudioFiles) {
                mAudioFilesMap.put(file.getPath(), file);
            }
        }
    }

    @Subscribe
    public void onAppInfoLoadedEvent(AppInfoLoadedEvent event) {
        // The app list and its lookup are rebuilt in the same way, and the lookup is keyed by path
        // just as selectedAppFiles is.
        mAppFiles = event.getAppFiles();

        mAppFilesMap = new HashMap<>();
        if (mAppFiles != null) {
            for (AppFile file : mAppFiles) {
                mAppFilesMap.put(file.getPath(), file);
            }
        }
    }


    /**
     * View pager adapter for tabs
     */

    public class PagerAdapter extends FragmentStatePagerAdapter {
        /**
         * FragmentStatePagerAdapter creates a new fragment through getItem whenever a page needs
         * one.
         */
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions outside 0 to 4 would return null, and getCount keeps the pager within that
            // range.
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = new ImagePickerFragment();
                    break;
                case 1:
                    fragment = new AppPickerFragment();
                    break;
                case 2:
                    fragment = new VideoPickerFragment();
                    break;
                case 3:
                    fragment = new AudioPickerFragment();
                    break;
                case 4:
                    fragment = new FilePickerFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the number of cases handled in both getItem and getPageTitle.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // These titles must stay in the same order as the fragments in getItem, or a tab label
            // will name the wrong picker.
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

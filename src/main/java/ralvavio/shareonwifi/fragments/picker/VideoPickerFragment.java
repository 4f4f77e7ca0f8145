/*
 * Shows the host's video list in a sectioned grid for picking videos, in one of two modes: camera
 * videos under relative-date headers, or every other album under its album name. The host Activity
 * implements VideoPickerListener, supplies the list and owns the selection map keyed by video id,
 * which both tile clicks and header clicks update. setupViews sorts the list into videoFilesMap
 * and the header maps. setMode then styles the mode buttons and wraps a new ImageAdapter in a
 * SimpleSectionedGridAdapter, whose section positions are indices into that adapter's list.
 */
package ralvavio.shareonwifi.fragments.picker;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.MobileVideosLoadedEvent;
import ralvavio.shareonwifi.network.models.files.VideoFile;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.MediaHelper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter;

import icepick.Icepick;
import icepick.State;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VideoPickerFragment extends Fragment {

    public static final String TAG = "VideoPickerFragment";
    /**
     * This is 86,400,000 ms. The header buckets below count 24-hour spans back from the current
     * time, not calendar days.
     */
    private static final long ONE_DAY_IN_MILLI = 1000 * 24 * 60 * 60;
    private static final long TWO_DAY_IN_MILLI = ONE_DAY_IN_MILLI * 2;
    private static final long THREE_DAY_IN_MILLI = ONE_DAY_IN_MILLI * 3;
    /**
     * Side of each square tile in pixels, computed in initViews and read by ImageViewHolder.
     */
    @State
    public int itemWidth;
    /**
     * 0 shows camera videos by date and 1 shows the other albums; setMode does nothing for any
     * other value.
     */
    @State
    public int selectedMode;
    /**
     * Videos grouped by upper-cased bucket name and filled by sortData, so camera videos sit under
     * the key "CAMERA".
     */
    @State
    public HashMap<String, ArrayList<VideoFile>> videoFilesMap = new HashMap<>();
    /**
     * Maps header text to the start index and length of its section within the "CAMERA" list; the
     * last header's size stays 0.
     */
    @State
    public HashMap<String, DateHeader> dateHeaders = new HashMap<>();
    /**
     * Maps album name to the start index and length of its section within the concatenated list
     * built by setupVideoMode.
     */
    @State
    public HashMap<String, DateHeader> albumHeaders = new HashMap<>();
    private GridView gridView;
    private View blankView;
    private View modeCamera;
    private View modeFolders;
    private TextView textCamera;
    private TextView textFolder;
    private Handler handler = new Handler();
    private View iconCameraBlack;
    private View iconCameraWhite;
    private View iconFolderBlack;
    private View iconFolderWhite;
    private SimpleDateFormat sdfWithYear = new SimpleDateFormat("MMM-dd-yyyy");
    private SimpleDateFormat sdfWithoutYear = new SimpleDateFormat("MMM-dd");
    private SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
    private VideoPickerListener mListener;
    private SimpleSectionedGridAdapter sectionedGridAdapter;
    private ImageAdapter imageAdapter;

    /* ------------------------
             LIFECYCLE
    ------------------------ */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the saved fields before anything reads them, so itemWidth, selectedMode and the
        // maps survive recreation.
        Icepick.restoreInstanceState(this, savedInstanceState);
        // The presence of a "DO_NOT_LOAD" argument key skips the media load; its value is not
        // read.
        if (getArguments() == null || !getArguments().containsKey("DO_NOT_LOAD"))
            MediaHelper.loadMobileVideos(getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_picker, container, false);
        initViews(rootView);
        setListeners();
        setupViews();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast makes a host that lacks the listener fail at attach time rather than on
            // first use, with a message naming the context.
            mListener = (VideoPickerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement VideoPickerListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is registered only while resumed, so events posted while it is paused are
        // not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /* ------------------------
            GUI & LOGIC
    ------------------------ */

    private void initViews(View rootView) {

        gridView = (GridView) rootView.findViewById(R.id.video_gridview);

        int screenWidth = AppUtil.getScreenWidth(getContext());
        int sep = (int) getContext().getResources().getDimension(R.dimen.view_margin_xxsmall);

        // four columns separated by five margins
        int itemSpacing = sep * 5;
        // Example: a 1080 px screen and a 4 px margin give a spacing of 20 and an itemWidth of
        // (1080 - 20) / 4 = 265.
        itemWidth = (screenWidth - itemSpacing) / 4;
        gridView.setColumnWidth(screenWidth);

        modeCamera = rootView.findViewById(R.id.mode_camera);
        modeFolders = rootView.findViewById(R.id.mode_folders);

        iconCameraBlack = rootView.findViewById(R.id.camera_black);
        iconCameraWhite = rootView.findViewById(R.id.camera_white);

        iconFolderBlack = rootView.findViewById(R.id.folder_black);
        iconFolderWhite = rootView.findViewById(R.id.folder_white);

        textCamera = (TextView) rootView.findViewById(R.id.camera_text);
        textFolder = (TextView) rootView.findViewById(R.id.folder_text);

        blankView = rootView.findViewById(R.id.video_picker_blank_view);

    }

    private void setupViews() {

        // setUserVisibleHint can call this before onCreateView has assigned the views.
        if (gridView == null)
            return;

        // An adapter that already holds videos is left in place, so repeated visibility hints do
        // not rebuild the grid.
        if (gridView.getAdapter() != null && imageAdapter != null && imageAdapter.getVideoFiles().size() != 0)
            return;

        // An empty list shows the blank view and hides both mode buttons.
        if (mListener.getVideoList().size() == 0) {
            blankView.setVisibility(View.VISIBLE);
            modeCamera.setVisibility(View.GONE);
            modeFolders.setVisibility(View.GONE);
        } else {

            blankView.setVisibility(View.GONE);
            modeCamera.setVisibility(View.VISIBLE);
            modeFolders.setVisibility(View.VISIBLE);

            sortData(mListener.getVideoList());

            // With no camera videos, the camera button is hidden and folder mode is forced,
            // whatever mode was saved.
            if (videoFilesMap.get("CAMERA") == null || videoFilesMap.get("CAMERA").size() == 0) {
                modeCamera.setVisibility(View.GONE);
                selectedMode = 1;
            }

            setMode();
        }
    }

    private void setMode() {

        // Each branch highlights its own button with the dark background, white text and white
        // icon, and dims the other button.
        if (selectedMode == 0) {

            modeCamera.setBackgroundResource(R.drawable.rectangle_button_dark);
            modeFolders.setBackgroundResource(R.drawable.rectangle_button);

            textCamera.setTextColor(ContextCompat.getColor(getContext(), R.color.pocket_white));
            textFolder.setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));

            iconCameraBlack.setVisibility(View.GONE);
            iconCameraWhite.setVisibility(View.VISIBLE);

            iconFolderBlack.setVisibility(View.VISIBLE);
            iconFolderWhite.setVisibility(View.GONE);

            setupCameraMode(videoFilesMap.get("CAMERA"));

        } else if (selectedMode == 1) {

            modeCamera.setBackgroundResource(R.drawable.rectangle_button);
            modeFolders.setBackgroundResource(R.drawable.rectangle_button_dark);

            textCamera.setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
            textFolder.setTextColor(ContextCompat.getColor(getContext(), R.color.pocket_white));

            iconCameraBlack.setVisibility(View.VISIBLE);
            iconCameraWhite.setVisibility(View.GONE);

            iconFolderBlack.setVisibility(View.GONE);
            iconFolderWhite.setVisibility(View.VISIBLE);

            setupVideoMode();
        }
    }

    private void sortData(ArrayList<VideoFile> videoFiles) {

        if (videoFiles == null || videoFiles.size() <= 0)
            return;

        // The current year is compared with each file's year to decide whether a date header
        // includes the year.
        Date currDateObject = new Date();
        long currDate = currDateObject.getTime();
        int currYear = Integer.parseInt(sdfYear.format(currDateObject));

        String prev = null;
        // count is the index of the next camera file within the CAMERA list, because non-camera
        // files skip the increment.
        int count = 0;
        // Clearing first lets this run again on a new list without duplicating entries.
        videoFilesMap.clear();
        dateHeaders.clear();
        for (VideoFile file : videoFiles) {

            if (videoFilesMap.containsKey(file.getBucketName().toUpperCase()))
                videoFilesMap.get(file.getBucketName().toUpperCase()).add(file);
            else {
                ArrayList<VideoFile> arrayList = new ArrayList<>();
                arrayList.add(file);
                videoFilesMap.put(file.getBucketName().toUpperCase(), arrayList);
            }

            // Only camera videos get date headers; setupVideoMode groups the other buckets by
            // album.
            if (!file.getBucketName().equalsIgnoreCase("CAMERA"))
                continue;

            String headerName;
            long diff = currDate - file.getDateTaken();
            // Example: a file taken 30 hours ago is past ONE_DAY but within TWO_DAY, so it goes
            // under "YESTERDAY". One taken 5 days ago in the current year gets a month-day header
            // from sdfWithoutYear.
            if (diff <= ONE_DAY_IN_MILLI)
                headerName = "TODAY";
            else if (diff <= TWO_DAY_IN_MILLI)
                headerName = "YESTERDAY";
            else if (diff <= THREE_DAY_IN_MILLI)
                headerName = "DAY BEFORE YESTERDAY";
            else {
                Date fileDate = new Date(file.getDateTaken());
                int fileYear = Integer.parseInt(sdfYear.format(fileDate));
                if (fileYear == currYear)
                    headerName = sdfWithoutYear.format(fileDate);
                else
                    headerName = sdfWithYear.format(fileDate);
            }

            // A new header records where it starts and sets the size of the previous header.
            // Example: camera files from today, today and yesterday give TODAY position 0. At the
            // third file, YESTERDAY gets position 2 and TODAY gets size 2 - 0 = 2, while the last
            // header keeps size 0.
            if (!dateHeaders.containsKey(headerName)) {

                DateHeader dateHeader = new DateHeader();
                dateHeader.setPosition(count);
                dateHeaders.put(headerName, dateHeader);

                if (prev != null) {

                    DateHeader prevHead = dateHeaders.get(prev);
                    prevHead.setSize(count - prevHead.getPosition());
                    dateHeaders.put(prev, prevHead);
                }

                prev = headerName;
            }
            count++;
        }

        // Folder mode is offered only when some bucket other than "CAMERA" exists.
        if (videoFilesMap.size() > 0) {
            if (videoFilesMap.size() == 1 && videoFilesMap.containsKey("CAMERA"))
                modeFolders.setVisibility(View.GONE);
            else
                modeFolders.setVisibility(View.VISIBLE);
        } else {
            modeFolders.setVisibility(View.GONE);
        }
    }

    private void setupCameraMode(ArrayList<VideoFile> videoFiles) {

        // With no camera videos, the grid keeps whatever adapter it had.
        if (videoFiles == null || videoFiles.size() <= 0)
            return;

        imageAdapter = new ImageAdapter(videoFiles);

        ArrayList<SimpleSectionedGridAdapter.Section> sections = new ArrayList<>();

        // Each section is placed at its header's index in the camera list, and
        // SimpleSectionedGridAdapter inserts a header row there.
        for (Map.Entry<String, DateHeader> entry : dateHeaders.entrySet()) {
            DateHeader dateHeader = entry.getValue();
            sections.add(new SimpleSectionedGridAdapter.Section(dateHeader.getPosition(), entry.getKey()));
        }

        // Passing gridOnClick as the header click handler makes a tap on a header act on its whole
        // section.
        sectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(), imageAdapter, R.layout.grid_section_header, R.id.header_layout, R.id.header, gridOnClick);
        sectionedGridAdapter.setGridView(gridView);
        sectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[sections.size()]));

        gridView.setAdapter(sectionedGridAdapter);
    }

    private void setupVideoMode() {

        ArrayList<VideoFile> videoFiles = new ArrayList<>();

        albumHeaders.clear();
        int count = 0;

        // Non-camera albums are appended in map iteration order, and each header's position is the
        // running offset into the combined list. Example: album A with 3 videos, then B with 2,
        // gives A position 0 and size 3, and B position 3 and size 2.
        for (Map.Entry<String, ArrayList<VideoFile>> entry : videoFilesMap.entrySet()) {

            if (entry.getKey().equalsIgnoreCase("CAMERA"))
                continue;

            videoFiles.addAll(entry.getValue());

            if (!albumHeaders.containsKey(entry.getKey())) {

                DateHeader dateHeader = new DateHeader();
                dateHeader.setPosition(count);
                dateHeader.setSize(entry.getValue().size());

                albumHeaders.put(entry.getKey(), dateHeader);
            }

            count += entry.getValue().size();
        }

        // The new adapter replaces the previous one, so in folder mode gridOnClick reads indices
        // from this combined list.
        imageAdapter = new ImageAdapter(videoFiles);

        ArrayList<SimpleSectionedGridAdapter.Section> sections = new ArrayList<>();

        for (Map.Entry<String, DateHeader> entry : albumHeaders.entrySet()) {
            DateHeader dateHeader = entry.getValue();
            sections.add(new SimpleSectionedGridAdapter.Section(dateHeader.getPosition(), entry.getKey()));
        }

        sectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(), imageAdapter, R.layout.grid_section_header, R.id.header_layout, R.id.header, gridOnClick);
        sectionedGridAdapter.setGridView(gridView);
        sectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[sections.size()]));

        gridView.setAdapter(sectionedGridAdapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The grid is rebuilt each time the fragment becomes visible; setupViews returns early
        // when the grid is already filled.
        if (isVisibleToUser)
            setupViews();
    }

    /* ------------------------
                LISTENERS
    ------------------------ */

    private View.OnClickListener gridOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A header tap toggles its whole section: if every video in it is selected, all are
            // deselected; otherwise all are added. Example: in a section of 4 with 2 selected, all
            // 4 are passed to addVideoFileToSelected.
            if (selectedMode == 0) {
                // The tapped header's text is the key into dateHeaders, since the sections were
                // labelled with those keys.
                String header = ((TextView) v.findViewById(R.id.header)).getText().toString();

                ArrayList<VideoFile> videoFiles = videoFilesMap.get("CAMERA");
                DateHeader dateHeader = dateHeaders.get(header);

                int length;

                // the last header has no size set, so it runs to the end of the list
                if (dateHeader.getSize() == 0) {
                    length = videoFiles.size();
                } else {
                    length = dateHeader.getPosition() + dateHeader.getSize();
                }

                int selectedCount = 0;
                HashMap<Integer, VideoFile> selectedFiles = mListener.getSelectedVideoFilesMap();

                for (int i = dateHeader.getPosition(); i < length; i++) {
                    if (selectedFiles.containsKey(videoFiles.get(i).getVideoId()))
                        selectedCount++;
                }

                if (selectedCount == (length - dateHeader.getPosition())) {
                    for (int i = dateHeader.getPosition(); i < length; i++) {
                        if (selectedFiles.containsKey(videoFiles.get(i).getVideoId()))
                            mListener.removeVideoFileFromSelected(videoFiles.get(i).getVideoId());
                    }
                } else {
                    for (int i = dateHeader.getPosition(); i < length; i++) {
                        mListener.addVideoFileToSelected(videoFiles.get(i));
                    }
                }

                // The refresh redraws the check marks of the section's tiles.
                sectionedGridAdapter.notifyDataSetChanged();

            } else {

                String header = ((TextView) v.findViewById(R.id.header)).getText().toString();

                // Folder mode indexes the adapter's combined list, which is how the albumHeaders
                // positions were computed.
                ArrayList<VideoFile> videoFiles = imageAdapter.getVideoFiles();
                DateHeader dateHeader = albumHeaders.get(header);

                // setupVideoMode gives each album header a size, so the section ends at position
                // plus size.
                int length = dateHeader.getPosition() + dateHeader.getSize();

                int selectedCount = 0;
                HashMap<Integer, VideoFile> selectedFiles = mListener.getSelectedVideoFilesMap();

                for (int i = dateHeader.getPosition(); i < length; i++) {
                    if (selectedFiles.containsKey(videoFiles.get(i).getVideoId()))
                        selectedCount++;
                }

                if (selectedCount == (length - dateHeader.getPosition())) {
                    for (int i = dateHeader.getPosition(); i < length; i++) {
                        if (selectedFiles.containsKey(videoFiles.get(i).getVideoId()))
                            mListener.removeVideoFileFromSelected(videoFiles.get(i).getVideoId());
                    }
                } else {
                    for (int i = dateHeader.getPosition(); i < length; i++) {
                        mListener.addVideoFileToSelected(videoFiles.get(i));
                    }
                }

                sectionedGridAdapter.notifyDataSetChanged();

            }

        }
    };

    private void setListeners() {

        // Each mode button records its mode, then restyles the buttons and rebuilds the grid.
        modeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMode = 0;
                setMode();
            }
        });

        modeFolders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMode = 1;
                setMode();
            }
        });

    }

    @Subscribe
    public void onMobileVideosLoadedEvent(MobileVideosLoadedEvent event) {
        // The rebuild waits 500 ms on the main-thread handler and is skipped if the fragment is no
        // longer added by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    setupViews();
            }
        }, 500);
    }

    /**
     * Holds the start index and item count of one grid section; the parcel stores position, then
     * size.
     */
    private static class DateHeader implements Parcelable {

        private int position;
        private int size;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.position);
            dest.writeInt(this.size);
        }

        public DateHeader() {
        }

        /**
         * Fields are read in the same order that writeToParcel wrote them.
         */
        protected DateHeader(Parcel in) {
            this.position = in.readInt();
            this.size = in.readInt();
        }

        public static final Parcelable.Creator<DateHeader> CREATOR = new Parcelable.Creator<DateHeader>() {
            @Override
            public DateHeader createFromParcel(Parcel source) {
                return new DateHeader(source);
            }

            @Override
            public DateHeader[] newArray(int size) {
                return new DateHeader[size];
            }
        };
    }

    /* ------------------------
                ADAPTER
    ------------------------ */

    public class ImageAdapter extends BaseAdapter {

        private ArrayList<VideoFile> videoFiles;

        public ImageAdapter(ArrayList<VideoFile> videoFiles) {
            setData(videoFiles);
        }

        public void setData(ArrayList<VideoFile> list) {
            // A null list becomes an empty one, so getCount and getItem need no null checks.
            this.videoFiles = list != null ? list : new ArrayList<VideoFile>();
        }

        @Override
        public int getCount() {
            return videoFiles.size();
        }

        public ArrayList<VideoFile> getVideoFiles() {
            return videoFiles;
        }

        @Override
        public VideoFile getItem(int position) {
            return videoFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are video ids, which match the keys of the selection map.
            return videoFiles.get(position).getVideoId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ImageViewHolder vh;

            // Recycled views reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_video_picker, parent, false);
                vh = new ImageViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ImageViewHolder) convertView.getTag();
            }

            // The listener is set on every bind because a recycled view may now show a different
            // position. A tap toggles the video in the host's selection and shows or hides the
            // check mark directly, without refreshing the adapter.
            vh.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    HashMap<Integer, VideoFile> selectedFiles = mListener.getSelectedVideoFilesMap();

                    VideoFile videoFile = videoFiles.get(position);

                    if (selectedFiles.containsKey(videoFile.getVideoId())) {
                        mListener.removeVideoFileFromSelected(videoFile.getVideoId());
                        vh.checkedView.setVisibility(View.GONE);
                    } else {
                        mListener.addVideoFileToSelected(videoFile);
                        vh.checkedView.setVisibility(View.VISIBLE);
                    }
                }
            });

            VideoFile videoFile = videoFiles.get(position);

            if (videoFile != null) {

                // The thumbnail is a placeholder icon when none is available. When none is cached
                // yet, MediaHelper loads it and receives the progress view. Otherwise the cached
                // bitmap is shown.
                if (videoFile.isThumbNotAvailable()) {
                    vh.imageView.setImageResource(R.drawable.ic_movie);
                    vh.progress.setVisibility(View.GONE);
                } else if (videoFile.getCurThumb() == null) {
                    MediaHelper.setVideoThumb(getContext(), videoFile.getVideoId(), videoFile, vh.imageView, handler, vh.progress);
                } else {
                    vh.imageView.setImageBitmap(videoFile.getCurThumb());
                    vh.progress.setVisibility(View.GONE);
                }

                // The check mark is set on each bind from the selection map, so a recycled view
                // does not keep a stale mark.
                if (mListener.getSelectedVideoFilesMap().containsKey(videoFile.getVideoId()))
                    vh.checkedView.setVisibility(View.VISIBLE);
                else
                    vh.checkedView.setVisibility(View.GONE);

                vh.name.setText(videoFile.getDisplayname());
                vh.size.setText(DataHelper.getFileSizeStr(videoFile.getSize()));
                vh.length.setText(DataHelper.getVideoLengthStr(videoFile.getDuration()));
            }

            return convertView;
        }

        private class ImageViewHolder {

            ImageView imageView;
            View progress;

            ImageView checkedView;

            TextView length;
            TextView name;
            TextView size;

            View rootView;

            ImageViewHolder(View view) {

                imageView = (ImageView) view.findViewById(R.id.iv_grid);
                checkedView = (ImageView) view.findViewById(R.id.iv_check);
                progress = view.findViewById(R.id.pv_grid);

                length = (TextView) view.findViewById(R.id.tv_video_length);
                name = (TextView) view.findViewById(R.id.tv_video_name);
                size = (TextView) view.findViewById(R.id.tv_video_size);

                rootView = view;

                // The image, check overlay and progress view share one itemWidth by itemWidth
                // square, and the length label spans the tile width at its bottom.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemWidth);

                imageView.setLayoutParams(params);
                checkedView.setLayoutParams(params);
                progress.setLayoutParams(params);

                params = new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                length.setLayoutParams(params);
            }
        }
    }

    /**
     * The host Activity implements this interface; its selection map is keyed by video id and read
     * on each bind and click.
     */
    public interface VideoPickerListener {
        ArrayList<VideoFile> getVideoList();

        HashMap<Integer, VideoFile> getSelectedVideoFilesMap();

        void addVideoFileToSelected(VideoFile videoFile);

        void removeVideoFileFromSelected(int id);
    }

}

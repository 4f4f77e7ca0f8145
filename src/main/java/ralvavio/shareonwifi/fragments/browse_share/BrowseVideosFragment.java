/*
 * Shows the videos from the host's list in a grid, grouped one of two ways: camera videos under
 * relative-day or date headings, or all other videos under their folder (bucket) headings.
 * sortData groups the host list into videoFilesMap and builds the camera date headers, setMode
 * styles the two mode buttons and hands off to setupCameraMode or setupVideoMode, and both build a
 * SimpleSectionedGridAdapter over an ImageAdapter. Tapping a cell toggles one file in the host's
 * selection map, and tapping a header toggles its whole section. The maps, mode and cell width go
 * through Icepick across recreation, and while resumed the fragment listens on the default
 * EventBus for refresh events.
 */
package ralvavio.shareonwifi.fragments.browse_share;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.BrowseShareFragmentsRefreshEvent;
import ralvavio.shareonwifi.listeners.BrowseShareListener;
import ralvavio.shareonwifi.network.models.MyFile;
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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BrowseVideosFragment extends Fragment {
    public static final String TAG = "BrowseVideosFragment";
    /**
     * Age thresholds for the camera headings, compared against now minus the time taken, so
     * "TODAY" means within the last 24 hours rather than the calendar day; a file taken 30 hours
     * ago gets "YESTERDAY".
     */
    private static final long ONE_DAY_IN_MILLI = 24 * 60 * 60 * 1000;
    private static final long TWO_DAY_IN_MILLI = 2 * ONE_DAY_IN_MILLI;
    private static final long THREE_DAY_IN_MILLI = 3 * ONE_DAY_IN_MILLI;

    private View blankView, modeCamera, modeFolders;
    private View iconCameraBlack, iconCameraWhite;
    private View iconFolderBlack, iconFolderWhite;
    private TextView textCamera, textFolder;
    private GridView gridView;
    private SimpleSectionedGridAdapter sectionedGridAdapter;

    private Handler handler = new Handler();
    private ImageAdapter imageAdapter;

    @State
    public HashMap<String, DateHeader> dateHeaders;
    @State
    public HashMap<String, DateHeader> albumHeaders;
    @State
    public int itemWidth, selectedMode;
    @State
    public HashMap<String, ArrayList<MyFile>> videoFilesMap;

    private SimpleDateFormat sdfWithYear = new SimpleDateFormat("MMM-dd-yyyy");
    private SimpleDateFormat sdfWithoutYear = new SimpleDateFormat("MMM-dd");
    private SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
    private BrowseShareListener mListener;

    /**
     * Starts the maps empty so they are never null; a restored bundle replaces them in onCreate.
     */
    public BrowseVideosFragment() {
        videoFilesMap = new HashMap<>();
        dateHeaders = new HashMap<>();
        albumHeaders = new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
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
            // The host activity must supply the video list and the selection map; any other host
            // fails here with a clearer message.
            mListener = (BrowseShareListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement BrowseShareListener");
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
        // Registered only between resume and pause, so refresh events sent while paused are not
        // delivered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void initViews(View rootView) {
        gridView = (GridView) rootView.findViewById(R.id.video_gridview);
        int screenWidth = AppUtil.getScreenWidth(getContext());
        int sep = (int) getContext().getResources().getDimension(R.dimen.view_margin_xxsmall);
        sep = sep * 5;
        // Fits four cells and five gaps across the screen with integer division; for example, a
        // 1080 px screen with a 2 px margin gives (1080 - 10) / 4 = 267.
        itemWidth = (screenWidth - sep) / 4;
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
        if (gridView != null) {
            // gridView is null until onCreateView has run, so calls from setUserVisibleHint before
            // then do nothing; once the adapter holds files, later calls leave the grid as it is.
            if (gridView.getAdapter() == null || imageAdapter == null || imageAdapter.getVideoFiles().size() == 0) { // only load files if nothing has been loaded into the grid yet
                if (mListener.getVideoList().size() == 0) {
                    blankView.setVisibility(View.VISIBLE);
                    modeCamera.setVisibility(View.GONE);
                    modeFolders.setVisibility(View.GONE);
                } else {
                    blankView.setVisibility(View.GONE);
                    modeCamera.setVisibility(View.VISIBLE);
                    modeFolders.setVisibility(View.VISIBLE);

                    sortData(mListener.getVideoList());

                    // With no camera videos the camera button is hidden and folders mode is
                    // forced.
                    if (videoFilesMap.get("CAMERA") == null || videoFilesMap.get("CAMERA").size() == 0) {
                        modeCamera.setVisibility(View.GONE);
                        selectedMode = 1;
                    }
                    setMode();
                }
            }
        }
    }

    /**
     * Values of selectedMode other than 0 or 1 leave both the styling and the grid unchanged.
     */
    private void setMode() {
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

    /**
     * Rebuilds videoFilesMap and dateHeaders from the full list; albumHeaders is rebuilt
     * separately in setupVideoMode.
     */
    private void sortData(ArrayList<MyFile> videoFiles) {
        if (videoFiles != null && videoFiles.size() > 0) {
            Date currDateObject = new Date();
            long currDate = currDateObject.getTime();
            Date fileDate;
            String headerName = null;
            String prev = null;
            // count is the index of the current file within the camera files only, which matches
            // its index in the "CAMERA" list built alongside.
            int count = 0, currYear = Integer.parseInt(sdfYear.format(currDateObject)), fileYear;

            videoFilesMap.clear();
            dateHeaders.clear();

            for (MyFile file : videoFiles) {
                if (videoFilesMap.containsKey(file.getBucketName().toUpperCase())) {
                    videoFilesMap.get(file.getBucketName().toUpperCase()).add(file);
                } else {
                    ArrayList<MyFile> arrayList = new ArrayList<>();
                    arrayList.add(file);
                    videoFilesMap.put(file.getBucketName().toUpperCase(), arrayList);
                }
                // organise and calculate for camera folder
                if (file.getBucketName().equalsIgnoreCase("CAMERA")) {
                    if ((currDate - file.getDateTaken()) <= ONE_DAY_IN_MILLI) {
                        headerName = "TODAY";
                    } else if ((currDate - file.getDateTaken()) <= TWO_DAY_IN_MILLI) {
                        headerName = "YESTERDAY";
                    } else if ((currDate - file.getDateTaken()) <= THREE_DAY_IN_MILLI) {
                        headerName = "DAY BEFORE YESTERDAY";
                    } else {
                        fileDate = new Date(file.getDateTaken());
                        fileYear = Integer.parseInt(sdfYear.format(fileDate));

                        if (fileYear == currYear)
                            headerName = sdfWithoutYear.format(fileDate);
                        else
                            headerName = sdfWithYear.format(fileDate);
                    }

                    // A new heading starts a section at the current camera index and closes the
                    // previous one. For headings TODAY, TODAY, YESTERDAY and then an older date,
                    // this gives TODAY at 0 size 2, YESTERDAY at 2 size 1, and the older date at 3
                    // with size left at 0. A size of 0 is read by gridOnClick as "to the end of
                    // the list". A heading seen before is not restarted, so this relies on
                    // same-heading files being adjacent in the input.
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
            }
            if (videoFilesMap.size() > 0) {
                // The folders button is hidden when the only bucket is the camera.
                if (videoFilesMap.size() == 1 && videoFilesMap.containsKey("CAMERA")) {
                    modeFolders.setVisibility(View.GONE);
                } else {
                    modeFolders.setVisibility(View.VISIBLE);
                }
            } else {
                modeFolders.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null or empty list leaves the grid's previous adapter in place.
     */
    private void setupCameraMode(ArrayList<MyFile> videoFiles) {
        if (videoFiles != null && videoFiles.size() > 0) {
            ArrayList<SimpleSectionedGridAdapter.Section> sections = new ArrayList<>();
            imageAdapter = new ImageAdapter(videoFiles);

            Set<Map.Entry<String, DateHeader>> entrySet = dateHeaders.entrySet();

            for (Map.Entry<String, DateHeader> entry : entrySet) {
                DateHeader dateHeader = entry.getValue();
                // Section positions come from the header data rather than the map's iteration
                // order, and the key is used as the header text that gridOnClick later reads back.
                sections.add(new SimpleSectionedGridAdapter.Section(dateHeader.getPosition(), entry.getKey()));
            }

            sectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(), imageAdapter, R.layout.grid_section_header, R.id.header_layout, R.id.header, gridOnClick);
            sectionedGridAdapter.setGridView(gridView);
            sectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[sections.size()]));
            gridView.setAdapter(sectionedGridAdapter);
        }
    }

    /**
     * Concatenates every non-camera bucket into one flat list in map iteration order, so each
     * album header's position is a running offset. For example, buckets of 3 and 2 files give
     * headers at 0 (size 3) and 3 (size 2) over 5 items.
     */
    private void setupVideoMode() {
        ArrayList<MyFile> videoFiles = new ArrayList<>();
        albumHeaders.clear();
        int count = 0;

        Set<Map.Entry<String, ArrayList<MyFile>>> entrySet = videoFilesMap.entrySet();

        for (Map.Entry<String, ArrayList<MyFile>> entry : entrySet) {
            if (!entry.getKey().equalsIgnoreCase("CAMERA")) {
                videoFiles.addAll(entry.getValue());
                if (!albumHeaders.containsKey(entry.getKey())) {
                    DateHeader dateHeader = new DateHeader();
                    dateHeader.setPosition(count);
                    dateHeader.setSize(entry.getValue().size());
                    albumHeaders.put(entry.getKey(), dateHeader);
                }
                count = count + entry.getValue().size();
            }
        }

        imageAdapter = new ImageAdapter(videoFiles);

        ArrayList<SimpleSectionedGridAdapter.Section> sections = new ArrayList<>();

        Set<Map.Entry<String, DateHeader>> headerEntrySet = albumHeaders.entrySet();

        for (Map.Entry<String, DateHeader> entry : headerEntrySet) {
            DateHeader dateHeader = entry.getValue();
            sections.add(new SimpleSectionedGridAdapter.Section(dateHeader.getPosition(), entry.getKey()));
        }

        sectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(), imageAdapter, R.layout.grid_section_header, R.id.header_layout, R.id.header, gridOnClick);
        sectionedGridAdapter.setGridView(gridView);
        sectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[sections.size()]));
        gridView.setAdapter(sectionedGridAdapter);
    }

    /**
     * Reloads when the page becomes visible; setupViews itself skips the work if the view is not
     * created or files are already shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            setupViews();
        }
    }

    private void setListeners() {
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
    public void onBrowseShareFragmentsRefreshEvent(BrowseShareFragmentsRefreshEvent event) {
        // Waits 500 ms on the handler, then reloads only if still attached, since mListener is
        // cleared in onDetach.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    setupViews();
            }
        }, 500);
    }

    /**
     * A run of items under one heading: position is the first index in the backing list and size
     * is the count. Parcel writes and reads must keep the same field order.
     */
    private static class DateHeader implements Parcelable {
        private int position, size;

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

        protected DateHeader(Parcel in) {
            this.position = in.readInt();
            this.size = in.readInt();
        }

        public static final Creator<DateHeader> CREATOR = new Creator<DateHeader>() {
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

    public class ImageAdapter extends BaseAdapter {
        private ArrayList<MyFile> videoFiles;

        public ImageAdapter(ArrayList<MyFile> videoFiles) {
            setData(videoFiles);
        }

        /**
         * A null list becomes empty so getCount and getVideoFiles never see null.
         */
        public void setData(ArrayList<MyFile> list) {
            if (list == null) {
                list = new ArrayList<>();
            }
            this.videoFiles = list;
        }

        @Override
        public int getCount() {
            return videoFiles.size();
        }

        public ArrayList<MyFile> getVideoFiles() {
            return videoFiles;
        }

        @Override
        public MyFile getItem(int position) {
            return videoFiles.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ImageViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_video_picker, parent, false);
                holder = new ImageViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }

            // The listener is set again on each bind because a recycled cell may now show a
            // different position. It toggles the file by path in the host's selection map and
            // updates the checkmark directly.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, MyFile> selectedFiles = mListener.getSelectedFilesMap();
                    MyFile videoFile = videoFiles.get(position);
                    if (selectedFiles.containsKey(videoFile.getPath())) {
                        mListener.removeFileFromSelected(videoFile.getPath());
                        holder.checkedView.setVisibility(View.GONE);
                    } else {
                        mListener.addFileToSelected(videoFile);
                        holder.checkedView.setVisibility(View.VISIBLE);
                    }
                }
            });

            MyFile videoFile = videoFiles.get(position);

            if (videoFile != null) {
                // Files without a thumbnail get the generic movie icon; the others are loaded
                // through MediaHelper.
                if (videoFile.isThumbNotAvailable()) {
                    holder.imageView.setImageResource(R.drawable.ic_movie);
                    holder.progress.setVisibility(View.GONE);
                } else {
                    MediaHelper.loadBitmapFromString(videoFile, handler, holder.imageView);
                    holder.progress.setVisibility(View.GONE);
                }

                // The checkmark is drawn from the host's selection map, so notifyDataSetChanged
                // after a header toggle redraws every cell correctly.
                if (mListener.getSelectedFilesMap().containsKey(videoFile.getPath())) {
                    holder.checkedView.setVisibility(View.VISIBLE);
                } else {
                    holder.checkedView.setVisibility(View.GONE);
                }

                holder.name.setText(videoFile.getName());
                holder.size.setText(DataHelper.getFileSizeStr(videoFile.getSize()));
                holder.length.setText(DataHelper.getVideoLengthStr(videoFile.getDuration()));
            }

            return convertView;
        }

        /**
         * Caches the cell's views and, once per inflated cell, sizes the image, checkmark and
         * progress views to an itemWidth square and pins the length label to the bottom.
         */
        private class ImageViewHolder {
            ImageView imageView, checkedView;
            View progress;
            TextView name, size, length;
            View rootView;

            ImageViewHolder(View view) {
                imageView = (ImageView) view.findViewById(R.id.iv_grid);
                checkedView = (ImageView) view.findViewById(R.id.iv_check);
                progress = view.findViewById(R.id.pv_grid);
                length = (TextView) view.findViewById(R.id.tv_video_length);
                name = (TextView) view.findViewById(R.id.tv_video_name);
                size = (TextView) view.findViewById(R.id.tv_video_size);
                rootView = view;

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidth,
                        itemWidth);
                imageView.setLayoutParams(layoutParams);
                checkedView.setLayoutParams(layoutParams);
                progress.setLayoutParams(layoutParams);

                layoutParams = new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                length.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Handles taps on section headers by toggling the whole section. If every file in the range is
     * already selected, all are removed; otherwise all are added, including ones already selected.
     * For a section at 2 with size 3, three selected files clear it, while two selected select all
     * three.
     */
    private View.OnClickListener gridOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedMode == 0) {
                String header = ((TextView) v.findViewById(R.id.header)).getText().toString();
                int count = 0;
                ArrayList<MyFile> videoFiles = videoFilesMap.get("CAMERA");
                DateHeader dateHeader = dateHeaders.get(header);
                int end;

                // Size 0 marks the last camera section from sortData, which runs to the end of the
                // "CAMERA" list.
                if (dateHeader.getSize() == 0)
                    end = videoFiles.size();
                else
                    end = dateHeader.getPosition() + dateHeader.getSize();

                HashMap<String, MyFile> selectedFiles = mListener.getSelectedFilesMap();
                for (int i = dateHeader.getPosition(); i < end; i++) {
                    if (selectedFiles.containsKey(videoFiles.get(i).getPath())) {
                        count++;
                    }
                }

                if (count == (end - dateHeader.getPosition())) {
                    //already all were selected
                    for (int i = dateHeader.getPosition(); i < end; i++) {
                        if (selectedFiles.containsKey(videoFiles.get(i).getPath())) {
                            mListener.removeFileFromSelected(videoFiles.get(i).getPath());
                        }
                    }
                } else {
                    for (int i = dateHeader.getPosition(); i < end; i++) {
                        mListener.addFileToSelected(videoFiles.get(i));
                    }
                }
                sectionedGridAdapter.notifyDataSetChanged();
            } else {
                String header = ((TextView) v.findViewById(R.id.header)).getText().toString();
                int count = 0;
                // In folders mode the header ranges index the flat list held by the current
                // ImageAdapter, not videoFilesMap.
                ArrayList<MyFile> videoFiles = imageAdapter.getVideoFiles();
                DateHeader dateHeader = albumHeaders.get(header);
                int end;

                end = dateHeader.getPosition() + dateHeader.getSize();

                HashMap<String, MyFile> selectedFiles = mListener.getSelectedFilesMap();
                for (int i = dateHeader.getPosition(); i < end; i++) {
                    if (selectedFiles.containsKey(videoFiles.get(i).getPath())) {
                        count++;
                    }
                }

                if (count == (end - dateHeader.getPosition())) {
                    //already all were selected
                    for (int i = dateHeader.getPosition(); i < end; i++) {
                        if (selectedFiles.containsKey(videoFiles.get(i).getPath())) {
                            mListener.removeFileFromSelected(videoFiles.get(i).getPath());
                        }
                    }
                } else {
                    for (int i = dateHeader.getPosition(); i < end; i++) {
                        mListener.addFileToSelected(videoFiles.get(i));
                    }
                }
                sectionedGridAdapter.notifyDataSetChanged();
            }
        }
    };
}

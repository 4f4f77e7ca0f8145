/*
 * Shows the images supplied by the host activity, through BrowseShareListener, in a grid with
 * section headers and two modes: camera images grouped by how long ago they were taken, and every
 * other bucket grouped by bucket name. sortData groups the list into imageFilesMap by upper-cased
 * bucket name and builds the dateHeaders offsets for the camera bucket. setMode then wraps an
 * ImageAdapter in a SimpleSectionedGridAdapter for the chosen mode. Selection lives in the
 * listener's map keyed by path: tapping a thumbnail toggles one file, and tapping a header toggles
 * its whole section. setupViews runs on view creation, when the page becomes visible and 500 ms
 * after a refresh event, but it rebuilds only while the grid is empty.
 */
package ralvavio.shareonwifi.fragments.browse_share;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.BrowseShareFragmentsRefreshEvent;
import ralvavio.shareonwifi.listeners.BrowseShareListener;
import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.util.AppUtil;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter;

import icepick.Icepick;
import icepick.State;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BrowseImagesFragment extends Fragment {
    public static final String TAG = "BrowseImagesFragment";
    /**
     * Ages are measured from now, not from calendar midnight: within 24 hours is TODAY, within 48
     * is YESTERDAY, and within 72 is DAY BEFORE YESTERDAY.
     */
    private static final long ONE_DAY_IN_MILLI = 24L * 60 * 60 * 1000;
    private static final long TWO_DAY_IN_MILLI = 2 * ONE_DAY_IN_MILLI;
    private static final long THREE_DAY_IN_MILLI = 3 * ONE_DAY_IN_MILLI;

    /**
     * Bound to the looper of the thread that constructs the fragment; it runs the delayed refresh
     * and is passed to MediaHelper for thumbnail loading.
     */
    private Handler handler = new Handler();
    /**
     * Set in onAttach and cleared in onDetach; it owns the image list and the selected-files map,
     * so code that uses it must run while the fragment is attached.
     */
    private BrowseShareListener mListener;

    /**
     * Edge in pixels of each square cell, computed in initViews and applied by ImageViewHolder to
     * both the thumbnail and the check overlay.
     */
    @State public int itemWidth;
    private GridView gridView;
    private ImageAdapter imageAdapter;
    private SimpleSectionedGridAdapter sectionedGridAdapter;

    /**
     * The CAMERA key holds camera images in input order, and the positions in dateHeaders index
     * into that list.
     */
    @State public HashMap<String, ArrayList<MyFile>> imageFilesMap = new HashMap<>();
    /**
     * Maps header text to a section of the CAMERA list: position is the index of its first image
     * and size is its image count. The last section's size stays 0, which gridOnClick reads as
     * running to the end of the list.
     */
    @State public HashMap<String, DateHeader> dateHeaders = new HashMap<>();
    /**
     * Maps bucket name to that bucket's section in the flattened non-camera list built by
     * setupAlbumMode.
     */
    @State public HashMap<String, DateHeader> albumHeaders = new HashMap<>();

    /**
     * Labels for camera images older than three days; the year appears only when it differs from
     * the current year.
     */
    private SimpleDateFormat sdfWithYear = new SimpleDateFormat("MMM-dd-yyyy");
    private SimpleDateFormat sdfWithoutYear = new SimpleDateFormat("MMM-dd");
    private SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");

    /**
     * 0 shows camera sections and 1 shows album sections; setMode does nothing for any other
     * value.
     */
    @State public int selectedMode;
    private View modeCamera;
    private View modeAlbum;
    private View iconCameraBlack;
    private View iconCameraWhite;
    private View iconAlbumBlack;
    private View iconAlbumWhite;
    private TextView textCamera;
    private TextView textAlbum;
    private View blankView;

    public BrowseImagesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are restored before onCreateView runs. itemWidth and the maps are recomputed
        // during view setup, so selectedMode is the value that carries over.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run first because setListeners and setupViews use the views it looks up;
        // setupViews also needs mListener, which onAttach has already set.
        View rootView = inflater.inflate(R.layout.fragment_image_picker, container, false);
        initViews(rootView);
        setListeners();
        setupViews();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time if the host doesn't implement the listener, since view setup
            // and every click path call it.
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
        // Refresh events arrive only while the fragment is resumed; registration is undone in
        // onPause so each register has a matching unregister.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void initViews(View rootView) {
        gridView = (GridView) rootView.findViewById(R.id.image_gridview);
        int screenWidth = AppUtil.getScreenWidth(getContext());
        int spacing = (int) getContext().getResources().getDimension(R.dimen.view_margin_xxsmall);
        // Four columns with five gaps: a 1080 px screen with 8 px spacing gives (1080 - 40) / 4 =
        // 260 px per cell.
        itemWidth = (screenWidth - (5 * spacing)) / 4;
        gridView.setColumnWidth(itemWidth);

        // Each mode toggle has a black and a white icon plus a label; setMode swaps their
        // visibility and colour.
        modeCamera = rootView.findViewById(R.id.mode_camera);
        modeAlbum = rootView.findViewById(R.id.mode_album);
        iconCameraBlack = rootView.findViewById(R.id.camera_black);
        iconCameraWhite = rootView.findViewById(R.id.camera_white);
        iconAlbumBlack = rootView.findViewById(R.id.album_black);
        iconAlbumWhite = rootView.findViewById(R.id.album_white);
        textCamera = (TextView) rootView.findViewById(R.id.camera_text);
        textAlbum = (TextView) rootView.findViewById(R.id.album_text);

        blankView = rootView.findViewById(R.id.image_picker_blank_view);
    }

    private void setupViews() {
        // The null check covers a call from setUserVisibleHint before onCreateView has run. The
        // rest limits rebuilding to a grid that has no adapter, no ImageAdapter or an empty list,
        // so repeated calls leave a filled grid alone.
        if (gridView != null && (gridView.getAdapter() == null || imageAdapter == null || imageAdapter.getImageFiles().size() == 0)) {
            // An empty host list shows the blank view and hides both mode toggles.
            if (mListener.getImageList().size() == 0) {
                blankView.setVisibility(View.VISIBLE);
                modeCamera.setVisibility(View.GONE);
                modeAlbum.setVisibility(View.GONE);
            } else {
                blankView.setVisibility(View.GONE);
                modeCamera.setVisibility(View.VISIBLE);
                modeAlbum.setVisibility(View.VISIBLE);
                sortData(mListener.getImageList());
                // With no camera images, the camera toggle is hidden and album mode is forced,
                // overriding any restored or chosen mode.
                if (imageFilesMap.get("CAMERA") == null || imageFilesMap.get("CAMERA").size() == 0) {
                    modeCamera.setVisibility(View.GONE);
                    selectedMode = 1;
                }
                setMode();
            }
        }
    }

    private void setMode() {
        // Styles the chosen toggle dark with a white label and icon and the other one light, then
        // rebuilds the grid adapter for that mode.
        if (selectedMode == 0) {
            modeCamera.setBackgroundResource(R.drawable.rectangle_button_dark);
            modeAlbum.setBackgroundResource(R.drawable.rectangle_button);
            textCamera.setTextColor(ContextCompat.getColor(getContext(), R.color.pocket_white));
            textAlbum.setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
            iconCameraBlack.setVisibility(View.GONE);
            iconCameraWhite.setVisibility(View.VISIBLE);
            iconAlbumBlack.setVisibility(View.VISIBLE);
            iconAlbumWhite.setVisibility(View.GONE);
            setupCameraMode(imageFilesMap.get("CAMERA"));
        } else if (selectedMode == 1) {
            modeCamera.setBackgroundResource(R.drawable.rectangle_button);
            modeAlbum.setBackgroundResource(R.drawable.rectangle_button_dark);
            textCamera.setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
            textAlbum.setTextColor(ContextCompat.getColor(getContext(), R.color.pocket_white));
            iconCameraBlack.setVisibility(View.VISIBLE);
            iconCameraWhite.setVisibility(View.GONE);
            iconAlbumBlack.setVisibility(View.GONE);
            iconAlbumWhite.setVisibility(View.VISIBLE);
            setupAlbumMode();
        }
    }

    private void sortData(ArrayList<MyFile> imageFiles) {
        // Null or empty input returns early and leaves the maps as they were.
        if (imageFiles != null && imageFiles.size() > 0) {
            Date currDateObject = new Date();
            long currDate = currDateObject.getTime();
            // The current year is found by formatting and parsing, so it can be compared with each
            // file's year.
            int currYear = Integer.parseInt(sdfYear.format(currDateObject));
            int count = 0;
            String prev = null;
            // albumHeaders is not cleared here because setupAlbumMode rebuilds it.
            imageFilesMap.clear();
            dateHeaders.clear();
            for (MyFile file : imageFiles) {
                // Bucket names are upper-cased before use as keys, so "Camera" and "CAMERA" share
                // one list.
                if (imageFilesMap.containsKey(file.getBucketName().toUpperCase())) {
                    imageFilesMap.get(file.getBucketName().toUpperCase()).add(file);
                } else {
                    ArrayList<MyFile> arrayList = new ArrayList<>();
                    arrayList.add(file);
                    imageFilesMap.put(file.getBucketName().toUpperCase(), arrayList);
                }

                // Only camera images get date headers. count is each camera image's index in the
                // CAMERA list, which matches because both follow input order.
                if (file.getBucketName().equalsIgnoreCase("CAMERA")) {
                    long diff = currDate - file.getDateTaken();
                    String headerName;

                    // diff is the image's age in ms. For example, an image taken 30 hours ago has
                    // diff 108,000,000, which is above one day and within two, so it is labelled
                    // YESTERDAY. An image with a future date has a negative diff and falls under
                    // TODAY.
                    if (diff <= ONE_DAY_IN_MILLI) {
                        headerName = "TODAY";
                    } else if (diff <= TWO_DAY_IN_MILLI) {
                        headerName = "YESTERDAY";
                    } else if (diff <= THREE_DAY_IN_MILLI) {
                        headerName = "DAY BEFORE YESTERDAY";
                    } else {
                        Date fileDate = new Date(file.getDateTaken());
                        int fileYear = Integer.parseInt(sdfYear.format(fileDate));
                        if (fileYear == currYear) {
                            headerName = sdfWithoutYear.format(fileDate);
                        } else {
                            headerName = sdfWithYear.format(fileDate);
                        }
                    }

                    // Images that share a header are expected to be adjacent in the input. A
                    // header seen again later creates no new section.
                    if (!dateHeaders.containsKey(headerName)) {
                        DateHeader dateHeader = new DateHeader();
                        dateHeader.setPosition(count);
                        dateHeaders.put(headerName, dateHeader);

                        // Closes the previous section: its size is the distance from its start to
                        // the new start. For example, TODAY starting at 0 and YESTERDAY first seen
                        // at count 5 gives TODAY a size of 5. The last section is never closed and
                        // keeps size 0.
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
        }
    }

    private void setupCameraMode(ArrayList<MyFile> imageFiles) {
        // A null or empty camera list leaves the current adapter in place.
        if (imageFiles != null && imageFiles.size() > 0) {
            imageAdapter = new ImageAdapter(imageFiles);
            ArrayList<SimpleSectionedGridAdapter.Section> sections = new ArrayList<>();

            // Sections are added in HashMap iteration order, not in position order; each carries
            // its start position and its label.
            for (Map.Entry<String, DateHeader> entry : dateHeaders.entrySet()) {
                DateHeader dateHeader = entry.getValue();
                sections.add(new SimpleSectionedGridAdapter.Section(dateHeader.getPosition(), entry.getKey()));
            }

            // gridOnClick is the header click listener; the label shown in R.id.header is read
            // back by that listener as the map key.
            sectionedGridAdapter = new
                    SimpleSectionedGridAdapter(getContext(), imageAdapter, R.layout.grid_section_header,
                    R.id.header_layout, R.id.header, gridOnClick);
            sectionedGridAdapter.setGridView(gridView);
            sectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[sections.size()]));

            // Replaces any adapter the grid had before.
            gridView.setAdapter(sectionedGridAdapter);
        }
    }

    /**
     * Flattens every non-camera bucket into one list in map iteration order, recording each
     * bucket's start offset and length. For example, bucket A with 3 images followed by B with 2
     * gives A position 0, size 3, and B position 3, size 2.
     */
    private void setupAlbumMode() {
        ArrayList<MyFile> imageFiles = new ArrayList<>();
        albumHeaders.clear();

        int count = 0;
        for (Iterator<Map.Entry<String, ArrayList<MyFile>>> iterator = imageFilesMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, ArrayList<MyFile>> entry = iterator.next();
            if (!entry.getKey().equalsIgnoreCase("CAMERA")) {
                imageFiles.addAll(entry.getValue());

                if (!albumHeaders.containsKey(entry.getKey())) {
                    DateHeader dateHeader = new DateHeader();
                    dateHeader.setPosition(count);
                    dateHeader.setSize(entry.getValue().size());
                    albumHeaders.put(entry.getKey(), dateHeader);
                }

                count += entry.getValue().size();
            }
        }

        // Unlike camera mode, an empty list still installs an adapter, so the grid is emptied.
        imageAdapter = new ImageAdapter(imageFiles);
        ArrayList<SimpleSectionedGridAdapter.Section> sections = new ArrayList<>();

        for (Iterator<Map.Entry<String, DateHeader>> iterator = albumHeaders.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, DateHeader> entry = iterator.next();
            DateHeader dateHeader = entry.getValue();
            sections.add(new SimpleSectionedGridAdapter.Section(dateHeader.getPosition(), entry.getKey()));
        }

        sectionedGridAdapter = new
                SimpleSectionedGridAdapter(getContext(), imageAdapter, R.layout.grid_section_header,
                R.id.header_layout, R.id.header, gridOnClick);
        sectionedGridAdapter.setGridView(gridView);
        sectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[sections.size()]));

        gridView.setAdapter(sectionedGridAdapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible triggers a rebuild attempt; setupViews skips it when the grid is
        // already filled.
        if (isVisibleToUser) {
            setupViews();
        }
    }

    private void setListeners() {
        modeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen mode is stored and applied at once, and Icepick keeps it across
                // recreation.
                selectedMode = 0;
                setMode();
            }
        });
        modeAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMode = 1;
                setMode();
            }
        });
    }

    // Clicking a section header selects all its images, or deselects them if all are already selected.
    private View.OnClickListener gridOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // selectedMode decides which header map and list the clicked header refers to; any
            // mode other than 0 takes the album path.
            if (selectedMode == 0) {
                // The header's label is the key into dateHeaders; the section covers CAMERA
                // indices from position up to length - 1.
                String header = ((TextView) v.findViewById(R.id.header)).getText().toString();
                ArrayList<MyFile> imageFiles = imageFilesMap.get("CAMERA");
                DateHeader dateHeader = dateHeaders.get(header);
                int length;
                // Size 0 marks the last section, so it runs to the end of the list. For example, a
                // last section starting at 12 in a 20-image list spans indices 12 to 19.
                if (dateHeader.getSize() == 0) {
                    length = imageFiles.size();
                } else {
                    length = dateHeader.getPosition() + dateHeader.getSize();
                }

                int selectedCount = 0;
                HashMap<String, MyFile> selectedFiles = mListener.getSelectedFilesMap();
                for (int i = dateHeader.getPosition(); i < length; i++) {
                    if (selectedFiles.containsKey(imageFiles.get(i).getPath())) {
                        selectedCount++;
                    }
                }

                // If every image in the section is already selected, the section is deselected;
                // otherwise all its images are passed to addFileToSelected, including ones already
                // selected.
                if (selectedCount == length - dateHeader.getPosition()) {
                    for (int i = dateHeader.getPosition(); i < length; i++) {
                        if (selectedFiles.containsKey(imageFiles.get(i).getPath())) {
                            mListener.removeFileFromSelected(imageFiles.get(i).getPath());
                        }
                    }
                } else {
                    for (int i = dateHeader.getPosition(); i < length; i++) {
                        mListener.addFileToSelected(imageFiles.get(i));
                    }
                }

                // Redraws the cells so their check marks reflect the bulk change.
                sectionedGridAdapter.notifyDataSetChanged();
            } else {
                String header = ((TextView) v.findViewById(R.id.header)).getText().toString();
                // Album sections index into the adapter's flattened list, not into a single
                // bucket.
                ArrayList<MyFile> imageFiles = imageAdapter.getImageFiles();
                DateHeader dateHeader = albumHeaders.get(header);
                int length = dateHeader.getPosition() + dateHeader.getSize();

                int selectedCount = 0;
                HashMap<String, MyFile> selectedFiles = mListener.getSelectedFilesMap();
                for (int i = dateHeader.getPosition(); i < length; i++) {
                    if (selectedFiles.containsKey(imageFiles.get(i).getPath())) {
                        selectedCount++;
                    }
                }

                if (selectedCount == length - dateHeader.getPosition()) {
                    for (int i = dateHeader.getPosition(); i < length; i++) {
                        if (selectedFiles.containsKey(imageFiles.get(i).getPath())) {
                            mListener.removeFileFromSelected(imageFiles.get(i).getPath());
                        }
                    }
                } else {
                    for (int i = dateHeader.getPosition(); i < length; i++) {
                        mListener.addFileToSelected(imageFiles.get(i));
                    }
                }

                sectionedGridAdapter.notifyDataSetChanged();
            }
        }
    };

    @Subscribe
    public void onBrowseShareFragmentsRefreshEvent(BrowseShareFragmentsRefreshEvent event) {
        // Rebuilds 500 ms later, and only if the fragment is still added; setupViews still skips a
        // grid that is already filled.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    setupViews();
                }
            }
        }, 500);
    }

    /**
     * List adapter of thumbnail cells; the sectioned adapter wraps it and inserts the header rows.
     */
    public class ImageAdapter extends BaseAdapter {
        private ArrayList<MyFile> imageFiles;

        public ImageAdapter(ArrayList<MyFile> imageFiles) {
            setData(imageFiles);
        }

        public void setData(ArrayList<MyFile> list) {
            // A null list becomes an empty one so getCount never sees null; a non-null list is
            // kept by reference, so getImageFiles returns the same list the sections index into.
            imageFiles = list == null ? new ArrayList<MyFile>() : list;
        }

        @Override
        public int getCount() {
            return imageFiles.size();
        }

        public ArrayList<MyFile> getImageFiles() {
            return imageFiles;
        }

        @Override
        public MyFile getItem(int position) {
            return imageFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ImageViewHolder holder;
            // Recycled cells reuse the holder stored in their tag instead of looking up the views
            // again.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_image_picker, parent, false);
                holder = new ImageViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }

            // A new listener is set on every bind because a recycled cell can show a different
            // position; it captures this bind's position and holder.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down_up);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Selection is toggled only when the scale animation ends. The overlay
                            // is updated directly, without notifying the adapter.
                            HashMap<String, MyFile> selectedFiles = mListener.getSelectedFilesMap();
                            MyFile imageFile = imageFiles.get(position);

                            if (selectedFiles.containsKey(imageFile.getPath())) {
                                mListener.removeFileFromSelected(imageFile.getPath());
                                holder.checkedView.setVisibility(View.GONE);
                            } else {
                                mListener.addFileToSelected(imageFile);
                                holder.checkedView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    holder.imageView.startAnimation(anim);
                }
            });

            MyFile imageFile = imageFiles.get(position);

            if (imageFile != null) {
                // A file without a thumbnail shows a placeholder icon; otherwise MediaHelper loads
                // the image into the view. The progress view is hidden in both cases.
                if (imageFile.getThumbnail() == null) {
                    holder.imageView.setImageResource(R.drawable.ic_image);
                    holder.progress.setVisibility(View.GONE);
                } else {
                    MediaHelper.loadBitmapFromString(imageFile, handler, holder.imageView);
                    holder.progress.setVisibility(View.GONE);
                }

                // The check overlay is set from the shared selection map on every bind, so a
                // recycled cell doesn't keep another file's mark.
                if (mListener.getSelectedFilesMap().containsKey(imageFile.getPath())) {
                    holder.checkedView.setVisibility(View.VISIBLE);
                } else {
                    holder.checkedView.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        private class ImageViewHolder {
            ImageView imageView;
            ImageView checkedView;
            View progress;

            ImageViewHolder(View view) {
                imageView = (ImageView) view.findViewById(R.id.iv_grid);
                checkedView = (ImageView) view.findViewById(R.id.iv_check);
                progress = view.findViewById(R.id.pv_grid);

                // The image and the overlay get the same square size, so the check mark covers the
                // whole cell.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
                imageView.setLayoutParams(params);
                checkedView.setLayoutParams(params);
            }
        }
    }

    // Stored in @State maps that are saved as Serializable, so it must be Serializable too.
    private static class DateHeader implements Parcelable, Serializable {
        /**
         * position is the section's first index in its list and size is its image count.
         */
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
            // Written as position then size; the Parcel constructor must read them in the same
            // order.
            dest.writeInt(this.position);
            dest.writeInt(this.size);
        }

        public DateHeader() {
        }

        protected DateHeader(Parcel in) {
            this.position = in.readInt();
            this.size = in.readInt();
        }

        /**
         * Rebuilds a DateHeader from a Parcel through the protected constructor; newArray
         * allocates arrays for Parcel reads.
         */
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
}

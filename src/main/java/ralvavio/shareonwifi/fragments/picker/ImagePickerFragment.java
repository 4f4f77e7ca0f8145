/*
 * Shows the phone's gallery images in a sectioned grid with two modes: camera photos under
 * relative or calendar date headers, and all other buckets under their bucket names. The user can
 * toggle selection per image or per whole section. The host Activity supplies the image list and
 * owns the selection through ImagePickerListener. setupViews calls sortData to fill imageFilesMap
 * and dateHeaders, then setMode builds a SimpleSectionedGridAdapter for the chosen mode. Header
 * clicks go to gridOnClick and image clicks to ImageAdapter, and the grid is rebuilt from
 * onCreateView, on becoming visible and shortly after a MobileImagesLoadedEvent.
 */
package ralvavio.shareonwifi.fragments.picker;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.MobileImagesLoadedEvent;
import ralvavio.shareonwifi.network.models.files.ImageFile;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Fragment for Picking Images from Mobile Gallery, attach it to an Activity which implements {@link ImagePickerListener}
 */
public class ImagePickerFragment extends Fragment {

    public static final String TAG = "ImagePickerFragment";

    /**
     * Host Activity, cast in onAttach and cleared in onDetach, so it is null while the fragment is
     * detached.
     */
    private ImagePickerListener mListener;
    private GridView gridView;
    private ImageAdapter imageAdapter;
    private SimpleSectionedGridAdapter sectionedGridAdapter;
    /**
     * Bound to the looper of the thread that constructs the fragment; it delays the rebuild after
     * an images-loaded event and is handed to MediaHelper for thumbnail loading.
     */
    private Handler handler = new Handler();

    /**
     * Elapsed-time thresholds for the relative camera headers; one day is 86,400,000 ms, computed
     * in int arithmetic before widening, which still fits.
     */
    private static final long ONE_DAY_IN_MILLI = 24 * 60 * 60 * 1000;
    private static final long TWO_DAY_IN_MILLI = ONE_DAY_IN_MILLI * 2;
    private static final long THREE_DAY_IN_MILLI = ONE_DAY_IN_MILLI * 3;

    /**
     * Side of each square grid cell in pixels, computed in initViews and applied in
     * ImageViewHolder.
     */
    @State
    public int itemWidth;

    /**
     * 0 selects camera mode and 1 album mode; setMode ignores any other value. It is saved so the
     * mode survives recreation.
     */
    @State
    public int selectedMode;

    private View blankView;

    // Camera and Album Mode
    private View modeCamera;
    private View modeAlbum;

    // Camera and Album View
    private View iconCameraBlack;
    private View iconCameraWhite;
    private View iconAlbumBlack;
    private View iconAlbumWhite;

    // Camera and Album Text View
    private TextView textCamera;
    private TextView textAlbum;

    /**
     * Upper-cased bucket name mapped to its images in input order; the "CAMERA" key feeds camera
     * mode and every other key feeds album mode.
     */
    @State
    public HashMap<String, ArrayList<ImageFile>> imageFilesMap = new HashMap<>();

    /**
     * Camera header label mapped to its start index and run length within the "CAMERA" list; the
     * labels are also the section titles and the lookup keys in gridOnClick.
     */
    @State
    public HashMap<String, DateHeader> dateHeaders = new HashMap<>();

    /**
     * Bucket name mapped to its start index and size within the concatenated list built in
     * setupAlbumMode.
     */
    @State
    public HashMap<String, DateHeader> albumHeaders = new HashMap<>();

    /**
     * Full date for camera headers from other years, month and day for the current year, and the
     * bare year to tell the two apart.
     */
    private SimpleDateFormat sdfWithYear = new SimpleDateFormat("MMM-dd-yyyy");
    private SimpleDateFormat sdfWithoutYear = new SimpleDateFormat("MMM-dd");
    private SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");

    public ImagePickerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the @State fields before anything reads them; a null Bundle leaves the field
        // defaults.
        Icepick.restoreInstanceState(this, savedInstanceState);
        // A DO_NOT_LOAD key in the arguments, whatever its value, skips starting the photo load
        // here.
        if (getArguments() == null || !getArguments().containsKey("DO_NOT_LOAD")) {
            MediaHelper.loadMobilePhotos(getContext());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_picker, container, false);
        // Views must be found before listeners are attached and before setupViews touches them,
        // hence this order.
        initViews(rootView);
        setListeners();
        setupViews();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement ImagePickerListener; otherwise attaching fails with a
            // ClassCastException naming the context.
            mListener = (ImagePickerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ImagePickerListener");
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
        // Registered only between onResume and onPause, so images-loaded events posted while
        // paused are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Initialize Views findById
     *
     * @param rootView Root View provided
     */

    private void initViews(View rootView) {
        gridView = (GridView) rootView.findViewById(R.id.image_gridview);
        int width = AppUtil.getScreenWidth(getContext());
        int margin = (int) getContext().getResources().getDimension(R.dimen.view_margin_xxsmall);
        // Four columns share the screen width minus five margins, one at each edge and one between
        // each pair of columns. Example: a 1080 px screen with a 4 px margin gives (1080 - 20) / 4
        // = 265 px per cell.
        width -= 5 * margin;
        itemWidth = (width / 4);
        gridView.setColumnWidth(itemWidth);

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

    /**
     * Setup Views Appropriately
     */

    private void setupViews() {
        // Rebuilds only when the grid has no adapter or the current adapter holds no images, so a
        // filled grid is left as it is when the fragment is shown again.
        if (gridView != null) {
            if (gridView.getAdapter() == null
                    || imageAdapter == null || imageAdapter.getImageFiles().size() == 0) {
                // An empty list from the host shows the blank placeholder and hides both mode
                // buttons. mListener must be set here.
                if (mListener.getImageList().size() == 0) {
                    blankView.setVisibility(View.VISIBLE);
                    modeCamera.setVisibility(View.GONE);
                    modeAlbum.setVisibility(View.GONE);
                } else {
                    blankView.setVisibility(View.GONE);
                    modeCamera.setVisibility(View.VISIBLE);
                    modeAlbum.setVisibility(View.VISIBLE);
                    sortData(mListener.getImageList());
                    // With no camera photos, the camera button is hidden and album mode is forced,
                    // overriding any restored selectedMode.
                    if (imageFilesMap.get("CAMERA") == null
                            || imageFilesMap.get("CAMERA").size() == 0) {
                        modeCamera.setVisibility(View.GONE);
                        selectedMode = 1;
                    }
                    setMode();
                }
            }
        }
    }

    /**
     * Setup Views by Mode
     */
    private void setMode() {
        // Restyles both mode buttons so the active one is dark with white text and icon, then
        // rebuilds the grid's adapter for that mode.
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

    /**
     * Sorts Data into appropriate {@link #imageFilesMap} and {@link #dateHeaders}
     *
     * @param imageFiles data to be sorted
     */

    private void sortData(ArrayList<ImageFile> imageFiles) {
        // A null or empty list does nothing and leaves the previous maps in place. Otherwise both
        // maps are cleared and rebuilt in one pass, while albumHeaders is rebuilt later by
        // setupAlbumMode.
        if (imageFiles != null && imageFiles.size() > 0) {
            Date currDateObject = new Date();
            long currDate = currDateObject.getTime();
            int currYear = Integer.parseInt(sdfYear.format(currDateObject));
            // count advances only for camera files, so it is the index of the current file within
            // the camera list and header positions match indexes in imageFilesMap.get("CAMERA").
            int count = 0;
            ArrayList<ImageFile> arrayList;
            // prev is the most recently opened header, whose size is closed when the next new
            // header appears.
            String prev = null;
            String headerName;
            DateHeader dateHeader;
            imageFilesMap.clear();
            dateHeaders.clear();
            for (ImageFile file : imageFiles) {
                // Buckets are grouped case-insensitively by upper-casing their names; the first
                // file of a bucket creates its list.
                if (imageFilesMap.containsKey(file.getBucketName().toUpperCase())) {
                    imageFilesMap.get(file.getBucketName().toUpperCase()).add(file);
                } else {
                    arrayList = new ArrayList<>();
                    arrayList.add(file);
                    imageFilesMap.put(file.getBucketName().toUpperCase(), arrayList);
                }
                if (file.getBucketName().equalsIgnoreCase("CAMERA")) {
                    // Headers depend on elapsed milliseconds, not calendar days: a photo taken 23
                    // hours ago is TODAY and one taken 30 hours ago is YESTERDAY. A negative
                    // difference, from a date in the future, also falls into TODAY.
                    long diff = currDate - file.getDateTaken();
                    if (diff <= ONE_DAY_IN_MILLI) {
                        headerName = "TODAY";
                    } else if (diff <= TWO_DAY_IN_MILLI) {
                        headerName = "YESTERDAY";
                    } else if (diff <= THREE_DAY_IN_MILLI) {
                        headerName = "DAY BEFORE YESTERDAY";
                    } else {
                        Date fileDate = new Date(file.getDateTaken());
                        int fileYear = Integer.parseInt(sdfYear.format(fileDate));
                        // Older photos get a date label, with the year shown only when it differs
                        // from the current year.
                        if (fileYear == currYear) {
                            headerName = sdfWithoutYear.format(fileDate);
                        } else {
                            headerName = sdfWithYear.format(fileDate);
                        }
                    }
                    // Only the first file with a label opens its header, so sizes come out right
                    // only when files with the same label are adjacent in the input. Example:
                    // labels TODAY, TODAY, YESTERDAY give TODAY position 0 and size 2, then
                    // YESTERDAY position 2. The last header's size stays 0.
                    if (!dateHeaders.containsKey(headerName)) {
                        dateHeader = new DateHeader();
                        dateHeader.setPosition(count);
                        dateHeaders.put(headerName, dateHeader);
                        if (prev != null) {
                            dateHeader = dateHeaders.get(prev);
                            dateHeader.setSize(count - dateHeader.getPosition());
                            dateHeaders.put(prev, dateHeader);
                        }
                        prev = headerName;
                    }
                    count++;
                }
            }
        }
    }

    /**
     * Setup Views for Camera Mode, works with {@link #setupViews()}
     *
     * @param imageFiles Files related to Camera
     */

    private void setupCameraMode(ArrayList<ImageFile> imageFiles) {
        // A null or empty camera list leaves the current adapter untouched.
        if (imageFiles != null && imageFiles.size() > 0) {
            imageAdapter = new ImageAdapter(imageFiles);
            ArrayList<SimpleSectionedGridAdapter.Section> sections = new ArrayList<>();
            DateHeader dateHeader;
            // Each date header becomes a section whose first position is its index in the plain
            // camera list.
            for (HashMap.Entry<String, DateHeader> entry : dateHeaders.entrySet()) {
                dateHeader = entry.getValue();
                sections.add(new SimpleSectionedGridAdapter.Section(dateHeader.getPosition(), entry.getKey()));
            }
            // The sectioned adapter wraps the plain ImageAdapter and sends header clicks to
            // gridOnClick. It is given the GridView before its sections are set.
            sectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(), imageAdapter,
                    R.layout.grid_section_header, R.id.header_layout, R.id.header, gridOnClick);
            sectionedGridAdapter.setGridView(gridView);
            sectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[sections.size()]));
            gridView.setAdapter(sectionedGridAdapter);
        }
    }

    /**
     * Setup Views for Album Mode, works with {@link #setupViews()}
     */

    private void setupAlbumMode() {
        // Files are appended in the iteration order of imageFilesMap, and count follows that same
        // order, so each recorded position is the bucket's first index in imageFiles. Example:
        // buckets of 3 and 5 images give positions 0 and 3 with sizes 3 and 5.
        ArrayList<ImageFile> imageFiles = new ArrayList<>();
        int count = 0;
        albumHeaders.clear();
        DateHeader dateHeader;
        for (HashMap.Entry<String, ArrayList<ImageFile>> entry : imageFilesMap.entrySet()) {
            if (!entry.getKey().equalsIgnoreCase("CAMERA")) {
                imageFiles.addAll(entry.getValue());
                if (!albumHeaders.containsKey(entry.getKey())) {
                    dateHeader = new DateHeader();
                    dateHeader.setPosition(count);
                    dateHeader.setSize(entry.getValue().size());
                    albumHeaders.put(entry.getKey(), dateHeader);
                }
                count = count + entry.getValue().size();
            }
        }
        // Unlike camera mode, the adapter is replaced even when no album images exist.
        imageAdapter = new ImageAdapter(imageFiles);
        ArrayList<SimpleSectionedGridAdapter.Section> sections = new ArrayList<>();
        for (HashMap.Entry<String, DateHeader> entry : albumHeaders.entrySet()) {
            dateHeader = entry.getValue();
            sections.add(new SimpleSectionedGridAdapter.Section(dateHeader.getPosition(), entry.getKey()));
        }
        sectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(), imageAdapter,
                R.layout.grid_section_header, R.id.header_layout, R.id.header, gridOnClick);
        sectionedGridAdapter.setGridView(gridView);
        sectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[sections.size()]));
        gridView.setAdapter(sectionedGridAdapter);
    }

    /**
     * Handles clicks on a section header of the grid: selects all images of that section,
     * or deselects them if all are already selected
     */
    private View.OnClickListener gridOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked header's text is the lookup key, so section titles must equal the keys
            // of dateHeaders or albumHeaders.
            int length;
            if (selectedMode == 0) {
                String header = ((TextView) v.findViewById(R.id.header)).getText().toString();
                ArrayList<ImageFile> imageFiles = imageFilesMap.get("CAMERA");
                DateHeader dateHeader = dateHeaders.get(header);
                // A size of 0 marks the last camera header, whose size sortData never closes, so
                // its range runs to the end of the camera list. Example: TODAY at 0 with size 2
                // and YESTERDAY at 2 with size 0, in a list of 5, give ranges 0 to 2 and 2 to 5.
                if (dateHeader.getSize() == 0) {
                    length = imageFiles.size();
                } else {
                    length = dateHeader.getPosition() + dateHeader.getSize();
                }
                int selectedCount = 0;
                HashMap<Integer, ImageFile> selectedFiles = mListener.getSelectedImageFilesMap();
                for (int i = dateHeader.getPosition(); i < length; i++) {
                    if (selectedFiles.containsKey(imageFiles.get(i).getImageId()))
                        selectedCount++;
                }
                // If every image in the range is already selected, the click deselects them all.
                // Otherwise it adds every image in the range, including ones already selected.
                if (selectedCount == length - dateHeader.getPosition()) {
                    for (int i = dateHeader.getPosition(); i < length; i++) {
                        if (selectedFiles.containsKey(imageFiles.get(i).getImageId())) {
                            mListener.removeImageFileFromSelected(imageFiles.get(i).getImageId());
                        }
                    }
                } else {
                    for (int i = dateHeader.getPosition(); i < length; i++) {
                        mListener.addImageFileToSelected(imageFiles.get(i));
                    }
                }
                // Redraws the cells so getView re-reads the host's selection map for the check
                // marks.
                sectionedGridAdapter.notifyDataSetChanged();
            } else {
                String header = ((TextView) v.findViewById(R.id.header)).getText().toString();
                // Album positions index the concatenated list held by the current adapter, which
                // setupAlbumMode built together with albumHeaders.
                ArrayList<ImageFile> imageFiles = imageAdapter.getImageFiles();
                DateHeader dateHeader = albumHeaders.get(header);
                length = dateHeader.getPosition() + dateHeader.getSize();
                int selectedCount = 0;
                HashMap<Integer, ImageFile> selectedFiles = mListener.getSelectedImageFilesMap();
                for (int i = dateHeader.getPosition(); i < length; i++) {
                    if (selectedFiles.containsKey(imageFiles.get(i).getImageId()))
                        selectedCount++;
                }
                if (selectedCount == length - dateHeader.getPosition()) {
                    for (int i = dateHeader.getPosition(); i < length; i++) {
                        if (selectedFiles.containsKey(imageFiles.get(i).getImageId())) {
                            mListener.removeImageFileFromSelected(imageFiles.get(i).getImageId());
                        }
                    }
                } else {
                    for (int i = dateHeader.getPosition(); i < length; i++) {
                        mListener.addImageFileToSelected(imageFiles.get(i));
                    }
                }
                sectionedGridAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Sets up the views when this Fragment becomes visible
     *
     * @param isVisibleToUser Whether visible or not
     */

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only showing the fragment, not hiding it, calls setupViews, which still rebuilds only an
        // empty grid.
        if (isVisibleToUser) {
            setupViews();
        }
    }

    /**
     * Set Listeners on Views, view access by anonymous class
     */
    private void setListeners() {
        // Switching mode rebuilds the adapter only; the host's selection is not touched, so images
        // picked in one mode stay selected in the other.
        modeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    /**
     * Implemented by the host Activity to supply the images and keep track of the selection
     */
    public interface ImagePickerListener {
        /**
         * @return All Images Files in mobile Gallery
         */
        ArrayList<ImageFile> getImageList();

        /**
         * @return HashMap of selected {@link ImageFile}
         */
        HashMap<Integer, ImageFile> getSelectedImageFilesMap();

        /**
         * Add Image File to selected
         *
         * @param imageFile Image to be added
         */
        void addImageFileToSelected(ImageFile imageFile);

        /**
         * Remove Image File from selected
         *
         * @param imageId id of Image to be removed
         */
        void removeImageFileFromSelected(int imageId);

    }

    /**
     * Handle Loaded Event from {@link MobileImagesLoadedEvent} and perform job accordingly
     *
     * @param ignore the loaded event
     */

    @Subscribe
    public void onMobileImagesLoadedEvent(MobileImagesLoadedEvent ignore) {
        // The rebuild runs 500 ms later on the handler's thread. It is skipped if the fragment is
        // no longer added by then, since setupViews needs its views and listener.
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
     * Adapter to fill gridView wit Images
     */

    public class ImageAdapter extends BaseAdapter {

        /**
         * The list passed in is kept as is and not copied; gridOnClick indexes it directly in
         * album mode.
         */
        private ArrayList<ImageFile> imageFiles;

        /**
         * Constructor requires data to be plugged
         *
         * @param imageFiles Data to be sent
         */

        public ImageAdapter(ArrayList<ImageFile> imageFiles) {
            setData(imageFiles);
        }

        /**
         * Plug data into Adapter
         *
         * @param list Data to be plugged
         */

        public void setData(ArrayList<ImageFile> list) {
            // A null list becomes an empty one, so getCount and getImageFiles never see null.
            imageFiles = list != null ? list : new ArrayList<ImageFile>();
        }

        @Override
        public int getCount() {
            return imageFiles.size();
        }

        public ArrayList<ImageFile> getImageFiles() {
            return imageFiles;
        }

        @Override
        public ImageFile getItem(int position) {
            return imageFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the image id rather than the position.
            return imageFiles.get(position).getImageId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ImageViewHolder holder;
            // Cells are recycled: a new one is inflated and tagged with its holder only when there
            // is none to reuse.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_image_picker,
                        parent, false);
                holder = new ImageViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }
            // The click listener is set on every bind because a recycled holder would otherwise
            // keep the listener of the position it showed before.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down_up);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Selection toggles only when the scale animation ends, using the
                            // selection map as it is at that moment.
                            HashMap<Integer, ImageFile> selectedFiles = mListener
                                    .getSelectedImageFilesMap();
                            ImageFile imageFile = imageFiles.get(position);
                            if (selectedFiles.containsKey(imageFile.getImageId())) {
                                mListener.removeImageFileFromSelected(imageFile.getImageId());
                                holder.checkedView.setVisibility(View.GONE);
                            } else {
                                mListener.addImageFileToSelected(imageFile);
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

            ImageFile imageFile = imageFiles.get(position);
            if (imageFile != null) {
                // There are three thumbnail cases. A known-missing thumbnail shows a placeholder
                // icon, an unloaded one is fetched by MediaHelper along with the progress view,
                // and a cached bitmap is shown at once.
                if (imageFile.isThumbNotAvailable()) {
                    holder.imageView.setImageResource(R.drawable.ic_image);
                    holder.progress.setVisibility(View.GONE);
                } else if (imageFile.getThumbnail() == null) {
                    MediaHelper.setImageThumb(getContext(), imageFile.getImageId(), imageFile,
                            holder.imageView, handler, holder.progress);
                } else {
                    holder.imageView.setImageBitmap(imageFile.getThumbnail());
                    holder.progress.setVisibility(View.GONE);
                }
                // The check mark is set on every bind so a recycled cell does not show the
                // previous image's state.
                if (mListener.getSelectedImageFilesMap().containsKey(imageFile.getImageId())) {
                    holder.checkedView.setVisibility(View.VISIBLE);
                } else {
                    holder.checkedView.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Private Class to hold Views for each row
         */

        private class ImageViewHolder {
            ImageView imageView, checkedView;
            View progress;

            ImageViewHolder(View view) {
                imageView = (ImageView) view.findViewById(R.id.iv_grid);
                checkedView = (ImageView) view.findViewById(R.id.iv_check);
                progress = view.findViewById(R.id.pv_grid);
                // Forces the image and its check overlay to a square of itemWidth, so itemWidth
                // must be computed before the first cell is created.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth,
                        itemWidth);
                imageView.setLayoutParams(params);
                checkedView.setLayoutParams(params);
            }
        }
    }

    /**
     * Start index and run length of one grid section; on a camera header, a size of 0 means the
     * section runs to the end of the list.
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
            // Writes position then size, and the Parcel constructor reads them back in the same
            // order; the two must stay in step.
            dest.writeInt(this.position);
            dest.writeInt(this.size);
        }

        public DateHeader() {
        }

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
}

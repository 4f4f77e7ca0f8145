/*
 * Lets the user browse external storage as a list and pick files or folders, reporting each choice
 * to a host that implements FilePickerListener. The adapter owns the listing: changePath lists
 * non-hidden entries, sorts folders first and then by name, shows or hides the fast scroller, and
 * copies the new path into the fragment's currPath. currPath survives recreation through Icepick's
 * @State, so a rebuilt view reopens the same folder. Tapping a folder descends into it, and the
 * header back button calls moveBack and redraws the breadcrumb. Selections live in the host's map,
 * keyed by absolute path, and each row reads that map when bound to draw its tick.
 */
package ralvavio.shareonwifi.fragments.picker;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.network.models.files.NormalFile;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.MediaHelper;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.iki.elonen.NanoHTTPD;

import icepick.Icepick;
import icepick.State;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class FilePickerFragment extends Fragment {
    private RecyclerView fileList;

    private View backBtn;

    private TextView backNameTextView;

    private View backArrow;

    private FilePickerListener mListener;

    private VerticalRecyclerViewFastScroller fastScroller;

    /**
     * Absolute path of the folder being shown. It is null before the first listing, and changePath
     * treats null as the external storage root.
     */
    @State
    public String currPath;

    /**
     * Created once per view in setupViews. Until then the back button ignores clicks.
     */
    private FilesPickerAdapter mFilesPickerAdapter;

    private Handler handler = new Handler();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_file_picker, container, false);
        initViews(rootView);
        setupListeners();
        setupViews();
        return rootView;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            mListener = (FilePickerListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FilePickerListener");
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
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initViews(final View rootView) {
        fileList = (RecyclerView) rootView.findViewById(R.id.file_list);
        backBtn = rootView.findViewById(R.id.file_list_back_btn);
        backNameTextView = (TextView) rootView.findViewById(R.id.file_name);
        backArrow = rootView.findViewById(R.id.file_image);

        // use a linear layout manager
        fileList.setHasFixedSize(false);
        fileList.setLayoutManager(new LinearLayoutManager(getContext()));

        // Must be found before setupViews builds the adapter, because changePath sets this
        // scroller's visibility.
        fastScroller = (VerticalRecyclerViewFastScroller) rootView.findViewById(R.id.fast_scroller);

        // Connect the recycler to the scroller (to let the scroller scroll the list)
        fastScroller.setRecyclerView(fileList);

        // Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
        fileList.addOnScrollListener(fastScroller.getOnScrollListener());
    }

    private void setupListeners() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mFilesPickerAdapter != null) {
                    // moveBack returns the new path, or the same one at the root. The breadcrumb
                    // is redrawn from whichever path comes back.
                    currPath = mFilesPickerAdapter.moveBack();
                    setBreadcrumb(currPath);
                }
            }
        });
    }

    private void setupViews() {
        if (fileList != null) {
            if (fileList.getAdapter() == null) {
                // A null currPath means the first visit: the back arrow is hidden and the adapter
                // starts at the storage root.
                if (currPath == null) {
                    backArrow.setVisibility(View.INVISIBLE);
                } else {
                    setBreadcrumb(currPath);
                }
                mFilesPickerAdapter = new FilesPickerAdapter(currPath);
                fileList.setAdapter(mFilesPickerAdapter);
            }
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setupViews();
        }
    }

    private void setBreadcrumb(final String currentPath) {
        if (currentPath == null) {
            return;
        }
        // At the storage root, compared without regard to case, the header shows only the
        // dotdotdot string and hides the arrow.
        if (currentPath.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            backNameTextView.setText(getString(R.string.dotdotdot));
            backArrow.setVisibility(View.INVISIBLE);
        } else {
            backArrow.setVisibility(View.VISIBLE);
            // Below the root, the root prefix is cut off to show a relative path. With root
            // /storage/emulated/0 (19 characters) and current /storage/emulated/0/Music/Rock,
            // substring(19) gives /Music/Rock. This assumes currentPath starts with the root path.
            int stripIndex = Environment.getExternalStorageDirectory().getAbsolutePath().length();
            String s = currentPath;
            if (stripIndex >= 0) {
                s = currentPath.substring(stripIndex);
            }
            backNameTextView.setText(getString(R.string.dotdotdot_name, s));
        }
    }

    /**
     * Host contract. The map is keyed by absolute path, as onBindViewHolder, the folder click and
     * handleClick all look it up.
     */
    public interface FilePickerListener {

        void addNormalFileToSelected(final NormalFile normalFile);

        void removeNormalFileFromSelected(final String path);

        HashMap<String, NormalFile> getSelectedNormalFilesMap();
    }

    private class FilesPickerAdapter extends RecyclerView.Adapter<FilesPickerAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView fileName;

            public TextView fileSize;

            public ImageView tick;

            public ImageView noTick;

            public View tickLayout;

            public ImageView fileImage;

            public View rootView;

            public ViewHolder(View view) {
                super(view);
                fileName = (TextView) view.findViewById(R.id.file_name);
                fileSize = (TextView) view.findViewById(R.id.file_size);
                tick = (ImageView) view.findViewById(R.id.file_tick);
                noTick = (ImageView) view.findViewById(R.id.file_no_tick);
                tickLayout = view.findViewById(R.id.file_tick_layout);
                fileImage = (ImageView) view.findViewById(R.id.file_image);
                rootView = view;
            }
        }

        /**
         * The adapter's own copy of the shown folder, never null after construction. changePath
         * mirrors it into the fragment's currPath.
         */
        private String currentPath;

        private ArrayList<File> fileListToRender;

        public FilesPickerAdapter(String path) {
            changePath(path);
        }

        private void changePath(final String path) {
            currentPath = path;
            if (currentPath == null) {
                currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            FilePickerFragment.this.currPath = this.currentPath;
            // Hidden entries are filtered out. listFiles returns null when the path is not a
            // readable directory, and that case is shown as an empty folder.
            File[] innerFiles = new File(currentPath).listFiles(new FileFilter() {
                @Override
                public boolean accept(final File file) {
                    return !file.isHidden();
                }
            });
            if (innerFiles != null && innerFiles.length != 0) {
                fileListToRender = new ArrayList<>(Arrays.asList(innerFiles));
            } else {
                fileListToRender = new ArrayList<>();
            }
            // The fast scroller appears only above 20 entries: 21 shows it, 20 hides it.
            if (fileListToRender.size() > 20) {
                fastScroller.setVisibility(View.VISIBLE);
            } else {
                fastScroller.setVisibility(View.GONE);
            }
            Collections.sort(fileListToRender, new Comparator<File>() {
                @Override
                public int compare(final File lhs, final File rhs) {
                    // Folders sort before files. Within each group, names use case-sensitive
                    // String.compareTo, so "B.txt" precedes "a.txt".
                    return (lhs.isDirectory() && !rhs.isDirectory()) ? -1 :
                            (!lhs.isDirectory() && rhs.isDirectory()) ? 1 :
                                    lhs.getName().compareTo(rhs.getName());
                }
            });
            // Redraws every row, which navigation needs because the whole list is replaced.
            notifyDataSetChanged();
        }

        @Override
        public FilesPickerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // inflate viewholder layout, create viewholder and return it
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_file_picker, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // bind the data to the viewholder
            final File file = fileListToRender.get(position);
            // The type comes only from the file name, not its contents. The same lookup in
            // handleClick sets the music, video or image flag, so row icons and flags agree.
            String mimeType = NanoHTTPD.getMimeTypeForFile("." + file.getName());
            // Checks run in this order: folder, then APK by name, then MIME family. Each media
            // branch first sets a placeholder, then asks MediaHelper to load a preview for the
            // path into the same view, passing the fragment's handler.
            if (file.isDirectory()) {
                holder.fileImage.setImageResource(R.drawable.ic_folder_orange_48dp);
            } else if (DataHelper.isAPK(file.getName())) {
                holder.fileImage.setImageResource(R.drawable.ic_android);
                MediaHelper.loadApkIcon(getContext(), file.getAbsolutePath(), holder.fileImage, handler);
            } else if (mimeType != null && !TextUtils.isEmpty(mimeType)) {
                // A substring test, so "audio/mpeg" matches the audio branch.
                if (mimeType.contains("audio")) {
                    holder.fileImage.setImageResource(R.drawable.ic_music);
                    MediaHelper.loadAudioIcon(file.getAbsolutePath(), holder.fileImage, handler);
                } else if (mimeType.contains("video")) {
                    holder.fileImage.setImageResource(R.drawable.ic_movie);
                    MediaHelper.loadVideoIcon(file.getAbsolutePath(), holder.fileImage, handler);
                } else if (mimeType.contains("image")) {
                    holder.fileImage.setImageResource(R.drawable.ic_image);
                    MediaHelper.loadImageIcon(file.getAbsolutePath(), holder.fileImage, handler);
                } else {
                    holder.fileImage.setImageResource(R.drawable.ic_insert_drive_file_black_48dp);
                }
            } else {
                holder.fileImage.setImageResource(R.drawable.ic_insert_drive_file_black_48dp);
            }
            holder.fileName.setText(file.getName());
            if (file.isDirectory()) {
                // Folders hide the size field. Files show their byte length formatted by
                // DataHelper, and the field is made visible again because a recycled row may have
                // shown a folder.
                holder.fileSize.setVisibility(View.GONE);
            } else {
                holder.fileSize.setVisibility(View.VISIBLE);
                holder.fileSize.setText(DataHelper.getFileSizeStr(file.length()));
            }
            // The tick is set both ways on every bind so a recycled row does not keep a previous
            // file's state.
            HashMap<String, NormalFile> selectedFiles = mListener.getSelectedNormalFilesMap();
            if (selectedFiles.containsKey(file.getAbsolutePath())) {
                holder.tick.setVisibility(View.VISIBLE);
                holder.noTick.setVisibility(View.GONE);
            } else {
                holder.tick.setVisibility(View.GONE);
                holder.noTick.setVisibility(View.VISIBLE);
            }
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    File file = fileListToRender.get(position);
                    // A tap on a folder that is already selected unselects it instead of opening
                    // it; otherwise the tap opens the folder. Files toggle through handleClick.
                    if (file.isDirectory()) {
                        HashMap<String, NormalFile> selectedFiles = mListener.getSelectedNormalFilesMap();
                        if (selectedFiles.containsKey(file.getAbsolutePath())) {
                            mListener.removeNormalFileFromSelected(file.getAbsolutePath());
                            holder.tick.setVisibility(View.GONE);
                            holder.noTick.setVisibility(View.VISIBLE);
                        } else {
                            // The breadcrumb and back button are updated before changePath
                            // replaces the list.
                            setBreadcrumb(file.getAbsolutePath());
                            backBtn.setVisibility(View.VISIBLE);
                            changePath(file.getAbsolutePath());
                        }
                    } else {
                        handleClick(holder, position);
                    }
                }
            });
            // The tick area always toggles selection, so it is the only way to select a folder
            // without opening it.
            holder.tickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    handleClick(holder, position);
                }
            });
        }

        /**
         * Toggles selection for the entry at position. On add, it builds a NormalFile from the
         * File: name, absolute path, current length, MIME type, folder and APK flags, and at most
         * one of music, video or image, tested in that order.
         */
        private void handleClick(final ViewHolder holder, final int position) {
            File file = fileListToRender.get(position);
            HashMap<String, NormalFile> selectedFiles = mListener.getSelectedNormalFilesMap();
            if (selectedFiles.containsKey(file.getAbsolutePath())) {
                mListener.removeNormalFileFromSelected(file.getAbsolutePath());
                holder.tick.setVisibility(View.GONE);
                holder.noTick.setVisibility(View.VISIBLE);
            } else {
                NormalFile normalFile = new NormalFile();
                normalFile.setName(file.getName());
                normalFile.setPath(file.getAbsolutePath());
                normalFile.setSize(file.length());
                String mimeType = NanoHTTPD.getMimeTypeForFile("." + file.getName());
                normalFile.setMimeType(mimeType);
                normalFile.setDirectory(file.isDirectory());
                normalFile.setApplication(DataHelper.isAPK(file.getName()));
                if (mimeType != null && !TextUtils.isEmpty(mimeType)) {
                    if (mimeType.contains("audio")) {
                        normalFile.setMusic(true);
                    } else if (mimeType.contains("video")) {
                        normalFile.setVideo(true);
                    } else if (mimeType.contains("image")) {
                        normalFile.setImage(true);
                    }
                }
                mListener.addNormalFileToSelected(normalFile);
                holder.tick.setVisibility(View.VISIBLE);
                holder.noTick.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return fileListToRender.size();
        }

        /**
         * Goes up one level by cutting at the last separator, so /storage/emulated/0/Music/Rock
         * becomes /storage/emulated/0/Music. At the root, compared without regard to case, nothing
         * changes and the root path is returned.
         */
        public String moveBack() {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (!currentPath.equalsIgnoreCase(rootPath)) {
                currentPath = currentPath.substring(0, currentPath.lastIndexOf(File.separatorChar));
                changePath(currentPath);
            }
            return currentPath;
        }
    }
}

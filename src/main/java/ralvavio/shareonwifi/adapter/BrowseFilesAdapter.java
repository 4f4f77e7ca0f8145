/*
 * Shows one folder level of a file tree stored as a flat map from path to MyFile, where the key
 * "ROOT" is the top entry and each entry lists its children's paths. Tapping a folder row pushes
 * the current path onto a '*'-joined history string, reports the new path and history to the
 * listener, and re-renders that folder; moveBack pops the history. The download button hands the
 * row's path to the listener. A history string passed to the constructor continues earlier
 * navigation.
 */
package ralvavio.shareonwifi.adapter;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.util.DataHelper;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class BrowseFilesAdapter extends RecyclerView.Adapter<BrowseFilesAdapter.ViewHolder> {
    private HashMap<String, MyFile> mData;
    private String currentPath;
    private String stackOfPaths;
    // Data to render
    private ArrayList<String> fileListToRender;
    private BrowseFilesListener mListener;

    public BrowseFilesAdapter(HashMap<String, MyFile> data, String path, BrowseFilesListener listener, String stack) {
        setData(data, path);
        mListener = listener;
        if (stack == null) {
            stackOfPaths = "";
        } else {
            stackOfPaths = stack;
        }
    }

    /**
     * Replaces the map and re-renders from the given path, but leaves the history as it is and
     * does not notify the RecyclerView itself.
     */
    public void setData(HashMap<String, MyFile> data, String path) {
        // Setting data
        mData = data;
        changePath(path);
    }

    /**
     * A null path means "ROOT". The path must be a key of mData, and so must each child path,
     * because the comparator looks every one of them up.
     */
    private void changePath(String path) {
        // Set current rendering path
        currentPath = path;
        if (currentPath == null) {
            currentPath = "ROOT";
        }
        fileListToRender = mData.get(currentPath).getChildrenPaths();
        // Folders come before files, and within each group names are ordered by String.compareTo,
        // which is case-sensitive: folder "zeta" precedes file "alpha", and "B.txt" precedes
        // "a.txt".
        Collections.sort(fileListToRender, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                if (mData.get(lhs).isDirectory() && !mData.get(rhs).isDirectory()) {
                    return -1;
                } else if (!mData.get(lhs).isDirectory() && mData.get(rhs).isDirectory()) {
                    return 1;
                }
                return mData.get(lhs).getName().compareTo(mData.get(rhs).getName());
            }
        });
    }

    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public BrowseFilesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_browse_files,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BrowseFilesAdapter.ViewHolder holder, final int position) {
        final MyFile myFile = mData.get(fileListToRender.get(position));
        String mimeType = myFile.getMimeType();
        // The icon is chosen in this order: folder, application, then a substring of the MIME type
        // (for example, "audio/mpeg" gives the music icon). An empty or missing MIME type falls
        // back to the generic file icon.
        if (myFile.isDirectory()) {
            holder.fileImage.setImageResource(R.drawable.ic_folder_orange_48dp);
        } else if (myFile.isApplication()) {
            holder.fileImage.setImageResource(R.drawable.ic_android);
        } else if (mimeType != null && !TextUtils.isEmpty(mimeType)) {
            if (mimeType.contains("audio")) {
                holder.fileImage.setImageResource(R.drawable.ic_music);
            } else if (mimeType.contains("video")) {
                holder.fileImage.setImageResource(R.drawable.ic_movie);
            } else if (mimeType.contains("image")) {
                holder.fileImage.setImageResource(R.drawable.ic_image);
            } else {
                holder.fileImage.setImageResource(R.drawable.ic_insert_drive_file_black_48dp);
            }
        } else {
            holder.fileImage.setImageResource(R.drawable.ic_insert_drive_file_black_48dp);
        }
        holder.fileName.setText(myFile.getName());
        holder.fileSize.setText(DataHelper.getFileSizeStr(myFile.getSize()));
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicked on file or folder
                MyFile myFile = mData.get(fileListToRender.get(position));
                // Only folder rows respond to a tap; files are fetched through the download button
                // instead.
                if (myFile.isDirectory()) {
                    if (TextUtils.isEmpty(stackOfPaths)) {
                        stackOfPaths = currentPath;
                    } else {
                        stackOfPaths += "*" + currentPath;
                    }
                    // The listener is told before the re-render, with the history already
                    // including the folder just left.
                    mListener.pathChanged(myFile.getPath(), stackOfPaths);
                    changePath(myFile.getPath());
                    // The whole list is swapped, so the full data set is refreshed.
                    notifyDataSetChanged();
                }
            }
        });
        holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFile myFile = mData.get(fileListToRender.get(position));
                mListener.downloadFileOrFolder(myFile.getPath());
            }
        });
    }

    @Override
    public int getItemCount() {
        return fileListToRender.size();
    }

    public String moveBack() {
        if (!TextUtils.isEmpty(stackOfPaths)) {
            int index = stackOfPaths.lastIndexOf("*");
            if (index > 0) {
                currentPath = stackOfPaths.substring(index + 1);
                stackOfPaths = stackOfPaths.substring(0, index);
            } else {
                currentPath = stackOfPaths;
                stackOfPaths = "";
            }
            changePath(currentPath);
            notifyDataSetChanged();
        }
        // Returns the path now shown, whether or not it moved.
        return currentPath;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView fileName;
        public TextView fileSize;
        public ImageView downloadBtn;
        public ImageView fileImage;
        public View rootView;

        public ViewHolder(View view) {
            super(view);
            fileName = (TextView) view.findViewById(R.id.file_name);
            fileSize = (TextView) view.findViewById(R.id.file_size);
            downloadBtn = (ImageView) view.findViewById(R.id.file_download);
            fileImage = (ImageView) view.findViewById(R.id.file_image);
            rootView = view;
        }
    }

    /**
     * Listener for this adapter
     */
    public interface BrowseFilesListener {
        void downloadFileOrFolder(String path);

        void pathChanged(String path, String stackOfPaths);
    }
}

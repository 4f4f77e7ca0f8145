/*
 * Shows one folder level of a file tree stored as a flat path-to-MyFile map, with the same
 * '*'-joined back history and folder-tap navigation as BrowseFilesAdapter. Application, music,
 * video and image rows show a thumbnail decoded from the item's thumbnail string when one exists.
 * The decoding goes through MediaHelper with the given Handler, or is done inline when there is no
 * Handler. Each row also has a delete button that is visible only at ROOT and hands the row's path
 * to the listener.
 */
package ralvavio.shareonwifi.adapter;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.MediaHelper;

import android.os.Handler;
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

public class MyShareAdapter extends RecyclerView.Adapter<MyShareAdapter.ViewHolder> {
    /**
     * May be null, and then thumbnails are decoded synchronously during bind.
     */
    private Handler handler;
    private HashMap<String, MyFile> mData;
    private String currentPath;
    private String stackOfPaths;
    // Data to render
    private ArrayList<String> fileListToRender;
    private MyShareListener mListener;

    public MyShareAdapter(HashMap<String, MyFile> data, String path, MyShareListener listener, String stack,
                          Handler handler) {
        this.handler = handler;
        setData(data, path);
        mListener = listener;
        if (stack == null) {
            stackOfPaths = "";
        } else {
            stackOfPaths = stack;
        }
    }

    /**
     * Replaces the map and re-renders from the given path, keeping the history; it does not notify
     * the RecyclerView.
     */
    public void setData(HashMap<String, MyFile> data, String path) {
        // Setting data
        mData = data;
        changePath(path);
    }

    /**
     * A null path falls back to "ROOT". The current path and every child path must be keys of
     * mData, because the comparator looks them up.
     */
    private void changePath(String path) {
        currentPath = path;
        if (currentPath == null) {
            currentPath = "ROOT";
        }
        fileListToRender = mData.get(currentPath).getChildrenPaths();
        // Folders sort first, then names by case-sensitive String.compareTo, so folder "zeta"
        // precedes file "alpha", and "B.jpg" precedes "a.jpg".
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
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_my_share,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final MyFile myFile = mData.get(fileListToRender.get(position));
        // Checked in this order: folder, application, music, video, image, other; the first
        // matching flag decides the icon.
        if (myFile.isDirectory()) {
            holder.fileImage.setImageResource(R.drawable.ic_folder_orange_48dp);
        } else if (myFile.isApplication()) {
            // Each media kind follows the same three-way choice: a stock icon when there is no
            // thumbnail, MediaHelper loading into this row's ImageView when a Handler exists, and
            // otherwise an inline decode of the thumbnail string.
            if (myFile.isThumbNotAvailable()) {
                holder.fileImage.setImageResource(R.drawable.ic_android);
            } else if (handler != null) {
                MediaHelper.loadBitmapFromString(myFile, handler, holder.fileImage);
            } else {
                holder.fileImage.setImageBitmap(AppUtil.getBitmapFromString(myFile.getThumbnail()));
            }
        } else if (myFile.isMusic()) {
            if (myFile.isThumbNotAvailable()) {
                holder.fileImage.setImageResource(R.drawable.ic_music);
            } else if (handler != null) {
                MediaHelper.loadBitmapFromString(myFile, handler, holder.fileImage);
            } else {
                holder.fileImage.setImageBitmap(AppUtil.getBitmapFromString(myFile.getThumbnail()));
            }
        } else if (myFile.isVideo()) {
            if (myFile.isThumbNotAvailable()) {
                holder.fileImage.setImageResource(R.drawable.ic_movie);
            } else if (handler != null) {
                MediaHelper.loadBitmapFromString(myFile, handler, holder.fileImage);
            } else {
                holder.fileImage.setImageBitmap(AppUtil.getBitmapFromString(myFile.getThumbnail()));
            }
        } else if (myFile.isImage()) {
            if (myFile.isThumbNotAvailable()) {
                holder.fileImage.setImageResource(R.drawable.ic_image);
            } else if (handler != null) {
                MediaHelper.loadBitmapFromString(myFile, handler, holder.fileImage);
            } else {
                holder.fileImage.setImageBitmap(AppUtil.getBitmapFromString(myFile.getThumbnail()));
            }
        } else {
            // Other files always get the generic icon, and no thumbnail is tried.
            holder.fileImage.setImageResource(R.drawable.ic_insert_drive_file_black_48dp);
        }
        holder.fileName.setText(myFile.getName());
        holder.fileSize.setText(DataHelper.getFileSizeStr(myFile.getSize()));
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicked on file or folder
                MyFile myFile = mData.get(fileListToRender.get(position));
                // Only folders navigate. Files react only through the delete button.
                if (myFile.isDirectory()) {
                    if (TextUtils.isEmpty(stackOfPaths)) {
                        stackOfPaths = currentPath;
                    } else {
                        // Pushes the folder being left, so moveBack can return to it.
                        stackOfPaths += "*" + currentPath;
                    }
                    // The listener gets the new path and the history before the list is
                    // re-rendered.
                    mListener.pathChanged(myFile.getPath(), stackOfPaths);
                    changePath(myFile.getPath());
                    notifyDataSetChanged();
                }
            }
        });
        // Delete button is shown only at the root level
        if (currentPath.equalsIgnoreCase("ROOT")) {
            holder.deleteBtn.setVisibility(View.VISIBLE);
        } else {
            holder.deleteBtn.setVisibility(View.INVISIBLE);
        }
        // The listener is attached at every level, but the button can only be tapped where it is
        // visible; it passes the row's map key.
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.deleteFileOrFolder(fileListToRender.get(position));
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
        return currentPath;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView fileName;
        public TextView fileSize;
        public ImageView deleteBtn;
        public ImageView fileImage;
        public View rootView;

        public ViewHolder(View view) {
            super(view);
            fileName = (TextView) view.findViewById(R.id.file_name);
            fileSize = (TextView) view.findViewById(R.id.file_size);
            deleteBtn = (ImageView) view.findViewById(R.id.file_delete);
            fileImage = (ImageView) view.findViewById(R.id.file_image);
            rootView = view;
        }
    }

    /**
     * Listener for this adapter
     */
    public interface MyShareListener {
        void deleteFileOrFolder(String path);

        void pathChanged(String path, String stackOfPaths);
    }
}

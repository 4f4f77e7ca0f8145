/*
 * Shows search results as RecyclerView rows, keeping the caller's SearchedFile list and sorting it
 * in place by size or by name. Each bind picks an icon by file type, or loads a thumbnail through
 * MediaHelper and a Handler when one is available, and fills in name, size and owner. The download
 * button passes the entry's IP address and path to SearchFilesListener.
 */
package ralvavio.shareonwifi.adapter;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.network.models.SearchedFile;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.MediaHelper;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SearchFilesAdapter extends RecyclerView.Adapter<SearchFilesAdapter.ViewHolder> {

    public static final int SORT_BY_SHARE = 0;
    public static final int SORT_BY_NAME = 1;

    private ArrayList<SearchedFile> fileListToRender;
    private SearchFilesListener mListener;
    /**
     * Created with the adapter, so it is bound to the Looper of the thread that constructs it;
     * that thread must have one.
     */
    private Handler handler = new Handler();

    public SearchFilesAdapter(ArrayList<SearchedFile> fileList, SearchFilesListener mListener) {
        this.mListener = mListener;

        setData(fileList, SORT_BY_SHARE);
    }

    public void setData(ArrayList<SearchedFile> fileList, int sortBy){

        // Keeps the caller's list by reference, so the sort below reorders the caller's list as
        // well. A null list skips sorting, but getItemCount then needs a non-null list.
        this.fileListToRender = fileList;
        sortData(sortBy);
    }

    /**
     * Values other than the two SORT_ constants change nothing and notify nothing.
     */
    public void sortData(int sortBy){
        if(sortBy == SORT_BY_SHARE){
            sortByShare();
        }else if(sortBy == SORT_BY_NAME) {
            sortByName();
        }
    }

    private void sortByName(){
        if(this.fileListToRender != null && this.fileListToRender.size()>0) {
            Collections.sort(this.fileListToRender, new Comparator<SearchedFile>() {
                @Override
                public int compare(SearchedFile file1, SearchedFile file2) {
                    // Case-insensitive name order; an empty or null list is not sorted and no
                    // change is notified.
                    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                }
            });
            notifyDataSetChanged();
        }
    }

    private void sortByShare(){
        if(this.fileListToRender != null && this.fileListToRender.size()>0) {
            Collections.sort(this.fileListToRender, new Comparator<SearchedFile>() {
                @Override
                public int compare(SearchedFile file1, SearchedFile file2) {
                    // Largest file first: sizes 300 and 100 return -1, putting the 300 entry
                    // ahead; equal sizes are ordered by lowercase name.
                    return file1.getSize()
                            > file2.getSize() ? -1 : file1.getSize()
                            < file2.getSize() ? 1 : file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                }
            });
            notifyDataSetChanged();
        }
    }

    @Override
    public SearchFilesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_search_files, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        SearchedFile file = fileListToRender.get(position);

        // Type checks run in this order, so a directory gets the folder icon whatever else it
        // reports. Applications, music, videos and images use a type icon only when no thumbnail
        // is available.
        if(file.isDirectory()) {
            holder.fileImage.setImageResource(R.drawable.ic_folder_orange_48dp);
        }else if (file.isApplication()){
            if(file.isThumbNotAvailable()){
                holder.fileImage.setImageResource(R.drawable.ic_android);
            }else {
                MediaHelper.loadBitmapFromString(file.getThumbnail(), handler, holder.fileImage);
            }
        }else if (file.isMusic()){
            if(file.isThumbNotAvailable()){
                holder.fileImage.setImageResource(R.drawable.ic_music);
            }else{
                MediaHelper.loadBitmapFromString(file.getThumbnail(), handler, holder.fileImage);
            }
        }else if (file.isVideo()){
            if(file.isThumbNotAvailable()){
                holder.fileImage.setImageResource(R.drawable.ic_movie);
            }else{
                MediaHelper.loadBitmapFromString(file.getThumbnail(), handler, holder.fileImage);
            }
        }else if (file.isImage()){
            if(file.isThumbNotAvailable()){
                holder.fileImage.setImageResource(R.drawable.ic_image);
            }else{
                MediaHelper.loadBitmapFromString(file.getThumbnail(), handler, holder.fileImage);
            }
        }else{
            // Any other type gets the generic file icon and never a thumbnail.
            holder.fileImage.setImageResource(R.drawable.ic_insert_drive_file_black_48dp);
        }

        holder.fileName.setText(file.getName());
        holder.fileSize.setText(DataHelper.getFileSizeStr(file.getSize()));
        holder.fileOwner.setText(file.getFromUser());

        holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the list at click time using the position captured at bind, then sends
                // that entry's IP address and path to the listener.
                SearchedFile searchedFile = fileListToRender.get(position);
                mListener.downloadSearchedFileOrFolder(searchedFile.getIpAddress(), searchedFile.getPath());
            }
        });
    }

    @Override
    public int getItemCount() {
        return fileListToRender.size();
    }

    /**
     * Finds each row's views once at inflation so binds only set their contents.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView fileName;
        public TextView fileSize;
        public TextView fileOwner;
        public ImageView downloadBtn;
        public ImageView fileImage;

        public ViewHolder(View v) {
            super(v);

            fileName = (TextView) v.findViewById(R.id.file_name);
            fileSize = (TextView) v.findViewById(R.id.file_size);
            fileOwner = (TextView) v.findViewById(R.id.file_owner);
            downloadBtn = (ImageView) v.findViewById(R.id.file_download);
            fileImage = (ImageView) v.findViewById(R.id.file_image);
        }
    }

    public interface SearchFilesListener {
        void downloadSearchedFileOrFolder(String fromIP, String filePath);
    }
}

/*
 * Lists DownloadRealm records through RealmRecyclerViewAdapter. Each row shows the date added,
 * file name, total size and one state: complete, failed, or in progress with speed and a progress
 * bar. Taps on the row and on its remove button are forwarded to the listener with the bound
 * record. The item count comes from the Realm adapter held by the base class, and is 0 while none
 * is set.
 */
package ralvavio.shareonwifi.adapter;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.database.models.DownloadRealm;
import ralvavio.shareonwifi.util.DataHelper;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class DownloadsAdapter extends RealmRecyclerViewAdapter<DownloadRealm> {
    /**
     * Day without padding, short month name, four-digit year and 12-hour time with an AM/PM
     * marker, in the device's default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy h:mm a");
    private DownloadItemListener mListener;

    public DownloadsAdapter(DownloadItemListener listener) {
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_download, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        final DownloadRealm downloadRealm = getItem(position);
        holder.date.setText(dateFormat.format(downloadRealm.getDateAdded()));
        holder.fileName.setText(downloadRealm.getFilename());
        // Complete is checked first, so a record flagged both complete and unsuccessful shows as
        // complete. Every branch sets all four views, because a recycled row may still show
        // another state.
        if (downloadRealm.isComplete()) {
            holder.speed.setVisibility(View.GONE);
            holder.failed.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.complete.setVisibility(View.VISIBLE);
        } else if (downloadRealm.isUnsuccessful()) {
            holder.speed.setVisibility(View.GONE);
            holder.complete.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.failed.setVisibility(View.VISIBLE);
        } else {
            holder.speed.setVisibility(View.VISIBLE);
            holder.complete.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.failed.setVisibility(View.GONE);
            // A null speed is blanked so a recycled row does not keep an earlier speed.
            if (downloadRealm.getSpeed() != null) {
                holder.speed.setText(downloadRealm.getSpeed());
            } else {
                holder.speed.setText("");
            }
        }
        // A zero total would divide by zero, so progress stays at 0. Otherwise the percentage is
        // truncated by integer division: 1023 of 2048 bytes gives 49. Progress is set even while
        // the bar is hidden.
        if (downloadRealm.getTotalBytes() == 0) {
            holder.progressBar.setProgress(0);
        } else {
            holder.progressBar.setProgress(
                    (int)((downloadRealm.getDownloadedBytes() * 100)/downloadRealm.getTotalBytes()));
        }
        holder.size.setText(DataHelper.getFileSizeStr(downloadRealm.getTotalBytes()));
        // The listener receives the bound record object itself, not its position.
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDownloadRemoveClick(downloadRealm);
            }
        });
        holder.downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDownloadItemClick(downloadRealm);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 until a Realm adapter has been set on the base class.
        return getRealmAdapter() != null ? getRealmAdapter().getCount() : 0;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView date;
        public TextView fileName;
        public ProgressBar progressBar;
        public TextView speed;
        public TextView size;
        public View complete;
        public View failed;
        public View remove;
        public View downloadLayout;

        public ViewHolder(View view) {
            super(view);
            date = (TextView) view.findViewById(R.id.download_date);
            fileName = (TextView) view.findViewById(R.id.download_file_name);
            progressBar = (ProgressBar) view.findViewById(R.id.download_progressBar);
            speed = (TextView) view.findViewById(R.id.download_speed);
            size = (TextView) view.findViewById(R.id.download_size);
            complete = view.findViewById(R.id.download_complete);
            failed = view.findViewById(R.id.download_failed);
            remove = view.findViewById(R.id.download_remove);
            downloadLayout = view.findViewById(R.id.download_layout);
        }
    }

    /**
     * Listener for this adapter
     */
    public interface DownloadItemListener {
        void onDownloadItemClick(DownloadRealm downloadRealm);
        void onDownloadRemoveClick(DownloadRealm downloadRealm);
    }
}

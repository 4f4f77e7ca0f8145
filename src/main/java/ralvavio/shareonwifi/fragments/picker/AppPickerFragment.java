/*
 * Shows installed apps as a name-sorted grid whose cells toggle membership in a selection map held
 * by the host activity. onCreate starts loading through MediaHelper.loadAppInfo unless the
 * arguments carry a DO_NOT_LOAD key. While resumed, the fragment listens on the default EventBus
 * for AppInfoLoadedEvent and, half a second later, fills the grid from the host's app list. The
 * host must implement AppPickerListener, which supplies both the list and the selection map, so
 * the adapter reads and writes selection only through it. setupViews also runs when the view is
 * created and whenever the fragment becomes visible, and does nothing once the grid already has
 * apps.
 */
package ralvavio.shareonwifi.fragments.picker;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.AppInfoLoadedEvent;
import ralvavio.shareonwifi.network.models.files.AppFile;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.MediaHelper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AppPickerFragment extends Fragment {

    public static final String TAG = "AppPickerFragment";

    private GridView gridView;

    private AppPickerListener mListener;

    private ProgressBar progressBar;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment. Only the delayed rebuild after an AppInfoLoadedEvent uses it.
     */
    private Handler handler = new Handler();

    public AppPickerFragment() {
        // required empty constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        // Only the key's presence is checked, so any value under DO_NOT_LOAD, even false, skips
        // the load.
        if(getArguments() == null || !getArguments().containsKey("DO_NOT_LOAD")) {
            MediaHelper.loadAppInfo(getContext());
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_picker, container, false);
        initViews(rootView);
        setupViews();
        return rootView;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time if the host does not implement the callback interface, instead
            // of failing later in setupViews or on a click.
            mListener = (AppPickerListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AppPickerListener");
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
        // The subscription spans only the resumed state, so this fragment does not receive an
        // AppInfoLoadedEvent posted while it is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the register call in onResume, since EventBus rejects registering
        // the same subscriber twice.
        EventBus.getDefault().unregister(this);
    }

    private void initViews(final View rootView) {
        gridView = (GridView) rootView.findViewById(R.id.app_gridview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.app_progress_bar);
    }

    private void setupViews() {
        // gridView is null until onCreateView runs, and setUserVisibleHint can arrive before that.
        if (gridView != null) {
            ImageAdapter imAdapter = (ImageAdapter) gridView.getAdapter();
            // An empty host list still installs an adapter and hides the progress bar. Because its
            // size is 0, the next call rebuilds it, which is how the grid picks up apps that
            // finish loading later.
            if (imAdapter == null || imAdapter.getData() == null ||
                    imAdapter.getData().size() == 0) {
                ArrayList<AppFile> appFiles = mListener.getAppList();
                // Sorts whatever list getAppList returns in place, so the host's list is reordered
                // as well.
                Collections.sort(appFiles, new Comparator<AppFile>() {
                    @Override
                    public int compare(final AppFile lhs, final AppFile rhs) {
                        // Plain String.compareTo is case-sensitive: "Zoo" sorts before "alpha"
                        // because uppercase letters have lower code points.
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
                ImageAdapter imageAdapter = new ImageAdapter(appFiles);
                progressBar.setVisibility(View.GONE);
                gridView.setAdapter(imageAdapter);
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

    @Subscribe
    public void onAppInfoLoadedEvent(final AppInfoLoadedEvent event) {
        // Runs the rebuild 500 ms later on the handler's thread. The isAdded check skips it if the
        // fragment has been detached meanwhile, since setupViews calls into mListener and onDetach
        // sets that to null.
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
     * Grid adapter over a list of AppFile. It reads selection state from the host on every bind,
     * so recycled cells show the current tick.
     */
    public class ImageAdapter extends BaseAdapter {

        private ArrayList<AppFile> appFiles;

        public ImageAdapter(final ArrayList<AppFile> appFiles) {
            setData(appFiles);
        }

        public void setData(final ArrayList<AppFile> data) {
            // A null list becomes an empty one, so getCount and getData work on a non-null list.
            appFiles = data == null ? new ArrayList<AppFile>() : data;
        }

        @Override
        public int getCount() {
            return appFiles.size();
        }

        public ArrayList<AppFile> getData() {
            return appFiles;
        }

        @Override
        public AppFile getItem(final int position) {
            return appFiles.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view;
            ImageViewHolder holder;
            if (convertView == null) {
                // A new cell gets a holder stored in its tag; recycled cells reuse that holder
                // instead of repeating the view lookups.
                view = getActivity().getLayoutInflater().inflate(R.layout.grid_app_picker, parent, false);
                holder = new ImageViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ImageViewHolder) view.getTag();
            }
            // A new listener replaces the recycled cell's old one on every bind. A click toggles
            // selection: a path already in the host's map is removed and the tick hidden;
            // otherwise the app is added and the tick shown.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    HashMap<String, AppFile> selectedFiles = mListener.getSelectedAppFilesMap();
                    AppFile appFile = appFiles.get(position);
                    if (selectedFiles.containsKey(appFile.getPath())) {
                        mListener.removeAppFileFromSelected(appFile.getPath());
                        holder.checkedView.setVisibility(View.GONE);
                    } else {
                        mListener.addAppFileToSelected(appFile);
                        holder.checkedView.setVisibility(View.VISIBLE);
                    }
                }
            });
            AppFile appFile = appFiles.get(position);
            if (appFile != null) {
                // Both the unavailable flag and a missing bitmap fall back to the generic Android
                // icon, and every branch hides the progress view.
                if (appFile.isIconNotAvailable()) {
                    holder.imageView.setImageResource(R.drawable.ic_android);
                    holder.progress.setVisibility(View.GONE);
                } else if (appFile.getIcon() == null) {
                    holder.imageView.setImageResource(R.drawable.ic_android);
                    holder.progress.setVisibility(View.GONE);
                } else {
                    holder.imageView.setImageBitmap(appFile.getIcon());
                    holder.progress.setVisibility(View.GONE);
                }
                // The tick is set both ways on every bind; otherwise a recycled cell would keep
                // the previous app's checked state.
                if (mListener.getSelectedAppFilesMap().containsKey(appFile.getPath())) {
                    holder.checkedView.setVisibility(View.VISIBLE);
                } else {
                    holder.checkedView.setVisibility(View.GONE);
                }
                holder.name.setText(appFile.getName());
                holder.size.setText(DataHelper.getFileSizeStr(appFile.getSize()));
            }
            return view;
        }

        private class ImageViewHolder {

            ImageView imageView;

            ImageView checkedView;

            View progress;

            TextView name;

            TextView size;

            View rootView;

            ImageViewHolder(final View view) {
                imageView = (ImageView) view.findViewById(R.id.iv_grid);
                checkedView = (ImageView) view.findViewById(R.id.iv_check);
                progress = view.findViewById(R.id.pv_grid);
                name = (TextView) view.findViewById(R.id.tv_app_name);
                size = (TextView) view.findViewById(R.id.tv_app_size);
                rootView = view;
            }
        }
    }

    /**
     * Host contract. The selection map is keyed by AppFile path, matching the lookups in getView
     * and the click toggle.
     */
    public interface AppPickerListener {

        ArrayList<AppFile> getAppList();

        void addAppFileToSelected(final AppFile appFile);

        void removeAppFileFromSelected(final String path);

        HashMap<String, AppFile> getSelectedAppFilesMap();
    }
}

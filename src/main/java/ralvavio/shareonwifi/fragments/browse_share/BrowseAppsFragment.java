/*
 * Shows the list of apps supplied by the hosting activity as a grid sorted by name, and lets the
 * user tick or untick each app in the activity's selection of files to share. The activity is cast
 * to BrowseShareListener on attach. It supplies both the app list and the map of selected files
 * keyed by path, and the grid only reads the list and calls the listener's add and remove methods.
 * setupViews builds the grid's adapter. It runs when the view is created, when the fragment
 * becomes visible, and half a second after each refresh event that arrives while the fragment is
 * resumed.
 */
package ralvavio.shareonwifi.fragments.browse_share;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.BrowseShareFragmentsRefreshEvent;
import ralvavio.shareonwifi.listeners.BrowseShareListener;
import ralvavio.shareonwifi.network.models.MyFile;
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

public class BrowseAppsFragment extends Fragment {

	public static final String TAG = "BrowseAppsFragment";

	private GridView gridView;

	private View blankView;

	private ProgressBar progressBar;

	/**
	 * Created on the thread that builds the fragment. It posts the delayed refresh and is passed
	 * to MediaHelper for loading thumbnails.
	 */
	private Handler handler = new Handler();

	private BrowseShareListener mListener;

	public BrowseAppsFragment() {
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
		View rootView = inflater.inflate(R.layout.fragment_app_picker, container, false);
		initViews(rootView);
		setupViews();
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host activity must implement the listener. Otherwise the cast failure is
			// rethrown with the activity's name, so the error points at the wrong host.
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
		// Subscribed only between onResume and onPause, so refresh events sent while the fragment
		// is paused are not received.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	private void initViews(View rootView) {
		gridView = (GridView) rootView.findViewById(R.id.app_gridview);
		progressBar = (ProgressBar) rootView.findViewById(R.id.app_progress_bar);
		blankView = rootView.findViewById(R.id.app_picker_blank_view);
	}

	private void setupViews() {
		// setUserVisibleHint can run before onCreateView, while the views are still null. In that
		// case nothing is built here, and the call from onCreateView builds the grid later.
		if (gridView != null) {
			ImageAdapter imAdapter = (ImageAdapter) gridView.getAdapter();
			// An existing adapter with data is kept, so repeated visibility or refresh calls do
			// not rebuild the grid. Only a grid with no adapter, or an empty one, is reloaded from
			// the listener.
			if (imAdapter == null || imAdapter.getData() == null || imAdapter.getData().size() == 0) {
				ArrayList<MyFile> appFiles = mListener.getAppsList();
				if (appFiles.size() == 0) {
					blankView.setVisibility(View.VISIBLE);
				} else {
					blankView.setVisibility(View.GONE);
				}
				// Sorts the list returned by the listener in place, using String.compareTo on the
				// names. The order is case-sensitive, so "Zoom" sorts before "app".
				Collections.sort(appFiles, new Comparator<MyFile>() {
					@Override
					public int compare(MyFile lhs, MyFile rhs) {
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
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			setupViews();
		}
	}

	@Subscribe
	public void onBrowseShareFragmentsRefreshEvent(final BrowseShareFragmentsRefreshEvent event) {
		// setupViews runs 500 ms later on the handler. The isAdded check skips it if the fragment
		// was removed in the meantime.
		handler.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							setupViews();
						}
					}
				}, 500
		);
	}

	/**
	 * Holds the sorted app list. A null list is replaced by an empty one, so getCount and getData
	 * never see null.
	 */
	public class ImageAdapter extends BaseAdapter {
		private ArrayList<MyFile> appFiles;

		public ImageAdapter(ArrayList<MyFile> appFiles) {
			setData(appFiles);
		}

		public void setData(ArrayList<MyFile> appFiles) {
			this.appFiles = appFiles == null ? new ArrayList<MyFile>() : appFiles;
		}

		@Override
		public int getCount() {
			return appFiles.size();
		}

		public ArrayList<MyFile> getData() {
			return appFiles;
		}

		@Override
		public MyFile getItem(int position) {
			return appFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ImageViewHolder holder;
			// A recycled cell reuses the holder stored in its tag, so findViewById runs only when
			// a cell is first inflated.
			if (convertView == null) {
				// if it's not recycled, initialize some attributes
				convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_app_picker, parent, false);
				holder = new ImageViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ImageViewHolder) convertView.getTag();
			}

			// The listener is set again on every bind because it captures this position and
			// holder. A tap toggles the app's path in the listener's selection and updates the
			// check mark directly, without refreshing the grid.
			holder.rootView.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HashMap<String, MyFile> selectedFiles = mListener.getSelectedFilesMap();
							MyFile appFile = appFiles.get(position);
							if (selectedFiles.containsKey(appFile.getPath())) {
								mListener.removeFileFromSelected(appFile.getPath());
								holder.checkedView.setVisibility(View.GONE);
							} else {
								mListener.addFileToSelected(appFile);
								holder.checkedView.setVisibility(View.VISIBLE);
							}
						}
					}
			);

			MyFile appFile = appFiles.get(position);
			if (appFile != null) {
				// Apps without a thumbnail get the generic Android icon. Otherwise MediaHelper
				// loads the image into the cell through the handler. The progress view is hidden
				// in both cases.
				if (appFile.isThumbNotAvailable()) {
					holder.imageView.setImageResource(R.drawable.ic_android);
					holder.progress.setVisibility(View.GONE);
				} else {
					MediaHelper.loadBitmapFromString(appFile, handler, holder.imageView);
					holder.progress.setVisibility(View.GONE);
				}
				// The check mark is recomputed from the selection map on each bind, so a recycled
				// cell never keeps the previous app's state.
				if (mListener.getSelectedFilesMap().containsKey(appFile.getPath())) {
					holder.checkedView.setVisibility(View.VISIBLE);
				} else {
					holder.checkedView.setVisibility(View.GONE);
				}
				holder.name.setText(appFile.getName());
				holder.size.setText(DataHelper.getFileSizeStr(appFile.getSize()));
			}
			return convertView;
		}

		private class ImageViewHolder {
			ImageView imageView;
			ImageView checkedView;
			View progress;
			TextView name;
			TextView size;
			View rootView;

			ImageViewHolder(View convertView) {
				imageView = (ImageView) convertView.findViewById(R.id.iv_grid);
				checkedView = (ImageView) convertView.findViewById(R.id.iv_check);
				progress = convertView.findViewById(R.id.pv_grid);
				name = (TextView) convertView.findViewById(R.id.tv_app_name);
				size = (TextView) convertView.findViewById(R.id.tv_app_size);
				rootView = convertView;
			}
		}
	}
}

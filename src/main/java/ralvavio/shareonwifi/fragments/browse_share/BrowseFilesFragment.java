/*
 * Lets the user browse a tree of shared files and tick files or folders for sharing. The tree is
 * the listener's map from path to MyFile, where each entry lists its child paths and its parent
 * path, and "ROOT" is the top key. The adapter holds the navigation state: the folder currently
 * shown, and a "*"-separated stack of folders opened before it. After each move the adapter calls
 * pathChanged, which copies that state into the fragment's @State fields so Icepick saves it.
 * setupViews then rebuilds the adapter from those fields after the fragment is recreated.
 * Selection changes go through the listener, keyed by path.
 */
package ralvavio.shareonwifi.fragments.browse_share;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.listeners.BrowseShareListener;
import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.MediaHelper;

import android.content.Context;
import android.os.Bundle;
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

import icepick.Icepick;
import icepick.State;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class BrowseFilesFragment extends Fragment {

	private RecyclerView sharedList;

	private VerticalRecyclerViewFastScroller fastScroller;

	private View blankView;

	/**
	 * Path key of the folder on screen. Null means the "ROOT" node.
	 */
	@State public String currentShownPath;

	@State public String currentStackOfPaths;

	private TextView backNameTextView;

	private View backArrow;

	View backBtn;

	private Handler handler = new Handler();

	BrowseShareListener mListener;

	private FilesBrowseAdapter mFilesBrowseAdapter;

	public BrowseFilesFragment() {
		// Required empty public constructor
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
		View rootView = inflater.inflate(R.layout.fragment_browse_files, container, false);
		initViews(rootView);
		setupListeners();
		setupViews();
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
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
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initViews(View rootView) {
		sharedList = (RecyclerView) rootView.findViewById(R.id.shared_list);
		backBtn = rootView.findViewById(R.id.shared_list_back_btn);
		backNameTextView = (TextView) rootView.findViewById(R.id.file_name);
		backArrow = rootView.findViewById(R.id.file_image);
		blankView = rootView.findViewById(R.id.file_picker_blank_view);
		sharedList.setHasFixedSize(false);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
		sharedList.setLayoutManager(layoutManager);
		fastScroller = (VerticalRecyclerViewFastScroller) rootView.findViewById(R.id.fast_scroller);
		// Connect the recycler to the scroller (to let the scroller scroll the list)
		fastScroller.setRecyclerView(sharedList);
		sharedList.addOnScrollListener(fastScroller.getOnScrollListener());
	}

	private void setupListeners() {
		backBtn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The adapter pops the previous folder from its stack. The result is
						// copied into the fragment state and the breadcrumb. The null check covers
						// a tap before the adapter is built.
						if (mFilesBrowseAdapter != null) {
							String currentPath = mFilesBrowseAdapter.moveBack();
							pathChanged(currentPath, mFilesBrowseAdapter.stackOfPaths);
						}
					}
				}
		);
	}

	private void setupViews() {
		// The adapter is built once per view. After recreation it starts from the restored path
		// and stack.
		if (sharedList != null && sharedList.getAdapter() == null) {
			mFilesBrowseAdapter = new FilesBrowseAdapter(mListener.getSharedFilesMap(), currentShownPath, currentStackOfPaths);
			sharedList.setAdapter(mFilesBrowseAdapter);
			// A map with a single entry is treated as having nothing shared, so the blank view is
			// shown and the back bar is hidden.
			if (mListener.getSharedFilesMap().size() == 1) {
				blankView.setVisibility(View.VISIBLE);
				backBtn.setVisibility(View.GONE);
			} else {
				blankView.setVisibility(View.GONE);
				backBtn.setVisibility(View.VISIBLE);
				// The arrow starts hidden. setBreadcrumb shows it for any folder other than
				// "ROOT".
				backArrow.setVisibility(View.INVISIBLE);
				setBreadcrumb(currentShownPath);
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

	/**
	 * Called after every move forward or back, so the saved state always matches what the adapter
	 * shows.
	 */
	public void pathChanged(String newPath, String newStackOfPaths) {
		setBreadcrumb(newPath);
		currentShownPath = newPath;
		currentStackOfPaths = newStackOfPaths;
	}

	private void setBreadcrumb(String currentPath) {
		// A null path leaves the breadcrumb text as the layout sets it.
		if (currentPath != null) {
			if (currentPath.equalsIgnoreCase("ROOT")) {
				backNameTextView.setText(getString(R.string.dotdotdot));
				backArrow.setVisibility(View.INVISIBLE);
			} else {
				backArrow.setVisibility(View.VISIBLE);
				int index;
				MyFile myFile = mListener.getSharedFilesMap().get(currentPath);
				// Follows parent links up to the top-level shared entry, whose parent is "ROOT".
				// Every parent path on that chain must be a key in the map.
				while (true) {
					if (myFile.getParentPath().equalsIgnoreCase("ROOT")) {
						break;
					} else {
						myFile = mListener.getSharedFilesMap().get(myFile.getParentPath());
					}
				}
				// The label keeps the part of currentPath from the top-level entry's last
				// separator onward. For example, with the top-level entry /sdcard/Music (last
				// separator at 7) and currentPath /sdcard/Music/Rock, substring(7) gives
				// "/Music/Rock". If the top-level path has no separator, the whole currentPath is
				// shown.
				index = myFile.getPath().lastIndexOf(File.separatorChar);
				String s;
				if (index >= 0) {
					s = currentPath.substring(index);
				} else {
					s = currentPath;
				}
				backNameTextView.setText(getString(R.string.dotdotdot_name, s));
			}
		}
	}

	/**
	 * Renders the children of one folder from the shared map. It also holds the current path and
	 * the back stack that the fragment mirrors.
	 */
	class FilesBrowseAdapter extends RecyclerView.Adapter<FilesBrowseAdapter.ViewHolder> {

		HashMap<String, MyFile> mData;

		ArrayList<String> fileListToRender;

		String currentPath;

		String stackOfPaths;

		public FilesBrowseAdapter(HashMap<String, MyFile> data, String currentPath, String stackOfPaths) {
			if (data != null && data.size() > 0) {
				setData(data, currentPath);
				if (stackOfPaths == null) {
					this.stackOfPaths = "";
				} else {
					this.stackOfPaths = stackOfPaths;
				}
			}
		}

		public void setData(HashMap<String, MyFile> data, String currentPath) {
			this.mData = data;
			changePath(currentPath);
		}

		/**
		 * The path must be a key in mData, and null is read as "ROOT". More than 20 children show
		 * the fast scroller.
		 */
		final void changePath(String path) {
			currentPath = path;
			if (currentPath == null) {
				currentPath = "ROOT";
			}
			fileListToRender = mData.get(currentPath).getChildrenPaths();
			if (fileListToRender.size() > 20) {
				fastScroller.setVisibility(View.VISIBLE);
			} else {
				fastScroller.setVisibility(View.GONE);
			}
			// Sorts the child list returned by getChildrenPaths in place: folders before files,
			// then by name, case-sensitive. For example, [b.txt, Zeta/, a/] becomes [Zeta/, a/,
			// b.txt].
			Collections.sort(
					fileListToRender, new Comparator<String>() {
						@Override
						public int compare(String lhs, String rhs) {
							return mData.get(lhs).isDirectory() && !mData.get(rhs).isDirectory() ?
									-1 : !mData.get(lhs).isDirectory() && mData.get(rhs).isDirectory() ?
									1 : mData.get(lhs).getName().compareTo(mData.get(rhs).getName());
						}
					}
			);
			notifyDataSetChanged();
		}

		@Override
		public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_file_picker, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position) {
			// Each row looks up its MyFile by path. Folders get a folder icon. Apps, music, video
			// and images show a loaded thumbnail, or a type icon when none is available. Anything
			// else gets a generic file icon.
			MyFile myFile = mData.get(fileListToRender.get(position));
			if (myFile.isDirectory()) {
				holder.fileImage.setImageResource(R.drawable.ic_folder_orange_48dp);
			} else if (myFile.isApplication()) {
				if (myFile.isThumbNotAvailable()) {
						holder.fileImage.setImageResource(R.drawable.ic_android);
					} else {
						MediaHelper.loadBitmapFromString(myFile, handler, holder.fileImage);
					}
			} else if (myFile.isMusic()) {
				if (myFile.isThumbNotAvailable()) {
					holder.fileImage.setImageResource(R.drawable.ic_music);
				} else {
					MediaHelper.loadBitmapFromString(myFile, handler, holder.fileImage);
				}
			} else if (myFile.isVideo()) {
				if (myFile.isThumbNotAvailable()) {
					holder.fileImage.setImageResource(R.drawable.ic_movie);
				} else {
					MediaHelper.loadBitmapFromString(myFile, handler, holder.fileImage);
				}
			} else if (myFile.isImage()) {
				if (myFile.isThumbNotAvailable()) {
					holder.fileImage.setImageResource(R.drawable.ic_image);
				} else {
					MediaHelper.loadBitmapFromString(myFile, handler, holder.fileImage);
				}
			} else {
				holder.fileImage.setImageResource(R.drawable.ic_insert_drive_file_black_48dp);
			}
			holder.fileName.setText(myFile.getName());
			holder.fileSize.setText(DataHelper.getFileSizeStr(myFile.getSize()));

			// Tick state is recomputed from the selection on each bind, so recycled rows don't
			// keep another file's state.
			HashMap<String, MyFile> selectedFiles = mListener.getSelectedFilesMap();
			if (selectedFiles.containsKey(myFile.getPath())) {
				holder.tick.setVisibility(View.VISIBLE);
				holder.noTick.setVisibility(View.GONE);
			} else {
				holder.tick.setVisibility(View.GONE);
				holder.noTick.setVisibility(View.VISIBLE);
			}

			holder.rootView.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MyFile file = mData.get(fileListToRender.get(position));
							if (file.isDirectory()) {
								if (!TextUtils.isEmpty(stackOfPaths)) {
									stackOfPaths += "*" + currentPath;
								} else {
									stackOfPaths = currentPath;
								}
								changePath(file.getPath());
								pathChanged(currentPath, stackOfPaths);
							} else {
								handleClick(holder, position);
							}
						}
					}
			);
			// The tick area toggles selection for folders too, while tapping elsewhere on a folder
			// row opens it.
			holder.tickLayout.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handleClick(holder, position);
						}
					}
			);
		}

		/**
		 * Toggles the file's path in the listener's selection and flips the tick views directly,
		 * without rebinding the row.
		 */
		final void handleClick(ViewHolder holder, int position) {
			MyFile file = mData.get(fileListToRender.get(position));
			HashMap<String, MyFile> selectedFiles = mListener.getSelectedFilesMap();
			if (selectedFiles.containsKey(file.getPath())) {
				mListener.removeFileFromSelected(file.getPath());
				holder.tick.setVisibility(View.GONE);
				holder.noTick.setVisibility(View.VISIBLE);
			} else {
				mListener.addFileToSelected(file);
				holder.tick.setVisibility(View.VISIBLE);
				holder.noTick.setVisibility(View.GONE);
			}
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

		public class ViewHolder extends RecyclerView.ViewHolder {
			public TextView fileName;
			public TextView fileSize;
			public ImageView tick;
			public ImageView noTick;
			public View tickLayout;
			public ImageView fileImage;
			public View rootView;

			public ViewHolder(View itemView) {
				super(itemView);
				fileName = (TextView) itemView.findViewById(R.id.file_name);
				fileSize = (TextView) itemView.findViewById(R.id.file_size);
				tick = (ImageView) itemView.findViewById(R.id.file_tick);
				noTick = (ImageView) itemView.findViewById(R.id.file_no_tick);
				tickLayout = itemView.findViewById(R.id.file_tick_layout);
				fileImage = (ImageView) itemView.findViewById(R.id.file_image);
				rootView = itemView;
			}
		}
	}
}

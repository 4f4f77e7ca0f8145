/*
 * Shows the user's shared files as a navigable tree held in a path-keyed map whose entry "ROOT" is
 * the top, and lets the user add files through a picker or delete entries after a confirmation.
 * The user info comes from restored state, from a sticky GetUserInfoEvent, or from a
 * SharedListUpdatedEvent, and updateShareUI then rebinds the adapter, blank state and breadcrumb.
 * EventBus delivery only works between onResume and onPause, so sticky events posted earlier are
 * handled once the fragment registers. Changes to the map are written back into the user info and,
 * when storage permission is held, saved to shared preferences.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.activity.SharePickerActivity;
import ralvavio.shareonwifi.adapter.MyShareAdapter;
import ralvavio.shareonwifi.analytics.Analytics;
import ralvavio.shareonwifi.bus.ConfirmationResultEvent;
import ralvavio.shareonwifi.bus.GetUserInfoEvent;
import ralvavio.shareonwifi.bus.GrantedPermissionEvent;
import ralvavio.shareonwifi.bus.NotifyMainActivityEvent;
import ralvavio.shareonwifi.bus.SharePickerResponseEvent;
import ralvavio.shareonwifi.bus.SharedListUpdatedEvent;
import ralvavio.shareonwifi.bus.ShowConfirmationEvent;
import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.network.models.files.AppFile;
import ralvavio.shareonwifi.network.models.files.AudioFile;
import ralvavio.shareonwifi.network.models.files.ImageFile;
import ralvavio.shareonwifi.network.models.files.NormalFile;
import ralvavio.shareonwifi.network.models.files.VideoFile;
import ralvavio.shareonwifi.tasks.UpdateSharedListTask;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import icepick.Icepick;
import icepick.State;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyShareFragment extends Fragment implements MyShareAdapter.MyShareListener {

	private FloatingActionButton mFab;
	private View rootLayout;
	private View blankView;
	private ProgressBar mProgressBar;
	private View backBtn;
	private RecyclerView sharedList;
	private TextView backNameTextView;
	private MyShareAdapter myShareAdapter;
	private ProgressDialog mProgressDialog;
	private View backArrow;
	private MyShareListener mListener;
	/**
	 * Bound to the looper of the thread that constructs the fragment; processShareActivityResult
	 * posts to it to hand its worker thread's result back.
	 */
	private Handler handler = new Handler();
	// refers to hashmap in userinfo
	@State
	public HashMap<String, MyFile> myShare;
	/**
	 * Path of the folder the adapter shows, saved together with the stack of paths; pathChanged
	 * keeps both current and they seed a new adapter after recreation.
	 */
	@State
	public String currentShownPath;
	@State
	public String currentStackOfPaths;
	/**
	 * Kept in saved state so the path survives recreation while the removal confirmation is
	 * pending.
	 */
	@State
	public String deleteFilePath;
	/**
	 * Identifies this fragment's removal prompt among ConfirmationResultEvents.
	 */
	private static final int REMOVAL_CONFIRM_REQUEST_CODE = 154;
	/**
	 * Package-private rather than private so the Icepick class in the same package can read and
	 * write it.
	 */
	@State
	UserInfo userInfo;
	public static final String TAG = "MyShareFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the @State fields before onCreateView, which decides from userInfo whether to
		// reload.
		Icepick.restoreInstanceState(this, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Icepick.saveInstanceState(this, outState);
	}

	public MyShareFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_my_share, container, false);
		initViews(rootView);
		setupListeners();
		// The progress bar stays up until updateShareUI or a missing permission hides it.
		mProgressBar.setVisibility(View.VISIBLE);
		// After recreation userInfo is restored and the UI is rebuilt at once; otherwise loading
		// starts from shared preferences and the UI waits for an event.
		if (userInfo == null) {
			SharedPrefUtil.getUserInfo(getActivity());
		} else {
			updateShareUI(userInfo);
		}
		return rootView;
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onGetUserInfoEvent(GetUserInfoEvent event) {
		// Removing the sticky event stops it being delivered again on the next registration in
		// onResume.
		EventBus.getDefault().removeStickyEvent(event);
		// A new UserInfo is built from the event's object, and myShare is taken from this new
		// instance.
		userInfo = new UserInfo(event.getUserInfo());
		myShare = userInfo.getSharedFiles().getMyFiles();
		// Draws nothing itself: it starts the sync in dataChanged.
		setupViews();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host activity must implement MyShareListener, since updateShareUI reports the
			// total shared size through it; a wrong host fails here at attach rather than later.
			mListener = (MyShareListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement MyShareListener");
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
		// Registering here also delivers any sticky event posted while the fragment was paused,
		// such as a picker response or a permission result.
		EventBus.getDefault().register(this);
		Analytics.log("SCREEN_MY_SHARE");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Events posted while paused are missed unless sticky; the map is then saved with
		// applyChanges true.
		EventBus.getDefault().unregister(this);
		putUserDataInSharedPref(true);
	}

	private void putUserDataInSharedPref(boolean applyChanges) {
		// Saving needs write storage permission; without it changes stay only in memory and in the
		// instance state.
		if (AppUtil.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			SharedPrefUtil.setUserInfo(getActivity(), userInfo, applyChanges);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_my_share, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_add_refresh:
				Analytics.log("CLICK_MY_SHARE_REFRESH");
				mProgressBar.setVisibility(View.VISIBLE);
				// Refresh rebuilds the hierarchy and asks for the views to be notified, the same
				// as the first load.
				dataChanged(true, true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initViews(View rootView) {
		rootLayout = rootView.findViewById(R.id.my_share_root_layout);
		sharedList = (RecyclerView) rootView.findViewById(R.id.shared_list);
		backBtn = rootView.findViewById(R.id.shared_list_back_btn);
		blankView = rootView.findViewById(R.id.my_share_blank_state);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		backNameTextView = (TextView) rootView.findViewById(R.id.file_name);
		backArrow = rootView.findViewById(R.id.file_image);
		mFab = (FloatingActionButton) rootView.findViewById(R.id.my_share_fab);
		sharedList.setHasFixedSize(false);
		sharedList.setLayoutManager(new LinearLayoutManager(getActivity()));
	}

	private void setupListeners() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter exists only after the first updateShareUI, so presses before that do
				// nothing.
				if (myShareAdapter != null) {
					// moveBack returns the path now shown, which drives the breadcrumb.
					String currentPath = myShareAdapter.moveBack();
					setBreadcrumb(currentPath);
				}
			}
		});
		mFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity().getApplicationContext(), SharePickerActivity.class);
				startActivity(i);
			}
		});
	}

	private void setupViews() {
		dataChanged(true, true);
	}

	// sync files with local dir
	private void dataChanged(boolean createHierarchy, boolean notifyViews) {
		// Without write permission no sync runs and only the spinner is hidden;
		// onGrantedPermissionEvent calls setupViews once permission is granted.
		if (AppUtil.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// createHierarchy goes in as the task's argument, notifyViews through its constructor.
			new UpdateSharedListTask(getContext(), userInfo, notifyViews).execute(createHierarchy);
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	// updates ui based on the refreshed shared list
	@Subscribe
	public void onSharedListUpdatedEvent(SharedListUpdatedEvent event) {
		updateShareUI(event.getUserInfo());
		//let the main activity know to change UI
		EventBus.getDefault().post(new NotifyMainActivityEvent(event.getUserInfo()));
		// Persisted with applyChanges true, as in onPause.
		putUserDataInSharedPref(true);
	}

	private void updateShareUI(UserInfo ui) {
		userInfo = ui;
		// A null ui keeps the previous myShare, so that map must already hold a ROOT entry for the
		// lines below.
		if (userInfo != null) {
			myShare = userInfo.getSharedFiles().getMyFiles();
		}
		// The ROOT entry's size is taken as the total of everything shared and passed to the host
		// activity.
		long totalSize = myShare.get("ROOT").getSize();
		Analytics.log("SHARED_TOTAL_SIZE", "SHARED", totalSize + "");
		mListener.setTotalSize(totalSize);
		if (myShare.get("ROOT").getChildrenPaths().size() == 0) {
			//show blankstate if ui empty, hide arrow cuz it wont be pressable
			//and doesnt make any sense right now
			blankView.setVisibility(View.VISIBLE);
			backBtn.setVisibility(View.GONE);
			sharedList.setVisibility(View.GONE);
		} else {
			blankView.setVisibility(View.GONE);
			backBtn.setVisibility(View.VISIBLE);
			// At the top level the arrow is hidden; setBreadcrumb shows it again when the current
			// path is not ROOT.
			backArrow.setVisibility(View.INVISIBLE);
			sharedList.setVisibility(View.VISIBLE);
		}
		// add adapter or just notify changes
		if (myShareAdapter == null) {
			myShareAdapter = new MyShareAdapter(myShare, currentShownPath, this, currentStackOfPaths, handler);
			sharedList.setAdapter(myShareAdapter);
		} else {
			// If the folder being shown no longer exists in the new map, null is passed as the
			// path instead of a stale one.
			myShareAdapter.setData(myShare, myShare.get(myShareAdapter.getCurrentPath()) == null ?
					null : myShareAdapter.getCurrentPath());
			myShareAdapter.notifyDataSetChanged();
			sharedList.setAdapter(myShareAdapter);
		}
		setBreadcrumb(myShareAdapter.getCurrentPath());
		mProgressBar.setVisibility(View.INVISIBLE);
		// Also closes the dialog opened while files are being added.
		dismissProgressDialog();
	}

	@Subscribe(sticky = true)
	public void onSharePickerResponseEvent(SharePickerResponseEvent event) {
		// Consumed once so a later registration does not add the same files again.
		EventBus.getDefault().removeStickyEvent(event);
		showProgressDialog(getString(R.string.adding_files));
		processShareActivityResult(event.getSelectedImageFiles(), event.getSelectedVideoFiles(),
				event.getSelectedAudioFiles(), event.getSelectedAppFiles(), event.getSelectedNormalFiles());
	}

	private void processShareActivityResult(final ArrayList<ImageFile> selectedImageFiles,
	                                        final ArrayList<VideoFile> selectedVideoFiles,
	                                        final ArrayList<AudioFile> selectedAudioFiles,
	                                        final ArrayList<AppFile> selectedAppFiles,
	                                        final ArrayList<NormalFile> selectedNormalFiles) {
		// The files go into a copy, so the list on screen never reads a map being written.
		final HashMap<String, MyFile> newShare = new HashMap<>();
		// Each entry is copied as well as the map itself.
		for (String path : myShare.keySet()) {
			newShare.put(path, new MyFile(myShare.get(path)));
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The five lists are added in turn into newShare; each call gets the item's path
				// as a File and the picked item itself.
				for (ImageFile imageFile : selectedImageFiles) {
					DataHelper.addFileOrDirectory(getContext(), new File(imageFile.getPath()), newShare, imageFile);
				}
				for (VideoFile videoFile : selectedVideoFiles) {
					DataHelper.addFileOrDirectory(getContext(), new File(videoFile.getPath()), newShare, videoFile);
				}
				for (AudioFile audioFile : selectedAudioFiles) {
					DataHelper.addFileOrDirectory(getContext(), new File(audioFile.getPath()), newShare, audioFile);
				}
				for (AppFile appFile : selectedAppFiles) {
					DataHelper.addFileOrDirectory(getContext(), new File(appFile.getPath()), newShare, appFile);
				}
				for (NormalFile normalFile : selectedNormalFiles) {
					DataHelper.addFileOrDirectory(getContext(), new File(normalFile.getPath()), newShare, normalFile);
				}
				// Handed back on the main thread, where the list reads it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The old map is replaced only here, after every addition has finished.
						myShare = newShare;
						// Stores the new map in the user info and saves it with applyChanges
						// false.
						setFileShareData(true);
					}
				});
			}
		}).start();
	}

	private void setFileShareData(boolean createHierarchy) {
		if (userInfo != null) {
			// Without user info the map changes only in memory.
			userInfo.getSharedFiles().setMyFiles(myShare);
			putUserDataInSharedPref(false);
		}
	}

	@Override
	public void deleteFileOrFolder(String path) {
		// Only the path is stored here; nothing is removed until the confirmation comes back. The
		// prompt shows the last path segment, e.g. /sdcard/Music/a.mp3 gives a.mp3, and a path
		// without a separator is shown whole since lastIndexOf gives -1 and the substring starts
		// at 0.
		deleteFilePath = path;
		EventBus.getDefault().post(new ShowConfirmationEvent(getString(R.string.app_name),
				getString(R.string.remove_confirmation, path.substring(path.lastIndexOf(File.separatorChar) + 1)),
				REMOVAL_CONFIRM_REQUEST_CODE));
	}

	@Subscribe
	public void onConfirmationResultEvent(ConfirmationResultEvent event) {
		// Other confirmations share this event type, so only results with this fragment's request
		// code and a stored path act.
		if (event.getRequestCode() == REMOVAL_CONFIRM_REQUEST_CODE &&
				event.isConfirmed() && deleteFilePath != null && !TextUtils.isEmpty(deleteFilePath)) {
			beginDeletion(deleteFilePath);
		}
	}

	private void beginDeletion(String path) {
		MyFile myFile = myShare.get(path);
		if (myFile != null) {
			// remove self from parent from childrenList if not ROOT
			if (!path.equalsIgnoreCase("ROOT")) {
				MyFile parentFile = myShare.get(myFile.getParentPath());
				if (parentFile != null) {
					parentFile.getChildrenPaths().remove(myFile.getPath());
				}
			}
			// The entry has been detached from its parent's child list so the parent no longer
			// points at a removed path; now it is removed with all its descendants.
			removeFileFromShare(myFile);
			// Saved with applyChanges false; the list on screen is not redrawn here.
			setFileShareData(false);
		}
	}

	// called from {@link MyShareAdapter}
	@Override
	public void pathChanged(String newPath, String newStackOfPaths) {
		// The adapter reports navigation here; the saved fields let a recreated adapter reopen the
		// same folder.
		setBreadcrumb(newPath);
		currentShownPath = newPath;
		currentStackOfPaths = newStackOfPaths;
	}

	// config for breadcrumb ui
	private void setBreadcrumb(String currentPath) {
		// A null path leaves the breadcrumb unchanged.
		if (currentPath != null) {
			if (currentPath.equalsIgnoreCase("ROOT")) {
				backNameTextView.setText(getString(R.string.dotdotdot));
				backArrow.setVisibility(View.INVISIBLE);
			} else {
				backArrow.setVisibility(View.VISIBLE);
				MyFile myFile = myShare.get(currentPath);
				// go up the ladder till parent is ROOT
				while (!myFile.getParentPath().equalsIgnoreCase("ROOT")) {
					myFile = myShare.get(myFile.getParentPath());
				}
				// The label starts at the last separator of the top-level folder under ROOT: with
				// ancestor /sd/Music and current path /sd/Music/Rock, stripIndex is 3 and the
				// label is /Music/Rock.
				int stripIndex = myFile.getPath().lastIndexOf(File.separatorChar);
				String shownName = stripIndex >= 0 ? currentPath.substring(stripIndex) : currentPath;
				backNameTextView.setText(getString(R.string.dotdotdot_name, shownName));
			}
		}
	}

	private void removeFileFromShare(MyFile myFile) {
		if (myFile != null) {
			if (myFile.getChildrenPaths() != null) {
				// Children are removed before their parent; a child path missing from the map
				// yields null and is skipped by the check above.
				for (String childPath : myFile.getChildrenPaths()) {
					removeFileFromShare(myShare.get(childPath));
				}
			}
			myShare.remove(myFile.getPath());
		}
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onGrantedPermissionEvent(GrantedPermissionEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
		// A refusal hides the spinner and shows a message; a grant starts the sync that
		// dataChanged skipped.
		if (!event.isPermissionGranted()) {
			mProgressBar.setVisibility(View.INVISIBLE);
			Snackbar.make(rootLayout, getString(R.string.require_storage_permission), Snackbar.LENGTH_LONG).show();
		} else {
			setupViews();
		}
	}

	protected void showProgressDialog(String msg) {
		// One dialog is reused; later calls only change its message and show it again.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(getActivity(), null, msg);
		} else {
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		}
	}

	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Implemented by the host activity, which onAttach checks.
	 */
	public interface MyShareListener {
		void setTotalSize(long totalSize);
	}
}

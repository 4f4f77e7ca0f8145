/*
 * Searches the files shared by the users in a map that the target fragment supplies, matching
 * names by case-insensitive substring, shows the matches in a sortable list and queues a download
 * of the chosen result. onAttach takes the listener from the target fragment, and onCreate reads
 * the user's own share size from the arguments and pulls the users map from that listener, so the
 * target fragment must be set before the dialog attaches. A download request stores its IP address
 * and path in saved-state fields, so a later permission grant or confirmation event can retry the
 * same download. The event bus subscription lasts only from onResume to onPause.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.adapter.SearchFilesAdapter;
import ralvavio.shareonwifi.analytics.Analytics;
import ralvavio.shareonwifi.bus.ConfirmationResultEvent;
import ralvavio.shareonwifi.bus.GetPermissionEvent;
import ralvavio.shareonwifi.bus.GrantedPermissionEvent;
import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.network.models.SearchedFile;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.Constants;
import ralvavio.shareonwifi.util.DownloadManager;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SearchFilesDialogFragment extends DialogFragment implements SearchFilesAdapter.SearchFilesListener {
    public static final String TAG = "SearchFilesDialogFragment";
    /**
     * Only confirmation events that carry this code start a retried download in
     * onConfirmationResultEvent.
     */
    private static final int DOWNLOAD_CONFIRM_REQUEST_CODE = 123;
    public static final String PARAM_USER_SHARE_SIZE = "PARAM_USER_SHARE_SIZE";

    private SearchFilesDialogListener mListener;
    private SearchFilesAdapter mSearchFilesAdapter;
    /**
     * Keyed by IP address, as beginDownload shows. Although it is saved state, onCreate replaces
     * it with the listener's map every time.
     */
    @State public HashMap<String, UserInfo> usersMap;
    /**
     * Compared against each user's required share in showResults, and passed to
     * DownloadManager.queueDownload.
     */
    @State public long totalShareSize;
    /**
     * The last requested download, kept across recreation so a permission grant or confirmation
     * that arrives later can retry it.
     */
    @State public String downloadPath, ipAddress;
    /**
     * The adapter receives this same list instance, and showResults clears and refills it.
     */
    @State public ArrayList<SearchedFile> searchedFiles = new ArrayList<>();
    /**
     * The last sort chosen on the spinner; showResults hands it to the adapter so new results keep
     * that order.
     */
    @State public int sortBy;

    private RecyclerView mSearchList;
    private EditText searchText;
    private Spinner sortBySpinner;
    private View blankState, sortLayout;


    /**
     * Keeps the share size in the arguments so it is still there after recreation; the caller must
     * also set a target fragment that implements SearchFilesDialogListener.
     */
    public static SearchFilesDialogFragment newInstance(long totalShareSize) {
        SearchFilesDialogFragment dialogFragment = new SearchFilesDialogFragment();
        Bundle args = new Bundle();
        args.putLong(PARAM_USER_SHARE_SIZE, totalShareSize);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        // The argument value overwrites whatever Icepick restored for this field.
        totalShareSize = getArguments().getLong(PARAM_USER_SHARE_SIZE);
        // mListener is set in onAttach, which runs before onCreate. Without a target fragment,
        // mListener is null and this call throws.
        usersMap = mListener.getUsersMap();
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opens the soft keyboard together with the dialog, since typing a term is the first step.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_search_files, container, false);
        initViews(rootView);
        setupViews();
        setupListeners();
        return rootView;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // A target fragment that does not implement the listener throws ClassCastException. A null
        // target casts to null without throwing.
        try { mListener = (SearchFilesDialogListener)getTargetFragment(); }
        catch (ClassCastException e){
            throw new ClassCastException(context.toString()+" must implement SearchFilesDialogListener");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override public void onResume() {
        super.onResume();
        // Registering here means a sticky GrantedPermissionEvent posted while the dialog was
        // paused is delivered on resume.
        EventBus.getDefault().register(this);
        Analytics.log("SCREEN_SEARCH");
    }

    @Override public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void initViews(View rootView) {
        mSearchList = (RecyclerView) rootView.findViewById(R.id.search_list);
        blankState = rootView.findViewById(R.id.search_blank_state);
        searchText = (EditText) rootView.findViewById(R.id.dialog_search);
        sortBySpinner = (Spinner) rootView.findViewById(R.id.search_spinner_sort);
        sortLayout = rootView.findViewById(R.id.search_sort_layout);
    }

    private void setupViews() {
        mSearchList.setHasFixedSize(false);
        mSearchList.setLayoutManager(new LinearLayoutManager(getContext()));
        mSearchFilesAdapter = new SearchFilesAdapter(searchedFiles, this);

        mSearchList.setAdapter(mSearchFilesAdapter);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.search_sort_by_array, R.layout.row_spinner_sort_selected);
        spinnerAdapter.setDropDownViewResource(R.layout.row_spinner_sort);
        sortBySpinner.setAdapter(spinnerAdapter);
    }

    private void setupListeners() {
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action runs a search; other actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String term = searchText.getText().toString();
                    showResults(term);
                    AppUtil.hideKeyboard(getContext(), mSearchList);
                    handled = true;
                }
                return handled;
            }
        });
        sortBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String) parent.getItemAtPosition(position);
                // Matches on the displayed item text, so the sort array entries must read SIZE or
                // NAME in any case. Any other entry leaves sortBy unchanged.
                if (selectedItem.equalsIgnoreCase("SIZE")) {
                    Analytics.log("SORT_SEARCH_SHARE");
                    sortBy = SearchFilesAdapter.SORT_BY_SHARE;
                    mSearchFilesAdapter.sortData(sortBy);
                }
                else if (selectedItem.equalsIgnoreCase("NAME")){
                    Analytics.log("SORT_SEARCH_NAME");
                    sortBy = SearchFilesAdapter.SORT_BY_NAME;
                    mSearchFilesAdapter.sortData(sortBy);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    @Subscribe(sticky = true) public void onGrantedPermissionEvent(GrantedPermissionEvent event){
        // Removing the sticky event consumes it, so it is not delivered again at the next
        // registration.
        EventBus.getDefault().removeStickyEvent(event);
        if (event.isPermissionGranted()) {
            // Both fields stay null until a download has been requested, so a grant with nothing
            // pending does nothing.
            if (downloadPath != null && ipAddress != null) {
                beginDownload(ipAddress, downloadPath);
            }
        }
        else Snackbar.make(mSearchList, getString(R.string.require_storage_permission), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Called by the adapter when a result is chosen. The target is stored before the attempt so a
     * permission round trip can retry it, and the toast shows whether the download was queued or
     * permission was requested.
     */
    @Override public void downloadSearchedFileOrFolder(String ipAddress, String path) {
        downloadPath = path;
        this.ipAddress = ipAddress;
        beginDownload(this.ipAddress, downloadPath);
        Toast.makeText(getContext(), getString(R.string.search_download_msg), Toast.LENGTH_LONG).show();
    }
    @Subscribe public void onConfirmationResultEvent(ConfirmationResultEvent event){
        // A retry needs both the matching request code and a positive confirmation.
        if (event.getRequestCode() == DOWNLOAD_CONFIRM_REQUEST_CODE && event.isConfirmed()){
            if (downloadPath != null && ipAddress != null) {
                beginDownload(ipAddress, downloadPath);
            }
        }
    }
    /**
     * With storage permission, queues the download for the user found under that IP; an IP missing
     * from usersMap is silently ignored. Without permission, posts a GetPermissionEvent, and
     * onGrantedPermissionEvent later retries with the stored IP and path.
     */
    private void beginDownload(String ipAddress, String path){
        if (AppUtil.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (usersMap.containsKey(ipAddress)) {
                UserInfo friend = usersMap.get(ipAddress);
                DownloadManager.queueDownload(friend, path, totalShareSize, getContext());
            }
        }
        else EventBus.getDefault().post(new GetPermissionEvent(Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.PERMISSIONS_STORAGE));
    }

    /*----------------------------------------------------------------------------------------------
    |                                          SEARCH
    ----------------------------------------------------------------------------------------------*/

    private void showResults(String term) {
        // The term and each file name are lowercased, so "PDF" matches "report.pdf".
        term = term.toLowerCase();
        // The list is cleared before the empty check, so an empty term shows the blank state.
        searchedFiles.clear();
        if (!TextUtils.isEmpty(term)) {
            Analytics.log("SEARCH_TERM", "SEARCHED_FOR", term);
            Iterator userIterator = usersMap.entrySet().iterator();
            while (userIterator.hasNext()) {
                Map.Entry userPair = (Map.Entry) userIterator.next();
                UserInfo user = (UserInfo)userPair.getValue();
                // Users who require more sharing than this user offers are skipped. For example,
                // an own share of 1 GB skips a user who requires 5 GB.
                if (totalShareSize >= user.getRequiredShare()) {
                    Iterator myFileIterator = user.getSharedFiles().getMyFiles().entrySet().iterator();
                    while (myFileIterator.hasNext()) {
                        Map.Entry myFilePair = (Map.Entry) myFileIterator.next();
                        MyFile myFile = (MyFile) myFilePair.getValue();
                        // Only non-directory entries are matched.
                        if (!myFile.isDirectory()) {
                            // An entry named ROOT is excluded in any case, so the term "ro" does
                            // not return it.
                            if (myFile.getName().toLowerCase().contains(term) && !myFile.getName().equalsIgnoreCase("ROOT")) {
                                SearchedFile searchedFile = new SearchedFile();
                                searchedFile.setDataFromMyFile(myFile, user.getIpAddress(), user.getName());
                                searchedFiles.add(searchedFile);
                            }
                        }
                    }
                }
            }
        }
        // With no results, the blank state replaces the sort controls; otherwise the sort controls
        // show.
        if (searchedFiles.size() == 0){
            blankState.setVisibility(View.VISIBLE);
            sortLayout.setVisibility(View.GONE);
        }
        else {
            blankState.setVisibility(View.GONE);
            sortLayout.setVisibility(View.VISIBLE);
        }
        // Passing sortBy lets the adapter reapply the current order to the new results.
        mSearchFilesAdapter.setData(searchedFiles, sortBy);
        mSearchFilesAdapter.notifyDataSetChanged();
    }


    /**
     * Implemented by the target fragment; its map supplies every user that the search covers.
     */
    public interface SearchFilesDialogListener {
        HashMap<String, UserInfo> getUsersMap();
    }
}

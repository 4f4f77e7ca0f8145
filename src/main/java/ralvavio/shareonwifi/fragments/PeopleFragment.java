/*
 * Finds other users of the app on the same Wi-Fi network and lists them. It sends a user-info
 * request to every host number from 1 to 254 except the phone's own, on the port the app's server
 * reports as open. Each reply or failure goes through onFetchSuccess or onFetchFailure into
 * usersMap, which is keyed by IP and shared with a PeopleAdapter, and then into checkIfSearchEnd,
 * which counts replies until the scan is done. A scan can start from the sticky GetUserInfoEvent,
 * from the page becoming visible, from the refresh menu item, or from a RefreshPeopleEvent.
 * totalShareSize comes from the stored profile and decides which users can be opened and whether
 * the search item shows. EventBus delivery runs only between onResume and onPause.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.ShareOnWifi;
import ralvavio.shareonwifi.activity.BrowseUserShareActivity;
import ralvavio.shareonwifi.adapter.PeopleAdapter;
import ralvavio.shareonwifi.analytics.Analytics;
import ralvavio.shareonwifi.bus.BrowseUserShareEvent;
import ralvavio.shareonwifi.bus.GetUserInfoEvent;
import ralvavio.shareonwifi.bus.RefreshPeopleEvent;
import ralvavio.shareonwifi.bus.SwitchToDownloadScreen;
import ralvavio.shareonwifi.bus.SwitchToWithoutWifiScreenEvent;
import ralvavio.shareonwifi.network.NetworkClient;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.server.Server;
import ralvavio.shareonwifi.server.ServerHelper;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.Logger;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import icepick.Icepick;
import icepick.State;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class PeopleFragment extends Fragment implements PeopleAdapter.PeopleListener,
    SearchFilesDialogFragment.SearchFilesDialogListener {

  public static final String TAG = "PeopleFragment";
  /**
   * onActivityResult matches on this code to tell when the browse screen finishes with a download.
   */
  public static final int BROWSE_SHARE_REQUEST_CODE = 123;
  /**
   * Made along with the fragment and given to PeopleAdapter in setupViews.
   */
  private Handler handler = new Handler();

  private RecyclerView peopleList;
  private ProgressBar mProgressBar;
  private TextView msgUser;
  private View blankView;
  private Spinner sortBySpinner;
  private View sortLayout;
  private VerticalRecyclerViewFastScroller fastScroller;

  private PeopleAdapter mPeopleAdapter;

  /**
   * Size of the ROOT entry of the user's own shared files, or 0 when no profile is stored. It is
   * compared against each user's getRequiredShare.
   */
  @State public long totalShareSize;
  /**
   * Keyed by the IP address that was probed. The same instance is given to the adapter and is
   * cleared in place on refresh, so it is never reassigned once setupViews has run.
   */
  @State public HashMap<String, UserInfo> usersMap;
  /**
   * True from the start of a scan until checkIfSearchEnd takes its ending branch.
   */
  @State public boolean onGoingCall;
  /**
   * Time in milliseconds when the latest scan started, used by the refresh item's timeout.
   */
  @State public long lastCallTime;
  /**
   * Number of replies counted so far in the current scan.
   */
  @State public int received;
  /**
   * Holds one of the PeopleAdapter sort constants and stays 0 until the spinner sets it.
   */
  @State public int sortBy;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restoring here, before onCreateView, lets setupViews keep a restored usersMap instead of
    // making an empty one.
    Icepick.restoreInstanceState(this, savedInstanceState);
    // A scan's replies go to the instance that started it, so a scan restored here has ended.
    onGoingCall = false;
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Icepick.saveInstanceState(this, outState);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    View rootView = inflater.inflate(R.layout.fragment_people, container, false);
    // Views must be looked up before setupViews uses them, and setupViews makes sure usersMap is
    // non-null before any subscriber reads it.
    initViews(rootView);
    setupViews();
    setupListeners();
    // The stored profile comes back as the sticky GetUserInfoEvent, so a screen shown again sees
    // the share as My Share last saved it.
    SharedPrefUtil.getUserInfo(getContext());
    return rootView;
  }

  @Override public void onResume() {
    super.onResume();
    Analytics.log("SCREEN_PEOPLE");
    // Sticky events already posted, such as GetUserInfoEvent or RefreshPeopleEvent, are delivered
    // during this call, so the first scan can start here.
    EventBus.getDefault().register(this);
    // A scan still running when the view is made again gets its spinner back. checkIfSearchEnd
    // counts replies only while the spinner is VISIBLE.
    if (onGoingCall && mProgressBar.getVisibility() == View.INVISIBLE) {
      mProgressBar.setVisibility(View.VISIBLE);
    }
    // Rebuilding the menu makes shouldShowSearch run again against the current list.
    getActivity().invalidateOptionsMenu();
    updateSortUI();
  }

  @Override public void onPause() {
    super.onPause();
    EventBus.getDefault().unregister(this);
  }

  /**
   * When the profile is null, totalShareSize is 0, so only users who require no share can be
   * opened. A scan starts only if the list is empty and no spinner is showing, so a profile
   * delivered again does not repeat a finished scan.
   */
  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onGetUserInfoEvent(GetUserInfoEvent event) {
    UserInfo userInfo = event.getUserInfo();
    if (userInfo != null) {
      totalShareSize = userInfo.getSharedFiles().getMyFiles().get("ROOT").getSize();
    } else {
      totalShareSize = 0;
    }

    // usersMap.size() == 0 check is to make sure we search only
    // for first time it opens unless user pressed refresh
    if (usersMap.size() == 0 && mProgressBar.getVisibility() == View.INVISIBLE) {
      findAllUsers();
      blankView.setVisibility(View.GONE);
    }
  }

  /**
   * The pager can call this before the view exists, and the getView check keeps usersMap and the
   * views from being read before setupViews.
   */
  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser && getView() != null && usersMap.size() == 0
        && mProgressBar.getVisibility() == View.INVISIBLE) {
      findAllUsers();
      blankView.setVisibility(View.GONE);
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_people, menu);
    MenuItem searchItem = menu.findItem(R.id.menu_search);
    // The search item stays hidden until at least one found user's required share is met.
    searchItem.setVisible(shouldShowSearch());
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_search:

        Analytics.log("CLICK_PEOPLE_SEARCH");
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("SearchFilesDialogFragment");
        if (prev != null) {
          ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        SearchFilesDialogFragment newFragment = SearchFilesDialogFragment.newInstance(totalShareSize);
        newFragment.setTargetFragment(this, 12);
        newFragment.show(ft, "SearchFilesDialogFragment");

        return true;

      case R.id.menu_refresh:

        // Refresh is ignored during a running scan unless that scan started more than 300000 ms (5
        // minutes) ago. For example, pressing it 4 minutes into a scan does nothing.
        if (mProgressBar.getVisibility() == View.INVISIBLE || (new Date().getTime() - lastCallTime
            > 5 * 60 * 1000)) {
          Analytics.log("CLICK_PEOPLE_REFRESH");
          findAllUsers();
          blankView.setVisibility(View.GONE);
        }

        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void initViews(View rootView) {
    peopleList = (RecyclerView) rootView.findViewById(R.id.people_list);
    blankView = rootView.findViewById(R.id.people_blank_state);
    mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
    msgUser = (TextView) rootView.findViewById(R.id.people_message_user);
    sortBySpinner = (Spinner) rootView.findViewById(R.id.people_spinner_sort);
    fastScroller = (VerticalRecyclerViewFastScroller) rootView.findViewById(R.id.fast_scroller);
    // The scroller and the list are tied both ways: the scroller moves the list, and list
    // scrolling moves the scroller.
    fastScroller.setRecyclerView(peopleList);
    peopleList.addOnScrollListener(fastScroller.getOnScrollListener());
    sortLayout = rootView.findViewById(R.id.people_sort_layout);
  }

  private void setupViews() {
    if (usersMap == null) {
      usersMap = new HashMap<>();
    }
    peopleList.setHasFixedSize(false);
    peopleList.setLayoutManager(new LinearLayoutManager(getActivity()));

    // The adapter gets the same map instance this fragment adds entries to.
    mPeopleAdapter = new PeopleAdapter(usersMap, this, getActivity(), handler);
    peopleList.setAdapter(mPeopleAdapter);

    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
        R.array.sort_by_array, R.layout.row_spinner_sort_selected);
    adapter.setDropDownViewResource(R.layout.row_spinner_sort);
    sortBySpinner.setAdapter(adapter);
  }

  private void setupListeners() {

    sortBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position,
          long id) {
        // Matches on the spinner text, so sort_by_array entries must read SHARE or NAME,
        // case-insensitively. Any other entry leaves sortBy unchanged.
        String str = (String) (parent.getItemAtPosition(position));
        if (str.equalsIgnoreCase("SHARE")) {
          Analytics.log("SORT_PEOPLE_SHARE");
          sortBy = PeopleAdapter.SORT_BY_SHARE;
          mPeopleAdapter.sortData(sortBy);
        } else if (str.equalsIgnoreCase("NAME")) {
          Analytics.log("SORT_PEOPLE_NAME");
          sortBy = PeopleAdapter.SORT_BY_NAME;
          mPeopleAdapter.sortData(sortBy);
        }
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {

      }
    });
  }

  /**
   * The checks run in order: a share that is too small, then an old app version, then opening the
   * browse screen. For example, a user requiring 2 GB when own share is 1 GB only gets the
   * min_share_error snackbar.
   */
  @Override public void selectedUser(UserInfo userInfo) {
    if (totalShareSize < userInfo.getRequiredShare()) {
      Snackbar.make(peopleList, getString(R.string.min_share_error,
          DataHelper.getFileSizeStr(userInfo.getRequiredShare()), userInfo.getName()),
          Snackbar.LENGTH_LONG).show();
    } else if (AppUtil.isUserBeforeV3(userInfo)) {
      Snackbar.make(peopleList, getString(R.string.user_before_v3, userInfo.getName()),
          Snackbar.LENGTH_LONG).show();
    } else {
      // The user is posted as a sticky event so it stays available to the browse activity's
      // subscribers after it starts.
      EventBus.getDefault().postSticky(new BrowseUserShareEvent(userInfo));
      Intent intent = new Intent(getActivity(), BrowseUserShareActivity.class);
      intent.putExtra("OWN_SHARE_SIZE", totalShareSize);
      startActivityForResult(intent, BROWSE_SHARE_REQUEST_CODE);
      getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
  }

  /**
   * Lets the search dialog read the current share size.
   */
  @Override public long getTotalShareSize() {
    return totalShareSize;
  }

  private void findAllUsers() {
    if (AppUtil.isConnectedToWifi(getContext())) {
      // -1 means no open port. The no_open_port and not_wifi strings must contain WITHOUT WIFI
      // because the span bounds come from indexOf.
      int mPort = Server.getOpenPort();
      if (mPort == -1) {
        peopleList.setVisibility(View.INVISIBLE);
        sortLayout.setVisibility(View.INVISIBLE);
        fastScroller.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        blankView.setVisibility(View.GONE);
        msgUser.setVisibility(View.VISIBLE);
        SpannableString spanStr = new SpannableString(getString(R.string.no_open_port));
        spanStr.setSpan(new StyleSpan(Typeface.BOLD),
            spanStr.toString().indexOf("WITHOUT WIFI"),
            spanStr.toString().indexOf("WITHOUT WIFI") + ("WITHOUT WIFI").length(),
            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        msgUser.setText(spanStr);
        ((ShareOnWifi) getActivity().getApplication()).reConnectToOpenPort();
        return;
      }
      peopleList.setVisibility(View.VISIBLE);
      mProgressBar.setVisibility(View.VISIBLE);
      msgUser.setVisibility(View.GONE);
      // The counter is reset, the scan is marked running and the start time is stamped before any
      // request is queued, so every reply counts against this scan.
      received = 0;
      onGoingCall = true;
      lastCallTime = new Date().getTime();

      int ownIP = ServerHelper.getWifiIPLastNumber(getActivity());
      String halfIp = ServerHelper.getWifiHalfIP(getActivity());

      //scan all possible IP addresses
      for (int i = 1; i < 255; i++) {
        if (i != ownIP) {
          final String ip = halfIp + i;
          String url = "http://" + ip + ":" + mPort + "/user/info/";
          Call<UserInfo> call = NetworkClient.get().getUsers(AppUtil.getApiKey(), url);
          // Retrofit on Android calls these callbacks on the main thread. Each request ends in
          // exactly one of onFetchSuccess or onFetchFailure, and a response with no body counts as
          // a failure.
          call.enqueue(new Callback<UserInfo>() {
            @Override public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
              UserInfo userInfo = response.body();
              if (userInfo != null) {
                if (userInfo.getName() == null || TextUtils.isEmpty(userInfo.getName())) {
                  userInfo.setName("Unknown");
                }
                // The entry is keyed by the address that was probed, not by anything in the reply.
                userInfo.setIpAddress(ip);
                Logger.d("received data: " + ip + " " + userInfo.getName());
                onFetchSuccess(userInfo);
              } else {
                onFetchFailure(ip);
              }
            }

            @Override public void onFailure(Call<UserInfo> call, Throwable t) {
              Logger.d("received null: " + ip + " " + t);
              onFetchFailure(ip);
            }
          });
        }
      }
    } else {
      peopleList.setVisibility(View.INVISIBLE);
      sortLayout.setVisibility(View.INVISIBLE);
      fastScroller.setVisibility(View.INVISIBLE);
      mProgressBar.setVisibility(View.INVISIBLE);
      blankView.setVisibility(View.GONE);
      msgUser.setVisibility(View.VISIBLE);

      SpannableString spanStr = new SpannableString(getString(R.string.not_wifi));
      spanStr.setSpan(new StyleSpan(Typeface.BOLD_ITALIC),
          spanStr.toString().indexOf("WITHOUT WIFI"),
          spanStr.toString().indexOf("WITHOUT WIFI") + ("WITHOUT WIFI").length(),
          Spannable.SPAN_INCLUSIVE_INCLUSIVE);

      // Tapping the text asks for the without-wifi screen. LinkMovementMethod, set below, is what
      // makes the span respond to taps.
      ClickableSpan clickableSpan = new ClickableSpan() {
        @Override public void onClick(View widget) {
          EventBus.getDefault().post(new SwitchToWithoutWifiScreenEvent());
        }
      };
      spanStr.setSpan(clickableSpan, spanStr.toString().indexOf("WITHOUT WIFI"),
          spanStr.toString().indexOf("WITHOUT WIFI") + ("WITHOUT WIFI").length(),
          Spannable.SPAN_INCLUSIVE_INCLUSIVE);

      msgUser.setText(spanStr);
      msgUser.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }

  /**
   * The counter rises only while the spinner is visible. In a 253-request scan, calls 1 to 252
   * raise received from 0 to 252, and call 253 finds received not below 252 and ends the scan.
   * With the spinner hidden, every call takes the ending branch.
   */
  private void checkIfSearchEnd(String ipAddress) {
    updateSortUI();
    // The search item follows the users found so far.
    if (isAdded()) {
      getActivity().invalidateOptionsMenu();
    }
    if (mProgressBar != null) {
      if (mProgressBar.getVisibility() == View.VISIBLE && received < 252) {
        received++;
      } else {
        received = 0;
        onGoingCall = false;
        mProgressBar.setVisibility(View.INVISIBLE);
        // The blank state is shown only when the whole scan found nobody.
        if (usersMap.size() == 0) {
          blankView.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * The sort row shows once there is any user. The fast scroller shows only above 20 users, so 21
   * users show it and 20 do not.
   */
  private void updateSortUI() {
    if (usersMap.size() > 0) {
      sortLayout.setVisibility(View.VISIBLE);
      if (usersMap.size() > 20) {
        fastScroller.setVisibility(View.VISIBLE);
      } else {
        fastScroller.setVisibility(View.INVISIBLE);
      }
    } else {
      sortLayout.setVisibility(View.INVISIBLE);
      fastScroller.setVisibility(View.INVISIBLE);
    }
  }

  public void onFetchSuccess(UserInfo userInfo) {
    if (blankView.getVisibility() == View.VISIBLE) {
      blankView.setVisibility(View.GONE);
    }
    // A user already listed at the same IP is replaced by the fresh reply.
    if (usersMap.containsKey(userInfo.getIpAddress())) {
      usersMap.remove(userInfo.getIpAddress());
    }
    usersMap.put(userInfo.getIpAddress(), userInfo);
    // Data is reset with the current sort mode and the adapter is attached again after every
    // reply.
    mPeopleAdapter.setData(usersMap, sortBy);
    peopleList.setAdapter(mPeopleAdapter);
    checkIfSearchEnd(userInfo.getIpAddress());
  }

  public void onFetchFailure(String ipAddress) {
    // A user from an earlier scan who no longer answers is dropped from the list. An address never
    // listed leaves the map untouched.
    if (usersMap.containsKey(ipAddress)) {
      usersMap.remove(ipAddress);
      mPeopleAdapter.setData(usersMap, sortBy);
      peopleList.setAdapter(mPeopleAdapter);
    }
    checkIfSearchEnd(ipAddress);
  }

  private boolean shouldShowSearch() {
    if (usersMap == null || usersMap.size() == 0) {
      return false;
    }
    // Returns true at the first user whose required share is at or below totalShareSize.
    for (Map.Entry<String, UserInfo> entry : usersMap.entrySet()) {
      UserInfo userInfo = entry.getValue();
      if (totalShareSize >= userInfo.getRequiredShare()) {
        return true;
      }
    }
    return false;
  }

  @Override public HashMap<String, UserInfo> getUsersMap() {
    // Returns a new map whose values are new UserInfo objects, each built from the matching entry.
    HashMap<String, UserInfo> returnUsersMap = new HashMap<>();
    for (Map.Entry<String, UserInfo> entry : usersMap.entrySet()) {
      returnUsersMap.put(entry.getKey(), new UserInfo(entry.getValue()));
    }
    return returnUsersMap;
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onRefreshPeopleEvent(RefreshPeopleEvent event) {
    // Removing the sticky event means it acts once and does not start another scan at the next
    // register.
    EventBus.getDefault().removeStickyEvent(event);
    // The map is cleared in place because the adapter holds the same instance. Unlike the refresh
    // item, this starts a scan even while one is running.
    usersMap.clear();
    mPeopleAdapter.setData(usersMap, sortBy);
    peopleList.setAdapter(mPeopleAdapter);
    findAllUsers();
    blankView.setVisibility(View.GONE);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a RESULT_OK from the browse screen shows the download toast and posts a sticky request
    // to switch to the download screen.
    if (requestCode == BROWSE_SHARE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      Toast.makeText(getContext(), getString(R.string.download_start), Toast.LENGTH_LONG).show();
      EventBus.getDefault().postSticky(new SwitchToDownloadScreen());
    }
  }
}

/*
 * Refreshes a shared-file list off the main thread. doInBackground hands DataHelper.updateFileList
 * a new UserInfo built from the given one, and onPostExecute posts the result with the adapter
 * flag as a SharedListUpdatedEvent on the default EventBus.
 */
package ralvavio.shareonwifi.tasks;

import ralvavio.shareonwifi.bus.SharedListUpdatedEvent;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.util.DataHelper;

import android.content.Context;
import android.os.AsyncTask;

import org.greenrobot.eventbus.EventBus;

public class UpdateSharedListTask extends AsyncTask<Boolean, Void, UserInfo> {

    private Context mContext;
    private UserInfo mUserInfo;
    private boolean mUpdateAdapter;

    public UpdateSharedListTask(Context context, UserInfo userInfo, boolean updateAdapter) {
        mContext = context;
        mUserInfo = userInfo;
        mUpdateAdapter = updateAdapter;
    }

    @Override
    protected UserInfo doInBackground(Boolean... params) {
        // The first execute argument is the force-refresh flag, so execute must be called with one
        // Boolean; calling it with none throws here.
        return DataHelper.updateFileList(mContext, new UserInfo(mUserInfo), params[0]);
    }

    @Override
    protected void onPostExecute(UserInfo userInfo) {
        EventBus.getDefault().post(new SharedListUpdatedEvent(userInfo, mUpdateAdapter));
    }
}

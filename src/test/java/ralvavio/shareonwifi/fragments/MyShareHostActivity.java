package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.activity.BaseActivity;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bluelinelabs.logansquare.LoganSquare;

/**
 * Hosts My Share on its own, titled as MainActivity's setTotalSize titles it, and holds the helpers
 * the My Share and picker tests share.
 */
public class MyShareHostActivity extends BaseActivity implements MyShareFragment.MyShareListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MyShareFragment(), MyShareFragment.TAG).commitNow();
    }

    @Override
    public void setTotalSize(long bytes) {
        setTitle(getString(R.string.drawer_myshare) + " (" + DataHelper.getFileSizeStr(bytes) + ")");
    }

    /**
     * The profile as stored, which is what the server hands to peers.
     */
    public static UserInfo savedProfile() throws Exception {
        String json = SharedPrefUtil.getUserInfoStr(org.robolectric.RuntimeEnvironment.getApplication());
        return json == null ? null : LoganSquare.parse(json, UserInfo.class);
    }

    /**
     * The first view under root showing the text, or null.
     */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

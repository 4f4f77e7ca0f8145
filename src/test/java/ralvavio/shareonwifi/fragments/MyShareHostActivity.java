package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.activity.BaseActivity;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
     * The bus and the cached profile outlive a test.
     */
    public static void resetStatics() throws Exception {
        PeerSetup.resetEventBus();
        Field cache = SharedPrefUtil.class.getDeclaredField("mUserInfo");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /**
     * Runs the main looper, background threads and delayed posts until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * A file of this size on external storage, its folders made.
     */
    public static File file(String path, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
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

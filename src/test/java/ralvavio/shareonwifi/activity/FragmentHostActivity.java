package ralvavio.shareonwifi.activity;

import android.os.Looper;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * A plain BaseActivity that hosts one screen in tests, until MainActivity is in the build. It is
 * not in the manifest; Robolectric builds it with the application's theme. The bus outlives a
 * test, so each test ends by closing what it opened.
 */
public class FragmentHostActivity extends BaseActivity {

    private static ActivityController<FragmentHostActivity> controller;

    public static FragmentHostActivity open() {
        controller = Robolectric.buildActivity(FragmentHostActivity.class).setup();
        return controller.get();
    }

    public static FragmentHostActivity host(Fragment fragment) {
        FragmentHostActivity activity = open();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static void pause() {
        controller.pause();
    }

    public static void resume() {
        controller.resume();
    }

    /**
     * As a turn of the phone makes it again.
     */
    public static FragmentHostActivity turn() {
        return controller.recreate().get();
    }

    public static void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }
}

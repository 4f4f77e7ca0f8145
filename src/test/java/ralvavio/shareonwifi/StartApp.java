package ralvavio.shareonwifi;

import ralvavio.shareonwifi.activity.IntroActivity;
import ralvavio.shareonwifi.activity.MainActivity;
import ralvavio.shareonwifi.fragments.IntroFragment;
import ralvavio.shareonwifi.server.Server;
import ralvavio.shareonwifi.util.AppUtil;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would and keeps it running:
 * mvn -B test -Dtest=StartApp -Dseconds=60
 * Android (Robolectric) creates the Application from the manifest, which starts the server on
 * port 9768 of this machine; then the launcher activity, MainActivity, starts from the launcher
 * intent (on a first run through the intro, whose Done is tapped). The Wi-Fi address is 127.0.0.1,
 * the screen a phone's. The name does not match Surefire's test patterns, so `mvn -B test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class StartApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PeerSetup.waitForOwnServer(app);
        PeerSetup.setWifiAddress(app, 1);
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Server: http://127.0.0.1:" + Server.getOpenPort() + "/ (Api-Key: " + AppUtil.getApiKey() + ")");

        Activity activity = startLauncherActivity(app);
        printScreen(activity);
        if (activity instanceof MainActivity && activity.isFinishing()) {
            // a first run: MainActivity hands over to the intro, which ends with Done on its last page
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            printScreen(intro);
            ((ViewPager) intro.findViewById(R.id.intro_pager)).setCurrentItem(3);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Tapping Done on the intro's last page");
            for (Fragment page : intro.getSupportFragmentManager().getFragments()) {
                if (((IntroFragment) page).page == 4) {
                    page.getView().findViewById(R.id.intro_done_btn).performClick();
                }
            }
            activity = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
            printScreen(activity);
        }
        if (activity instanceof MainActivity) {
            System.out.println("Opening the drawer");
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            shadowOf(Looper.getMainLooper()).idle();
            printScreen(activity);
        }

        long seconds = Long.parseLong(System.getProperty("seconds", "60"));
        System.out.println("Running for " + seconds + " s");
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // what the server threads and the network callbacks post to the main thread
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        printScreen(activity);
    }

    /**
     * The activity of the launcher intent (as a tap on the app's icon sends it), created, started
     * and resumed.
     */
    private static Activity startLauncherActivity(Application app) throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    private static void printScreen(Activity activity) {
        System.out.println("--- screen ---");
        System.out.println(activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        printView(activity.getWindow().getDecorView(), "  ");
        System.out.println("--------------");
    }

    private static void printView(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {}
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printView(group.getChildAt(i), indent + "  ");
            }
        }
    }
}

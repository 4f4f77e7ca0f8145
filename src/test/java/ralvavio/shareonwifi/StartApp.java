package ralvavio.shareonwifi;

import ralvavio.shareonwifi.server.Server;
import ralvavio.shareonwifi.util.AppUtil;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would and keeps it running:
 * mvn -B test -Dtest=StartApp -Dseconds=60
 * Android (Robolectric) creates the Application from the manifest, which starts the server on
 * port 9768 of this machine; then the launcher activity starts, when the build has it. The Wi-Fi
 * address is 127.0.0.1. The name does not match Surefire's test patterns, so `mvn -B test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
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
     * The activity of the launcher intent, created, started and resumed; null while the build
     * lacks its class.
     */
    private static Activity startLauncherActivity(Application app) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) return null;
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("Launcher activity " + info.activityInfo.name + " is not in this build");
            return null;
        }
        intent.setClassName(app, info.activityInfo.name);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    private static void printScreen(Activity activity) {
        System.out.println("--- screen ---");
        if (activity == null) {
            System.out.println("(no activity: the app runs its server only)");
        } else {
            System.out.println(activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
            printView(activity.getWindow().getDecorView(), "  ");
        }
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

/*
 * Tests BaseActivity's event-bus behaviour through FragmentHostActivity. A sticky
 * GetPermissionEvent makes the activity request that permission and consume the event, and a
 * permission result comes back as a sticky GrantedPermissionEvent only when the request code
 * matches. ErrorEvents from any thread become toasts only while the activity is resumed, and a
 * ShowConfirmationEvent opens a dialog whose cancel posts a negative answer. Each test gets a
 * freshly reset bus and a newly opened host, and both are torn down afterwards, because the
 * default bus and the host's static controller outlive a single test.
 */
package ralvavio.shareonwifi.activity;

import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.bus.ConfirmationResultEvent;
import ralvavio.shareonwifi.bus.ErrorEvent;
import ralvavio.shareonwifi.bus.GetPermissionEvent;
import ralvavio.shareonwifi.bus.GrantedPermissionEvent;
import ralvavio.shareonwifi.bus.ShowConfirmationEvent;
import ralvavio.shareonwifi.network.models.ErrorShare;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * The only permission the tests ask for; it is posted both as the event's permission and as
     * the single entry of its array.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Replaced in every setUp; its lifecycle belongs to FragmentHostActivity's static controller,
     * so close() in tearDown ends it.
     */
    private FragmentHostActivity activity;

    @Before
    public void setUp() {
        // Reset before opening, so a sticky event left by an earlier test cannot reach the new
        // activity.
        PeerSetup.resetEventBus();
        activity = FragmentHostActivity.open();
    }

    @After
    public void tearDown() {
        // Closed before the bus reset, so the activity is destroyed while the bus it registered
        // with still exists.
        FragmentHostActivity.close();
        PeerSetup.resetEventBus();
    }

    /**
     * No looper idle sits between the post and the read, so the request must already be recorded
     * by the time postSticky returns on the test's main thread.
     */
    private ShadowActivity.PermissionsRequest askForStorage() {
        EventBus.getDefault().postSticky(new GetPermissionEvent(STORAGE, new String[]{STORAGE}));
        return shadowOf(activity).getLastRequestedPermission();
    }

    /**
     * Feeds a result to the activity with any request code and any number of results, then removes
     * and returns the sticky answer; a null return means nothing was posted, and the removal means
     * each call starts without a leftover answer.
     */
    private GrantedPermissionEvent answer(ShadowActivity.PermissionsRequest request, int requestCode, int... results) {
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, results);
        return EventBus.getDefault().removeStickyEvent(GrantedPermissionEvent.class);
    }

    @Test
    public void permissionRequestIsAnsweredWithAStickyGrantedPermissionEvent() {
        ShadowActivity.PermissionsRequest request = askForStorage();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // consumed, so the next resume does not ask again
        assertNull(EventBus.getDefault().getStickyEvent(GetPermissionEvent.class));

        // Answered with the request's own code, as the system would.
        GrantedPermissionEvent granted = answer(request, request.requestCode, PackageManager.PERMISSION_GRANTED);
        assertTrue(granted.isPermissionGranted());
        assertEquals(STORAGE, granted.getPermission());
    }

    @Test
    public void deniedOrEmptyAnswersAreNoGrantAndOtherRequestsAreNotAnswered() {
        ShadowActivity.PermissionsRequest request = askForStorage();
        // Denied, then an empty results array: both must post an answer that is not a grant.
        assertFalse(answer(request, request.requestCode, PackageManager.PERMISSION_DENIED).isPermissionGranted());
        assertFalse(answer(request, request.requestCode).isPermissionGranted());
        // A code one off from the request's gets no answer at all; this null cannot be a leftover,
        // because the earlier answer() calls removed theirs.
        assertNull(answer(request, request.requestCode + 1, PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void errorMessagePostedFromAnyThreadIsShownWhileResumed() throws Exception {
        // Posting from a worker thread: the toast appears only after the main looper is idled, so
        // the error is handed to the main thread before it is shown.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new ErrorEvent(new ErrorShare("Share too large")));
            }
        });
        worker.start();
        worker.join();
        shadowOf(getMainLooper()).idle();
        assertEquals("Share too large", ShadowToast.getTextOfLatestToast());

        // While paused, a new error is not shown, so the latest toast text is still the first
        // message.
        FragmentHostActivity.pause();
        EventBus.getDefault().post(new ErrorEvent(new ErrorShare("Not shown")));
        shadowOf(getMainLooper()).idle();
        assertEquals("Share too large", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Records every ConfirmationResultEvent it receives, in order, so a test can count them and
     * read their fields.
     */
    public static class Answers {
        final List<ConfirmationResultEvent> events = new ArrayList<>();

        @Subscribe
        public void onConfirmationResultEvent(ConfirmationResultEvent event) {
            events.add(event);
        }
    }

    @Test
    public void upArrowGoesBack() {
        // The home (up) item must report itself handled and finish the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledConfirmationAnswersNoWithItsRequestCode() {
        Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        // Request code 243 must come back unchanged on the answer, so a caller can match an answer
        // to its question.
        EventBus.getDefault().post(new ShowConfirmationEvent("ShareOnWifi", "Remove a.txt?", 243));
        // Cancelling, rather than tapping a button, must still produce an answer.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Idled before unregistering, so an answer delivered through the main looper is still
        // counted.
        shadowOf(getMainLooper()).idle();
        EventBus.getDefault().unregister(answers);

        // Exactly one answer for one dialog.
        assertEquals(1, answers.events.size());
        assertFalse(answers.events.get(0).isConfirmed());
        assertEquals(243, answers.events.get(0).getRequestCode());
    }
}

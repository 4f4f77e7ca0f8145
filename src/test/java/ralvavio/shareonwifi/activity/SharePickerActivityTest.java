/*
 * Drives the share picker under Robolectric against a fake media store and a fake launcher app
 * list, then checks what the picker hands back. MediaProvider answers MediaStore queries from the
 * static ROWS table, which each test fills before it builds an activity. installApp adds a
 * launcher entry that points at an apk on external storage. The grid and child helpers poll until
 * a pager page or list has laid out rows, because rows appear only after loading finishes. ok
 * presses the confirm button and takes the sticky SharePickerResponseEvent. One test follows picks
 * from the My Share host through the picker and back into the saved profile; the others check how
 * picks are typed and how section headers toggle.
 */
package ralvavio.shareonwifi.activity;

import ralvavio.shareonwifi.PeerSetup;
import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.SharePickerResponseEvent;
import ralvavio.shareonwifi.fragments.MyShareHostActivity;
import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.network.models.files.NormalFile;
import ralvavio.shareonwifi.util.DataHelper;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralvavio.shareonwifi.PeerSetup.newFile;
import static ralvavio.shareonwifi.PeerSetup.waitFor;
import static ralvavio.shareonwifi.fragments.MyShareHostActivity.findText;

@RunWith(RobolectricTestRunner.class)
public class SharePickerActivityTest {

    /**
     * The phone's media store: rows by table, each a column-to-value map.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the registered provider and the tests share one table. It is keyed by the
         * media type segment of the query URI, such as "images" or "audio", and setUp clears it so
         * rows never carry from one test to the next.
         */
        static final HashMap<String, ArrayList<HashMap<String, Object>>> ROWS = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each query returns every row of the table, ignoring selection and sort, with columns
            // in projection order; a column that a row lacks comes back as null.
            MatrixCursor cursor = new MatrixCursor(projection);
            ArrayList<HashMap<String, Object>> rows = ROWS.get(uri.getPathSegments().get(1));
            for (int i = 0; rows != null && i < rows.size(); i++) {
                Object[] values = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    values[c] = rows.get(i).get(projection[c]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * Takes alternating column names and values, so add("images", _ID, 7, DATA, path) stores
         * one row with two columns. The arguments must come in pairs with a String at each even
         * index, or the cast or the index fails.
         */
        static void add(String table, Object... columnsAndValues) {
            if (!ROWS.containsKey(table)) {
                ROWS.put(table, new ArrayList<HashMap<String, Object>>());
            }
            HashMap<String, Object> row = new HashMap<>();
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
            }
            ROWS.get(table).add(row);
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the write methods below do nothing
            // and return null or 0.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private File sdcard;

    @Before
    public void setUp() throws Exception {
        // Static state is wiped before and after each test. ROWS is emptied before the provider is
        // registered under the MediaStore authority, so the picker's queries reach this table.
        PeerSetup.clearStatics();
        MediaProvider.ROWS.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        app = RuntimeEnvironment.getApplication();
        sdcard = Environment.getExternalStorageDirectory();
        // Grants write access to external storage, where every test file is created.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        PeerSetup.clearStatics();
    }

    /**
     * Registers a launcher entry for a fake package. The label "Notes" gives package
     * com.example.notes, and publicSourceDir points at the apk; the first test expects this app
     * back named Notes.apk with the file's size of 3000.
     */
    private void installApp(String label, File apk) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = "com.example." + label.toLowerCase();
        resolveInfo.activityInfo.name = "Main";
        resolveInfo.activityInfo.applicationInfo = new ApplicationInfo();
        resolveInfo.activityInfo.applicationInfo.packageName = resolveInfo.activityInfo.packageName;
        resolveInfo.activityInfo.applicationInfo.nonLocalizedLabel = label;
        resolveInfo.activityInfo.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolveInfo);
    }

    /**
     * Waits through waitFor until the group has at least index + 1 children, then returns that
     * child; adapter rows appear only after their data loads.
     */
    private static View child(final ViewGroup group, final int index) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return group.getChildCount() > index;
            }
        });
        return group.getChildAt(index);
    }

    /**
     * Switches the pager to the page, then polls until the view with the given id exists and has
     * at least one child. The one-element array carries the found view out of the anonymous
     * Callable, which can only capture final locals.
     */
    private static GridView grid(final SharePickerActivity picker, final int page, int id) throws Exception {
        ((ViewPager) picker.findViewById(R.id.pager)).setCurrentItem(page);
        final View[] grid = new View[1];
        final int gridId = id;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                grid[0] = picker.findViewById(gridId);
                return grid[0] != null && ((GridView) grid[0]).getChildCount() > 0;
            }
        });
        return (GridView) grid[0];
    }

    @Test
    public void pickedItemsJoinMyShareAndTheSavedProfile() throws Exception {
        // Fixture sizes add up to the expected share total: apk 3000 + image 1000 + song 2000 +
        // Docs folder 400 + 600 = 7000 bytes.
        File apk = newFile(sdcard, "apps/notes.apk", 3000);
        installApp("Notes", apk);
        File image = newFile(sdcard, "Pictures/beach.jpg", 1000);
        MediaProvider.add("images", MediaStore.Images.Media._ID, 7, MediaStore.Images.Media.DATA, image.getPath(),
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Pictures",
                MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        File song = newFile(sdcard, "Music/song.mp3", 2000);
        MediaProvider.add("audio", MediaStore.Audio.Media._ID, 9, MediaStore.Audio.Media.ALBUM_ID, 1,
                MediaStore.Audio.Media.DATA, song.getPath(), MediaStore.Audio.Media.TITLE, "Song",
                MediaStore.Audio.Media.ARTIST, "Band", MediaStore.Audio.Media.ALBUM, "Live",
                MediaStore.Audio.Media.DURATION, 180000, MediaStore.Audio.Media.SIZE, 2000);
        newFile(sdcard, "Docs/a.txt", 400);
        newFile(sdcard, "Docs/b.txt", 600);

        ActivityController<MyShareHostActivity> host = Robolectric.buildActivity(MyShareHostActivity.class).setup();
        // The My Share button must start SharePickerActivity. The captured intent then builds the
        // picker, and the host is paused and stopped as it would be behind it.
        host.get().findViewById(R.id.my_share_fab).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SharePickerActivity.class.getName(), intent.getComponent().getClassName());
        host.pause().stop();
        ActivityController<SharePickerActivity> controller = Robolectric.buildActivity(SharePickerActivity.class, intent).setup();
        SharePickerActivity picker = controller.get();

        // opens on Applications, titled as the adapter says
        ViewPager pager = (ViewPager) picker.findViewById(R.id.pager);
        // The pager starts on page 1, the Applications tab; its first grid cell, the Notes app, is
        // picked next.
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(findText(pager, "Applications"));
        grid(picker, 1, R.id.app_gridview).getChildAt(0).performClick();

        // a section header takes its whole section
        GridView images = grid(picker, 0, R.id.image_gridview);
        // Clicking the header of the Pictures section selects the one image in it.
        child(images, 0).findViewById(R.id.header_layout).performClick();

        GridView music = grid(picker, 3, R.id.music_gridview);
        child(music, 4).performClick();

        grid(picker, 3, R.id.music_gridview);
        pager.setCurrentItem(4);
        RecyclerView files = (RecyclerView) picker.findViewById(R.id.file_list);
        // Waits for the file browser to list rows, then ticks the row whose text contains Docs,
        // which selects the folder holding both text files.
        child(files, 0);
        for (int i = 0; i < files.getChildCount(); i++) {
            if (findText(files.getChildAt(i), "Docs") != null) {
                files.getChildAt(i).findViewById(R.id.file_tick_layout).performClick();
            }
        }

        TextView ok = (TextView) picker.findViewById(R.id.ok_btn);
        // Four picks so far: the app, the image, the song and the Docs folder.
        assertEquals(picker.getString(R.string.ok_args, 4), ok.getText().toString());
        ok.performClick();
        assertTrue(picker.isFinishing());

        // Resuming the host lets it take in the picker's result. The saved profile is written
        // later, so the check waits until ROOT reaches the full 7000 bytes.
        host.restart().resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                UserInfo saved = MyShareHostActivity.savedProfile();
                return saved != null && saved.getSharedFiles().getMyFiles().get("ROOT").getSize() == 7000;
            }
        });
        HashMap<String, MyFile> share = MyShareHostActivity.savedProfile().getSharedFiles().getMyFiles();
        // ROOT holds one child per pick, and the folder counts once.
        assertEquals(4, share.get("ROOT").getChildrenPaths().size());
        assertEquals(3000, share.get(apk.getPath()).getSize());
        assertEquals("Notes.apk", share.get(apk.getPath()).getName());
        assertTrue(share.get(image.getPath()).isImage());
        assertEquals("Song", share.get(song.getPath()).getTitle());
        // The folder's size sums its two files: 400 + 600 = 1000.
        assertEquals(1000, share.get(new File(sdcard, "Docs").getPath()).getSize());
        // The host title appends the formatted share total to the My Share label.
        assertEquals(picker.getString(R.string.drawer_myshare) + " (" + DataHelper.getFileSizeStr(7000) + ")",
                host.get().getTitle().toString());
    }

    /**
     * Builds a file-browser pick. The image flag and the music flag are always opposite, so each
     * pick claims exactly one media type.
     */
    private static NormalFile picked(File file, boolean image) {
        NormalFile normalFile = new NormalFile();
        normalFile.setPath(file.getPath());
        normalFile.setImage(image);
        normalFile.setMusic(!image);
        return normalFile;
    }

    /**
     * Presses OK and takes the sticky response off the bus. Removing it both returns it and keeps
     * it from answering the next call to ok.
     */
    private static SharePickerResponseEvent ok(SharePickerActivity picker) {
        picker.findViewById(R.id.ok_btn).performClick();
        return EventBus.getDefault().removeStickyEvent(SharePickerResponseEvent.class);
    }

    @Test
    public void okRetypesFileBrowserPicksFoundInTheLoadedLists() throws Exception {
        File image = newFile(sdcard, "Pictures/p.jpg", 10);
        MediaProvider.add("images", MediaStore.Images.Media._ID, 3, MediaStore.Images.Media.DATA, image.getPath(),
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Pictures", MediaStore.Images.Media.DATE_TAKEN, 0L);

        // before any list has loaded, picks go as plain files
        SharePickerActivity picker = Robolectric.buildActivity(SharePickerActivity.class).create().get();
        picker.getSelectedNormalFilesMap();
        picker.addNormalFileToSelected(picked(newFile(sdcard, "Music/early.mp3", 10), false));
        picker.addNormalFileToSelected(picked(image, true));
        SharePickerResponseEvent event = ok(picker);
        // With no media list loaded, both picks stay normal files, even the one flagged as music,
        // and no audio file is produced.
        assertEquals(2, event.getSelectedNormalFiles().size());
        assertEquals(0, event.getSelectedAudioFiles().size());

        // A full setup loads the media lists. The wait ends once the image map exists; after that,
        // a pick whose path matches a loaded image is converted.
        final SharePickerActivity loaded = Robolectric.buildActivity(SharePickerActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded.mImageFilesMap != null;
            }
        });
        loaded.getSelectedNormalFilesMap();
        loaded.addNormalFileToSelected(picked(image, true));
        event = ok(loaded);
        // The pick leaves the normal list and becomes the image whose store _ID is 3, the row
        // added at the top of this test.
        assertEquals(0, event.getSelectedNormalFiles().size());
        assertEquals(3, event.getSelectedImageFiles().get(0).getImageId());
    }

    @Test
    public void sectionHeaderTogglesItsSectionAndEmptyTabShowsBlankView() throws Exception {
        // Two images in the same Pictures bucket form one section under a single header.
        for (int id = 1; id <= 2; id++) {
            MediaProvider.add("images", MediaStore.Images.Media._ID, id, MediaStore.Images.Media.DATA,
                    newFile(sdcard, "Pictures/" + id + ".jpg", 10).getPath(), MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    "Pictures", MediaStore.Images.Media.DATE_TAKEN, 0L);
        }
        final SharePickerActivity picker = Robolectric.buildActivity(SharePickerActivity.class).setup().get();
        // The store has no video rows, so the video tab shows its blank view and the folders mode
        // switch stays hidden.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picker.findViewById(R.id.video_picker_blank_view) != null;
            }
        });
        assertEquals(View.VISIBLE, picker.findViewById(R.id.video_picker_blank_view).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.mode_folders).getVisibility());

        GridView images = grid(picker, 0, R.id.image_gridview);
        TextView ok = (TextView) picker.findViewById(R.id.ok_btn);
        // The header click selects both images, and a second click deselects them, taking the OK
        // count from 2 back to 0.
        child(images, 0).findViewById(R.id.header_layout).performClick();
        assertEquals(picker.getString(R.string.ok_args, 2), ok.getText().toString());
        child(images, 0).findViewById(R.id.header_layout).performClick();
        assertEquals(picker.getString(R.string.ok_args, 0), ok.getText().toString());
    }
}

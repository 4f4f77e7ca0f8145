/*
 * MediaHelper fills MyFile objects with metadata read from the files, lists the phone's apps,
 * images, videos and music, and puts thumbnails, album art and icons into ImageViews. The list
 * loaders query the PackageManager or MediaStore on the AsyncTask thread pool and hand each
 * finished list to EventBus on the main thread, so a screen sees results only through its event
 * subscription. Every image method wraps its work in a BitmapLoader and passes it to load, which
 * runs it on a pool thread and posts the result through the caller's Handler. A view's tag decides
 * whether a late result is still wanted. Full-size pictures are scaled down by decodeSampled
 * before they are shown.
 */
package ralvavio.shareonwifi.util;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.analytics.Analytics;
import ralvavio.shareonwifi.bus.AppInfoLoadedEvent;
import ralvavio.shareonwifi.bus.MobileAudioLoadedEvent;
import ralvavio.shareonwifi.bus.MobileImagesLoadedEvent;
import ralvavio.shareonwifi.bus.MobileVideosLoadedEvent;
import ralvavio.shareonwifi.network.models.MyFile;
import ralvavio.shareonwifi.network.models.files.AppFile;
import ralvavio.shareonwifi.network.models.files.AudioFile;
import ralvavio.shareonwifi.network.models.files.ImageFile;
import ralvavio.shareonwifi.network.models.files.VideoFile;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class MediaHelper {

    /**
     * Longest side, in pixels, that file icons are decoded to.
     */
    private static final int ICON_SIZE = 128;

    /**
     * A drawable without a size of its own, such as a plain colour, is drawn on one pixel.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as is, with no copy; one without a bitmap
        // falls through and is drawn instead.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // getIntrinsicWidth and getIntrinsicHeight return -1 when there is no natural size, and
        // createBitmap rejects sizes below 1, so each side is raised to at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable would draw into an empty rectangle; setting them to the
        // canvas size stretches it over the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The folder stands for the bucket and the last change for the date taken. Like the picked
     * files, shared media keep no thumbnail, so the list served to peers stays small.
     */
    public static void loadImageInfo(MyFile myFile) {
        File file = new File(myFile.getPath());
        // The name of the folder that holds the file, so "/sdcard/DCIM/Camera/a.jpg" gets the
        // bucket "Camera".
        myFile.setBucketName(file.getParentFile().getName());
        myFile.setDateTaken(file.lastModified());
        myFile.setThumbNotAvailable(true);
    }

    /**
     * As loadImageInfo, plus the duration. A file the retriever cannot read keeps a duration of 0.
     */
    public static void loadVideoInfo(MyFile myFile) {
        // Bucket, date and the no-thumbnail flag are set first, so they are in place even when the
        // retriever below fails.
        loadImageInfo(myFile);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(myFile.getPath());
            // extractMetadata returns null when there is no duration, and Long.parseLong(null)
            // throws NumberFormatException; the catch below treats that like an unreadable file.
            myFile.setDuration(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (RuntimeException ignored) {
        } finally {
            release(retriever);
        }
    }

    /**
     * Title, artist and album stay null where the file has none.
     */
    public static void loadAudioInfo(MyFile myFile) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // If setDataSource throws, none of the fields below are set. If only the duration is
            // missing, the title, artist and album are already stored when parsing fails.
            retriever.setDataSource(myFile.getPath());
            myFile.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            myFile.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            myFile.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            myFile.setDuration(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (RuntimeException ignored) {
        } finally {
            release(retriever);
        }
        // Set outside the try, so it holds whether or not the metadata could be read.
        myFile.setThumbNotAvailable(true);
    }

    /**
     * The launcher apps, posted as an AppInfoLoadedEvent.
     */
    public static void loadAppInfo(final Context context) {
        // PackageManager queries and building an AppFile for each app can take a while, so the
        // whole list is built on a pool thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = context.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ArrayList<AppFile> appFiles = new ArrayList<>();
                // Only activities that answer MAIN with the LAUNCHER category are returned, which
                // gives one entry for each launcher icon, not one for each installed package.
                for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
                    AppFile appFile = new AppFile(resolveInfo);
                    appFile.setDetails(pm);
                    appFiles.add(appFile);
                }
                postOnMainThread(new AppInfoLoadedEvent(appFiles));
            }
        });
    }

    /**
     * The phone's images, newest first, posted as a MobileImagesLoadedEvent. Without the storage
     * permission the list is empty.
     */
    public static void loadMobilePhotos(final Context context) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<ImageFile> imageFiles = new ArrayList<>();
                Cursor cursor = query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN},
                        null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                // A null cursor, from a failed query, skips the loop, so the event still goes out
                // with an empty list.
                while (cursor != null && cursor.moveToNext()) {
                    ImageFile imageFile = new ImageFile();
                    imageFile.setImageId(cursor.getInt(0));
                    imageFile.setPath(cursor.getString(1));
                    // Columns are read by position, so the indexes 0 to 3 must follow the order of
                    // the projection above; the path (1) is passed again for the folder fallback.
                    imageFile.setBucketName(getBucketName(cursor.getString(2), cursor.getString(1)));
                    imageFile.setDateTaken(cursor.getLong(3));
                    imageFiles.add(imageFile);
                }
                close(cursor);
                postOnMainThread(new MobileImagesLoadedEvent(imageFiles));
            }
        });
    }

    /**
     * The phone's videos, newest first, posted as a MobileVideosLoadedEvent.
     */
    public static void loadMobileVideos(final Context context) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<VideoFile> videoFiles = new ArrayList<>();
                Cursor cursor = query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN,
                                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE,
                                MediaStore.Video.Media.DISPLAY_NAME},
                        null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
                // Indexes 0 to 6 follow the projection's order: id, path, bucket, date taken,
                // duration, size, display name.
                while (cursor != null && cursor.moveToNext()) {
                    VideoFile videoFile = new VideoFile();
                    videoFile.setVideoId(cursor.getInt(0));
                    videoFile.setPath(cursor.getString(1));
                    videoFile.setBucketName(getBucketName(cursor.getString(2), cursor.getString(1)));
                    videoFile.setDateTaken(cursor.getLong(3));
                    videoFile.setDuration(cursor.getLong(4));
                    videoFile.setSize(cursor.getLong(5));
                    videoFile.setDisplayname(cursor.getString(6));
                    videoFiles.add(videoFile);
                }
                close(cursor);
                postOnMainThread(new MobileVideosLoadedEvent(videoFiles));
            }
        });
    }

    /**
     * The phone's music tracks, posted as a MobileAudioLoadedEvent.
     */
    public static void loadMobileMusic(final Context context) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<AudioFile> audioFiles = new ArrayList<>();
                Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
                                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE},
                        MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"},
                        MediaStore.Audio.Media.TITLE);
                // Indexes 0 to 7 follow the projection's order: id, album id, path, title, artist,
                // album, duration, size.
                while (cursor != null && cursor.moveToNext()) {
                    AudioFile audioFile = new AudioFile();
                    audioFile.setAudioId(cursor.getInt(0));
                    audioFile.setAlbumId(cursor.getLong(1));
                    audioFile.setPath(cursor.getString(2));
                    audioFile.setTitle(cursor.getString(3));
                    audioFile.setArtist(cursor.getString(4));
                    audioFile.setAlbum(cursor.getString(5));
                    audioFile.setDuration(cursor.getLong(6));
                    audioFile.setSize(cursor.getLong(7));
                    audioFiles.add(audioFile);
                }
                close(cursor);
                postOnMainThread(new MobileAudioLoadedEvent(audioFiles));
            }
        });
    }

    /**
     * Posts after the main thread's current work, so a screen that is still starting, and that
     * started the load, is registered by then.
     */
    private static void postOnMainThread(final Object event) {
        // The list is built on a pool thread, so the post is handed to the main looper and
        // subscribers always receive it on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }

    private static Cursor query(Context context, Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
        try {
            // Any RuntimeException, such as the SecurityException thrown without storage
            // permission, turns into a null cursor, which the loaders read as an empty result.
            return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Lets the loaders close their cursor without checking for null first.
     */
    private static void close(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The media store's bucket, or else the name of the file's folder; never null.
     */
    private static String getBucketName(String bucketName, String path) {
        if (!TextUtils.isEmpty(bucketName)) {
            return bucketName;
        }
        File parent = path == null ? null : new File(path).getParentFile();
        // A bare name with no folder in its path gives "" instead of null.
        return parent == null ? "" : parent.getName();
    }

    /**
     * The media store thumbnail of an image. A missing one is remembered, so the grid shows the
     * placeholder from then on.
     */
    public static void setImageThumb(final Context context, final int imageId, final ImageFile imageFile,
                                     ImageView imageView, Handler handler, View progress) {
        // The placeholder ic_image is shown when no thumbnail can be found, and the progress view
        // is hidden once the result is in.
        load(new BitmapLoader() {
            @Override
            Bitmap load() {
                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                        imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                // Stored on the ImageFile, so the row can reuse the bitmap the next time it is
                // bound.
                imageFile.setThumbnail(bitmap);
                return bitmap;
            }

            @Override
            void failed() {
                imageFile.setThumbNotAvailable(true);
            }
        }, imageView, handler, progress, R.drawable.ic_image);
    }

    /**
     * Works like setImageThumb, for videos: the thumbnail is kept with setCurThumb, a missing one
     * sets the flag, and ic_movie is the placeholder.
     */
    public static void setVideoThumb(final Context context, final int videoId, final VideoFile videoFile,
                                     ImageView imageView, Handler handler, View progress) {
        load(new BitmapLoader() {
            @Override
            Bitmap load() {
                Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                        videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
                videoFile.setCurThumb(bitmap);
                return bitmap;
            }

            @Override
            void failed() {
                videoFile.setThumbNotAvailable(true);
            }
        }, imageView, handler, progress, R.drawable.ic_movie);
    }

    /**
     * The art of the track's album.
     */
    public static void setAudioThumb(final Context context, final long albumId, final AudioFile audioFile,
                                     ImageView imageView, Handler handler, View progress) {
        load(new BitmapLoader() {
            @Override
            Bitmap load() throws IOException {
                // The album art sits at the media store's albumart URI with the album id appended,
                // for example ".../albumart/42" for album 42.
                InputStream in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(
                        Uri.parse("content://media/external/audio/albumart"), albumId));
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    audioFile.setCoverImage(bitmap);
                    return bitmap;
                } finally {
                    // The stream is closed even when decoding fails; any exception goes on to
                    // load, which counts it as no picture and calls failed.
                    in.close();
                }
            }

            @Override
            void failed() {
                audioFile.setNoCoverAvailable(true);
            }
        }, imageView, handler, progress, R.drawable.ic_music);
    }

    /**
     * The icon inside an APK file. The caller has set the placeholder, which stays when there is
     * none.
     */
    public static void loadApkIcon(final Context context, final String apkPath, ImageView imageView,
                                   Handler handler) {
        load(new BitmapLoader() {
            @Override
            Bitmap load() {
                PackageManager pm = context.getPackageManager();
                // Returns null for a file that cannot be parsed as a package; load treats that as
                // no picture and logs it through failed.
                PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, 0);
                if (packageInfo == null) {
                    return null;
                }
                // Without the archive path as its source, loadIcon would look for the icon in the
                // resources of an installed app, not in this file.
                packageInfo.applicationInfo.sourceDir = apkPath;
                packageInfo.applicationInfo.publicSourceDir = apkPath;
                return drawableToBitmap(packageInfo.applicationInfo.loadIcon(pm));
            }

            @Override
            void failed() {
                // Runs on the pool thread, not the UI thread, each time the icon cannot be loaded.
                Analytics.log("EXCEPTION_LOAD_APK_ICON", "loadApkIcon", apkPath);
            }
        }, imageView, handler, null, 0);
    }

    /**
     * The cover embedded in an audio file.
     */
    public static void loadAudioIcon(final String path, ImageView imageView, Handler handler) {
        load(new BitmapLoader() {
            @Override
            Bitmap load() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    byte[] picture = retriever.getEmbeddedPicture();
                    // Covers can be large, so they are scaled down to icon size. A file with no
                    // embedded picture gives null, and the view keeps what it had, since the
                    // placeholder is 0.
                    return picture == null ? null : decodeSampled(picture, null);
                } finally {
                    release(retriever);
                }
            }
        }, imageView, handler, null, 0);
    }

    public static void loadVideoIcon(final String path, ImageView imageView, Handler handler) {
        load(new BitmapLoader() {
            @Override
            Bitmap load() {
                // The platform extracts a frame and scales it to MINI_KIND size itself, so
                // decodeSampled is not needed here.
                return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            }
        }, imageView, handler, null, 0);
    }

    public static void loadImageIcon(final String path, ImageView imageView, Handler handler) {
        load(new BitmapLoader() {
            @Override
            Bitmap load() {
                // Passing null data makes decode read the file at path.
                return decodeSampled(null, path);
            }
        }, imageView, handler, null, 0);
    }

    /**
     * Decodes a shared file's thumbnail string off the UI thread.
     */
    public static void loadBitmapFromString(MyFile myFile, Handler handler, ImageView imageView) {
        // Takes the thumbnail string stored on the shared file and decodes it through the String
        // overload below.
        loadBitmapFromString(myFile.getThumbnail(), handler, imageView);
    }

    public static void loadBitmapFromString(final String bitmapString, Handler handler, ImageView imageView) {
        load(new BitmapLoader() {
            @Override
            Bitmap load() {
                // Returns null for a null, empty or bad string, which leaves the view as it is.
                return AppUtil.getBitmapFromString(bitmapString);
            }
        }, imageView, handler, null, 0);
    }

    /**
     * Either the bytes or the file, decoded with the sample size that brings the longer side near
     * ICON_SIZE.
     */
    private static Bitmap decodeSampled(byte[] data, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size into outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        decode(data, path, options);
        options.inSampleSize = 1;
        // Doubles the sample while halving again would keep the longer side at ICON_SIZE or above.
        // A 1000 x 600 picture: 1000/2 = 500 gives 2, 1000/4 = 250 gives 4, 1000/8 = 125 is below
        // 128 and stops, so it decodes at 250 x 150. If the first pass could not read the size,
        // outWidth stays at -1, the loop does not run and the second decode returns null.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= ICON_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The second pass builds the pixels at the chosen sample size; BitmapFactory rounds
        // inSampleSize down to a power of two, which the loop already gives.
        return decode(data, path, options);
    }

    private static Bitmap decode(byte[] data, String path, BitmapFactory.Options options) {
        return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, options)
                : BitmapFactory.decodeFile(path, options);
    }

    /**
     * Each image method supplies how to get its bitmap and, if it needs one, what to record when
     * there is none.
     */
    private abstract static class BitmapLoader {
        /**
         * Null or an exception means there is no picture.
         */
        abstract Bitmap load() throws Exception;

        /**
         * By default nothing is recorded; subclasses override it to mark the file as having no
         * thumbnail or cover, or to log.
         */
        void failed() {
        }
    }

    /**
     * Loads off the UI thread and sets the result through the handler, unless the view, part of a
     * recycled row, has been given another load meanwhile. With no picture the placeholder is set,
     * or, when it is 0, the view is left as it is. The progress view, if any, is hidden at the end.
     */
    private static void load(final BitmapLoader loader, final ImageView imageView, final Handler handler,
                             final View progress, final int placeholder) {
        // A new object for each call, compared by identity below, so only the latest load for a
        // view can set its image.
        final Object tag = new Object();
        imageView.setTag(tag);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                try {
                    bitmap = loader.load();
                } catch (Exception e) {
                    bitmap = null;
                }
                // failed runs on the pool thread, before the post, so the file's flag is already
                // set when the view is updated.
                if (bitmap == null) {
                    loader.failed();
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled row has been given a newer tag by now, so this stale result
                        // is dropped and the progress view is left alone.
                        if (imageView.getTag() != tag) {
                            return;
                        }
                        if (result != null) {
                            imageView.setImageBitmap(result);
                        } else if (placeholder != 0) {
                            imageView.setImageResource(placeholder);
                        }
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException on newer platform versions; the catch lets
            // the finally blocks call it without one of their own.
            retriever.release();
        } catch (IOException ignored) {
        }
    }
}

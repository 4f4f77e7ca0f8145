package ralvavio.shareonwifi.util;

import ralvavio.shareonwifi.network.models.MyFile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

public class MediaHelper {

    /**
     * A drawable without a size of its own, such as a plain colour, is drawn on one pixel.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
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
        myFile.setBucketName(file.getParentFile().getName());
        myFile.setDateTaken(file.lastModified());
        myFile.setThumbNotAvailable(true);
    }

    /**
     * As loadImageInfo, plus the duration. A file the retriever cannot read keeps a duration of 0.
     */
    public static void loadVideoInfo(MyFile myFile) {
        loadImageInfo(myFile);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(myFile.getPath());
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
            retriever.setDataSource(myFile.getPath());
            myFile.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            myFile.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            myFile.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            myFile.setDuration(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (RuntimeException ignored) {
        } finally {
            release(retriever);
        }
        myFile.setThumbNotAvailable(true);
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }
}

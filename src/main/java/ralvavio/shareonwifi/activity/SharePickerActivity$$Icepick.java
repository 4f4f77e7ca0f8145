/*
 * Copies the share picker activity's @State fields into a Bundle and back, so that the loaded
 * media lists, their path lookups and every selection map survive when the activity is recreated.
 * save and restore use the same key for each field, namely its field name. Maps travel as
 * Serializable values and lists as parcelable array lists. save calls the parent injector first,
 * while restore calls it last.
 */
package ralvavio.shareonwifi.activity;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SharePickerActivity$$Icepick<T extends SharePickerActivity> extends Injector.Object<T> {
  /**
   * This map is handed to the helper but receives no entries here, so no field uses a custom
   * bundler.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * The class-qualified string is passed as the helper's base key together with BUNDLERS, and each
   * put or get below supplies only the field name.
   */
  private static final Injector.Helper H = new Injector.Helper("ralvavio.shareonwifi.activity.SharePickerActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means no saved instance, such as a first launch, so every field keeps the
    // value it was constructed with.
    if (state == null) {
      return;
    }
    // getSerializable yields an untyped value, so each map is cast to a raw HashMap and its key
    // and value types are not checked on the way back in.
    target.mImageFilesMap = (java.util.HashMap) H.getSerializable(state, "mImageFilesMap");
    target.mVideoFilesMap = (java.util.HashMap) H.getSerializable(state, "mVideoFilesMap");
    target.mAudioFilesMap = (java.util.HashMap) H.getSerializable(state, "mAudioFilesMap");
    target.mAppFilesMap = (java.util.HashMap) H.getSerializable(state, "mAppFilesMap");
    // The lists are restored as parcelable array lists, so their element types must be Parcelable
    // to have been saved.
    target.mImageFiles = H.getParcelableArrayList(state, "mImageFiles");
    target.mVideoFiles = H.getParcelableArrayList(state, "mVideoFiles");
    target.mAudioFiles = H.getParcelableArrayList(state, "mAudioFiles");
    target.mAppFiles = H.getParcelableArrayList(state, "mAppFiles");
    target.selectedImageFiles = (java.util.HashMap) H.getSerializable(state, "selectedImageFiles");
    target.selectedVideoFiles = (java.util.HashMap) H.getSerializable(state, "selectedVideoFiles");
    target.selectedAudioFiles = (java.util.HashMap) H.getSerializable(state, "selectedAudioFiles");
    target.selectedAppFiles = (java.util.HashMap) H.getSerializable(state, "selectedAppFiles");
    target.selectedNormalFiles = (java.util.HashMap) H.getSerializable(state, "selectedNormalFiles");
    // The parent injector restores only after this class's own fields are set, which is the
    // reverse of the order save uses.
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mImageFilesMap", target.mImageFilesMap);
    H.putSerializable(state, "mVideoFilesMap", target.mVideoFilesMap);
    H.putSerializable(state, "mAudioFilesMap", target.mAudioFilesMap);
    H.putSerializable(state, "mAppFilesMap", target.mAppFilesMap);
    H.putParcelableArrayList(state, "mImageFiles", target.mImageFiles);
    H.putParcelableArrayList(state, "mVideoFiles", target.mVideoFiles);
    H.putParcelableArrayList(state, "mAudioFiles", target.mAudioFiles);
    H.putParcelableArrayList(state, "mAppFiles", target.mAppFiles);
    H.putSerializable(state, "selectedImageFiles", target.selectedImageFiles);
    H.putSerializable(state, "selectedVideoFiles", target.selectedVideoFiles);
    H.putSerializable(state, "selectedAudioFiles", target.selectedAudioFiles);
    H.putSerializable(state, "selectedAppFiles", target.selectedAppFiles);
    H.putSerializable(state, "selectedNormalFiles", target.selectedNormalFiles);
  }
}

/*
 * Shows the device's audio files in a four-column grid with sticky section headers, grouped by
 * title initial, artist or album, and lets the user toggle single files or whole sections in a
 * selection owned by the host activity. The host must implement AudioPickerListener, which
 * supplies the audio list and the selected-files map keyed by audio id. setupViews fills the three
 * grouping maps through sortData and picks a mode. setMode restyles the three mode buttons and
 * calls a setup method that flattens one map into a single list, records each group's start and
 * length as a DateHeader, and installs a new sectioned adapter. setupViews runs when the view is
 * built, when the page becomes visible, and 500 ms after a MobileAudioLoadedEvent while resumed;
 * mode, item width, maps and headers are saved and restored with Icepick.
 */
package ralvavio.shareonwifi.fragments.picker;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.MobileAudioLoadedEvent;
import ralvavio.shareonwifi.network.models.files.AudioFile;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.MediaHelper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AudioPickerFragment extends Fragment {

    @SuppressWarnings("unused")
    public static final String TAG = "AudioPickerFragment";
    /**
     * The fragment only reads the selected map for containsKey checks and changes the selection
     * solely through addAudioFileToSelected and removeAudioFileFromSelected, so the host stays the
     * owner of the selection.
     */
    public interface AudioPickerListener {
        ArrayList<AudioFile> getAudioList();
        HashMap<Integer, AudioFile> getSelectedAudioFilesMap();
        void addAudioFileToSelected(AudioFile file);
        void removeAudioFileFromSelected(int audioId);
    }

    private AudioPickerListener mListener;
    private ImageAdapter imageAdapter;
    /**
     * Created with the fragment and used both for the delayed reload after the load event and for
     * MediaHelper.setAudioThumb when a cover is fetched.
     */
    private Handler handler = new Handler();

    /**
     * Side length in pixels of each square cell image, computed in initViews and read when each
     * ImageViewHolder is built.
     */
    @State public int itemWidth;

    /**
     * 0 is title, 1 artist, 2 album; setMode ignores any other value, while gridOnClick treats
     * anything other than 0 or 1 as album.
     */
    @State public int selectedMode;
    /**
     * Group key to files in input order: title keys are "#" or one uppercase letter, artist and
     * album keys are uppercased names, with "OTHER" for a missing value.
     */
    @State public HashMap<String, ArrayList<AudioFile>> titleFilesMap = new HashMap<>();
    @State public HashMap<String, ArrayList<AudioFile>> artistFilesMap = new HashMap<>();
    @State public HashMap<String, ArrayList<AudioFile>> albumFilesMap = new HashMap<>();

    /**
     * Group key to the group's start index and length in the flattened list; rebuilt each time a
     * mode is set up, and looked up by the header's text in gridOnClick, so keys must equal the
     * shown section titles.
     */
    @State public HashMap<String, DateHeader> titleHeaders = new HashMap<>();
    @State public HashMap<String, DateHeader> artistHeaders = new HashMap<>();
    @State public HashMap<String, DateHeader> albumHeaders = new HashMap<>();

    private View modeTitle, modeArtist, modeAlbum;
    private View iconTitleBlack, iconTitleWhite, iconArtistBlack,
            iconArtistWhite, iconAlbumBlack, iconAlbumWhite;
    private TextView textTitle, textArtist, textAlbum;
    private GridView gridView;
    private View blankView;
    private SimpleSectionedGridAdapter sectionedGridAdapter;

    /**
     * State is restored before loading starts. Loading is skipped only when the arguments hold a
     * DO_NOT_LOAD key, whatever its value; the grid is then built from whatever list the host
     * already has.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        if (getArguments() == null || !getArguments().containsKey("DO_NOT_LOAD"))
            MediaHelper.loadMobileMusic(getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Icepick.saveInstanceState(this, bundle);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_music_picker, container, false);
        initViews(rootView);
        setListeners();
        setupViews();
        return rootView;
    }


    /**
     * The host context must implement AudioPickerListener; otherwise a ClassCastException naming
     * the context is thrown. mListener is null again after onDetach, and setupViews and the click
     * handlers call it without a check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (AudioPickerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AudioPickerListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The fragment is subscribed only between onResume and onPause, so a load event posted while
     * it is paused is not delivered to it.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Computes the cell size from the screen width: four cells with five gaps of the small margin.
     * Example: a 1080 px screen and a 4 px margin give sep 20 and itemWidth (1080 - 20) / 4 = 265,
     * with integer division dropping any remainder.
     */
    private void initViews(View rootView) {
        gridView = (GridView) rootView.findViewById(R.id.music_gridview);
        int screenWidth = AppUtil.getScreenWidth(getContext());
        // The dimension, already in pixels, becomes the total of five gaps on the next line.
        int sep = (int) getContext().getResources().getDimension(R.dimen.view_margin_xxsmall);
        sep = (sep * 5);
        itemWidth = (screenWidth - sep) / 4;
        gridView.setColumnWidth(screenWidth);
        modeTitle = rootView.findViewById(R.id.mode_title);
        modeArtist = rootView.findViewById(R.id.mode_artist);
        modeAlbum = rootView.findViewById(R.id.mode_album);
        iconTitleBlack = rootView.findViewById(R.id.title_black);
        iconTitleWhite = rootView.findViewById(R.id.title_white);
        iconArtistBlack = rootView.findViewById(R.id.artist_black);
        iconArtistWhite = rootView.findViewById(R.id.artist_white);
        iconAlbumBlack = rootView.findViewById(R.id.album_black);
        iconAlbumWhite = rootView.findViewById(R.id.album_white);
        textTitle = (TextView) rootView.findViewById(R.id.title_text);
        textArtist = (TextView) rootView.findViewById(R.id.artist_text);
        textAlbum = (TextView) rootView.findViewById(R.id.album_text);
        blankView = rootView.findViewById(R.id.music_picker_blank_view);
    }

    /**
     * Builds the grid only while there is no adapter or the current list is empty, so once files
     * are shown, later calls from the visibility hint or the load event leave the grid as it is.
     * gridView is null until initViews runs, which makes earlier calls return without effect.
     */
    private void setupViews() {
        if (gridView != null && (gridView.getAdapter() == null || imageAdapter == null || imageAdapter.getAudioFiles().size() == 0)) {
            // An empty host list shows the blank view and hides all three mode buttons instead of
            // building an adapter.
            if (mListener.getAudioList().size() == 0) {
                blankView.setVisibility(View.VISIBLE);
                modeTitle.setVisibility(View.GONE);
                modeArtist.setVisibility(View.GONE);
                modeAlbum.setVisibility(View.GONE);
            } else {
                blankView.setVisibility(View.GONE);
                modeTitle.setVisibility(View.VISIBLE);
                modeArtist.setVisibility(View.VISIBLE);
                modeAlbum.setVisibility(View.VISIBLE);
                sortData(mListener.getAudioList());

                // The checks run album, then artist, then title, so the last non-empty map wins
                // and title is preferred. With a non-empty list every file gets a title key, so
                // this path always ends with selectedMode 0 and replaces any restored mode.
                if (albumFilesMap == null || albumFilesMap.size() == 0)
                    modeAlbum.setVisibility(View.GONE);
                else selectedMode = 2;

                if (artistFilesMap == null || artistFilesMap.size() == 0)
                    modeArtist.setVisibility(View.GONE);
                else selectedMode = 1;

                if (titleFilesMap == null || titleFilesMap.size() == 0)
                    modeTitle.setVisibility(View.GONE);
                else selectedMode = 0;
                setMode();
            }
        }
    }

    /**
     * The chosen mode's button gets the dark background, white text and white icon, and the other
     * two get the light background, secondary text and black icon; the grid is then rebuilt for
     * that mode. A value outside 0 to 2 changes nothing.
     */
    private void setMode() {
        if (selectedMode == 0) {
            modeTitle.setBackgroundResource(R.drawable.rectangle_button_dark);
            modeArtist.setBackgroundResource(R.drawable.rectangle_button);
            modeAlbum.setBackgroundResource(R.drawable.rectangle_button);
            textTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.pocket_white));
            textArtist.setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
            textAlbum.setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
            iconTitleBlack.setVisibility(View.GONE);
            iconTitleWhite.setVisibility(View.VISIBLE);
            iconArtistBlack.setVisibility(View.VISIBLE);
            iconArtistWhite.setVisibility(View.GONE);
            iconAlbumBlack.setVisibility(View.VISIBLE);
            iconAlbumWhite.setVisibility(View.GONE);
            setupTitleMode();
        } else if (selectedMode == 1) {
            modeTitle.setBackgroundResource(R.drawable.rectangle_button);
            modeArtist.setBackgroundResource(R.drawable.rectangle_button_dark);
            modeAlbum.setBackgroundResource(R.drawable.rectangle_button);
            textTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
            textArtist.setTextColor(ContextCompat.getColor(getContext(), R.color.pocket_white));
            textAlbum.setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
            iconTitleBlack.setVisibility(View.VISIBLE);
            iconTitleWhite.setVisibility(View.GONE);
            iconArtistBlack.setVisibility(View.GONE);
            iconArtistWhite.setVisibility(View.VISIBLE);
            iconAlbumBlack.setVisibility(View.VISIBLE);
            iconAlbumWhite.setVisibility(View.GONE);
            setupArtistMode();
        } else if (selectedMode == 2) {
            modeTitle.setBackgroundResource(R.drawable.rectangle_button);
            modeArtist.setBackgroundResource(R.drawable.rectangle_button);
            modeAlbum.setBackgroundResource(R.drawable.rectangle_button_dark);
            textTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
            textArtist.setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
            textAlbum.setTextColor(ContextCompat.getColor(getContext(), R.color.pocket_white));
            iconTitleBlack.setVisibility(View.VISIBLE);
            iconTitleWhite.setVisibility(View.GONE);
            iconArtistBlack.setVisibility(View.VISIBLE);
            iconArtistWhite.setVisibility(View.GONE);
            iconAlbumBlack.setVisibility(View.GONE);
            iconAlbumWhite.setVisibility(View.VISIBLE);
            setupAlbumMode();
        }
    }

    /**
     * Clears the three maps and puts each file once into each of them, keeping input order inside
     * a bucket. A null or empty list returns before clearing, so maps from an earlier call stay as
     * they were.
     */
    private void sortData(ArrayList<AudioFile> mAdapterAudioFiles) {
        if (mAdapterAudioFiles != null && mAdapterAudioFiles.size() > 0) {
            titleFilesMap.clear();
            artistFilesMap.clear();
            albumFilesMap.clear();
            for (AudioFile audioFile : mAdapterAudioFiles) {
                String startLetter = getStartLetter(audioFile.getTitle());
                if (titleFilesMap.containsKey(startLetter)) {
                    titleFilesMap.get(startLetter).add(audioFile);
                } else {
                    ArrayList<AudioFile> files = new ArrayList<>();
                    files.add(audioFile);
                    titleFilesMap.put(startLetter, files);
                }

                String artist = audioFile.getArtist();

                // Missing artists share one bucket; the key is uppercased, so "Other" is stored as
                // "OTHER" and "abba" and "ABBA" fall into the same group.
                if (artist == null || TextUtils.isEmpty(artist)) {
                    artist = "Other";
                }

                if (artistFilesMap.containsKey(artist.toUpperCase())) {
                    artistFilesMap.get(artist.toUpperCase()).add(audioFile);
                } else {
                    ArrayList<AudioFile> files = new ArrayList<>();
                    files.add(audioFile);
                    artistFilesMap.put(artist.toUpperCase(), files);
                }

                // A put has just run, so the map holds at least one entry and this line makes the
                // artist button visible.
                if(artistFilesMap.size() == 0) modeArtist.setVisibility(View.GONE);
                else modeArtist.setVisibility(View.VISIBLE);

                String album = audioFile.getAlbum();

                if (album == null || TextUtils.isEmpty(album)) {
                    album = "Other";
                }

                // Album keys follow the same rule as artists: uppercased, with a missing album
                // grouped under "OTHER".
                if (albumFilesMap.containsKey(album.toUpperCase())) {
                    albumFilesMap.get(album.toUpperCase()).add(audioFile);
                } else {
                    ArrayList<AudioFile> files = new ArrayList<>();
                    files.add(audioFile);
                    albumFilesMap.put(album.toUpperCase(), files);
                }

                if(albumFilesMap.size() == 0) modeAlbum.setVisibility(View.GONE);
                else modeAlbum.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null or empty title goes under "#". Otherwise only the first character decides: "hello"
     * gives "H", while "9 Crimes" gives "#".
     */
    private String getStartLetter(String title) {
        if (title != null && !TextUtils.isEmpty(title)) {
            char ch = title.charAt(0);
            return getStartLetterStr(ch);
        }
        return "#";
    }


    /**
     * Maps the ASCII letters a to z, in either case, to one uppercase letter and every other
     * character, accented letters included, to "#". setupTitleMode feeds it 'a' to 'z' to rebuild
     * exactly the keys sortData created.
     */
    private String getStartLetterStr(char ch) {
        String ret = null;
        switch (ch) {
            case 'a':
            case 'A':
                ret = "A";
                break;
            case 'b':
            case 'B':
                ret = "B";
                break;
            case 'c':
            case 'C':
                ret = "C";
                break;
            case 'd':
            case 'D':
                ret = "D";
                break;
            case 'e':
            case 'E':
                ret = "E";
                break;
            case 'f':
            case 'F':
                ret = "F";
                break;
            case 'g':
            case 'G':
                ret = "G";
                break;
            case 'h':
            case 'H':
                ret = "H";
                break;
            case 'i':
            case 'I':
                ret = "I";
                break;
            case 'j':
            case 'J':
                ret = "J";
                break;
            case 'k':
            case 'K':
                ret = "K";
                break;
            case 'l':
            case 'L':
                ret = "L";
                break;
            case 'm':
            case 'M':
                ret = "M";
                break;
            case 'n':
            case 'N':
                ret = "N";
                break;
            case 'o':
            case 'O':
                ret = "O";
                break;
            case 'p':
            case 'P':
                ret = "P";
                break;
            case 'q':
            case 'Q':
                ret = "Q";
                break;
            case 'r':
            case 'R':
                ret = "R";
                break;
            case 's':
            case 'S':
                ret = "S";
                break;
            case 't':
            case 'T':
                ret = "T";
                break;
            case 'u':
            case 'U':
                ret = "U";
                break;
            case 'v':
            case 'V':
                ret = "V";
                break;
            case 'w':
            case 'W':
                ret = "W";
                break;
            case 'x':
            case 'X':
                ret = "X";
                break;
            case 'y':
            case 'Y':
                ret = "Y";
                break;
            case 'z':
            case 'Z':
                ret = "Z";
                break;
            default:
                ret = "#";

        }
        return ret;
    }

    /**
     * Flattens the title groups with "#" first, then A to Z, and records where each group starts.
     * Example: two "#" files, three "A" files and one "C" file give a list of six, with headers #
     * at 0 size 2, A at 2 size 3 and C at 5 size 1.
     */
    private void setupTitleMode() {
        ArrayList<AudioFile> mAdapterAudioFiles = new ArrayList<>();
        titleHeaders.clear();
        int count = 0;
        char st = 'a';

        if (titleFilesMap.containsKey("#")) {
            mAdapterAudioFiles.addAll(titleFilesMap.get("#"));
            DateHeader header = new DateHeader();
            header.setPosition(count);
            header.setSize(titleFilesMap.get("#").size());
            titleHeaders.put("#", header);
            count += titleFilesMap.get("#").size();
        }

        // st starts at 'a' and goes up once per pass, so the 26 passes cover 'a' to 'z'.
        for (int k = 0; k < 26; k++) {
            String str = getStartLetterStr(st);
            if (titleFilesMap.containsKey(str)) {
                mAdapterAudioFiles.addAll(titleFilesMap.get(str));
                DateHeader header = new DateHeader();
                header.setPosition(count);
                header.setSize(titleFilesMap.get(str).size());
                titleHeaders.put(str, header);
                count += titleFilesMap.get(str).size();
            }
            st++;
        }

        // A new adapter replaces the previous one; gridOnClick reads this list, so its indices
        // line up with the header positions just recorded.
        imageAdapter = new ImageAdapter(mAdapterAudioFiles);

        ArrayList<SimpleSectionedGridAdapter.Section> sections =
                new ArrayList<>();

        // Sections are collected from a HashMap, so the array is not in list order; each section
        // carries its own start position and the header key as its title.
        for (Map.Entry<String, DateHeader> entry : titleHeaders.entrySet()) {
            DateHeader header = entry.getValue();
            sections.add(new SimpleSectionedGridAdapter.Section(header.getPosition(), entry.getKey()));
        }

        // gridOnClick is handed to the sectioned adapter along with the header layout and its
        // R.id.header text view, which the click handler reads to find the group.
        sectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(), imageAdapter,
                R.layout.grid_section_header, R.id.header_layout, R.id.header, gridOnClick);
        sectionedGridAdapter.setGridView(gridView);
        sectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[sections.size()]));
        gridView.setAdapter(sectionedGridAdapter);
    }

    /**
     * Same flattening as the title mode, but group order comes from sorting the keys as plain
     * strings. Example: keys QUEEN, ABBA and OTHER come out as ABBA, OTHER, QUEEN, so the
     * missing-artist group sits alphabetically among the names and digits sort before letters.
     */
    private void setupArtistMode() {
        ArrayList<AudioFile> mAdapterAudioFiles = new ArrayList<>();
        artistHeaders.clear();
        int count = 0;

        ArrayList<String> keyArray = new ArrayList<String>(artistFilesMap.keySet());
        Collections.sort(keyArray);

        for (int k = 0; k < keyArray.size(); k++) {
            String str = keyArray.get(k);
            // The keys come from this map's own key set, so this check always passes.
            if (artistFilesMap.containsKey(str)) {
                mAdapterAudioFiles.addAll(artistFilesMap.get(str));
                DateHeader header = new DateHeader();
                header.setPosition(count);
                header.setSize(artistFilesMap.get(str).size());
                artistHeaders.put(str, header);
                count += artistFilesMap.get(str).size();
            }
        }

        imageAdapter = new ImageAdapter(mAdapterAudioFiles);

        ArrayList<SimpleSectionedGridAdapter.Section> sections =
                new ArrayList<>();

        for (Map.Entry<String, DateHeader> entry : artistHeaders.entrySet()) {
            DateHeader header = entry.getValue();
            sections.add(new SimpleSectionedGridAdapter.Section(header.getPosition(), entry.getKey()));
        }

        sectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(), imageAdapter,
                R.layout.grid_section_header, R.id.header_layout, R.id.header, gridOnClick);
        sectionedGridAdapter.setGridView(gridView);
        sectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[sections.size()]));
        gridView.setAdapter(sectionedGridAdapter);
    }

    /**
     * Same as the artist mode, over the album groups, with keys in plain string order and "OTHER"
     * sorted among them.
     */
    private void setupAlbumMode() {
        ArrayList<AudioFile> mAdapterAudioFiles = new ArrayList<>();
        albumHeaders.clear();
        int count = 0;

        ArrayList<String> keyArray = new ArrayList<String>(albumFilesMap.keySet());
        Collections.sort(keyArray);

        for (int k = 0; k < keyArray.size(); k++) {
            String str = keyArray.get(k);
            if (albumFilesMap.containsKey(str)) {
                mAdapterAudioFiles.addAll(albumFilesMap.get(str));
                DateHeader header = new DateHeader();
                header.setPosition(count);
                header.setSize(albumFilesMap.get(str).size());
                albumHeaders.put(str, header);
                count += albumFilesMap.get(str).size();
            }
        }

        imageAdapter = new ImageAdapter(mAdapterAudioFiles);

        ArrayList<SimpleSectionedGridAdapter.Section> sections =
                new ArrayList<>();

        for (Map.Entry<String, DateHeader> entry : albumHeaders.entrySet()) {
            DateHeader header = entry.getValue();
            sections.add(new SimpleSectionedGridAdapter.Section(header.getPosition(), entry.getKey()));
        }

        sectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(), imageAdapter,
                R.layout.grid_section_header, R.id.header_layout, R.id.header, gridOnClick);
        sectionedGridAdapter.setGridView(gridView);
        sectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[sections.size()]));
        gridView.setAdapter(sectionedGridAdapter);
    }

    /**
     * A pager calls this when the page is shown or hidden; only becoming visible triggers
     * setupViews, which returns early if the view has not been built yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            setupViews();
        }
    }

    /**
     * Each button sets its mode and rebuilds the grid, even when that mode is already selected, so
     * every tap creates new headers and a new adapter.
     */
    private void setListeners() {
        modeTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedMode = 0;
                setMode();
            }
        });

        modeArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedMode = 1;
                setMode();
            }
        });

        modeAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedMode = 2;
                setMode();
            }
        });
    }

    /**
     * Backs the grid with the flattened list of the current mode; an item's position is its index
     * in that list, the same index the DateHeader positions use. As an inner class it reads the
     * fragment's listener, itemWidth, handler and activity directly.
     */
    public class ImageAdapter extends BaseAdapter {
        private ArrayList<AudioFile> audioFiles;

        public ImageAdapter(ArrayList<AudioFile> audioFiles) {
            setData(audioFiles);
        }

        /**
         * A null list becomes an empty one; otherwise the list is kept by reference, so the list
         * built by the setup method is the list this adapter serves.
         */
        public void setData(ArrayList<AudioFile> audioFiles) {
            if (audioFiles == null) {
                this.audioFiles = new ArrayList<>();
            } else {
                this.audioFiles = audioFiles;
            }
        }

        public int getCount() {
            return audioFiles.size();
        }

        public ArrayList<AudioFile> getAudioFiles() {
            return audioFiles;
        }

        public AudioFile getItem(int position) {
            return audioFiles.get(position);
        }

        /**
         * The audio id is the item id, widened to long.
         */
        public long getItemId(int position) {
            return audioFiles.get(position).getAudioId();
        }

        /**
         * Rows are recycled through the view holder stored as the tag. The click listener is set
         * on every bind because a recycled view can show a different position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ImageViewHolder viewHolder;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_audio_picker, parent, false);
                viewHolder = new ImageViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ImageViewHolder) convertView.getTag();
            }

            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<Integer,AudioFile> selectedList = mListener.getSelectedAudioFilesMap();
                    AudioFile selectedFile = audioFiles.get(position);

                    // A tap removes the file if its id is already selected and adds it otherwise,
                    // then updates only this row's check overlay, without notifying the adapter.
                    if (selectedList.containsKey(selectedFile.getAudioId())) {
                        mListener.removeAudioFileFromSelected(selectedFile.getAudioId());
                        viewHolder.checkedView.setVisibility(View.GONE);
                    } else {
                        mListener.addAudioFileToSelected(selectedFile);
                        viewHolder.checkedView.setVisibility(View.VISIBLE);
                    }
                }
            });

            AudioFile audioFile = audioFiles.get(position);

            if (audioFile != null) {

                // Three cover cases: no cover known shows the default music icon, a cover not yet
                // loaded is fetched through MediaHelper with the progress view passed along, and a
                // loaded bitmap is shown at once.
                if (audioFile.isNoCoverAvailable()) {
                    viewHolder.imageView.setImageResource(R.drawable.ic_music);
                    viewHolder.progress.setVisibility(View.GONE);
                } else if(audioFile.getCoverImage() == null) {
                    MediaHelper.setAudioThumb(getContext(), audioFile.getAlbumId(), audioFile,
                            viewHolder.imageView, handler, viewHolder.progress);
                } else {
                    viewHolder.imageView.setImageBitmap(audioFile.getCoverImage());
                    viewHolder.progress.setVisibility(View.GONE);
                }

                // The check overlay is taken from the host's map on every bind, so a recycled view
                // never keeps the state of the row it showed before.
                if (mListener.getSelectedAudioFilesMap().containsKey(audioFile.getAudioId())) {
                    viewHolder.checkedView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.checkedView.setVisibility(View.GONE);
                }

                viewHolder.name.setText(audioFile.getTitle());
                viewHolder.size.setText(DataHelper.getFileSizeStr(audioFile.getSize()));
                viewHolder.length.setText(DataHelper.getVideoLengthStr(audioFile.getDuration()));
            }
            return convertView;
        }

        /**
         * Makes the image, the check overlay and the progress view squares of itemWidth, and gives
         * the length label the same width at the cell's bottom. itemWidth is read when the holder
         * is built; initViews sets it before any adapter exists.
         */
        private class ImageViewHolder {
            View rootView;
            ImageView imageView, checkedView;
            View progress;
            TextView length, name, size;

            ImageViewHolder(View rootView) {
                imageView = (ImageView) rootView.findViewById(R.id.iv_grid);
                checkedView = (ImageView) rootView.findViewById(R.id.iv_check);
                progress = rootView.findViewById(R.id.pv_grid);
                length = (TextView) rootView.findViewById(R.id.tv_audio_length);
                name = (TextView) rootView.findViewById(R.id.tv_audio_name);
                size = (TextView) rootView.findViewById(R.id.tv_audio_size);
                this.rootView = rootView;

                RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
                imageView.setLayoutParams(imageLayoutParams);
                checkedView.setLayoutParams(imageLayoutParams);
                progress.setLayoutParams(imageLayoutParams);

                RelativeLayout.LayoutParams lengthParams = new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lengthParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                length.setLayoutParams(lengthParams);
            }
        }
    }

    /**
     * Rebuilds the grid 500 ms after audio finishes loading. The runnable is not removed in
     * onPause, so it checks isAdded before touching views or the listener.
     */
    @Subscribe
    public void onMobileAudioLoadedEvent(MobileAudioLoadedEvent event) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    setupViews();
                }
            }
        }, 500);
    }

    /**
     * Handles a tap on a section header: the header's text selects the DateHeader of the current
     * mode. If every file in the section is already selected, all of them are removed; otherwise
     * every file in the section is added, the ones already selected included. Example: section A
     * at position 2 with size 3 covers indices 2 to 4, and if only one of them is selected, all
     * three are added. notifyDataSetChanged then redraws the check marks.
     */
    private View.OnClickListener gridOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DateHeader header;

            if (selectedMode == 0) {
                String key = ((TextView) v.findViewById(R.id.header)).getText().toString();
                header = titleHeaders.get(key);
            } else if (selectedMode == 1) {
                String key = ((TextView) v.findViewById(R.id.header)).getText().toString();
                header = artistHeaders.get(key);
            } else {
                String key = ((TextView) v.findViewById(R.id.header)).getText().toString();
                header = albumHeaders.get(key);
            }

            ArrayList<AudioFile> audioFiles = imageAdapter.getAudioFiles();
            // end is exclusive: position 2 and size 3 give end 5, so the loops visit indices 2, 3
            // and 4.
            int end = header.getPosition() + header.getSize();
            int count = 0;
            HashMap<Integer,AudioFile> selectedMap = mListener.getSelectedAudioFilesMap();

            for (int i = header.getPosition(); i < end; i++) {
                if (selectedMap.containsKey(audioFiles.get(i).getAudioId()))
                    count++;
            }

            // count equals the section size only when every file in it is selected, and then the
            // section is deselected as a whole.
            if (count == (end - header.getPosition())) {
                for (int i = header.getPosition(); i < end; i++) {
                    if (selectedMap.containsKey(audioFiles.get(i).getAudioId()))
                        mListener.removeAudioFileFromSelected(audioFiles.get(i).getAudioId());
                }
            } else {
                for (int i = header.getPosition(); i < end; i++) {
                    mListener.addAudioFileToSelected(audioFiles.get(i));
                }
            }

            sectionedGridAdapter.notifyDataSetChanged();
        }
    };

    /**
     * position is the index of a group's first file in the flattened list and size is the number
     * of files in the group. The parcel holds the two ints in that order, and the Parcel
     * constructor must read them back in the same order.
     */
    private static class DateHeader implements Parcelable {

        private int position;
        private int size;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.position);
            dest.writeInt(this.size);
        }

        public DateHeader() {
        }

        protected DateHeader(Parcel in) {
            this.position = in.readInt();
            this.size = in.readInt();
        }

        public static final Parcelable.Creator<DateHeader> CREATOR = new Parcelable.Creator<DateHeader>() {
            @Override
            public DateHeader createFromParcel(Parcel source) {
                return new DateHeader(source);
            }

            @Override
            public DateHeader[] newArray(int size) {
                return new DateHeader[size];
            }
        };
    }
}

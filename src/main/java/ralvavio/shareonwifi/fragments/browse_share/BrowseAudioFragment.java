/*
 * Shows the audio files supplied by the host activity in a grid of sticky sections, with three
 * groupings: by first letter of the title, by artist and by album. sortData sorts the list into
 * three maps. The setup*Mode method for the chosen grouping flattens one map into a single file
 * list plus DateHeader ranges (start position and size), and those ranges become the sectioned
 * adapter's headers. Tapping an item toggles it in the host's selection, and tapping a section
 * header selects or clears its whole range. The grid is rebuilt when the fragment becomes visible
 * or a refresh event arrives, and the maps, headers, mode and item width are kept across
 * recreation through Icepick state.
 */
package ralvavio.shareonwifi.fragments.browse_share;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.BrowseShareFragmentsRefreshEvent;
import ralvavio.shareonwifi.listeners.BrowseShareListener;
import ralvavio.shareonwifi.network.models.MyFile;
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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BrowseAudioFragment extends Fragment {

    public static final String TAG = "BrowseAudioFragment";

    /**
     * Side length in pixels of each cell's square image. initViews computes it and ImageViewHolder
     * reads it, so initViews must run before any cell view is created.
     */
    @State public int itemWidth;
    /**
     * Grouping in use: 0 by title letter, 1 by artist, 2 by album. setMode and gridOnClick branch
     * on it.
     */
    @State public int selectedMode;

    /**
     * Buckets built by sortData. The key is the title's start letter ("A" to "Z" or "#"), or the
     * upper-cased artist or album name, and each value lists that bucket's files in the order the
     * host gave them.
     */
    @State public HashMap<String, ArrayList<MyFile>> titleFilesMap = new HashMap<>();
    @State public HashMap<String, ArrayList<MyFile>> artistFilesMap = new HashMap<>();
    @State public HashMap<String, ArrayList<MyFile>> albumFilesMap = new HashMap<>();

    /**
     * Section ranges built by the setup*Mode methods, keyed like the file maps. position is the
     * index of the section's first file in the flattened adapter list and size is its file count;
     * gridOnClick uses them to find a header's files.
     */
    @State public HashMap<String, DateHeader> titleHeaders = new HashMap<>();
    @State public HashMap<String, DateHeader> artistHeaders = new HashMap<>();
    @State public HashMap<String, DateHeader> albumHeaders = new HashMap<>();

    private GridView gridView;
    private ImageAdapter imageAdapter;
    private SimpleSectionedGridAdapter sectionedGridAdapter;

    private View modeTitle;
    private View modeArtist;
    private View modeAlbum;

    private View iconTitleBlack;
    private View iconTitleWhite;
    private View iconArtistBlack;
    private View iconArtistWhite;
    private View iconAlbumBlack;
    private View iconAlbumWhite;

    private TextView textTitle;
    private TextView textArtist;
    private TextView textAlbum;

    private View blankView;


    private BrowseShareListener mListener;
    /**
     * Created with the fragment; passed to MediaHelper for thumbnail loading and used to delay the
     * rebuild in onBrowseShareFragmentsRefreshEvent.
     */
    private Handler handler = new Handler();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the Icepick fields before onCreateView, so the maps and mode are present when
        // the view is built.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_music_picker, container, false);

        // Order matters: setListeners and setupViews use the views found by initViews, and cells
        // need the itemWidth computed there.
        initViews(rootView);
        setListeners();
        setupViews();

        return rootView;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host supplies the music list and owns the selected-files map. A host that does
            // not implement BrowseShareListener therefore fails at attach with a clear message,
            // not later on first use.
            mListener = (BrowseShareListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement BrowseShareListener");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches a detached activity; the delayed refresh checks isAdded
        // before it touches the listener.
        mListener = null;
    }

    @Override public void onResume() {
        super.onResume();
        // Registered only while resumed. Pairing this with the unregister in onPause keeps the
        // next resume from registering the same subscriber twice, which EventBus rejects.
        EventBus.getDefault().register(this);

    }

    @Override public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void initViews(View rootView) {
        gridView = (GridView) rootView.findViewById(R.id.music_gridview);

        // Four columns with five gaps (both edges plus three between). Example: a width of 1080
        // and a 4 px gap give sep 20 and itemWidth (1080 - 20) / 4 = 265.
        int width = AppUtil.getScreenWidth(getContext());
        int sep = (int) getContext().getResources().getDimension(R.dimen.view_margin_xxsmall);
        sep = sep * 5;
        itemWidth = (width - sep) / 4;
        gridView.setColumnWidth(width);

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

    private void setupViews() {

        // Rebuilds only when there is no adapter yet or the current one holds no files. A freshly
        // inflated grid has no adapter, so each new view takes this branch, while a repeat call on
        // a filled grid keeps the current grouping.
        if (gridView != null && (gridView.getAdapter() == null || imageAdapter == null || imageAdapter.getAudioFiles().size() == 0)) {

            // With no music, the three mode buttons are hidden and only the blank view shows.
            if (mListener.getMusicList().size() == 0) {

                blankView.setVisibility(View.VISIBLE);

                modeTitle.setVisibility(View.GONE);
                modeArtist.setVisibility(View.GONE);
                modeAlbum.setVisibility(View.GONE);
                return;
            }
            blankView.setVisibility(View.GONE);

            modeTitle.setVisibility(View.VISIBLE);
            modeArtist.setVisibility(View.VISIBLE);
            modeAlbum.setVisibility(View.VISIBLE);
            sortData(mListener.getMusicList());


            // The checks run album, then artist, then title, and each non-empty map overwrites
            // selectedMode. The first grouping with files in the order title, artist, album
            // therefore becomes the mode, and a restored mode is replaced whenever this branch
            // runs. An empty grouping also hides its button.
            if (albumFilesMap == null || albumFilesMap.size() == 0) {
                modeAlbum.setVisibility(View.GONE);

            } else {
                selectedMode = 2;
            }

            if (artistFilesMap == null || artistFilesMap.size() == 0) {
                modeArtist.setVisibility(View.GONE);

            } else {
                selectedMode = 1;

            }

            if (titleFilesMap == null || titleFilesMap.size() == 0) {
                modeTitle.setVisibility(View.GONE);

            } else {
                selectedMode = 0;

            }

            setMode();

        }
    }


    /**
     * Marks the chosen button with the dark background, white text and white icon, shows the black
     * icon on the other two, and then rebuilds the grid for that grouping. A selectedMode outside
     * 0 to 2 changes nothing.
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


    private void sortData(ArrayList<MyFile> fileArrayList) {


        // A null or empty list leaves the maps as they were, because they are cleared only inside
        // this check.
        if (fileArrayList != null && fileArrayList.size() > 0) {
            // Cleared first so that repeated calls rebuild the buckets instead of adding the same
            // files again.
            titleFilesMap.clear();
            artistFilesMap.clear();
            albumFilesMap.clear();

            for (MyFile myFile : fileArrayList) {
                String startLetter = getStartLetter(myFile.getTitle());

                // The first file of a letter creates its list and later ones append, so files keep
                // their input order within a bucket.
                if (titleFilesMap.containsKey(startLetter)) {
                    titleFilesMap.get(startLetter).add(myFile);
                } else {
                    ArrayList<MyFile> list = new ArrayList<>();
                    list.add(myFile);
                    titleFilesMap.put(startLetter, list);
                }

                String artist = myFile.getArtist();
                // Files with no artist share one bucket, which becomes "OTHER" after upper-casing.
                if (artist == null || TextUtils.isEmpty(artist)) {
                    artist = "Other";
                }

                // Keys are upper-cased, so "Queen" and "queen" fall into one bucket, shown under
                // the upper-case name.
                if (artistFilesMap.containsKey(artist.toUpperCase())) {
                    artistFilesMap.get(artist.toUpperCase()).add(myFile);
                } else {
                    ArrayList<MyFile> list = new ArrayList<>();
                    list.add(myFile);
                    artistFilesMap.put(artist.toUpperCase(), list);
                }

                // Checked after each file; a bucket was just added, so this makes the button
                // visible.
                if (artistFilesMap.size() == 0) {
                    modeArtist.setVisibility(View.GONE);
                } else {
                    modeArtist.setVisibility(View.VISIBLE);
                }

                String album = myFile.getAlbum();
                if (album == null || TextUtils.isEmpty(album)) {
                    album = "Other";
                }

                if (albumFilesMap.containsKey(album.toUpperCase())) {
                    albumFilesMap.get(album.toUpperCase()).add(myFile);
                } else {
                    ArrayList<MyFile> list = new ArrayList<>();
                    list.add(myFile);
                    albumFilesMap.put(album.toUpperCase(), list);
                }

                if (albumFilesMap.size() == 0) {
                    modeAlbum.setVisibility(View.GONE);
                } else {
                    modeAlbum.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns "#" for a null or empty title; otherwise the bucket depends only on the first
     * character.
     */
    private String getStartLetter(String s) {

        if (s == null || TextUtils.isEmpty(s)) return "#";
        char c = s.charAt(0);
        return getStartLetterStr(c);
    }

    /**
     * Maps ASCII letters of either case to the upper-case letter. Every other character, including
     * digits, punctuation and accented letters, maps to "#". Example: "abba" gives "A", while "9
     * to 5" and "Ólafur" give "#".
     */
    private String getStartLetterStr(char c) {
        String startLetter;
        switch (c) {
            case 'a':
            case 'A':
                startLetter = "A";
                break;
            case 'b':
            case 'B':
                startLetter = "B";
                break;
            case 'c':
            case 'C':
                startLetter = "C";
                break;
            case 'd':
            case 'D':
                startLetter = "D";
                break;
            case 'e':
            case 'E':
                startLetter = "E";
                break;
            case 'f':
            case 'F':
                startLetter = "F";
                break;
            case 'g':
            case 'G':
                startLetter = "G";
                break;
            case 'h':
            case 'H':
                startLetter = "H";
                break;
            case 'i':
            case 'I':
                startLetter = "I";
                break;
            case 'j':
            case 'J':
                startLetter = "J";
                break;
            case 'k':
            case 'K':
                startLetter = "K";
                break;
            case 'l':
            case 'L':
                startLetter = "L";
                break;
            case 'm':
            case 'M':
                startLetter = "M";
                break;
            case 'n':
            case 'N':
                startLetter = "N";
                break;
            case 'o':
            case 'O':
                startLetter = "O";
                break;
            case 'p':
            case 'P':
                startLetter = "P";
                break;
            case 'q':
            case 'Q':
                startLetter = "Q";
                break;
            case 'r':
            case 'R':
                startLetter = "R";
                break;
            case 's':
            case 'S':
                startLetter = "S";
                break;
            case 't':
            case 'T':
                startLetter = "T";
                break;
            case 'u':
            case 'U':
                startLetter = "U";
                break;
            case 'v':
            case 'V':
                startLetter = "V";
                break;
            case 'w':
            case 'W':
                startLetter = "W";
                break;
            case 'x':
            case 'X':
                startLetter = "X";
                break;
            case 'y':
            case 'Y':
                startLetter = "Y";
                break;
            case 'z':
            case 'Z':
                startLetter = "Z";
                break;
            default:
                startLetter = "#";
                break;
        }
        return startLetter;
    }

    private void setupTitleMode() {

        // Flattens the title buckets into one list, with "#" first and then A to Z, skipping empty
        // letters, and records where each bucket starts in the list.
        ArrayList<MyFile> files = new ArrayList<>();
        titleHeaders.clear();
        int indexPoint = 0;

        if (titleFilesMap.containsKey("#")) {
            files.addAll(titleFilesMap.get("#"));
            DateHeader header = new DateHeader();
            header.setPosition(indexPoint);
            header.setSize(titleFilesMap.get("#").size());
            titleHeaders.put("#", header);

            // Example: buckets "#" with 2 files, "A" with 3 and "C" with 1 give headers at
            // positions 0, 2 and 5 with sizes 2, 3 and 1, and 6 files in all.
            indexPoint = indexPoint + titleFilesMap.get("#").size();
        }

        char c = 'a';
        // Walks 'a' through 'z' by incrementing the char; getStartLetterStr turns each one into
        // the upper-case key used in titleFilesMap.
        for (int i = 0; i < 26; i++) {
            String startStr = getStartLetterStr(c);
            if (titleFilesMap.containsKey(startStr)) {

                files.addAll(titleFilesMap.get(startStr));


                DateHeader header = new DateHeader();
                header.setPosition(indexPoint);
                header.setSize(titleFilesMap.get(startStr).size());
                titleHeaders.put(startStr, header);

                indexPoint = indexPoint + titleFilesMap.get(startStr).size();
            }

            c++;
        }
        imageAdapter = new ImageAdapter(files);

        // Sections are added in the header map's iteration order. Each one carries its start
        // position in the flat list and its key, which is the text shown in the header.
        ArrayList<SimpleSectionedGridAdapter.Section> sections = new ArrayList<>();
        for (Map.Entry<String, DateHeader> entry : titleHeaders.entrySet()) {
            DateHeader header = entry.getValue();
            sections.add(new SimpleSectionedGridAdapter.Section(header.getPosition(), entry.getKey()));

        }

        // gridOnClick is the header click listener, and it reads the header text from R.id.header
        // to find the section's range.
        sectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(), imageAdapter,
                R.layout.grid_section_header, R.id.header_layout, R.id.header, gridOnClick);
        sectionedGridAdapter.setGridView(gridView);
        sectionedGridAdapter
                .setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[sections.size()]));

        // A new adapter replaces the grid's data each time the mode changes.
        gridView.setAdapter(sectionedGridAdapter);
    }


    /**
     * Toggles a whole section. It reads the clicked header's text, looks up that key in the
     * current mode's header map, and works on the adapter's files from position up to position +
     * size.
     */
    private View.OnClickListener gridOnClick = new View.OnClickListener() {
        @Override public void onClick(View v) {

            DateHeader header;

            if (selectedMode == 0) {
                // The header text is the map key, so the lookup depends on the section title being
                // exactly the key put into the Section.
                String key = ((TextView) v.findViewById(R.id.header)).getText().toString();
                header = titleHeaders.get(key);

            } else if (selectedMode == 1) {
                String key = ((TextView) v.findViewById(R.id.header)).getText().toString();
                header = artistHeaders.get(key);

            } else {
                String key = ((TextView) v.findViewById(R.id.header)).getText().toString();
                header = albumHeaders.get(key);
            }

            ArrayList<MyFile> files = imageAdapter.getAudioFiles();

            int end = header.getPosition() + header.getSize();
            int select = 0;
            HashMap<String, MyFile> filesSelected = mListener.getSelectedFilesMap();

            // Counts how many files in the section are already selected, matched by path.
            for (int i = header.getPosition(); i < end; i++) {
                MyFile file = files.get(i);
                if (filesSelected.containsKey(file.getPath())) select++;

            }


            // whole section already selected: deselect it, otherwise select all of it
            if (select == end - header.getPosition()) {
                for (int i = header.getPosition(); i < end; i++) {
                    MyFile file = files.get(i);
                    if (filesSelected.containsKey(file.getPath()))
                        mListener.removeFileFromSelected(file.getPath());
                }
            } else {
                // Example: in a section of 3 with 2 already selected, select is 2, not 3, so all 3
                // files go to addFileToSelected, including the two already selected.
                for (int i = header.getPosition(); i < end; i++) {
                    MyFile file = files.get(i);
                    mListener.addFileToSelected(file);
                }
            }
            // Redraws the cells so their check marks show the new selection.
            sectionedGridAdapter.notifyDataSetChanged();

        }
    };


    /**
     * Flattens the artist buckets in ascending key order by String.compareTo. Names starting with
     * digits sort before letters, and "OTHER" sorts among the O names.
     */
    private void setupArtistMode() {

        ArrayList<MyFile> files = new ArrayList<>();
        artistHeaders.clear();

        int indexPoint = 0;
        Set<String> artistSet = artistFilesMap.keySet();
        ArrayList<String> artistNames = new ArrayList<String>(artistSet);
        Collections.sort(artistNames);


        for (int i = 0; i < artistNames.size(); i++) {

            String key = artistNames.get(i);

            if (artistFilesMap.containsKey(key)) {

                files.addAll(artistFilesMap.get(key));


                DateHeader header = new DateHeader();
                header.setPosition(indexPoint);
                header.setSize(artistFilesMap.get(key).size());
                artistHeaders.put(key, header);

                // Same position arithmetic as setupTitleMode: each header starts where the
                // previous bucket ended.
                indexPoint = indexPoint + artistFilesMap.get(key).size();
            }

        }
        imageAdapter = new ImageAdapter(files);

        ArrayList<SimpleSectionedGridAdapter.Section> sections = new ArrayList<>();
        for (Map.Entry<String, DateHeader> entry : artistHeaders.entrySet()) {
            DateHeader header = entry.getValue();
            sections.add(new SimpleSectionedGridAdapter.Section(header.getPosition(), entry.getKey()));

        }

        sectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(), imageAdapter,
                R.layout.grid_section_header, R.id.header_layout, R.id.header, gridOnClick);
        sectionedGridAdapter.setGridView(gridView);
        sectionedGridAdapter
                .setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[sections.size()]));
        gridView.setAdapter(sectionedGridAdapter);
    }

    /**
     * Works like setupArtistMode but over the album buckets, sorted by name, with each section
     * starting at its bucket's index in the flattened list.
     */
    private void setupAlbumMode() {

        ArrayList<MyFile> files = new ArrayList<>();
        albumHeaders.clear();
        int indexPoint = 0;
        Set<String> albumSet = albumFilesMap.keySet();
        ArrayList<String> albumNames = new ArrayList<String>(albumSet);
        Collections.sort(albumNames);

        for (int i = 0; i < albumNames.size(); i++) {

            String key = albumNames.get(i);

            if (albumFilesMap.containsKey(key)) {

                files.addAll(albumFilesMap.get(key));


                DateHeader header = new DateHeader();
                header.setPosition(indexPoint);
                header.setSize(albumFilesMap.get(key).size());
                albumHeaders.put(key, header);

                indexPoint = indexPoint + albumFilesMap.get(key).size();
            }

        }
        imageAdapter = new ImageAdapter(files);

        ArrayList<SimpleSectionedGridAdapter.Section> sections = new ArrayList<>();
        for (Map.Entry<String, DateHeader> entry : albumHeaders.entrySet()) {
            DateHeader header = entry.getValue();
            sections.add(new SimpleSectionedGridAdapter.Section(header.getPosition(), entry.getKey()));

        }

        sectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(), imageAdapter,
                R.layout.grid_section_header, R.id.header_layout, R.id.header, gridOnClick);
        sectionedGridAdapter.setGridView(gridView);
        sectionedGridAdapter
                .setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[sections.size()]));

        gridView.setAdapter(sectionedGridAdapter);
    }

    /**
     * When the fragment is marked visible before onCreateView, gridView is still null and
     * setupViews does nothing until a view exists.
     */
    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setupViews();
        }
    }


    /**
     * Each button sets its mode and rebuilds the grid, even if that mode is already selected.
     */
    private void setListeners() {
        modeTitle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                selectedMode = 0;
                setMode();
            }
        });

        modeArtist.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                selectedMode = 1;
                setMode();
            }
        });

        modeAlbum.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                selectedMode = 2;
                setMode();
            }
        });
    }


    /**
     * Adapter over one flattened file list. The sectioned adapter wraps it and inserts the
     * headers, and the positions here index the same list that gridOnClick reads.
     */
    public class ImageAdapter extends BaseAdapter {


        private ArrayList<MyFile> audioFiles;

        public ImageAdapter(ArrayList<MyFile> audioFiles) {
            setData(audioFiles);
        }

        public void setData(ArrayList<MyFile> list) {
            // A null list becomes an empty one, so getCount and getAudioFiles work on a list
            // either way.
            this.audioFiles = list == null ? new ArrayList<MyFile>() : list;
        }

        public int getCount() {
            return audioFiles.size();
        }

        public ArrayList<MyFile> getAudioFiles() {
            return audioFiles;
        }

        public MyFile getItem(int position) {
            return audioFiles.get(position);
        }

        public long getItemId(int position) {
            // All items report id 0, so ids can't tell items apart.
            return 0;
        }

        private class ImageViewHolder {
            ImageView imageView;
            ImageView checkedView;

            TextView name; // title
            TextView length;
            TextView size;
            View progress;

            View rootView;

            ImageViewHolder(View convertView) {
                imageView = (ImageView) convertView.findViewById(R.id.iv_grid);
                checkedView = (ImageView) convertView.findViewById(R.id.iv_check);
                progress = convertView.findViewById(R.id.pv_grid);

                length = (TextView) convertView.findViewById(R.id.tv_audio_length);
                name = (TextView) convertView.findViewById(R.id.tv_audio_name);
                size = (TextView) convertView.findViewById(R.id.tv_audio_size);

                rootView = convertView;


                // The image, check overlay and progress view are squares of itemWidth, so cells
                // match the four computed columns.
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(itemWidth, itemWidth);
                imageView.setLayoutParams(params);
                checkedView.setLayoutParams(params);
                progress.setLayoutParams(params);

                RelativeLayout.LayoutParams textParams =
                        new RelativeLayout.LayoutParams(itemWidth,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The length label spans the cell width and sits at the cell's bottom.
                textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);


                length.setLayoutParams(textParams);
            }
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final ImageViewHolder holder;


            // A recycled cell reuses its holder from the tag; only new cells are inflated and
            // sized.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_audio_picker, parent, false);

                holder = new ImageViewHolder(convertView);
                convertView.setTag(holder);


            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }

            // The listener is set again on every bind because a recycled cell now shows a
            // different position; it captures this bind's position and holder.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {

                    HashMap<String, MyFile> myFileHashMap = mListener.getSelectedFilesMap();
                    MyFile file = audioFiles.get(position);

                    // Selection is keyed by file path. A selected file is removed and its check
                    // hidden; otherwise it is added and the check shown.
                    if (myFileHashMap.containsKey(file.getPath())) {
                        mListener.removeFileFromSelected(file.getPath());
                        holder.checkedView.setVisibility(View.GONE);


                    } else {
                        mListener.addFileToSelected(file);
                        holder.checkedView.setVisibility(View.VISIBLE);
                    }
                }
            });

            MyFile audioFile = audioFiles.get(position);
            if (audioFile != null) {

                // Files flagged as having no thumbnail get the default music icon, and others load
                // through MediaHelper with the fragment's handler. The progress view is hidden in
                // both cases.
                if (audioFile.isThumbNotAvailable()) {
                    holder.imageView.setImageResource(R.drawable.ic_music);
                    holder.progress.setVisibility(View.GONE);
                } else {
                    MediaHelper.loadBitmapFromString(audioFile, handler, holder.imageView);
                    holder.progress.setVisibility(View.GONE);
                }

                // The check mark is set from the host's selection on every bind, so a recycled
                // cell doesn't keep another file's check.
                if (mListener.getSelectedFilesMap().containsKey(audioFile.getPath())) {
                    holder.checkedView.setVisibility(View.VISIBLE);
                } else {
                    holder.checkedView.setVisibility(View.GONE);
                }

                holder.name.setText(audioFile.getTitle());
                holder.size.setText(DataHelper.getFileSizeStr(audioFile.getSize()));
                holder.length.setText(DataHelper.getVideoLengthStr(audioFile.getDuration()));


            }

            return convertView;
        }
    }

    /**
     * Start index and file count of one section in the flattened adapter list.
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

        @Override public int describeContents() {
            return 0;
        }

        /**
         * Written as position then size. The Parcel constructor reads them in the same order, so
         * the two must change together.
         */
        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.position);
            dest.writeInt(this.size);
        }

        public DateHeader() {
        }

        protected DateHeader(Parcel in) {
            this.position = in.readInt();
            this.size = in.readInt();
        }

        public static final Parcelable.Creator<DateHeader> CREATOR =
                new Parcelable.Creator<DateHeader>() {
                    @Override public DateHeader createFromParcel(Parcel source) {
                        return new DateHeader(source);
                    }

                    @Override public DateHeader[] newArray(int size) {
                        return new DateHeader[size];
                    }
                };
    }



    /**
     * Rebuilds the grid half a second after a refresh event, on the fragment's handler. isAdded is
     * checked when the Runnable runs because the fragment may be detached during the delay, and
     * setupViews still rebuilds only when the current adapter is missing or empty.
     */
    @Subscribe public void onBrowseShareFragmentsRefreshEvent(
            BrowseShareFragmentsRefreshEvent event) {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (isAdded()) {
                    setupViews();
                }
            }
        }, 500);

    }
}

package dev.dworks.libs.astickyheader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stands in for astickyheader's SimpleSectionedGridAdapter (dev.dworks.libs.astickyheader), which no
 * registry serves with the members the grids call. It wraps the grid's own adapter and puts a
 * header row, spanning the grid's columns, before each section; a tap on a header goes to the
 * listener it was given. Only what the grids call is here.
 */
public class SimpleSectionedGridAdapter extends BaseAdapter {

    private static final int HEADER = -1;
    private static final int HEADER_FILLER = -2;
    private static final int ITEM_FILLER = -3;

    private final LayoutInflater mInflater;
    private final BaseAdapter mBaseAdapter;
    private final int mSectionResourceId;
    private final int mHeaderLayoutResId;
    private final int mHeaderTextViewResId;
    private final View.OnClickListener mHeaderClickListener;
    private GridView mGridView;
    private Section[] mSections = new Section[0];

    /**
     * One entry per grid cell: an item position of the wrapped adapter, or a header or filler.
     * Headers and fillers hold the section index or the item whose size a filler takes.
     */
    private final ArrayList<int[]> mCells = new ArrayList<>();
    private int mNumColumns;

    public static class Section {
        int firstPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    public SimpleSectionedGridAdapter(Context context, BaseAdapter baseAdapter, int sectionResourceId,
                                      int headerLayoutResId, int headerTextViewResId,
                                      View.OnClickListener headerClickListener) {
        mInflater = LayoutInflater.from(context);
        mBaseAdapter = baseAdapter;
        mSectionResourceId = sectionResourceId;
        mHeaderLayoutResId = headerLayoutResId;
        mHeaderTextViewResId = headerTextViewResId;
        mHeaderClickListener = headerClickListener;
    }

    public void setGridView(GridView gridView) {
        mGridView = gridView;
    }

    /**
     * Sections may come in any order; they are laid out by their first position.
     */
    public void setSections(Section... sections) {
        mSections = sections;
        Arrays.sort(mSections, new Comparator<Section>() {
            @Override
            public int compare(Section lhs, Section rhs) {
                return lhs.firstPosition - rhs.firstPosition;
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        buildCells();
        super.notifyDataSetChanged();
    }

    /**
     * The grid knows its column count only once measured; until then one column is assumed, and
     * the cells are rebuilt when the count changes.
     */
    private void checkColumns() {
        int columns = mGridView == null ? 1 : Math.max(mGridView.getNumColumns(), 1);
        if (columns != mNumColumns) {
            buildCells();
        }
    }

    private void buildCells() {
        mNumColumns = mGridView == null ? 1 : Math.max(mGridView.getNumColumns(), 1);
        mCells.clear();
        int count = mBaseAdapter.getCount();
        int section = 0;
        for (int position = 0; position < count; position++) {
            while (section < mSections.length && mSections[section].firstPosition <= position) {
                // the last row of the section before is filled up with cells of its item's size
                while (mCells.size() % mNumColumns != 0) {
                    mCells.add(new int[]{ITEM_FILLER, position - 1});
                }
                mCells.add(new int[]{HEADER, section});
                for (int i = 1; i < mNumColumns; i++) {
                    mCells.add(new int[]{HEADER_FILLER, section});
                }
                section++;
            }
            mCells.add(new int[]{position, 0});
        }
    }

    @Override
    public int getCount() {
        checkColumns();
        return mCells.size();
    }

    @Override
    public Object getItem(int position) {
        int[] cell = mCells.get(position);
        return cell[0] >= 0 ? mBaseAdapter.getItem(cell[0]) : null;
    }

    @Override
    public long getItemId(int position) {
        int[] cell = mCells.get(position);
        return cell[0] >= 0 ? mBaseAdapter.getItemId(cell[0]) : -1;
    }

    @Override
    public int getViewTypeCount() {
        return mBaseAdapter.getViewTypeCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        int[] cell = mCells.get(position);
        if (cell[0] == HEADER) {
            return mBaseAdapter.getViewTypeCount();
        } else if (cell[0] == HEADER_FILLER) {
            return mBaseAdapter.getViewTypeCount() + 1;
        }
        return mBaseAdapter.getItemViewType(cell[0] >= 0 ? cell[0] : cell[1]);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return mCells.get(position)[0] >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        checkColumns();
        int[] cell = mCells.get(position);
        View view;
        if (cell[0] == HEADER) {
            HeaderLayout header = (HeaderLayout) convertView;
            if (header == null) {
                header = new HeaderLayout(parent.getContext());
                View section = mInflater.inflate(mSectionResourceId, header, false);
                header.addView(section);
                View clickable = section.findViewById(mHeaderLayoutResId);
                (clickable == null ? section : clickable).setOnClickListener(mHeaderClickListener);
            }
            ((TextView) header.findViewById(mHeaderTextViewResId)).setText(mSections[cell[1]].title);
            view = header;
        } else if (cell[0] == HEADER_FILLER) {
            // same height as the header, so the row below starts under it
            view = convertView != null ? convertView : mInflater.inflate(mSectionResourceId, parent, false);
            view.setVisibility(View.INVISIBLE);
        } else if (cell[0] == ITEM_FILLER) {
            view = mBaseAdapter.getView(cell[1], convertView, parent);
            view.setVisibility(View.INVISIBLE);
        } else {
            view = mBaseAdapter.getView(cell[0], convertView, parent);
            view.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Sits in the first column of a header row and takes the grid's whole width.
     */
    private class HeaderLayout extends FrameLayout {

        HeaderLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = mGridView == null ? 0 : mGridView.getMeasuredWidth()
                    - mGridView.getPaddingLeft() - mGridView.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

/*
 * Shows a tab bar above a grid of square tiles and lets the user pick a genre or instrument
 * filter. Picking a tab, or calling SetFilterType, cancels pending list requests and asks
 * SongtreeApi for the matching list. The list arrives in apiRequestListener, which records the
 * list's type and loop flag and replaces the grid's contents. Tapping a tile passes its name, the
 * current filter type and the loop flag to the registered Listener.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.studio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements a view that displays the songtree filters.
 */
public class SongFilterView extends LinearLayout implements
        AdapterView.OnItemClickListener,
        SimpleTabBar.Listener<SongFilter> {
    /**
     * Receives the chosen tile's name together with the filter type and loop flag that were stored
     * when its list was loaded.
     */
    public interface Listener {
        void OnSongFilterSelected(String filter, SongFilter type, boolean isLoop);
    }

    /**
     * Grid cell whose height is forced to match its width, so every tile is square whatever the
     * column width turns out to be.
     */
    public static class SquareTextView extends AppCompatTextView {
        public SquareTextView(Context context) {
            this(context, null);
        }

        public SquareTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            Init();
        }

        public SquareTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            Init();
        }

        /**
         * Initialize the control. Shared by all constructors.
         */
        public void Init() {
            setBackgroundColor(getResources().getColor(R.color.songtree_main));
            setTextSize(19);
            setGravity(Gravity.CENTER);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only the width measure spec is used, and the same size is set as the height, so the
            // cell's height follows the column width.
            int size = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            setMeasuredDimension(size, size);
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The new width is passed as the height too, keeping the square shape consistent with
            // onMeasure.
            super.onSizeChanged(w, w, oldw, oldh);
        }
    }

    public SongFilterView(Context context) { super(context); Init(); }

    public SongFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public SongFilterView (Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        Init();
    }

    public class FilterListItemAdapter extends ArrayAdapter<SongtreeApi.InstrumentInfo> {
        public FilterListItemAdapter(Context context, List<SongtreeApi.InstrumentInfo> list) {
            super(context, 0, list);
        }

        /**
         * A recycled convertView is reused and only its text changes; this adapter only ever
         * creates SquareTextView cells, so the cast holds for views it made itself.
         */
        public  @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
            TextView label = (SquareTextView)convertView;

            if (label == null) {
                label = new SquareTextView(parent.getContext());
            }

            label.setText(this.getItem(position).name);
            return label;
        }
    }

    private Listener listener;
    private FilterListItemAdapter adapter = null;
    int selectedItem = -1;
    boolean isLoop = false;
    SongFilter filterType = SongFilter.Genre;
    private SimpleTabBar<SongFilter> tabs = null;
    private GridView grid = null;

    private GridView GetGrid() { return grid; }
    private SimpleTabBar GetTabs() { return tabs; }

    /**
     * Tabs are added before the grid, so in this vertical layout they sit on top and the grid
     * takes the space below.
     */
    private void Init() {
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.songtree_background);
        SetupTabs();
        SetupGrid();
    }

    private SongtreeApi.RequestListener apiRequestListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnGenresListReceived(ArrayList<SongtreeApi.InstrumentInfo> genres, boolean inUse, boolean loops) {
            Log.d("", "FILTER list instruments received: " + (genres == null ? "null" : genres.size()));
            if (genres == null) return;
            filterType = SongFilter.Genre;
            isLoop = loops;
            PopulateAdapter(genres);
        }

        public void OnInstrumentsListReceived(ArrayList<SongtreeApi.InstrumentInfo> instruments, boolean inUse, boolean loops) {
            Log.d("", "FILTER list instruments received: " + (instruments == null ? "null" : instruments.size()));
            if (instruments == null) return;
            filterType = SongFilter.Instrument;
            isLoop = loops;
            PopulateAdapter(instruments);
        }
    };

    /**
     * Fill the data of the filters. This retrieves the data and then
     * fills the grid.
     */
    private void InternalSetFilterType(SongFilter type, boolean loops) {
        filterType = type;
        isLoop = loops;
        apiRequestListener.CancelAllRequests();
        switch (type) {
            case Genre:
                SongtreeApi.GetGenreList(apiRequestListener, true, isLoop);
                break;
            case Instrument:
                SongtreeApi.GetInstrumentList(apiRequestListener, true, isLoop);
                break;
            default:
                Log.e("Song filter", "Filter " + type + " not supported!");
                break;
        }
    }

    /**
     * The adapter is created and attached to the grid on the first list that arrives, and later
     * lists reuse it. Both callers return early on null, so list is never null here.
     */
    private void PopulateAdapter(ArrayList<SongtreeApi.InstrumentInfo> list) {
        Log.d("", "FILTER populate adapter: " + (list == null ? "null" : list.size()));
        if (adapter == null) {
            adapter = new FilterListItemAdapter(getContext(),
                    new ArrayList<SongtreeApi.InstrumentInfo>());
            GetGrid().setAdapter(adapter);
        }
        // The old items are cleared first, so each response replaces the grid's contents rather
        // than adding to them.
        adapter.clear();
        adapter.addAll(list);
    }

    private void SetupGrid() {
        grid = new GridView(getContext());
        GetGrid().setOnItemClickListener(this);
        // With a 360 dip wide view: the padding leaves 352, and AUTO_FIT fits (352+4)/(110+4) = 3
        // columns. The 14 dip left over is shared out by STRETCH_COLUMN_WIDTH, so each column
        // becomes about 114 dip.
        GetGrid().setColumnWidth(RenderingUtils.DipToPix(110));
        GetGrid().setNumColumns(GridView.AUTO_FIT);
        GetGrid().setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        GetGrid().setVerticalSpacing(RenderingUtils.DipToPix(4));
        GetGrid().setHorizontalSpacing(RenderingUtils.DipToPix(4));
        int sidePadding = RenderingUtils.DipToPix(4);
        GetGrid().setPadding(sidePadding, sidePadding,
                sidePadding, sidePadding);
        // A height of 0 with weight 1 lets the grid fill whatever vertical space the tab bar
        // leaves.
        LinearLayout.LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0);
        params.weight = 1;
        GetGrid().setLayoutParams(params);
        addView(grid);
    }

    private void SetupTabs() {
        tabs = new SimpleTabBar<SongFilter>(getContext());
        tabs.AddChoice(SongFilter.Instrument, nString.get(382));
        tabs.AddChoice(SongFilter.Genre, nString.get(65181));
        tabs.SetListener(this);
        LinearLayout.LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        tabs.setLayoutParams(params);
        addView(tabs);
    }

    /**
     * The tab selection is set first so the tab bar matches before the list is fetched.
     */
    public void SetFilterType(SongFilter filterType, boolean loops) {
        tabs.SetSelection(filterType);
        InternalSetFilterType(filterType, loops);
    }

    public void SetListener(Listener listen) { listener = listen; }

    /**
     * Cancels outstanding list requests so their callbacks do not reach a view that is no longer
     * attached.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        apiRequestListener.CancelAllRequests();
    }

    /**
     * An adapter always exists by the time items can be tapped, because the grid has no adapter
     * until PopulateAdapter creates one.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.OnSongFilterSelected(adapter.getItem(position).name, filterType, isLoop);
        }
    }

    /**
     * Switching tabs keeps the loop flag from the last load or SetFilterType call.
     */
    @Override
    public void OnTabSelected(SongFilter selection) {
        InternalSetFilterType(selection, isLoop);
    }
}

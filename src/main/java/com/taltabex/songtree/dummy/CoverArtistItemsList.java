/*
 * Keeps one process-wide list of cover artists and fills a RecyclerView with it. GetList builds a
 * listener and asks SongtreeApi for the artist list, with an avatar size of at least 150. When the
 * list arrives, the listener replaces the contents of ITEMS and ITEM_MAP through addItem, hands
 * ITEMS to the view's MyCoverRecyclerViewAdapter, then shows the view and hides the progress bar.
 * Both collections are static, so every caller shares them and each response overwrites the
 * previous one.
 */
package com.taltabex.songtree.dummy;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.taltabex.songtree.MyCoverRecyclerViewAdapter;
import com.taltabex.songtree.SongtreeApi;
import com.taltabex.songtree.SongtreeUploadDialog;
import com.taltabex.studio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the list of cover artists fetched from the Songtree server.
 */
public class CoverArtistItemsList {

    /**
     * The currently loaded artist items.
     */
    public static final List<CoverArtistItem> ITEMS = new ArrayList<CoverArtistItem>();

    /**
     * The currently loaded artist items, by ID.
     */
    public static final Map<Integer, CoverArtistItem> ITEM_MAP = new HashMap<Integer, CoverArtistItem>();

    /**
     * An artist entry with its number of items and avatar URLs.
     */
    public static class CoverArtistItem {
        public int id;
        public String name;
        public int numItems;
        public String avatar_url;
        public String avatar_url_big;

        public CoverArtistItem() {
        }

        public CoverArtistItem(String name, int id, int numItems) {
            this.name = name;
            this.numItems = numItems;
            this.id = id;
        }

        @Override
        public String toString() {
            // Renders, for example, "Drums (12)" for the name Drums with 12 items.
            return name + " (" + Integer.toString(numItems) + ")";
        }
    }

    private static CoverArtistItem CreateArtistItem(String artist, int id, int numItems, int numLikes) {
        return new CoverArtistItem(artist, id, numItems);
    }

    /**
     * Cached avatar width in pixels; -1 means not yet measured, so the layout is inflated only on
     * the first GetList call that finds it unset.
     */
    static int avatarsize = -1;

    public static void GetList(final RecyclerView theView, boolean wantVocals) {
        SongtreeApi.RequestListener listener = new SongtreeApi.RequestListener() {
            @Override
            public void OnCoverArtistListRecieved(ArrayList<CoverArtistItem> items, SongtreeUploadDialog.CoverRequestType requestType, int count) {
                // The old count is read before clearing so the adapter can be told how many rows
                // were removed.
                int cnt = ITEMS.size();
                ITEM_MAP.clear();
                ITEMS.clear();
                // A null list leaves both collections empty; the adapter, the view and the
                // progress bar are still updated below.
                for (int i = 0; items != null && i < items.size(); i++) {
                    CoverArtistItem item = items.get(i);
                    CoverArtistItemsList.addItem(item);
                }

                // Clearing the pool drops cached row views, so none built for the old data get
                // reused.
                if (theView.getRecycledViewPool() != null) {
                    theView.getRecycledViewPool().clear();
                }
                ((MyCoverRecyclerViewAdapter) theView.getAdapter()).SetItems(ITEMS);
                ((MyCoverRecyclerViewAdapter) theView.getAdapter()).notifyItemRangeRemoved(0, cnt);
                ((MyCoverRecyclerViewAdapter) theView.getAdapter()).notifyItemRangeInserted(0, ITEMS.size());
                theView.getAdapter().notifyDataSetChanged();

                // Posted to the view's message queue so the visibility changes run on the UI
                // thread after the adapter updates above.
                theView.post(new Runnable() {
                    @Override
                    public void run() {
                        theView.setVisibility(View.VISIBLE);
                        ((View)theView.getParent()).findViewById(R.id.cover_progress_bar).setVisibility(View.GONE);
                    }
                });
            }
        };

        // Measure the avatar size once from the list item layout
        if (avatarsize == -1) {
            View dummy = LayoutInflater.from(theView.getContext()).inflate(R.layout.fragment_songtree_coverlist, null, false);
            if (dummy != null) {
                dummy.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                avatarsize = dummy.findViewById(R.id.avatarview).getMeasuredWidth();
            }
        }
        // An unmeasured or small width, e.g. avatarsize 0, requests 150 by 150; a measured width
        // of 200 requests 200 by 200.
        SongtreeApi.GetArtistList(listener, SongtreeUploadDialog.CoverRequestType.Artist, "", "", true, Math.max(150, avatarsize), Math.max(150, avatarsize), wantVocals);
    }

    private static void addItem(CoverArtistItem item) {
        ITEMS.add(item);
        // A duplicate id replaces the earlier map entry, while both items stay in ITEMS.
        ITEM_MAP.put(item.id, item);
    }
}

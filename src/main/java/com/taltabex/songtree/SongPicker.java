/*
 * Lists songs as SongDetailView cards, with a genre/instrument grid that replaces the list while
 * it is open. The view loads the unfiltered list on creation. A grid choice hides the grid, shows
 * the list and reloads it with that filter. Every load cancels earlier requests and empties the
 * adapter before asking SongtreeApi; replies are appended. The detail listener and player are
 * handed to each card when it is bound, so setting them refreshes the visible cards.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.taltabex.studio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Songs to choose from, one card each; the genre/instrument grid above narrows the list down.
 */
public class SongPicker extends LinearLayout implements SongFilterView.Listener {
    private final SongFilterView filterView;
    private final ListView list;
    private final ArrayAdapter<SongInfo> adapter;
    private SongDetailView.Listener detailListener = null;
    private AudioPlayer player = null;

    public SongPicker(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.songtree_background));

        filterView = new SongFilterView(context);
        filterView.SetListener(this);
        filterView.setVisibility(GONE);
        // Both children are MATCH_PARENT, but only one is visible at a time.
        addView(filterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        list = new ListView(context);
        adapter = new ArrayAdapter<SongInfo>(context, 0, new ArrayList<SongInfo>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The adapter has one view type, so a recycled view is always a card created
                // below.
                SongDetailView card = (SongDetailView) convertView;
                if (card == null) {
                    card = new SongDetailView(getContext());
                    // Init(true) runs once per new card; reused cards keep it.
                    card.Init(true);
                }
                // The listener and player are reapplied on every bind so changes also reach reused
                // cards.
                card.SetListener(detailListener);
                card.SetPlayer(player);
                card.SetSongInfo(getItem(position));
                return card;
            }
        };
        list.setAdapter(adapter);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LoadSongs(new SongtreeApi.SongListParams());
    }

    public void SetSongDetailListener(SongDetailView.Listener l) {
        detailListener = l;
        // Rebinds the visible cards so they get the new listener.
        adapter.notifyDataSetChanged();
    }

    public void SetPlayer(AudioPlayer p) {
        player = p;
        adapter.notifyDataSetChanged();
    }

    public void ShowFilter() {
        // The grid always reopens on the genre choices.
        filterView.SetFilterType(SongFilter.Genre, false);
        list.setVisibility(GONE);
        filterView.setVisibility(VISIBLE);
    }

    @Override
    public void OnSongFilterSelected(String filter, SongFilter type, boolean isLoop) {
        filterView.setVisibility(GONE);
        list.setVisibility(VISIBLE);
        SongtreeApi.SongListParams params = new SongtreeApi.SongListParams();
        params.filter = type;
        params.filterValue = filter;
        // A loop choice asks only for loops; otherwise songs of all types are requested.
        params.type = isLoop ? SongType.Loops : SongType.All;
        LoadSongs(params);
    }

    private void LoadSongs(SongtreeApi.SongListParams params) {
        // Cancelled first so a reply for an earlier filter cannot land in the new list.
        apiListener.CancelAllRequests();
        adapter.clear();
        SongtreeApi.GetSongsList(params, apiListener);
    }

    private final SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnSongListReceived(List<SongInfo> songs, SongtreeApi.SongListParams params, int totalCount) {
            // Appends, relying on LoadSongs having emptied the adapter before the request.
            if (songs != null)
                adapter.addAll(songs);
        }
    };
}

/*
 * Shows a vertical list of cover artists and passes a tap on one to the hosting activity. onAttach
 * keeps the activity as listener only if it implements the interface, so the adapter can receive
 * null. onCreateView reads the want-vocals flag and gives the shared item list, the listener and
 * the flag to the adapter. It then asks the item list to fetch the artists for that flag.
 */
package com.taltabex.songtree;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltabex.songtree.dummy.CoverArtistItemsList;
import com.taltabex.studio.R;

/**
 * List of the artists that have covers on the server. A click goes to the hosting activity's
 * OnCoverListFragmentInteractionListener, with the "want-vocals" argument.
 */
public class SongtreeCoverListFragment extends Fragment {

    public interface OnCoverListFragmentInteractionListener {
        void onCoverListFragmentInteraction(CoverArtistItemsList.CoverArtistItem item, boolean wantVocals);
    }

    private OnCoverListFragmentInteractionListener mListener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCoverListFragmentInteractionListener)
            mListener = (OnCoverListFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_songtree_coverlist_list, container, false);
        // With no arguments, or no "want-vocals" key in them, the flag is false.
        boolean wantVocals = getArguments() != null && getArguments().getBoolean("want-vocals", false);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.cover_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new MyCoverRecyclerViewAdapter(CoverArtistItemsList.ITEMS, mListener, wantVocals));
        // The list shows and the progress bar hides when the artists arrive.
        CoverArtistItemsList.GetList(list, wantVocals);
        return view;
    }
}

/*
 * Binds cover-artist items to RecyclerView rows that show the item's text and an avatar fetched
 * through SongtreeApi.GetImage. Each bind first shows the default avatar and tags the ImageView
 * with the item id. The asynchronous result is then applied only if the row still shows that item.
 * Tapping a row hands the bound item and the current wantVocals flag to the listener.
 */
package com.taltabex.songtree;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltabex.songtree.dummy.CoverArtistItemsList;
import com.taltabex.studio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link CoverArtistItemsList.CoverArtistItem} and makes a call to the
 * specified {@link SongtreeCoverListFragment.OnCoverListFragmentInteractionListener}.
 */
public class MyCoverRecyclerViewAdapter extends RecyclerView.Adapter<MyCoverRecyclerViewAdapter.ViewHolder> {

    private List<CoverArtistItemsList.CoverArtistItem> mValues;
    private final SongtreeCoverListFragment.OnCoverListFragmentInteractionListener mListener;
    boolean wantVocals;

    public MyCoverRecyclerViewAdapter(List<CoverArtistItemsList.CoverArtistItem> items, SongtreeCoverListFragment.OnCoverListFragmentInteractionListener listener,  boolean wantVocals) {
        mValues = items;
        mListener = listener;
        this.wantVocals = wantVocals;
    }

    /**
     * Stores a copy, so later changes to newItems do not reach the adapter. The RecyclerView
     * redraws only after the caller issues a notify call.
     */
    public void SetItems(List<CoverArtistItemsList.CoverArtistItem> newItems){
        mValues = new  ArrayList<>(newItems);
    }

    /**
     * The flag is read at click time, so the new value applies to rows already shown without
     * rebinding them.
     */
    public void SetWantVocals(boolean newVocals){
        wantVocals = newVocals;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_songtree_coverlist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);


        // Load avatar image:
        String avatar_url = mValues.get(position).avatar_url;
        // The default avatar goes in first, so a recycled row does not keep showing the previous
        // item's picture while the new one loads.
        holder.avatarView.setImageResource(R.drawable.default_avatar);
        int imageId = mValues.get(position).id;
        // The tag guards the callback below. Example: a row bound to id 5 is rebound to id 9
        // before the image for 5 arrives. The tag now reads 9, so the late result is ignored.
        holder.avatarView.setTag(new Integer(imageId));

        SongtreeApi.GetImage(avatar_url,
                imageId,
                new SongtreeApi.RequestListener() {
                    @Override
                    public void OnImageReceived(boolean success, String imagePath, int imageId) {
                        Integer tagId = (Integer)holder.avatarView.getTag();
                        if (tagId!=null && imageId == tagId)
                        {
                            if (success && imagePath != null) {
                                // Clearing first forces a reload, because ImageView ignores
                                // setImageURI with the URI it already shows, even if the file
                                // behind it changed.
                                holder.avatarView.setImageURI(null);
                                holder.avatarView.setImageURI(Uri.parse(imagePath));

                            } else
                                holder.avatarView.setImageResource(R.drawable.default_avatar);
                        }
                    }
                }

        );

        holder.mContentView.setText(mValues.get(position).toString());

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // holder.mItem is read when the row is clicked, so it is whatever item the holder
                // was last bound to.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onCoverListFragmentInteraction(holder.mItem, wantVocals);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public final ImageView avatarView;
        public CoverArtistItemsList.CoverArtistItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            avatarView = (ImageView) view.findViewById(R.id.avatarview);
            mContentView = (TextView) view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}

/*
 * Feeds a fixed list of UserMentionable users into a RecyclerView, one row per user with avatar
 * and name. Each bind requests the avatar from SongtreeApi asynchronously and falls back to a
 * default image on failure. A row click is forwarded through onResultClicked to the single
 * MentionResultClickListener, which MentionManager sets right after construction.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltabex.studio.R;

import java.util.List;

public class MentionsResultsAdapter extends RecyclerView.Adapter<MentionsResultsAdapter.MentionsResultsAdapterHolder>
{
    /**
     * Used as given. The adapter never adds or removes entries, so a new result needs a new
     * adapter.
     */
    List<UserMentionable> mentionables;
    public MentionResultClickListener listener;

    public static class MentionsResultsAdapterHolder extends RecyclerView.ViewHolder
    {
        protected ImageView image;
        protected TextView text;

        public MentionsResultsAdapterHolder(View v)
        {
            super(v);

            image = (ImageView) v.findViewById(R.id.image_id);
            text = (TextView) v.findViewById(R.id.text_id);
        }
    }

    public MentionsResultsAdapter(List<UserMentionable> mentionables, Context c)
    {
        this.mentionables = mentionables;
    }

    @Override public int getItemCount()
    {
        return mentionables.size();
    }

    /**
     * The name and click handler are set at once, while the avatar arrives later through the
     * callback.
     */
    @Override public void onBindViewHolder(final MentionsResultsAdapterHolder holder, final int position)
    {
        final int userId = mentionables.get(position).getUserId();
        holder.image.setTag(userId);

        SongtreeApi.GetImage(
                mentionables.get(position).getAvatarUrl(), userId,
                new SongtreeApi.RequestListener()
        {
            @Override public void OnImageReceived(boolean success, String image, int id)
            {
                // The row may have been rebound to another user since this request was made.
                if (!Integer.valueOf(id).equals(holder.image.getTag()))
                    return;
                if (success && image != null)
                {
                    // Clearing first makes the ImageView reload even when the new URI equals the
                    // one already shown.
                    holder.image.setImageURI(null);
                    holder.image.setImageURI(Uri.parse(image));
                }
                else
                {
                    holder.image.setImageResource(R.drawable.default_avatar);
                }
            }
        });

        holder.text.setText(mentionables.get(position).getName().toString());
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Uses the position captured at bind time to pick the user.
                onResultClicked(mentionables.get(position));
            }
        });
    }

    @Override public MentionsResultsAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mention_result_row, parent, false);
        return new MentionsResultsAdapterHolder(view);
    }

    public void onResultClicked(UserMentionable mention)
    {
        // Clicks made before a listener is set are dropped.
        if (listener != null)
            listener.onMentionClicked(mention);
    }

    public void setListener(MentionResultClickListener listener)
    {
        this.listener = listener;
    }

}

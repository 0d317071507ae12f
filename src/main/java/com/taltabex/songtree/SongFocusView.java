/*
 * Shows one song: its details and tree sit in the header of a comments list, with a centred
 * progress bar and an error box pinned to the bottom stacked in the same frame. SetSongId cancels
 * any pending fetch, clears the comments and asks SongtreeApi for the song. apiListener then
 * either fills the detail and comment views or shows the error box with a copy of the failed
 * request. Choosing a node in the tree loads that song through the same path. A Retry in the error
 * box first runs server setup and, if it succeeds, runs the saved request again.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.taltabex.common.RenderingUtils;
import com.taltabex.studio.R;

/**
 * Implements a view that displays a "focus" on a particular song in the tree.
 *
 * The view will display:
 *
 *  - the song details, including the song tree
 *  - the comments of the song currently focused.
 */

public class SongFocusView extends FrameLayout implements
        TreeView.Listener,
        RequestErrorBox.RequestErrorBoxListener {

    private SongInfo sInfo = null;

    SongDetailView details = null;
    CommentsView comm = null;
    ProgressBar progress = null;
    RequestErrorBox errorBox = null;

    /**
     * On a null result the spinner is hidden and the list is shown again, so a failed refresh does
     * not leave the view stuck on the progress bar.
     */
    private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnSongInfoRetrieved(SongInfo s) {
            if(s == null) {
                progress.setVisibility(View.GONE);
                GetCommentsView().setVisibility(View.VISIBLE);
                errorBox.Show("Can't get song, please check connection", CloneCurrentRequest());
            }
            else
                SetSongInfo(s);
        }
    };

    public SongFocusView(Context context) {
        super(context);
        Init(context);
    }

    public SongFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public SongFocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }
    /**
     * Children are added in the order progress, comments, error box; in a FrameLayout later
     * children draw on top, so the error box overlays the bottom of the list.
     */
    private void Init(Context context) {
        setBackgroundColor(0xFF00FF00);  // debug (to pick up bad places)
        setBackgroundColor(getResources().getColor(R.color.songtree_background));
        FrameLayout.LayoutParams progParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        progParams.gravity =  Gravity.CENTER;
        progress = new ProgressBar(getContext());
        progress.setLayoutParams(progParams);
        addView(progress);
        progress.setVisibility(View.GONE);

        comm = new CommentsView(getContext());

        FrameLayout.LayoutParams commParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        comm.setLayoutParams(commParams);
        comm.setVerticalScrollBarEnabled(false);

        LinearLayout detailAndLine = new LinearLayout(getContext());
        detailAndLine.setOrientation(LinearLayout.VERTICAL);
        // The container becomes a list header, so it takes list-view layout params rather than
        // LinearLayout ones.
        detailAndLine.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        RenderingUtils.DipToPix(4);
        details = new SongDetailView(getContext());
        details.Init(false);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        detailParams.setMargins(0, 0, 0, 0);
        details.setLayoutParams(detailParams);
        details.GetTreeView().SetListener(this);
        detailAndLine.addView(details);
        // Placing the details in the header lets the song details and tree scroll together with
        // the comments.
        comm.GetListView().addHeaderView(detailAndLine);
        addView(comm);

        errorBox = new RequestErrorBox(getContext());
        FrameLayout.LayoutParams errorParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        errorParams.gravity = Gravity.BOTTOM;
        errorBox.setLayoutParams(errorParams);
        addView(errorBox);
        errorBox.Hide();
        errorBox.SetListener(this);
        // The settings action is hidden; only RETRY is handled by
        // OnRequestErrorActionButtonClicked.
        errorBox.ShowAction(RequestErrorBox.Action.SETTINGS, false);
    }

    private void SetSongInfo(SongInfo s) {
        progress.setVisibility(View.GONE);
        GetCommentsView().setVisibility(View.VISIBLE);

        sInfo = s;

        GetSongDetailView().SetSongInfo(s);
        GetCommentsView().SetSongInfo(s);
    }

    public CommentsView GetCommentsView() { return comm; }
    public SongDetailView GetSongDetailView() { return details; }

    @Override
    public void OnRequestErrorActionButtonClicked(RequestErrorBox.Action action,
                                                  SongtreeApi.SongtreeAsyncRequest failedRequest) {
        // The request is kept until server setup finishes, because it must only run again after
        // the servers are set up.
        if (action == RequestErrorBox.Action.RETRY && failedRequest != null) {
            requestToRetry = failedRequest;
            SongtreeApi.SetupServers(requestRetryListener);
        }
    }

    private SongtreeApi.SongtreeAsyncRequest requestToRetry = null;

    private SongtreeApi.RequestListener requestRetryListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnServerSetupCompleted(boolean success) {
            if (success) {
                SongtreeApi.SongtreeAsyncRequest f = requestToRetry;
                // The field is cleared before Exec so a later setup completion cannot run the same
                // request a second time.
                requestToRetry = null;
                if (f != null) {
                    f.Exec();
                }
            } else {
                // The request is kept on failure, so the error box can offer the same request for
                // another retry.
                errorBox.Show("Can't talk to Songtree server!", requestToRetry);
            }
        }
    };

    @Override
    public void OnTreeNodeSelected(SongInfo newInfo) {
        // When a tree node is selected, load and show that song.
        SetSongId(newInfo.id, false);
    }

    /**
     * Starts at 0, so a first call with song id 0 counts as the same song and keeps the comment
     * field.
     */
    int lastSongId;

    /**
     * refresh decides whether the spinner replaces the comments while loading; tree navigation
     * passes false, so the current content stays visible until the new song arrives.
     */
    public void SetSongId(int songId, boolean refresh) {
        // Cancelling first keeps an earlier song's reply from arriving after, and overwriting, the
        // song requested now.
        apiListener.CancelAllRequests();
        GetCommentsView().Clear();

        // Newly selected song?
        if (lastSongId != songId) {
            // Clear the comment field when a different song is selected.
            GetCommentsView().ClearCommentField();
        }
        lastSongId = songId;

        if (refresh) {
            progress.setVisibility(View.VISIBLE);
            GetCommentsView().setVisibility(View.GONE);
        }

        SongtreeApi.RetrieveSongInfo(songId, apiListener);
    }

    public void SetSongId(int songId) {
        SetSongId(songId, true);
    }

    /**
     * Both listeners are cancelled, so neither a song fetch nor a pending retry setup calls back
     * into a detached view.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        apiListener.CancelAllRequests();
        requestRetryListener.CancelAllRequests();
    }

}

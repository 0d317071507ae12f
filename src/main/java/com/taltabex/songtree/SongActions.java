/*
 * Handles song rating for one SongInfo, gated by login. OnRatingButtonsClicked returns early when
 * the song is invalid or no user token exists; without a token it opens the login dialog, whose
 * continuation retries the click. A logged-in click first shows the clicked button as waiting,
 * then posts the rating. ProcessRating later applies a vote result to the buttons and asks for
 * fresh song info. The context must be an Activity, because the click path casts it.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.content.Context;

import com.taltabex.common.CounterTextButton;
import com.taltabex.common.Tristate;
import com.taltabex.common.TristateButton;

public class SongActions {
    Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context value) {
        context = value;
    }

    public SongInfo sInfo = null;

    /**
     * Returns false for an invalid song without showing a dialog; returns false and shows login
     * when there is no user token.
     */
    public boolean CheckLogged(Activity a, final SongtreeLoginDialog.SongActionContinuation continuation) {
        if(InvalidSong())
            return false;

        if(!SongtreeApi.HaveUserToken()) {
            SongtreeLoginDialog.CreateAndShow(a, continuation, false);
            return false;
        }

        return true;
    }

    /**
     * Marks the clicked button as waiting and resets the other; a rating that is neither Like nor
     * Dislike also shows like as waiting.
     */
    private void TemporaryHighlightClickedRatingButton(final SongtreeApi.SongRating clickedRating, CounterTextButton like, TristateButton dislike) {
        if(clickedRating == SongtreeApi.SongRating.Like) {
            like.SetState(Tristate.State.Waiting);
            if(dislike != null)
                dislike.SetState(Tristate.State.Normal);
        } else if(clickedRating == SongtreeApi.SongRating.Dislike) {
            like.SetState(Tristate.State.Normal);
            if(dislike != null)
                dislike.SetState(Tristate.State.Waiting);
        } else {
            like.SetState(Tristate.State.Waiting);
            if(dislike != null)
                dislike.SetState(Tristate.State.Normal);
        }
    }

    public void HighlightRatingButtons(SongtreeApi.SongRating rating, CounterTextButton like, TristateButton dislike) {
        like.SetState(rating == SongtreeApi.SongRating.Like ? Tristate.State.Checked : Tristate.State.Normal);
        if(dislike != null)
            dislike.SetChecked(rating == SongtreeApi.SongRating.Dislike);
    }

    /**
     * A null or invalid vote returns false and leaves the buttons alone. The like counter is
     * updated only when highlightRating is true; the highlight and the refresh always follow.
     */
    public boolean ProcessRating(SongtreeApi.SongRating rating, VoteInfo v, CounterTextButton like, TristateButton dislike, boolean highlightRating, SongtreeApi.RequestListener listener) {
        if (v == null || !v.valid) {
            return false;
        }

        if(highlightRating) {
            like.SetCounterValue(v.numLikes);
        }

        HighlightRatingButtons(rating, like, dislike);

        RequestUpdatedSongInfo(listener);

        return true;
    }

    // dislike can be null if there is no dislike button
    public void OnRatingButtonsClicked(final SongtreeApi.SongRating clickedRating, final SongtreeApi.RequestListener listener, final CounterTextButton like, final TristateButton dislike) {
        if(!CheckLogged((Activity) getContext(), new SongtreeLoginDialog.SongActionContinuation() {
            @Override
            public void OnLoginResult(boolean canceled) {
                if(!canceled) {
                    OnRatingButtonsClicked(clickedRating, listener, like, dislike);
                }
            }
        }))
			return;

        TemporaryHighlightClickedRatingButton(clickedRating, like, dislike);

        // Clicking the rating the user already gave sends Clear: a second Like press removes the
        // like.
        SongtreeApi.SongRating rating = clickedRating == sInfo.myLike ? SongtreeApi.SongRating.Clear : clickedRating;
        SongtreeApi.PostRating(sInfo.id, rating, SongtreeApi.GetUserToken(), listener);
    }

    public boolean InvalidSong() {
        return sInfo == null || !sInfo.valid;
    }

    /**
     * Does nothing for an invalid song; otherwise clears the listener's earlier requests through
     * CancelAllRequests before requesting the song again.
     */
    public void RequestUpdatedSongInfo(SongtreeApi.RequestListener cancel) {
        if(InvalidSong())
            return;

        cancel.CancelAllRequests();
        SongtreeApi.RetrieveSongInfo(sInfo.id, cancel);
    }
}

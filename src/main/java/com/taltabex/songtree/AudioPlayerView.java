/*
 * Shows a compact player panel that mirrors an AudioPlayer and forwards user taps. Each
 * constructor inflates the same layout, routes clicks from the play, avatar, like, next and
 * previous controls to onClick, and builds an API callback that fills in the avatar, shares song
 * info and applies rating results. SetPlayer makes this view a listener of the player, and
 * OnAudioPlayerEvent then moves the play button between its normal, waiting and checked states and
 * refreshes the artist, title and avatar. songActions holds the song info that rating clicks and
 * the callback both use. Taps on the panel background or the avatar go to the one external
 * Listener.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltabex.common.CounterTextButton;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.Tristate;
import com.taltabex.common.TristateImageButton;
import com.taltabex.common.utils.Font;
import com.taltabex.studio.R;

import java.util.ArrayList;

public class AudioPlayerView extends RelativeLayout implements View.OnClickListener, AudioPlayer.Listener
{
	private static final String TAG = "Player View";

	/**
	 * Null until SetPlayer is called; the next and previous handlers check it before use.
	 */
	private AudioPlayer player = null;
	/**
	 * Receives Panel and Avatar events; while it is null those taps do nothing.
	 */
	private Listener listener = null;
	/**
	 * Passed to SongtreeApi.GetImage and to songActions, so image, song info and rating replies
	 * all come back through this one object.
	 */
	private SongtreeApi.RequestListener apiListener;

	/**
	 * Its sInfo is the song currently shown, written by SetVisualInfo and by OnSongInfoRetrieved,
	 * and read when the like button is used.
	 */
	SongActions songActions;

	/**
	 * Constructor for creation from code; the two below are for XML inflation and run the same
	 * setup.
	 */
	public AudioPlayerView (Context context)
	{
		super (context);


		// Inflate view
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's children here, so the
		// findViewById getters below only work after this call.
		inflater.inflate (R.layout.songtree_audio_player, this);
		setBackgroundResource (R.color.songtree_overlay_background);
		// A click on the panel background reaches onClick with the view itself and is reported as
		// Event.Panel.
		setOnClickListener (this);

		// Set Player
		GetPlayButton().setOnClickListener (this);
		GetAvatar().setOnClickListener (this);
		// Normal shows play, Waiting is shown after play is pressed until the player reports
		// Started, and Checked shows pause while playing.
		GetPlayButton().SetDrawableResource (Tristate.State.Normal, R.drawable.play_stream);
		GetPlayButton().SetDrawableResource (Tristate.State.Waiting, R.drawable.wait_stream);
		GetPlayButton().SetDrawableResource (Tristate.State.Checked, R.drawable.pause_stream);

		// The like, next and previous buttons render their icons as text glyphs, so they need this
		// icon typeface and get three color ids each.
		Typeface songtreeFont = Font.Awesome (getContext ());
		GetLikeButton().setTypeface (songtreeFont);
		GetLikeButton().SetColorIds (R.color.songtree_text_soft,
			R.color.songtree_accent, R.color.songtree_main);
		GetLikeButton().setOnClickListener (this);

		GetNextButton().setTypeface (songtreeFont);
		GetNextButton().SetColorIds (R.color.songtree_text_soft,
			R.color.songtree_accent, R.color.songtree_main);
		GetNextButton().setOnClickListener (this);

		GetPreviousButton().setTypeface (songtreeFont);
		GetPreviousButton().SetColorIds (R.color.songtree_text_soft,
			R.color.songtree_accent, R.color.songtree_main);
		GetPreviousButton().setOnClickListener (this);


		// The received string goes to SetAvatar, which parses it as a URI.
		apiListener = new SongtreeApi.RequestListener (){
			public void OnImageReceived (boolean success, String name, int i)
			{
				if (success)
					SetAvatar (name);
				else
					QuickAlert.ShortToast ("Can't get user image");

			}

			public void OnSongInfoRetrieved(SongInfo sInfo)
			{
				// A null result means the request failed and a toast is shown; a result whose
				// valid flag is false is dropped without notice; a valid one is pushed to every
				// delegate in SongtreeCommunityFragment's static list and stored as the current
				// song.
				if (sInfo == null)
					QuickAlert.ShortToast ("Can't get song info, please check your connection");
				else if (sInfo.valid) {
					for (SongtreeCommunityFragment.SongInfoDelegate listener : SongtreeCommunityFragment.onSongInfoUpdated)
						listener.songInfoUpdated(sInfo);
					songActions.sInfo = sInfo;
				}

			}

			public void OnRatingPosted (SongtreeApi.SongRating rating, VoteInfo result)
			{
				// Only the like button is passed, so the rating result updates that single button.
				songActions.ProcessRating(rating, result, GetLikeButton(), null, false, apiListener);
			}


		};


		// Created after apiListener; the callbacks only touch songActions when a request answers
		// later, so the order is safe at runtime.
		songActions = new SongActions();

	}

	/**
	 * Constructor used when the view is inflated from XML.
	 */
	public AudioPlayerView (Context context, AttributeSet attrs)
	{
		super (context, attrs);

		// Inflate view
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate (R.layout.songtree_audio_player, this);
		setBackgroundResource (R.color.songtree_overlay_background);
		setOnClickListener (this);

		//Set events
		GetPlayButton().setOnClickListener (this);
		GetAvatar().setOnClickListener (this);

		// Set bitmaps for player
		GetPlayButton().SetDrawableResource (Tristate.State.Normal, R.drawable.play_stream);
		GetPlayButton().SetDrawableResource (Tristate.State.Waiting, R.drawable.wait_stream);
		GetPlayButton().SetDrawableResource (Tristate.State.Checked, R.drawable.pause_stream);

		// Set fonts
		Typeface songtreeFont = Font.Awesome (getContext ());
		GetLikeButton ().setTypeface (songtreeFont);
		GetLikeButton ().SetColorIds (
			R.color.songtree_text_soft,
			R.color.songtree_accent, R.color.songtree_main
		);
		GetLikeButton().setOnClickListener (this);

		GetNextButton ().setTypeface (songtreeFont);
		GetNextButton ().SetColorIds (
			R.color.songtree_text_soft,
			R.color.songtree_accent, R.color.songtree_main
		);
		GetNextButton ().setOnClickListener (this);

		GetPreviousButton ().setTypeface (songtreeFont);
		GetPreviousButton ().SetColorIds (
			R.color.songtree_text_soft,
			R.color.songtree_accent, R.color.songtree_main
		);
		GetPreviousButton ().setOnClickListener (this);


		apiListener = new SongtreeApi.RequestListener (){
			public void OnImageReceived (boolean success, String url, int index)
			{
				if (success)
					SetAvatar (url);
				else
					QuickAlert.ShortToast ("Can't get user image");

			}

			public void OnSongInfoRetrieved(SongInfo sInfo)
			{
				if (sInfo == null)
					QuickAlert.ShortToast ("Can't get song info, please check your connection");
				else if (sInfo.valid) {
					for (SongtreeCommunityFragment.SongInfoDelegate listener : SongtreeCommunityFragment.onSongInfoUpdated)
						listener.songInfoUpdated(sInfo);
					songActions.sInfo = sInfo;
				}
				
			}


			public void OnRatingPosted (SongtreeApi.SongRating rating, VoteInfo result)
			{
				songActions.ProcessRating(rating, result, GetLikeButton(), null, false, apiListener);
			}

		};

		songActions = new SongActions();
	}

	/**
	 * Constructor used when a default style is also supplied.
	 */
	public AudioPlayerView (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);


		// Inflate view
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate (R.layout.songtree_audio_player, this);
		setBackgroundResource (R.color.songtree_overlay_background);
		setOnClickListener (this);

		// Set Player
		GetPlayButton().setOnClickListener (this);
		GetAvatar().setOnClickListener (this);
		GetPlayButton().SetDrawableResource (Tristate.State.Normal, R.drawable.play_stream);
		GetPlayButton().SetDrawableResource (Tristate.State.Waiting, R.drawable.wait_stream);
		GetPlayButton().SetDrawableResource (Tristate.State.Checked, R.drawable.pause_stream);

		Typeface songtreeFont = Font.Awesome (getContext ());
		GetLikeButton().setTypeface (songtreeFont);
		GetLikeButton().SetColorIds (R.color.songtree_text_soft,
			R.color.songtree_accent, R.color.songtree_main);
		GetLikeButton().setOnClickListener (this);

		GetNextButton().setTypeface (songtreeFont);
		GetNextButton().SetColorIds (R.color.songtree_text_soft,
			R.color.songtree_accent, R.color.songtree_main);
		GetNextButton().setOnClickListener (this);

		GetPreviousButton().setTypeface (songtreeFont);
		GetPreviousButton().SetColorIds (R.color.songtree_text_soft,
			R.color.songtree_accent, R.color.songtree_main);
		GetPreviousButton().setOnClickListener (this);


		apiListener = new SongtreeApi.RequestListener (){
			public void OnImageReceived (boolean success, String name, int i)
			{
				if (success)
					SetAvatar (name);
				else
					QuickAlert.ShortToast ("Can't get user image");

			}

			public void OnSongInfoRetrieved(SongInfo sInfo)
			{
				if (sInfo == null)
					QuickAlert.ShortToast ("Can't get song info, please check your connection");
				else if (sInfo.valid) {
					for (SongtreeCommunityFragment.SongInfoDelegate listener : SongtreeCommunityFragment.onSongInfoUpdated)
						listener.songInfoUpdated(sInfo);
					songActions.sInfo = sInfo;
				}

			}


			public void OnRatingPosted (SongtreeApi.SongRating rating, VoteInfo result)
			{
				songActions.ProcessRating(rating, result, GetLikeButton(), null, false, apiListener);
			}



		};


		songActions = new SongActions();

	}


	/**
	 * Every getter looks the child up again with findViewById instead of caching it.
	 */
	private TextView GetLabel (int id)
	{
		return ((TextView)findViewById (id));
	}

	private TristateImageButton GetPlayButton ()
	{
		return ((TristateImageButton)findViewById (R.id.play));
	}

	private CounterTextButton GetLikeButton ()
	{
		return ((CounterTextButton)findViewById (R.id.like));
	}

	private CounterTextButton GetNextButton ()
	{
		return ((CounterTextButton)findViewById (R.id.next_song));
	}

	private CounterTextButton GetPreviousButton ()
	{
		return ((CounterTextButton)findViewById (R.id.previous_song));
	}

	private ImageView GetAvatar ()
	{
		return ((ImageView)findViewById (R.id.avatar));
	}

	/**
	 * Clearing with null first makes ImageView accept the same URI again, since it skips a URI
	 * equal to the current one, so a changed image at the same location is reloaded. A null avatar
	 * shows the default drawable.
	 */
	private void SetAvatar (String avatar)
	{
		if (avatar != null) {
			Log.d(TAG, "Player - Set avatar: " + avatar);
			GetAvatar().setImageURI (null);
			GetAvatar().setImageURI (Uri.parse (avatar));
		}
		else {
			GetAvatar().setImageResource (R.drawable.default_avatar);
		}
	}

	private void SetPlayButtonState (Tristate.State state)
	{
		GetPlayButton().SetState (state);
	}

	/**
	 * Pausing changes no button state here; the Pausing event sets it. Starting shows Waiting
	 * until the Started event switches it to Checked.
	 */
	private void TogglePlay ()
	{
		if (GetPlayer().IsPlaying ()) {
			GetPlayer().Pause ();
		}
		else {
			SetPlayButtonState (Tristate.State.Waiting);
			GetPlayer().Play ();
		}
	}

	private void SetArtistText (String text)
	{
		GetLabel (R.id.artist).setText (text);
	}

	private void SetTitleText (String text)
	{
		GetLabel (R.id.title).setText (text);
	}

	public void SetListener (Listener aListener)
	{
		listener = aListener;
	}


	@Override
	public AudioPlayer GetPlayer ()
	{
		return (player);
	}


	/**
	 * The old player is detached only when it differs, so it stops sending events to this view. A
	 * non-null player is shown at once, because events fired before this call were missed.
	 */
	@Override
	public void SetPlayer (AudioPlayer aPlayer)
	{
		if (player != null && player != aPlayer)
			player.RemoveListener (this);

		player = aPlayer;

		// With no player only the button is reset; the labels keep the last song shown.
		if (player == null) {
			SetPlayButtonState (Tristate.State.Normal);
		}
		else {
			player.AddListener (this);
			SetVisualInfo (player.GetPlayingSong ());
			SetPlayButtonState (player.IsPlaying () ?
				Tristate.State.Checked : Tristate.State.Normal);
		}
	}

	/**
	 * The song is stored even when null. Null blanks both labels and shows the default avatar;
	 * otherwise the like button is highlighted from myLike and the avatar is fetched, arriving
	 * later in OnImageReceived.
	 */
	private void SetVisualInfo (SongInfo sInfo)
	{
		songActions.sInfo = sInfo;
		if (sInfo == null){
			SetArtistText ("");
			SetTitleText ("");
			SetAvatar (null);
		}
		else {
			songActions.HighlightRatingButtons(sInfo.myLike, GetLikeButton(), null);
			// Assign artist-song name
			SetArtistText (sInfo.screenname);
			SetTitleText (sInfo.name);
			// Assign user's avatar
			SongtreeApi.GetImage (sInfo.avatar, sInfo.memberId, apiListener);
		}
	}

	/***************************************************************************************************************
	 * MEMBERS INTERFACE "AudioPlayer.Listener"
	 **************************************************************************************************************/

	@Override
	public void OnAudioPlayerEvent (AudioPlayer aPlayer, AudioPlayer.Event event, SongInfo sInfo)
	{
		// Only Stopping, Pausing and Started change the view; other events are ignored. Started
		// also refreshes labels because next or previous may have switched the song.
		switch (event) {
		case Stopping:
		case Pausing:
			SetPlayButtonState (Tristate.State.Normal);
			break;

		case Started:
			SetPlayButtonState (Tristate.State.Checked);
			SetVisualInfo (sInfo);
			break;
		}
	}

	/***************************************************************************************************************
	 * MEMBERS INTERFACE "View.OnClickListener"
	 **************************************************************************************************************/

	@Override
	public void onClick (View aView)
	{
		// A tap on the background of the panel itself rather than on a child.
		if (aView == this) {
			if (listener != null)
				listener.OnAudioPlayerViewEvent  (this, Event.Panel);
		}
		else {
			switch (aView.getId ()) {
			case R.id.play: TogglePlay (); break;
			case R.id.avatar: if(listener != null) listener.OnAudioPlayerViewEvent  (this, Event.Avatar); break;
			// Sends a Like rating for the song in songActions.sInfo; the server reply comes back
			// through OnRatingPosted.
			case R.id.like: {
				songActions.OnRatingButtonsClicked(SongtreeApi.SongRating.Like,
					apiListener, GetLikeButton(), null); break;
			}
			// Only asks the player to change songs; the labels update when the player later
			// reports Started.
			case R.id.next_song: if (player != null) player.NextSong();break;
			case R.id.previous_song: if (player != null) player.PreviousSong();break;
			}
		}
	}

	/***************************************************************************************************************
	 * MEMBERS OVERRIDE "View"
	 **************************************************************************************************************/

	@Override
	public void onAttachedToWindow ()
	{
		super.onAttachedToWindow ();
		// Registers again on each attach, matching the removal on detach.
		if (GetPlayer () != null)
			GetPlayer ().AddListener (this);
		// songActions receives the context only here, each time the view is attached.
		songActions.setContext(this.getContext());
	}

	@Override
	public void onDetachedFromWindow ()
	{
		// Removing the listener here means a detached view gets no more player events.
		if (GetPlayer () != null)
			GetPlayer ().RemoveListener (this);

		super.onDetachedFromWindow ();
	}

	/***************************************************************************************************************
	 * EVENT DEFINITION
	 **************************************************************************************************************/

	public static enum Event {
		/**
		 * Panel is sent for background taps and Avatar for avatar taps.
		 */
		Panel,
		Close,
		Avatar,
		Overdub
	}

	/***************************************************************************************************************
	 * EVENT LISTENER DEFINITION
	 **************************************************************************************************************/

	public static interface Listener
	{
		/**
		 * Called on the main listener with this view and the kind of tap.
		 */
		void OnAudioPlayerViewEvent (AudioPlayerView view, Event event);
	}
}

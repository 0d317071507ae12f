/*
 * A list row that inflates the song info layout, shows one SongInfo as text, counters and badges,
 * and forwards taps to a SongListItemListener as Action values. SetSongInfo stores the song and
 * calls RefreshView, which fills every widget and asks SongtreeApi.GetImage for the avatar and
 * background images; apiListener applies those images when they arrive. As an AudioPlayer song
 * listener, the row keeps its three-state play button in step with player events for its own song
 * id. Attaching to a window subscribes the row to shared song updates, and detaching unsubscribes
 * it and calls CancelAllRequests on apiListener.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.TimeHelper;
import com.taltabex.common.Tristate;
import com.taltabex.common.TristateImageButton;
import com.taltabex.common.nString;
import com.taltabex.common.utils.Font;
import com.taltabex.studio.R;

public class SongListItem 
	extends RelativeLayout
	implements
		AudioPlayer.SongListener,
		View.OnClickListener
{	
	/**
	 * What a tap asked for, passed to SongListItemListener.OnSongItemAction from onClick.
	 */
	public enum Action {
		PLAY,
		OVERDUB,
		DETAILS,
		ARTIST,
		SET_SONG_AVATAR,
	}
		
	/**
	 * Implemented by the row's owner, which handles actions and reports whether this row's song is
	 * playing when the view is refreshed.
	 */
	public interface SongListItemListener {
		void OnSongItemAction(SongListItem item, Action action);
		boolean IsSongItemPlaying(SongListItem item);
	}

	/**
	 * Routes each received image by kind: Avatar goes to the rounded avatar button, which is then
	 * stretched to match its parent, and SongImage goes to the background image. Failed requests
	 * or a null filename leave the current image in place.
	 */
	private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener()
		{
			public void OnImageReceived(boolean success, String filename, int tag, Image image)
			{
				switch(image)
				{
				case Avatar:
					if(success && filename != null) {
						// An ImageView ignores a URI equal to its current one, so clearing it
						// first forces a reload when a new file is written to the same path.
						GetAvatarImageButton().setImageURI(null);
						GetAvatarImageButton().setImageURI(Uri.parse(filename));
						GetAvatarImageButton().setLayoutParams(new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT
							));
					}
					break;
				case SongImage:
					if(success && filename != null) {
						GetAvatarImage().setImageURI(null);
						GetAvatarImage().setImageURI(Uri.parse(filename));
					}
					break;
				}
			}
		};
	
	/**
	 * Passed to GetImage and returned in the callback to pick the target view.
	 */
	public enum Image {
		Avatar,
		SongImage,
		none
	}
	
	/**
	 * Called by every constructor. The field initializers have already run here, so sInfo is still
	 * null and the final RefreshView only cancels requests and returns.
	 */
	private void Init(Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.songtree_song_info, this);
		setBackgroundResource(R.drawable.songtree_list_item_outer_bg);
		
		findViewById(R.id.si_play).setOnClickListener(this);
		findViewById(R.id.si_avatar).setOnClickListener(this);
		findViewById(R.id.si_avatar_overlay).setOnClickListener(this);
		findViewById(R.id.relativeLayout3).setOnClickListener(this);
		
		setPadding(0, 0, 0, 0);
		
		SetupFollowIcon();
	
		// These icon text views show glyphs from the Awesome font, so they need that typeface to
		// render.
		FindTextView(R.id.si_avatar_badge_icon).
			setTypeface(Font.Awesome(getContext()));
		
		// Each play button state gets its own drawable: Normal shows play, Waiting shows wait, and
		// Checked shows pause.
		GetPlayButton().SetDrawableResource(Tristate.State.Normal, R.drawable.play_stream);
		GetPlayButton().SetDrawableResource(Tristate.State.Waiting, R.drawable.wait_stream);
		GetPlayButton().SetDrawableResource(Tristate.State.Checked, R.drawable.pause_stream);
		
		TextView bookmarkImage = (TextView)findViewById(R.id.si_bookmarked);
		bookmarkImage.setTypeface(Font.Awesome(getContext()));

		TextView avatarOverlay = (TextView)findViewById(R.id.si_avatar_overlay);
		avatarOverlay.setTypeface(Font.Awesome(getContext()));
		
		RefreshView();
	}
	
	public SongListItem(Context context, AttributeSet attrs,
	        int defStyle)
	{
	    super(context, attrs, defStyle);
	    Init(context);
	}
	
	public SongListItem(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	    Init(context);
	}
	
	public SongListItem(Context context)
	{
	    super(context);
	    Init(context);
	}
	
	public SongSettingsView GetSettingsView() {
		return (SongSettingsView) this.findViewById(R.id.song_settings);
	}
	
	private TextView FindTextView(int id) {
		return (TextView) this.findViewById(id);
	}
	
	private Button FindButton(int id) {
		return (Button) this.findViewById(id);
	}
	
	private RoundedImageView GetAvatarImageButton()
	{
		return (RoundedImageView)findViewById(R.id.si_avatar);
	}
	
	private TextView GetBadge() {
		return (TextView) findViewById(R.id.si_firstbadge);
	}
	
	private ImageView GetAvatarImage()
	{
		return (ImageView)findViewById(R.id.si_background);
	}
	
	private TristateImageButton GetPlayButton()
	{
		return (TristateImageButton)findViewById(R.id.si_play);
	}
	
	private Drawable followIcon = null;
	
	/**
	 * setCompoundDrawables uses the drawable's own bounds, so the icon is sized here once to an
	 * 11dp square before RefreshView uses it.
	 */
	private void SetupFollowIcon() {
		followIcon = getResources().getDrawable(R.drawable.follow_icon);
		int iconS = RenderingUtils.DipToPix(11);
		followIcon.setBounds(0, 0, iconS, iconS);
	}
	
	/**
	 * If the member avatar request fails and the URL is null or the literal text "null", the
	 * song's avatar is tried next, and then the default avatar resource. The background is
	 * requested separately from sInfo.avatar and falls back to the same default.
	 */
	private void RefreshAvatar()
	{
		String member_url = sInfo.member_avatar;
		boolean gotAvatar = SongtreeApi.GetImage(member_url, 
				sInfo.memberId, apiListener, Image.Avatar);
		if(!gotAvatar && sInfo.member_avatar == null ||
			     !gotAvatar && "null".equals(sInfo.member_avatar))
			if(!SongtreeApi.GetImage(sInfo.avatar, 
					sInfo.memberId, apiListener, Image.Avatar))
				GetAvatarImageButton().setImageResource(
					R.drawable.default_avatar);
		
		if(!SongtreeApi.GetImage(sInfo.avatar, sInfo.memberId, apiListener, Image.SongImage))
			GetAvatarImage().setImageResource(R.drawable.default_avatar);
	}
	
	private void ShowBookmarkedIcon(boolean b) {
		findViewById(R.id.si_bookmarked).setVisibility(b ?
			View.VISIBLE : View.GONE);
			
	}
	
	/**
	 * The count text is hidden at zero, but the icon stays while the song has a parent. For
	 * example, n=0 with parentid=5 gives a visible icon and no number, while n=0 with parentid=0
	 * hides both.
	 */
	private void SetNumOffspring(int n, boolean hasParent)
	{
		findViewById(R.id.si_offspring_number).setVisibility(n == 0 ? View.GONE : View.VISIBLE);
		boolean hide = n == 0 && !hasParent;
		findViewById(R.id.si_offspring).setVisibility(hide ? View.GONE : View.VISIBLE);
		FindTextView(R.id.si_offspring_number).setText(Integer.toString(n));
	}
	
	/**
	 * Icon and number are both hidden when the count is zero.
	 */
	private void SetNumLikes(int n)
	{
		findViewById(R.id.si_likes_number).setVisibility(n == 0 ? View.GONE : View.VISIBLE);
		findViewById(R.id.si_likes).setVisibility(n == 0 ? View.GONE : View.VISIBLE);
		FindTextView(R.id.si_likes_number).setText(Integer.toString(n));
	}
	
	private void SetNumComments(int n) {
		findViewById(R.id.si_comments_number).setVisibility(n == 0 ? View.GONE : View.VISIBLE);
		findViewById(R.id.si_comments).setVisibility(n == 0 ? View.GONE : View.VISIBLE);
		FindTextView(R.id.si_comments_number).setText(Integer.toString(n));
	}
	
	/**
	 * Also called from the Playcount player event, so the number can change without a full
	 * refresh.
	 */
	private void SetPlayCount(int n)
	{
		findViewById(R.id.si_playcount_number).setVisibility(n == 0 ? View.GONE : View.VISIBLE);
		findViewById(R.id.si_playcount).setVisibility(n == 0 ? View.GONE : View.VISIBLE);
		FindTextView(R.id.si_playcount_number).setText(Integer.toString(n));
	}
	
	/**
	 * Here `visible` actually means hidden: the badge shows only when s is non-empty and not
	 * "null" in any case, so "" and "NULL" both hide it. s must not be null, since isEmpty would
	 * throw.
	 */
	private void SetInstrumentBadge(String s) {
		FindTextView(R.id.si_instrument_badge).setText(s);
		boolean visible = true;
		if(!s.isEmpty() && !s.equalsIgnoreCase("null"))
			visible = false;
		FindTextView(R.id.si_instrument_badge).setVisibility(visible ?
				View.GONE : View.VISIBLE);
	}
	
	private void SetGenreBadge(String s) {
		FindTextView(R.id.si_genre_badge).setText(s);
		boolean visible = true;
		if(!s.isEmpty() && !s.equalsIgnoreCase("null"))
			visible = false;
		FindTextView(R.id.si_genre_badge).setVisibility(visible ?
				View.GONE : View.VISIBLE);
	}
	
	/**
	 * Tints the like icon with the accent color when the user likes the song and clears the tint
	 * otherwise. A layout without the icon is tolerated.
	 */
	private void HighlightLike(boolean like)
	{
		ImageView iv = (ImageView)findViewById(R.id.si_likes);
		if(iv == null)
			return;
		
		if(like)
			iv.setColorFilter(getResources().getColor(R.color.songtree_accent));
		else
			iv.setColorFilter(null);
	}
	
	/**
	 * The song currently shown. It is replaced by SetSongInfo or by the update delegate, and the
	 * Playcount event changes its play count directly.
	 */
	SongInfo sInfo = null;
	public SongInfo GetSongInfo() {
		return sInfo;
	}
	
	/**
	 * Cancelling first stops callbacks requested for a previous song from landing on a recycled
	 * row. With no song, nothing else is touched.
	 */
	private void RefreshView()
	{
		apiListener.CancelAllRequests();
		
		if(sInfo == null)
			return;
		
		FindTextView(R.id.si_title).setText(sInfo.name);
		// An artist that is null or the literal text "null" gives a single space, so the view
		// keeps its text line.
		if(sInfo.originalArtist != null && !"null".equals(sInfo.originalArtist))
			FindTextView(R.id.si_original_artist).setText(" (" + sInfo.originalArtist + " cover)");
		else
			FindTextView(R.id.si_original_artist).setText(" ");
		FindTextView(R.id.si_user).setText(sInfo.screenname);
		FindTextView(R.id.si_date).setText(TimeHelper.TimeDistanceFromNow(sInfo.dateAdded));
		FindTextView(R.id.si_length).setText(TimeHelper.HumanizeDuration(sInfo.length));

		RefreshFirstBadge();
		RefreshFeaturedContestBadge();
		SetPlayCount(sInfo.playCount);
		SetNumLikes(sInfo.numLikes);
		HighlightLike(sInfo.myLike == SongtreeApi.SongRating.Like);
		SetNumComments(sInfo.numComments);
		SetNumOffspring(sInfo.descendants, sInfo.parentid != 0);
		ShowBookmarkedIcon(sInfo.favorite);
		SetGenreBadge(sInfo.genre);
		SetInstrumentBadge(sInfo.instrument);
		RefreshAvatar();
		
		// Without a listener the row cannot know the play state and shows Normal.
		if(listener != null) {
			SetPlayButtonState(listener.IsSongItemPlaying(this) ? 
					Tristate.State.Checked : Tristate.State.Normal);
		} else {
			SetPlayButtonState(Tristate.State.Normal);
		}
		
		if(sInfo.following) {
			FindTextView(R.id.si_user).setCompoundDrawables(followIcon, null, null, null);
			FindTextView(R.id.si_user).setCompoundDrawablePadding(
				RenderingUtils.DipToPix(3));
		} else {
			FindTextView(R.id.si_user).setCompoundDrawables(null, null, null, null);
		}
		
		// For subtype 10 the play button and length are made INVISIBLE rather than GONE, so they
		// keep their layout space.
		int visibility = View.VISIBLE;
		if (sInfo.subtype == 10) {
            visibility = View.INVISIBLE;
        }

		GetPlayButton().setVisibility(visibility);
		FindTextView(R.id.si_length).setVisibility(visibility);
	}

	/**
	 * Receives broadcast song updates and applies only those whose id matches this row, keeping
	 * the row's list position because the incoming object may not carry it.
	 */
	SongtreeCommunityFragment.SongInfoDelegate delegate = 
    		new SongtreeCommunityFragment.SongInfoDelegate()
    {
		public void songInfoUpdated(SongInfo updatedSongInfo)
		{
			if(sInfo.id != updatedSongInfo.id)
				return;
			
			updatedSongInfo.positionInSongList = sInfo.positionInSongList;
			sInfo = updatedSongInfo;
			
			RefreshView();
		}
	};
	
	/**
	 * Pairs with onDetachedFromWindow so the shared update list holds the delegate only while the
	 * row is on screen.
	 */
	@Override
	public void onAttachedToWindow()
	{
	    super.onAttachedToWindow();
	    SongtreeCommunityFragment.onSongInfoUpdated.add(delegate);
	}

	@Override
	public void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		apiListener.CancelAllRequests();
		SongtreeCommunityFragment.onSongInfoUpdated.remove(delegate);
	}

	private SongListItemListener listener = null;
	
	private AudioPlayer player = null;
	@Override
	public AudioPlayer GetPlayer() {
		return player;
	}
	/**
	 * Unregisters from the previous player only when it differs from ap. A null ap leaves no
	 * player, and the button keeps its current state.
	 */
	@Override
	public void SetPlayer(AudioPlayer ap) {
		if(player != null) {
			if(player != ap)
				player.RemoveSongListener(this);
		}
		
		player = ap;
		
		if(player == null)
			return;
		
		player.AddSongListener(this);
		if(GetListenedSong() != null)
			SetPlayButtonState(
				player.IsPlaying(GetListenedSong()) ?
					Tristate.State.Checked :
					Tristate.State.Normal
			);
		else
			SetPlayButtonState(Tristate.State.Normal);
	}
	
	/**
	 * Pausing resets the button at once. Starting shows Waiting only if Play accepts the song, and
	 * Checked follows from the Started event.
	 */
	private void TogglePlayback() {
		if(player == null  || GetSongInfo() == null)
			return;
		
		if(player.IsPlaying(GetSongInfo())) {
			Log.i("", "AP - toggle playback: is playing, so pause it!");
			SetPlayButtonState(Tristate.State.Normal);
			player.Pause();
		} else {
			Log.i("", "AP - toggle playback: IS PAUSED, so start play!");
			if(player.Play(GetSongInfo()))
				SetPlayButtonState(Tristate.State.Waiting);
		}
	}

	/**
	 * Events for other song ids are dropped. When no song is set, every event passes this check.
	 */
	@Override
	public void OnAudioPlayerSongEvent(AudioPlayer player,
			AudioPlayer.Event event, SongInfo song) {
		
		if(this.GetSongInfo() != null &&
				this.GetSongInfo().id != song.id)
			return;
		
		switch(event) {
		case Started:
			SetPlayButtonState(Tristate.State.Checked);
			break;
		case Pausing:
		case Stopping:
			if(GetSongInfo() != null && song.id == GetSongInfo().id)
				SetPlayButtonState(Tristate.State.Normal);
			break;
		case Destroying:
		case Error:
			SetPlayButtonState(Tristate.State.Normal);
			break;
		// Writing the count into sInfo keeps it when the view is refreshed later.
		case Playcount:
			if(GetSongInfo() != null)
				GetSongInfo().playCount = song.playCount;
			SetPlayCount(song.playCount);
			break;
		default:
			break;
		}
	}

	@Override
	public SongInfo GetListenedSong() {
		return GetSongInfo();
	}
	
	/**
	 * Does nothing when no listener is set.
	 */
	private void CallListener(Action action) {
		if(this.listener != null)
			this.listener.OnSongItemAction(this, action);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		// A tap on the body always requests details, and also requests play when there is no
		// player or the player reports nothing playing.
		case R.id.relativeLayout3:
			CallListener(Action.DETAILS);
			if(player == null || !player.IsPlaying())
				CallListener(Action.PLAY);
			
			break;
		case R.id.si_play:
			CallListener(Action.PLAY);
			break;
		case R.id.si_user:
		case R.id.si_avatar:
			TextView avatarOverlay = (TextView)findViewById(R.id.si_avatar_overlay);
			CallListener(Action.ARTIST);
			break;
		case R.id.si_avatar_overlay:
			CallListener(Action.SET_SONG_AVATAR);
			break;
		}
	}
	
	public void SetListener(SongListItemListener l) {
		listener = l;
	}
	
	/**
	 * Shows only the first tag as a badge. sInfo and its tags array must be non-null.
	 */
	public void RefreshFirstBadge() {
		if(sInfo.tags.length <= 0) {
			GetBadge().setVisibility(View.GONE);
			return;
		}
		
		GetBadge().setVisibility(View.VISIBLE);
		SongtreeBadges.SetupTextView(GetBadge(), sInfo.tags[0]);
	}
	
	public void SetPlayButtonState(Tristate.State s) {
		GetPlayButton().SetState(s);
	}
	
	public void SetSongInfo(SongInfo s) {
		sInfo = s;
		RefreshView();
	}
	
	/**
	 * Badges are checked in order contest, featured, remix, and only the first match is shown. A
	 * contest song reads "Winner" when contestWinner equals its own id, otherwise "Closed" or
	 * "Contest".
	 */
	public void RefreshFeaturedContestBadge() {
		View featuredBadgeView = this.findViewById(R.id.si_avatar_badge);
		Font.Awesome(this.getContext());  
		TextView featuredBadgeIcon = FindTextView(R.id.si_avatar_badge_icon);
		TextView featuredBadgeText = FindTextView(R.id.si_avatar_badge_text);
		if(sInfo.isContest) {
			featuredBadgeView.setVisibility(View.VISIBLE);
			featuredBadgeIcon.setText(R.string.fa_trophy);
			if(sInfo.contestWinner == sInfo.id)
				featuredBadgeText.setText("Winner");
			else if(sInfo.isClosedSong)
				featuredBadgeText.setText("Closed");
			else
				featuredBadgeText.setText("Contest");
			
			featuredBadgeView.setBackgroundResource(R.drawable.songtree_contest_badge);
		} else if(sInfo.featuredLevel > 0) {
			featuredBadgeView.setVisibility(View.VISIBLE);
			featuredBadgeIcon.setText(R.string.fa_star);
			featuredBadgeText.setText(nString.get(2360));
			featuredBadgeView.setBackgroundResource(R.drawable.songtree_featured_badge);
		} else if(sInfo.isRemix) {
			featuredBadgeView.setVisibility(View.VISIBLE);
			featuredBadgeIcon.setText(R.string.fa_sliders);
			featuredBadgeText.setText("Remix");
			featuredBadgeView.setBackgroundResource(R.drawable.songtree_remix_badge);
		} else
			featuredBadgeView.setVisibility(View.GONE);
	}
	
	public boolean IsShowingSettings() {
		SongSettingsView ssv = (SongSettingsView)this.
				findViewById(R.id.song_settings);
		return ssv.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Showing the settings also hands them the current song and reveals the avatar overlay, whose
	 * tap sends SET_SONG_AVATAR.
	 */
	public void ShowSongSettings(boolean show) {
		RelativeLayout ssl = (RelativeLayout)findViewById(R.id.si_settings_layout);
		SongSettingsView ssv = (SongSettingsView)this.findViewById(R.id.song_settings);
		TextView avatarOverlay = (TextView)findViewById(R.id.si_avatar_overlay);
		
		if(show) {
			ssl.setVisibility(View.VISIBLE);
			ssv.setVisibility(View.VISIBLE);
			ssv.SetSongInfo(sInfo);
			avatarOverlay.setVisibility(View.VISIBLE);
		} else {
			ssl.setVisibility(View.GONE);
			ssv.setVisibility(View.GONE);
			avatarOverlay.setVisibility(View.GONE);
		}
	}
}

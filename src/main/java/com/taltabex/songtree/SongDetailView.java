/*
 * Shows one song as an interactive card or full detail page and routes every user action either to
 * server requests or to an outside Listener. Init must run first, because it inflates the layout
 * and creates the SongActions holder that almost every method reads. A new song goes through
 * SetSongInfo, then RefreshView, which fetches the logged-in user when needed, and then
 * DoRefreshView, which fills the views and starts image, solo-track and remix lookups. Each group
 * of server callbacks has its own RequestListener, so DoRefreshView and detach can cancel them all
 * together. AudioPlayer events for the main and solo tracks arrive through this view and a
 * separate listener, which are registered on attach and on SetPlayer and removed on detach.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltabex.common.CounterTextButton;
import com.taltabex.common.FlowLayout;
import com.taltabex.common.Intents;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.TimeHelper;
import com.taltabex.common.Tristate;
import com.taltabex.common.TristateButton;
import com.taltabex.common.TristateImageButton;
import com.taltabex.common.nString;
import com.taltabex.common.utils.Font;
import com.taltabex.common.utils.nTrackUtils;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The view itself is the AudioPlayer listener and the seek-bar listener for the main track; the
 * solo track uses the separate soloSongListener and soloSeekbarListener fields, so the two sets of
 * controls never share callbacks.
 */
public class SongDetailView extends RelativeLayout implements View.OnClickListener, AudioPlayer.SongListener, SeekBar.OnSeekBarChangeListener, SongSettingsView.Listener
{
    /**
     * Receives Action events for the host; each call site checks for null, so with no listener set
     * those events are simply dropped.
     */
    private SongDetailView.Listener listener = null;;
    private AudioPlayer player = null;
    private boolean isCardMode = false;
    /**
     * Makes Init idempotent, so a second call neither inflates the layout again nor replaces
     * songActions.
     */
    private boolean initCalled = false;
    /**
     * Kept apart from apiListener so that remix lookups can be cancelled on their own. The
     * retrieved song is stored as the parent when the shown song is a remix, or as the adopted
     * remix when it has one. A result that fits neither case, or that arrives while no valid song
     * is shown, is ignored.
     */
    private SongtreeApi.RequestListener remixApiListener = new SongtreeApi.RequestListener()
    {
        @Override
        public void OnSongInfoRetrieved(SongInfo song_info) 
        {
            if (songActions.InvalidSong())
                return;

            if (GetSongInfo().isRemix)
                parentSongInfo = song_info;
            else if (GetSongInfo().remixAdopted != 0)
                officialRemix = song_info;
            else
                return;
            
            RefreshRemixViews();
        }
    };
    
    /**
     * The logged-in user's info. It stays null until a user-info callback with request id 0 sets
     * it, and it is cleared after each generic request so that the next RefreshView fetches it
     * again.
     */
    UserInfo myUserInfo = null;
    SongInfo parentSongInfo = null;
    SongInfo officialRemix = null;
    /**
     * Only has an effect when the shown song has an adopted remix (see
     * MustListenToHiddenOriginal). SetSongInfo resets it whenever a different song is set.
     */
    boolean listenToHiddenOriginal = false;
    View.OnClickListener officialToggleListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (parentSongInfo == null)
                return;
            
            // Toggles adoption: if the parent already adopted this song, 0 is sent to clear it;
            // otherwise this song's id is sent. For example, with parent remixAdopted 42 and this
            // id 42 the request carries 0, and with remixAdopted 7 it carries 42.
            int remixOfficiality = (parentSongInfo.remixAdopted == GetSongInfo().id) ? 0 : GetSongInfo().id;
            SongtreeApi.SetOfficialRemix(remixOfficiality, GetSongInfo().parentid, SongtreeApi.GetUserToken(), apiListener); 
        }
    };

    /**
     * True when the current user still has to answer an adoption request for the shown song.
     * remixToAsk holds ids as strings and is compared against the decimal text of the song id, so
     * id 17 matches only the entry "17".
     */
    private boolean AdoptionRequestPending()
    {
        if (songActions.InvalidSong() || myUserInfo == null || myUserInfo.remixToAsk == null || myUserInfo.remixToAsk.length == 0)
            return false;
        
        for (int k = 0; k < myUserInfo.remixToAsk.length; ++k)
            if (myUserInfo.remixToAsk[k].equals(Integer.toString(songActions.sInfo.id)))
                return true;
        
        return false;
    }
    
    /**
     * Holds the shown SongInfo in sInfo plus the rating helpers. Init creates it, so any method
     * called before Init dereferences null.
     */
    SongActions songActions;

    /**
     * Main callback sink for user info, avatar, rating, bookmark, song info, repost and generic
     * requests. DoRefreshView cancels its pending requests each time it runs.
     */
    private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener()
    {
        @Override
        public void OnUserInfoReceived(int requestId, UserInfo userInfo)
        {
            // Only a reply tagged with request id 0 that carries valid data replaces myUserInfo.
            // Every other reply still triggers a redraw with the user info already held.
            if (requestId == 0)
            {
                if (userInfo != null && userInfo.valid)
                    myUserInfo = userInfo;
            }

            // Calls DoRefreshView rather than RefreshView; RefreshView would request user info
            // again while myUserInfo is still null.
            DoRefreshView();
        }

        @Override
        public void OnGenericRequestResult(String[] tokens, String response)
        {
            Log.d("SongDetailView", tokens[0] + " -> " + response);
            // Clears the cached user so the RefreshView that follows requests it again and picks
            // up any user state the request changed.
            myUserInfo = null;
            RefreshView();
        }

        @Override
        public void OnImageReceived(boolean valid, String filename, int requestId)
        {
            if (valid && filename != null)
            {
                // Setting a null URI first makes the ImageView reload even when the new file path
                // equals the one it already shows.
                GetAvatarView().setImageURI(null);
                GetAvatarView().setImageURI(Uri.parse(filename));
            }
            else
                GetAvatarView().setImageResource(R.drawable.default_avatar);
        }

        @Override
        public void OnRatingPosted(SongtreeApi.SongRating rating, VoteInfo voteInfo)
        {
            // ProcessRating updates the like and hide buttons; a false result stops here, and no
            // fresh song info is requested.
            if (!songActions.ProcessRating(rating, voteInfo, GetLikeButton(), GetHideButton(), true, this))
                return;
            
            // request song info update
            songActions.RequestUpdatedSongInfo(apiListener);
        }

        @Override
        public void OnSongBookmarked(boolean success, boolean favorited)
        {
            if (!success)
            {
                QuickAlert.ShortToast("Cannot bookmark this song!");
                return;
            }
            
            // On success the star reflects the server's answer, and the song is fetched again so
            // that its other counters stay in step.
            GetFavoriteButton().SetChecked(favorited);
            songActions.RequestUpdatedSongInfo(apiListener);
        }

        @Override
        public void OnSongInfoRetrieved(SongInfo song_info)
        {
            // A null reply means no song info came back, so the view keeps its current song. An
            // invalid reply is still applied after SongError is reported.
            if (song_info == null)
            {
                QuickAlert.ShortToast("Can't get song info, please check your connection");
                return;
            }
            else if (!song_info.valid && listener != null)
                listener.OnSongDetailEvent(SongDetailView.this, SongDetailView.Action.SongError);

            SetSongInfo(song_info);
        }

        @Override
        public void OnRepostPosted(int status)
        {
            // Status -1 means the repost request failed, and the button returns from Waiting to
            // Normal. Otherwise the count is changed locally without a refetch: with 5 reposts,
            // status 1 gives 6 and Checked, and any other status gives 4 and Normal.
            if (status == -1)
            {
                GetRepostButton().SetState(Tristate.State.Normal);
                return;
            }

            songActions.sInfo.repostCount += (status == 1) ? 1 : -1;
            songActions.sInfo.isRepostedByMe = (status == 1);
            GetRepostButton().SetCounterValue(songActions.sInfo.repostCount);
            GetRepostButton().SetState(status == 1 ? Tristate.State.Checked : Tristate.State.Normal);
        }
        
    };

    /**
     * Receives only waveform images, so the main waveform is never drawn from an avatar reply
     * arriving on apiListener.
     */
    private SongtreeApi.RequestListener waveformDownloadListener = new SongtreeApi.RequestListener()
    {
        @Override
        public void OnImageReceived(boolean valid, String filename, int requestId)
        {
            if (!valid || filename == null)
            {
                Log.e("", "download waveform failed");
                return;
            }

            Log.i("", "downloaded wave: " + filename);
            GetWaveform().SetProgressDrawable(filename);
        }

    };

    /**
     * Added to the static onSongInfoUpdated collection while attached. Updates for other song ids
     * are ignored, and the list position of the current entry is copied onto the new info before
     * it replaces sInfo.
     */
    SongtreeCommunityFragment.SongInfoDelegate delegate = new SongtreeCommunityFragment.SongInfoDelegate()
    {
        @Override
        public void songInfoUpdated(SongInfo song_info)
        {
            if (songActions.sInfo.id != song_info.id)
                return;

            song_info.positionInSongList = songActions.sInfo.positionInSongList;
            songActions.sInfo = song_info;
            RefreshView();
        }
    };

    private boolean IsRemix()
    {
        // SongInfo.Valid guards the field access, so an empty or invalid song is never treated as
        // a remix.
        return SongInfo.Valid(songActions.sInfo) && songActions.sInfo.isRemix;
    }

    private boolean IsOfficialRemix()
    {
        // Official only once parentSongInfo has been fetched and names this song as its adopted
        // remix; until remixApiListener delivers the parent, this stays false.
        return IsRemix() && SongInfo.Valid(parentSongInfo) && parentSongInfo.remixAdopted == songActions.sInfo.id;
    }
    
    private boolean MustListenToHiddenOriginal()
    {
        // All three conditions are needed: a valid song, an adopted remix, and the user toggle
        // switched to the original.
        return !songActions.InvalidSong() && songActions.sInfo.remixAdopted != 0 && listenToHiddenOriginal;
    }
    
    private TextView FindTextView(int id)
    {
        return (TextView)findViewById(id);
    }

    /**
     * Like the other getters here, looks the view up on every call instead of caching it; the
     * casts assume the widget types used by the inflated layout.
     */
    private ImageView GetAvatarView()
    {
        return (ImageView) findViewById(R.id.avatar);
    }

    private Button GetInviteButton()
    {
        return (Button) findViewById(R.id.invite);
    }

    private Button GetShareButton()
    {
        return (Button) findViewById(R.id.detail_share);
    }

    private TristateButton GetHideButton()
    {
        return (TristateButton) findViewById(R.id.dislike);
    }

    private CounterTextButton GetLikeButton()
    {
        return (CounterTextButton) findViewById(R.id.like);
    }

    private CounterTextButton GetRepostButton()
    {
        return (CounterTextButton) findViewById(R.id.repost);
    }
    
    private WaveformView GetWaveform()
    {
        return (WaveformView) findViewById(R.id.waveform);
    }
    
    private WaveformView GetSoloWaveform()
    {
        return (WaveformView) findViewById(R.id.solo_waveform);
    }
 
    private TristateImageButton GetPlayButton()
    {
        return (TristateImageButton) (findViewById(R.id.play));
    }

    private TristateImageButton GetSoloPlayButton()
    {
        return (TristateImageButton) (findViewById(R.id.solo_play));
    }

    private Button GetSoloPanelButton()
    {
        return (Button) (findViewById(R.id.solo));
    }
    
    ///////////////////////////////////////////////////////////////////////
    
    public void Init(boolean isCardMode)
    {
        if(initCalled)
            return;
        
        // Created before anything else, because the layout listeners and refresh paths below read
        // songActions.
        songActions = new SongActions();
        songActions.setContext(this.getContext());
        
        initCalled = true;
        this.isCardMode = isCardMode;

        // Card mode inflates a layout without the remix, settings and date views, which is why
        // those are only wired in the else branch below.
        int layoutID = isCardMode ? R.layout.song_picker_card_2 : R.layout.song_detail;

        // Color filters for rating buttons, built once from resources.
        activeRatingBtnFilter = new PorterDuffColorFilter(getResources().getColor(R.color.songtree_highlight), PorterDuff.Mode.SRC_ATOP);
        clickedRatingBtnFilter = new PorterDuffColorFilter(getResources().getColor(R.color.songtree_accent), PorterDuff.Mode.SRC_ATOP);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into this RelativeLayout, so every findViewById below searches the new
        // children.
        inflater.inflate(layoutID, this);

        FindTextView(R.id.title).setOnClickListener(this);
        FindTextView(R.id.artist).setOnClickListener(this);
        GetPlayButton().setOnClickListener(this);
        GetLikeButton().setOnClickListener(this);
        GetWaveform().setOnSeekBarChangeListener(this);
        GetInviteButton().setOnClickListener(this);
        GetInviteButton().setText(nString.get(2385));
        findViewById(R.id.rec).setOnClickListener(this);
        findViewById(R.id.overdub_banner).setOnClickListener(this);
        FindTextView(R.id.overdub_banner_button).setTypeface(Font.Songtree(getContext()));
        GetLikers().setOnClickListener(this);

        GetSoloPanelButton().setOnClickListener(this);
        GetSoloPlayButton().setOnClickListener(this);
        findViewById(R.id.solo_rec).setOnClickListener(this);
        GetSoloWaveform().setOnSeekBarChangeListener(soloSeekbarListener);
        // The solo panel starts hidden; DoRefreshView shows the solo button only when the song has
        // a solo track.
        ShowSoloPanel(false);
        GetTreeView().ShowCurrentSongBackground(false);

        int colorAccent = getResources().getColor(R.color.songtree_accent);
        int colorMain = getResources().getColor(R.color.songtree_main_bright);
        Typeface awesome = Font.Awesome(getContext());

        SetupTristateButton(GetFavoriteButton(), awesome);
        SetupTristateButton(GetLikeButton(), awesome);
        SetupTristateButton(GetRepostButton(), awesome);
        SetupTristateButton(GetHideButton(), awesome);
        GetShareButton().setOnClickListener(this);
        GetShareButton().setTypeface(awesome);

        // init play button states
        GetPlayButton().SetDrawableResource(Tristate.State.Normal, R.drawable.play_stream);
        GetPlayButton().SetDrawableResource(Tristate.State.Waiting, R.drawable.wait_stream);
        GetPlayButton().SetDrawableResource(Tristate.State.Checked, R.drawable.pause_stream);

        GetSoloPlayButton().SetDrawableResource(Tristate.State.Normal, R.drawable.play_stream);
        GetSoloPlayButton().SetDrawableResource(Tristate.State.Waiting, R.drawable.wait_stream);
        GetSoloPlayButton().SetDrawableResource(Tristate.State.Checked, R.drawable.pause_stream);

        // In card mode a tap on the tree opens the Tree action; in full mode the tree is not
        // clickable, and the remix and settings views are wired instead.
        if (isCardMode)
        {
            GetTreeView().setOnClickListener(this);
        }
        else
        {
            FindTextView(R.id.detail_remix_icon).setTypeface(awesome);
            FindTextView(R.id.detail_adopted_remix_icon).setTypeface(awesome);
            FindTextView(R.id.detail_adopted_remix_toggle_icon).setTypeface(awesome);
            FindTextView(R.id.detail_remix_settings_icon).setTypeface(awesome);
            FindTextView(R.id.detail_remix_guide).setTypeface(awesome);
            FindTextView(R.id.detail_remix_official_toggle).setTypeface(awesome);
            
            GetAvatarView().setOnClickListener(this);
            GetSettingsView().SetListener(this);
            
            SetupRemixViews();
        }

        // Needed for links inside the description, which setTextViewHTML fills with HTML, to
        // respond to taps.
        FindTextView(R.id.song_description).setMovementMethod(LinkMovementMethod.getInstance());
        // Draws the tree surface above the window, so other views cannot cover it.
        GetTreeView().setZOrderOnTop(true);
    }

    /**
     * The three color ids set the button's tint for its three tristate states; every such button
     * also reports to this view's onClick.
     */
    private void SetupTristateButton(final TristateButton button, Typeface awesome)
    {
        button.setTypeface(awesome);
        button.SetColorIds(R.color.songtree_text_soft, R.color.songtree_accent, R.color.songtree_main);
        button.setOnClickListener(this);
    }

    /**
     * Installs handlers for the remix boxes. Only the full layout has these views, so Init calls
     * this only outside card mode.
     */
    private void SetupRemixViews()
    {
        findViewById(R.id.detail_adopted_remix_toggle).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Saved before the toggle flips, because after the flip GetSongToPlay returns the
                // other audio source.
                SongInfo prevSave = GetSongToPlay();
                
                listenToHiddenOriginal = !listenToHiddenOriginal;

                // Restarts only if the player is playing the source shown before the toggle, and
                // keeps the position: at 0.4 of the remix, the original starts and jumps to 0.4 of
                // its own length.
                if (player.IsPlaying() && player.IsPlaying(prevSave))
                {
                    // preserving play position
                    double currentPos = player.GetProgress();
                    player.Play(GetSongToPlay());
                    player.SeekTo(currentPos);
                }
                
                RefreshView();
            }
        });
        
        findViewById(R.id.detail_remix_settings_adopt).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Adopting needs a remix and a logged-in user. The request is marked as answered
                // first, and then this song is made the parent's official remix.
                if (!GetSongInfo().isRemix || !SongtreeApi.HaveUserToken())
                    return;

                // ask for remix
                SongtreeApi.SetRemixAsked(GetSongInfo().id, SongtreeApi.GetUserToken(), apiListener);
                SongtreeApi.SetOfficialRemix(GetSongInfo().id, GetSongInfo().parentid, SongtreeApi.GetUserToken(), apiListener); 
            }
        });
        
        findViewById(R.id.detail_remix_settings_ignore).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!GetSongInfo().isRemix || !SongtreeApi.HaveUserToken())
                    return;
                
                // Ignoring only marks the request as answered, so the song does not become
                // official.
                SongtreeApi.SetRemixAsked(GetSongInfo().id, SongtreeApi.GetUserToken(), apiListener);
            }
        });

        findViewById(R.id.detail_remix_guide).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                Intents.OpenInBrowser(getContext(), "https://remix.example/remix?songtree_app_token=" + SongtreeApi.GetUserToken());
            }
        });
        
        findViewById(R.id.detail_remix_official_toggle).setOnClickListener(officialToggleListener);
    }

    /**
     * Needs both the user and the parent song loaded; before remixApiListener returns, this is
     * false.
     */
    private boolean ParentSongIsMine()
    {
        return myUserInfo != null && SongInfo.Valid(parentSongInfo) && myUserInfo.id == parentSongInfo.memberId;
    }
    
    /**
     * Chooses one of three layouts: remix info for a remix, the adopted-remix box for an original
     * with an adopted remix, or nothing. Buttons are shown based on ownership and pending
     * requests.
     */
    private void RefreshRemixViews()
    {
        if (IsRemix())
        {
            findViewById(R.id.detail_remix).setVisibility(VISIBLE);
            findViewById(R.id.detail_adopted_remix).setVisibility(GONE);
            
            boolean isOfficialRemix = IsOfficialRemix();
            SongInfo pSInfo = parentSongInfo;
            
            if (isOfficialRemix) 
            {
                // The official-remix line reads the parent's name directly; IsOfficialRemix has
                // already checked that the parent is valid.
                Spanned txt = Html.fromHtml("<font color=#EEEEEE>This is the official remix of</font> " + pSInfo.name);
                FindTextView(R.id.detail_remix_text).setText(txt);
                FindTextView(R.id.detail_remix_official_toggle).setText(R.string.fa_toggle_on);
            }
            else 
            {
                // not official
                String title = SongInfo.Valid(pSInfo) ? pSInfo.name : "";
                FindTextView(R.id.detail_remix_text).setText("This is a remix of " + title);
                FindTextView(R.id.detail_remix_official_toggle).setText(R.string.fa_toggle_off);
            }
            
            // Owner of the parent song: while an adoption request is pending, the accept and
            // ignore panel replaces the remix box; otherwise the box shows with the official
            // toggle.
            if (ParentSongIsMine()) 
            {
                if (AdoptionRequestPending()) 
                {
                    findViewById(R.id.detail_remix_settings).setVisibility(VISIBLE);
                    findViewById(R.id.detail_remix).setVisibility(GONE);
                }
                else 
                {
                    findViewById(R.id.detail_remix_settings).setVisibility(GONE);
                    findViewById(R.id.detail_remix).setVisibility(VISIBLE);
                    findViewById(R.id.detail_remix_official_toggle).setVisibility(VISIBLE);
                }
            }
            else 
            {
                // Other users see the remix box without the official toggle.
                findViewById(R.id.detail_remix_settings).setVisibility(GONE);
                findViewById(R.id.detail_remix).setVisibility(VISIBLE);
                findViewById(R.id.detail_remix_official_toggle).setVisibility(GONE);
            }
        }
        else if (songActions.sInfo.remixAdopted != 0) 
        {
            findViewById(R.id.detail_adopted_remix).setVisibility(VISIBLE);
            findViewById(R.id.detail_remix).setVisibility(GONE);
            findViewById(R.id.detail_remix_settings).setVisibility(GONE);

            if (MustListenToHiddenOriginal())
            {
                FindTextView(R.id.detail_adopted_remix_text).setText("Listening to the original audio");
                FindTextView(R.id.detail_adopted_remix_toggle_text).setText("Remix");
            }
            else
            {
                // Shows the remix author's name once officialRemix has been fetched, and an empty
                // name until then.
                FindTextView(R.id.detail_adopted_remix_text).setText("Listening to the audio from the official remix by " + (SongInfo.Valid(officialRemix) ? officialRemix.screenname : ""));
                FindTextView(R.id.detail_adopted_remix_toggle_text).setText("Original");
            }
 
            if (SongIsMine())
            {
                
            }
        }
        else
        {
            // hide all
            findViewById(R.id.detail_remix).setVisibility(GONE);
            findViewById(R.id.detail_adopted_remix).setVisibility(GONE);
            findViewById(R.id.detail_remix_settings).setVisibility(GONE);
        }
    }

    /**
     * Clears cached remix data, then fetches the related song; the boxes are updated only when
     * remixApiListener receives the reply.
     */
    private void CheckRemixStatus()
    {
        if (songActions.InvalidSong())
            return;

        // Cleared before the request so that views refreshed in the meantime do not show a
        // previous song's parent or remix.
        officialRemix = null;
        parentSongInfo = null;
        
        if (GetSongInfo().isRemix)
        {
            // get parent song and then display boxes
            SongtreeApi.RetrieveSongInfo(songActions.sInfo.parentid, remixApiListener);
        }
        else if (GetSongInfo().remixAdopted != 0)
        {
            SongtreeApi.RetrieveSongInfo(songActions.sInfo.remixAdopted, remixApiListener);
        }
        else
        {
            // hide remix boxes
            findViewById(R.id.detail_remix).setVisibility(GONE);
            findViewById(R.id.detail_adopted_remix).setVisibility(GONE);
            findViewById(R.id.detail_remix_settings).setVisibility(GONE);
        }
    }

    /**
     * Adds one tappable badge to the instruments-wanted row. A tap works only for the song owner
     * and opens a picker preloaded with a copy of the current wanted list; when instruments are
     * saved, the song is fetched again.
     */
    public void AddBadgeInstWant(String name)
    {
        LinearLayout itr;
        ViewGroup layout;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the badge is attached to the flow row at the end of the
        // method.
        itr = (LinearLayout)inflater.inflate(R.layout.want_inst_badge_element, null);
        ((TextView)itr.findViewById(R.id.badge_name)).setText(name);
        
        TextView badge = (TextView)itr.findViewById(R.id.badge_logo);
        badge.setTypeface(Font.Awesome(getContext()));
        layout = (FlowLayout)findViewById(R.id.want_inst_row);

        itr.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                if(!SongIsMine())
                    return;
    
                SongtreeSetWantInstrument fragment = new SongtreeSetWantInstrument();
                if(songActions == null || songActions.sInfo == null)
                    return;
    
                fragment.songid = songActions.sInfo.id;
                // A new ArrayList is passed, so the picker edits its own list rather than the
                // array held by sInfo.
                fragment.SetCurrentInstruments(new ArrayList<>(Arrays.asList(songActions.sInfo.instrumentsWanted)));
                fragment.DoSetOnDismissListener(new SongtreeSetWantInstrument.OnFragmentInteractionListener() {
                    @Override
                    public void onFragmentInteraction() 
                    {
                    }
    
                    @Override
                    public void onInstrumentsSet() 
                    {
                        RefreshSongInfo();
                    }
                });
                // The context is cast to Activity, so this view must be hosted directly by an
                // Activity.
                fragment.show(((Activity)getContext()).getFragmentManager(), "pick_want_instruments");
            }
        });

        layout.addView(itr);
    }
    
    ///////////////////////////////////////////////////////////////////////

    public void RefreshView()
    {
        // Three cases: logged in with no cached user means fetch, then draw from the callback;
        // logged out means drop any cached user and draw; logged in with a cached user means draw
        // now.
        if (SongtreeApi.HaveUserToken() && myUserInfo == null)
            SongtreeApi.GetUserInfo(SongtreeApi.GetUserToken(), -1, apiListener);
        else if (!SongtreeApi.HaveUserToken())
        {
            myUserInfo = null;
            DoRefreshView();
        }
        else
            DoRefreshView();
    }

    private PorterDuffColorFilter activeRatingBtnFilter;
    private PorterDuffColorFilter clickedRatingBtnFilter;
    /**
     * Redraws every field from sInfo and starts the related lookups. Pending requests are
     * cancelled first, so late replies for a previous song cannot overwrite the new one.
     */
    public void DoRefreshView()
    {
        CancelAllApiRequests();
        
        if (songActions.InvalidSong())
            return;

        GetTreeView().SetSongInfo(GetSongInfo(), myUserInfo);

        Log.d("", "LIKE - refresh view");

        FindTextView(R.id.artist).setText(songActions.sInfo.screenname);
        FindTextView(R.id.title).setText(songActions.sInfo.name);
        // The literal text "null" is treated the same as a missing original artist.
        if(songActions.sInfo.originalArtist != null && !songActions.sInfo.originalArtist.equals("null"))
            FindTextView(R.id.original_artist).setText(" (" + songActions.sInfo.originalArtist + " cover)");
        else
            FindTextView(R.id.original_artist).setText("");

        SetLengthText(TimeHelper.HumanizeDuration(songActions.sInfo.length));

        // Each badge hides itself for empty, "null", "0" or "-0" values (see SetBadgeText).
        SetBadgeText(R.id.genre_badge, songActions.sInfo.genre, "");
        SetBadgeText(R.id.instrument_badge, songActions.sInfo.instrument, "");
        SetBadgeText(R.id.bpm_badge, songActions.sInfo.bpm, "Bpm");
        SetBadgeText(R.id.key_badge, songActions.sInfo.musickey, "");

        PopulateInstWanted();
        
        // Greys out the record button for closed songs.
        SetRecordButton(R.id.rec, songActions.sInfo);


        // request picture
        SongtreeApi.GetImage(songActions.sInfo.avatar, songActions.sInfo.id, apiListener);

        // request waveform
        SongtreeApi.GetImage(GetWaveformToDisplay(), songActions.sInfo.id, waveformDownloadListener);

        // Without a player the button can only show Normal.
        if (player != null)
            SetPlayButtonState(player.IsPlaying(GetSongInfo()) ? Tristate.State.Checked : Tristate.State.Normal);
        else
            SetPlayButtonState(Tristate.State.Normal);

        songActions.HighlightRatingButtons(songActions.sInfo.myLike, GetLikeButton(), GetHideButton());

        GetRepostButton().SetState(songActions.sInfo.isRepostedByMe ? Tristate.State.Checked : Tristate.State.Normal);
        GetRepostButton().SetCounterValue(songActions.sInfo.repostCount);

        GetLikeButton().SetCounterValue(songActions.sInfo.numLikes);

        GetFavoriteButton().SetChecked(songActions.sInfo.favorite);

        String notes = songActions.sInfo.notes;
        // Text "null" counts as no notes. The plain text is set first, then replaced by the HTML
        // rendering in the song's main color.
        if(notes != null && !notes.isEmpty() && !songActions.sInfo.notes.equalsIgnoreCase("null"))
        {
            FindTextView(R.id.song_description).setVisibility(VISIBLE);
            FindTextView(R.id.song_description).setText(songActions.sInfo.notes);
            CommentInfoView.setTextViewHTML(FindTextView(R.id.song_description), songActions.sInfo.notes, getResources().getColor(R.color.songtree_main));
        }
        else
        {
            FindTextView(R.id.song_description).setText("");
            FindTextView(R.id.song_description).setVisibility(GONE);
        }
        // Followed artists get a 15dp follow icon, with a 3dp gap, before their name; otherwise
        // any previous icon is removed.
        if(songActions.sInfo.following)
        {
            Drawable i = getResources().getDrawable(R.drawable.follow_icon);
            int margin = RenderingUtils.DipToPix(15);
            i.setBounds(0,0,margin,margin);

            FindTextView(R.id.artist).setCompoundDrawables(i, null, null, null);
            FindTextView(R.id.artist).setCompoundDrawablePadding(RenderingUtils.DipToPix(3));
        }
        else
        {
            FindTextView(R.id.artist).setCompoundDrawables(null, null, null, null);
        }

        GetWaveform().setProgress(0);

        // A nonzero soloTrack id makes the solo button visible and fetches that song;
        // UpdateSoloInfo fills the panel when the reply arrives.
        int soloSongID = songActions.sInfo.soloTrack;
        if (soloSongID != 0)
        {
            SongtreeApi.RetrieveSongInfo(soloSongID, soloRequestsListener);
            GetSoloPanelButton().setVisibility(VISIBLE);
        }
        else
        {
            GetSoloPanelButton().setVisibility(GONE);
            ShowSoloPanel(false);
        }

        // do this for full screen mode only
        if(!isCardMode)
        {
            // These fields exist only in the full layout.
            FindTextView(R.id.detail_date).setText(TimeHelper.TimeDistanceFromNow(songActions.sInfo.dateAdded));
            GetSettingsView().SetSongInfo(songActions.sInfo);

            // The contest banner may be missing from the layout, hence the null check.
            if (GetContestBanner() != null) 
            {
                GetContestBanner().setVisibility(songActions.sInfo.isContest ? VISIBLE : GONE);
                GetContestBanner().SetSongInfo(songActions.sInfo);
            }
            
            if (DiapasonApp.IsSongtree())
            {
                FindTextView(R.id.overdub_banner_sign).setText("Record over this song");
                FindTextView(R.id.overdub_banner_button).setText(R.string.fa_songtree_plus_overdub);
            }
            
            GetLikers().ShowLikers(songActions.sInfo.id);
            // Called last, because it may hide the remix boxes immediately or start an async
            // lookup.
            CheckRemixStatus();

            // hide playback controls for songs of subtype 10
            int visibility = (songActions.sInfo.subtype == 10) ? INVISIBLE : VISIBLE;
            GetPlayButton().setVisibility(visibility);
            FindTextView(R.id.detail_length).setVisibility(visibility);
            findViewById(R.id.rec).setVisibility(visibility);
        }
    }

    private SongtreeApi.RequestListener soloRequestsListener = new SongtreeApi.RequestListener()
    {
        @Override
        public void OnSongInfoRetrieved(SongInfo songInfo)
        {
            UpdateSoloInfo(songInfo);
        }

        @Override
        public void OnImageReceived(boolean valid, String imagePath, int requestId)
        {
            if (!valid || imagePath == null)
            {
                Log.e("", "download waveform failed");
                return;
            }

            Log.i("", "downloaded wave: " + imagePath);
            GetSoloWaveform().SetProgressDrawable(imagePath);
        }
    };

    private SongInfo soloSongInfo = null;

    private boolean SoloSongInvalid()
    {
        return soloSongInfo == null || !soloSongInfo.valid;
    }
    
    /**
     * Plays the source chosen by GetSongToPlay, pausing it if it is already playing. The Waiting
     * state is shown only when Play accepts the song; Started later sets Checked.
     */
    private void TogglePlayback()
    {
        SongInfo songToPlay = GetSongToPlay();
        
        if(player == null || !SongInfo.Valid(songToPlay))
            return;
        
        boolean isSameSong = player.IsPlaying(songToPlay);

        if (isSameSong)
            player.Pause();
        else if(player.Play(songToPlay))
            SetPlayButtonState(Tristate.State.Waiting);
    }

    /**
     * Same toggle for the solo track; with no player or no valid solo song, the solo button is
     * reset to Normal.
     */
    private void ToggleSoloPlayback()
    {
        if(player == null || SoloSongInvalid())
        {
            SetPlayButtonStateSolo(Tristate.State.Normal);
            return;
        }

        boolean isSameSong = player.IsPlaying(GetSoloSongInfo());

        if (isSameSong)
            player.Pause();
        else if(player.Play(GetSoloSongInfo()))
            SetPlayButtonStateSolo(Tristate.State.Waiting);
    }

    private SeekBar.OnSeekBarChangeListener soloSeekbarListener =  new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        // Converts the thumb to a fraction: progress 250 of max 1000 seeks to 0.25. If the solo
        // track is not playing, playback starts first and the seek follows.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            if (GetPlayer() == null || GetSoloSongInfo() == null)
                return;

            double seekPosition = ((double) seekBar.getProgress()) / ((double) seekBar.getMax());
            boolean isMySong = player.IsPlaying(GetSoloSongInfo());

            if(isMySong)
                GetPlayer().SeekTo(seekPosition);
            else
            {
                ToggleSoloPlayback();
                GetPlayer().SeekTo(seekPosition);
            }
        }
    };

    /**
     * Forwards player events for the solo song only, keeping the solo button and waveform separate
     * from the main ones.
     */
    private AudioPlayer.SongListener soloSongListener = new AudioPlayer.SongListener()
    {
        @Override
        public SongInfo GetListenedSong()
        {
            return GetSoloSongInfo();
        }

        @Override
        public AudioPlayer GetPlayer()
        {
            return player;
        }

        @Override
        public void OnAudioPlayerSongEvent(AudioPlayer player, AudioPlayer.Event event, SongInfo song)
        {
            // Events for any other song are ignored, including those for the main track.
            if (SoloSongInvalid() || GetSoloSongInfo().id != song.id)
                return;

            switch (event)
            {
                case Started:
                    SetPlayButtonStateSolo(Tristate.State.Checked);
                    break;
                case Stopping:
                case Pausing:
                case Destroying:
                case Error:
                    SetPlayButtonStateSolo(Tristate.State.Normal);
                    break;
                case Progress:
                    // Maps the player's 0–1 progress onto the bar: 0.3 with max 1000 sets 300.
                    GetSoloWaveform().setProgress((int) (player.GetProgress() * GetSoloWaveform().getMax()));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void SetPlayer(AudioPlayer player)
        {
        }
    };

    /**
     * Closed songs get a saturation-0 filter that draws the button in grey; open songs get no
     * filter.
     */
    private void SetRecordButton(int recButtonID, SongInfo song) 
    {
        ImageButton imageButton = (ImageButton)findViewById(recButtonID);
        if (song.isClosedSong) 
        {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            imageButton.setColorFilter(filter);
        }
        else 
            imageButton.setColorFilter(null);
    }

    /**
     * To play the hidden original, a new SongInfo is built from the song's JSON, with the original
     * file, length and image put in. The shared sInfo therefore keeps the remix values.
     */
    private SongInfo GetSongToPlay()
    {
        SongInfo songToPlay;
        if (MustListenToHiddenOriginal())
        {
            songToPlay = SongInfo.FromJSONString(songActions.sInfo.json);
            songToPlay.filename = songActions.sInfo.originalUrl;
            songToPlay.length = songActions.sInfo.originalLength;
            songToPlay.image = songActions.sInfo.originalImage;
        }
        else
            songToPlay = songActions.sInfo;

        return songToPlay;
    }

    private String GetWaveformToDisplay()
    {
        if (MustListenToHiddenOriginal())
            return GetSongInfo().originalImage;

        return GetSongInfo().image; // default
    }
    
    /**
     * When the song is invalid and a listener is set, only SongError is reported and the click is
     * dropped. Actions left at Invalid are handled here and not forwarded.
     */
    @Override
    public void onClick(View v)
    {
        Action action = Action.Invalid;
        if (songActions.InvalidSong())
        {
            if (listener != null)
            {
                listener.OnSongDetailEvent(this, Action.SongError);
                return;
            }
        }

        switch (v.getId())
        {
            case R.id.artist:
            case R.id.avatar:
                action = Action.Artist;
                break;
            
            case R.id.detail_tree:
                action = Action.Tree;
                break;
                
            case R.id.like:
                songActions.OnRatingButtonsClicked(SongtreeApi.SongRating.Like, apiListener, GetLikeButton(), GetHideButton());
                break;

            case R.id.play:
                action = Action.Play;
                TogglePlayback();
                break;

            case R.id.bookmark:
                OnBookmarkButtonClicked();
                break;
                
            case R.id.overdub_banner:
            case R.id.rec:
                action = Action.Overdub;
                break;

            case R.id.dislike:
                songActions.OnRatingButtonsClicked(SongtreeApi.SongRating.Dislike, apiListener, GetLikeButton(), GetHideButton());
                break;

            case R.id.invite:
                action = Action.Invite;
                break;

            case R.id.repost:
                OnRepostClicked();
                break;
                
            case R.id.solo:
                ShowSoloPanel(!IsSoloPanelVisible());
                break;

            case R.id.solo_rec:
                action = Action.SoloOverdub;
                break;

            case R.id.solo_play:
                action = Action.SoloPlay;
                ToggleSoloPlayback();
                break;

            // Builds the song's public page URL from id, screen name and title, and opens the
            // share chooser.
            case R.id.detail_share:
                Activity mainActivity = nTrackUtils.GetActivityFromContext(this.getContext());
                String shareUrl = SongtreeUrl.GetSongPage(songActions.sInfo.id, songActions.sInfo.screenname, songActions.sInfo.name);
                Intents.ShareLink(mainActivity, "Listen to this song on Songtree", shareUrl, songActions.sInfo.id);
                break;

            case R.id.song_detail_likers:
                action = Action.Likers;
                break;

            default:
                break;
        }

        // Only clicks that map to an Action reach the listener; like, bookmark, repost and similar
        // buttons are handled locally.
        if (listener != null && action != Action.Invalid )
            listener.OnSongDetailEvent(SongDetailView.this, action);
    }


    public void SetListener(Listener l)
    {
        listener = l;
    }

    /**
     * The hidden-original toggle resets only when a different song arrives, so refreshing the same
     * song keeps the user's choice. SongError is reported for invalid songs, but the view is still
     * refreshed.
     */
    public void SetSongInfo(SongInfo song_info)
    {
        if(!SongInfo.IsSameSong(songActions.sInfo, song_info))
            listenToHiddenOriginal = false;
        songActions.sInfo = song_info;
        if (songActions.InvalidSong() && listener != null)
            listener.OnSongDetailEvent(this, Action.SongError);
        RefreshView();
    }

    /**
     * Same as SetSongInfo, except that it reports SongUpdated for valid songs and leaves the
     * hidden-original toggle as it is.
     */
    private void UpdateSongInfo(SongInfo song_info)
    {
        songActions.sInfo = song_info;
        if (songActions.InvalidSong() && listener != null)
            listener.OnSongDetailEvent(this, Action.SongError);
        else if (listener != null)
            listener.OnSongDetailEvent(this, Action.SongUpdated);
        RefreshView();
    }

    public SongInfo GetSongInfo()
    {
        return songActions.sInfo;
    }

    /**
     * The player asks which song this view follows; this is the source really being played, which
     * may be the hidden original.
     */
    @Override
    public SongInfo GetListenedSong()
    {
        return GetSongToPlay();
    }

    public TreeView GetTreeView()
    {
        return (TreeView)this.findViewById(R.id.detail_tree);
    }

    /**
     * Also marks the solo button selected, so its look follows the panel.
     */
    private void ShowSoloPanel(boolean enabled)
    {
        findViewById(R.id.detail_solo).setVisibility(enabled ? VISIBLE : GONE);
        GetSoloPanelButton().setSelected(enabled);
    }

    private boolean IsSoloPanelVisible(){return findViewById(R.id.detail_solo).getVisibility() == VISIBLE;}

    /**
     * Listeners move from the old player to the new one, so neither player sends events twice. A
     * null player detaches the view from playback.
     */
    @Override
    public void SetPlayer(AudioPlayer p)
    {
        if(player != null && player != p)
        {
            player.RemoveSongListener(this);
            player.RemoveSongListener(soloSongListener);
        }

        player = p;
        if (player == null)
            return;

        player.AddSongListener(this);
        player.AddSongListener(soloSongListener);

        if (GetSongInfo() != null)
            SetPlayButtonState(player.IsPlaying(GetSongInfo()) ? Tristate.State.Checked : Tristate.State.Normal);
        else
            SetPlayButtonState(Tristate.State.Normal);
    }

    @Override
    public AudioPlayer GetPlayer()
    {
        return player;
    }

    private void SetPlayButtonState(Tristate.State state)
    {
        GetPlayButton().SetState(state);
    }

    private void SetPlayButtonStateSolo(Tristate.State state)
    {
        GetSoloPlayButton().SetState(state);
    }

    /**
     * Reacts only to events for the shown song's id. Progress moves the waveform and turns the
     * length label into elapsed time: with progress 0.5 and a length of 180, it shows the
     * humanized value of 90.
     */
    @Override
    public void OnAudioPlayerSongEvent(AudioPlayer player, AudioPlayer.Event event, SongInfo song)
    {
        if(GetSongInfo() == null || song.id != GetSongInfo().id)
            return;

        switch(event)
        {
            case Started:
                SetPlayButtonState(Tristate.State.Checked);
                break;
            case Destroying:
                SetPlayButtonState(Tristate.State.Normal);
                break;
            case Stopping:
            case Pausing:
                if(song.id == GetSongInfo().id)
                    SetPlayButtonState(Tristate.State.Normal);
                // On stop or pause the label goes back to the full song length.
                SetLengthText(TimeHelper.HumanizeDuration(GetSongInfo().length));
                break;
            case Error:
                SetPlayButtonState(Tristate.State.Normal);
                break;
            case Progress:
                GetWaveform().setProgress((int) (player.GetProgress() * GetWaveform().getMax()));
                SetLengthText(TimeHelper.HumanizeDuration(player.GetProgress() * GetSongInfo().length));
                break;
        }
    }

    /**
     * Cancels every listener this view owns, so no reply can update views after a song change or
     * detach.
     */
    private void CancelAllApiRequests()
    {
        apiListener.CancelAllRequests();
        waveformDownloadListener.CancelAllRequests();
        soloRequestsListener.CancelAllRequests();
        remixApiListener.CancelAllRequests();
    }
    
    /**
     * Listeners added on attach pair with their removal on detach, so a view re-attached in a list
     * starts receiving player events again.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        if (player != null)
        {
            player.AddSongListener(this);
            player.AddSongListener(soloSongListener);
        }

        SongtreeCommunityFragment.onSongInfoUpdated.add(delegate);
    }

    @Override
    public void onDetachedFromWindow()
    {
        // The waveform is reset and requests are cancelled before the super call; the delegate is
        // removed from the static collection so a detached view is no longer updated.
        GetWaveform().setProgress(0);
        // remove all message listeners
        CancelAllApiRequests();
        if(player != null)
        {
            player.RemoveSongListener(this);
            player.RemoveSongListener(soloSongListener);
        }

        super.onDetachedFromWindow();
        
        SongtreeCommunityFragment.onSongInfoUpdated.remove(delegate);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * Rebuilds the instruments-wanted row from scratch. The row appears when instruments are
     * wanted or the user owns the song, and it starts with a small label. An owner with no wanted
     * instruments gets one placeholder badge that opens the picker.
     */
    public void PopulateInstWanted()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup layout = (FlowLayout)findViewById(R.id.want_inst_row);
        layout.removeAllViews();
        if(GetSongInfo().instrumentsWanted.length != 0 || SongIsMine())
        {
            {
                TextView elem = new TextView(getContext());
                elem.setText(nString.get(2386));
                elem.setTextSize(10);
                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(RenderingUtils.DipToPix(4), RenderingUtils.DipToPix(4));
                elem.setLayoutParams(params);
                elem.setPadding(RenderingUtils.DipToPix(3), RenderingUtils.DipToPix(9), RenderingUtils.DipToPix(3), RenderingUtils.DipToPix(9));
                elem.setBackgroundColor(0x0);
                layout.addView(elem);
            }
            boolean hasInstruments = false;
            for (String search : GetSongInfo().instrumentsWanted)
            {
                hasInstruments = true;
                AddBadgeInstWant(search);
            }
            if (!hasInstruments && SongIsMine())
                AddBadgeInstWant(getResources().getString(R.string.pick_instruments_wanted_short));
        }
    }


    /**
     * Seeking on the main waveform works like the solo version: the thumb becomes a 0–1 fraction,
     * and playback starts first if this source is not playing.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if(GetPlayer() == null || GetSongToPlay() == null)
            return;

        double seekPosition = ((double) seekBar.getProgress()) / ((double) seekBar.getMax());
        boolean isMySong = player.IsPlaying(GetSongToPlay());

        if(isMySong)
            GetPlayer().SeekTo(seekPosition);
        else
        {
            TogglePlayback();
            GetPlayer().SeekTo(seekPosition);
        }
    }

    public AvatarListView GetLikers() 
    {
        return (AvatarListView) findViewById(R.id.song_detail_likers);
    }

    public TristateButton GetFavoriteButton()
    {
        return (TristateButton)findViewById(R.id.bookmark);
    }

    public ContestBannerView GetContestBanner() { return (ContestBannerView)findViewById(R.id.detail_contest); }
    
    /**
     * Value plus suffix: bpm "120" shows "120 Bpm". Empty, "null", "0" and "-0" hide the badge.
     */
    private void SetBadgeText(int id, String text, String sufix)
    {
        FindTextView(id).setText(text + " " + sufix);
        boolean hide =  text.isEmpty() || text.equalsIgnoreCase("null") || text.equals("0") || text.equals("-0");
        FindTextView(id).setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    private void SetLengthText(String text)
    {
        // The card layout has no length label.
        if (isCardMode)
            return;

        FindTextView(R.id.detail_length).setText(text);
    }
    
    private void OnBookmarkButtonClicked()
    {
        if (songActions.InvalidSong())
            return;

        if (!SongtreeApi.HaveUserToken())
        {
            QuickAlert.ShortToast("Log in to bookmark songs");
            return;
        }

        // The button waits until the server answers; OnSongBookmarked then sets the final state,
        // or shows a toast on failure.
        GetFavoriteButton().SetState(Tristate.State.Waiting);
        SongtreeApi.BookmarkSong(songActions.sInfo.id, !songActions.sInfo.favorite,
                SongtreeApi.GetUserToken(), apiListener);
    }

    /**
     * True for the song's author, or for any logged-in user whose status value from
     * GetSongtreeStatus is above zero.
     */
    private boolean SongIsMine()
    {
        return !songActions.InvalidSong() && 
                myUserInfo != null && 
                (myUserInfo.id == songActions.sInfo.memberId || SongtreeApi.GetSongtreeStatus() > 0);
    }

    /**
     * When the user is not logged in, the login flow runs first and, unless cancelled, calls this
     * method again. Reposting asks for confirmation; undoing a repost is sent straight away.
     */
    private void OnRepostClicked()
    {
        if (!songActions.CheckLogged((Activity) getContext(), new SongtreeLoginDialog.SongActionContinuation()
        {
            @Override
            public void OnLoginResult(boolean canceled)
            {
                if(!canceled)
                    OnRepostClicked();
            }
        }))
            return;

        if (!songActions.sInfo.isRepostedByMe)
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            DoRepost();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.repost_confirm).setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener).show();
        }
        else
            DoRepost();
    }

    /**
     * Sends 1 to repost and 0 to undo, based on the current flag; OnRepostPosted applies the
     * result.
     */
    private void DoRepost()
    {
        GetRepostButton().SetState(Tristate.State.Waiting);
        SongtreeApi.PostRepost(songActions.sInfo.id, !songActions.sInfo.isRepostedByMe ? 1 : 0, SongtreeApi.GetUserToken(), apiListener);
    }

    /**
     * Only deletion is passed on to the host.
     */
    @Override
    public void OnSongSettingsChanged(SongSettingsView v, SongSettingsView.Action action)
    {
        if (action == SongSettingsView.Action.Delete && listener != null)
            listener.OnSongDetailEvent(this, Action.Deleted);
    }

    public SongSettingsView GetSettingsView() 
    {
        return (SongSettingsView) findViewById(R.id.details_settings);
    }
    
    /**
     * Hiding keeps the settings view's last song; showing it loads the current one if valid.
     */
    public void ShowSongSettings(boolean enabled)
    {
        if (enabled)
        {
            GetSettingsView().setVisibility(VISIBLE);
            if (!songActions.InvalidSong())
                GetSettingsView().SetSongInfo(songActions.sInfo);
        }
        else 
        {
            GetSettingsView().setVisibility(GONE);
        }
    }

    public boolean IsShowingSettings()
    {
        return GetSettingsView().getVisibility() == VISIBLE;
    }
    
    public interface Listener
    {
        void OnSongDetailEvent(SongDetailView songDetailView, Action action);
    }

    /**
     * Fetches the current song again with a one-off listener that is not cancelled by
     * CancelAllApiRequests. RefreshView touches views, so it is posted to the main looper; a null
     * reply leaves the view unchanged.
     */
    public void RefreshSongInfo()
    {
        final SongtreeApi.RequestListener listener = new SongtreeApi.RequestListener()
        {
            @Override
            public void OnSongInfoRetrieved(final SongInfo song_info)
            {
                if (song_info == null)
                    return;

                songActions.sInfo = song_info;

                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RefreshView();
                    }
                });
            }

        };

        SongtreeApi.RetrieveSongInfo(songActions.sInfo.id, listener);
    }
    
    public List<SearchResult> GetLikersList()
    {
        return GetLikers() == null ? null : GetLikers().GetResults();
    }
    
    /**
     * Stores the solo song and hides the panel if it is invalid. The panel opens only when that
     * track is already playing, and its waveform image is requested and reset to zero.
     */
    public void UpdateSoloInfo(SongInfo songInfo)
    {
        soloSongInfo = songInfo;
        
        if (SoloSongInvalid())
        {
            ShowSoloPanel(false);
            return;
        }

        if (player != null)
        {
            boolean playing = player.IsPlaying(GetSoloSongInfo());
            SetPlayButtonStateSolo(playing ? Tristate.State.Checked : Tristate.State.Normal);
            ShowSoloPanel(playing);
        }
        else
            SetPlayButtonStateSolo(Tristate.State.Normal);

        SetRecordButton(R.id.solo_rec, soloSongInfo);
        SongtreeApi.GetImage(soloSongInfo.image, soloSongInfo.id, soloRequestsListener);

        GetSoloWaveform().setProgress(0);
    }

    public SongInfo GetSoloSongInfo() 
    {
        return soloSongInfo;
    }
    
    /**
     * Event kinds passed to Listener.OnSongDetailEvent; Invalid marks a click that onClick does
     * not forward.
     */
    public static enum Action
    {
        Invalid,
        Artist,
        Title,
        Play,
        Seek,
        SongUpdated,
        Overdub,
        Invite,
        SoloPlay,
        SoloSeek,
        SoloOverdub,
        Tree,
        SongError,
        Deleted,
        Likers,
    }

    /**
     * The constructors only build the empty layout; Init must be called before the view can show a
     * song.
     */
    public SongDetailView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public SongDetailView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SongDetailView(Context context)
    {
        super(context);
    }
}

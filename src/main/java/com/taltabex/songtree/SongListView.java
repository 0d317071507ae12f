/*
 * Shows a paged, pull-to-refresh list of songs fetched through SongtreeApi, with a header spinner
 * and a filter bar for choosing which songs appear. Every change of filter goes through ShowList,
 * which writes sort, filter, value and type into the shared params object, sets header and filter
 * bar visibility, syncs the spinner and then calls ClearAndRepopulateList. That method resets
 * paging and sends the first request; apiRequestListener appends each page to songList and
 * advances params.pagingStart, and the scroll listener asks for the next page when the user nears
 * the end. The flags alreadyRequestedMoreSongs, noMoreSongs and listDisabled gate these requests,
 * and a PLAY action on a row goes to the AudioPlayer before being forwarded to an external item
 * listener.
 */
package com.taltabex.songtree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.TimeHelper;
import com.taltabex.common.Tristate;
import com.taltabex.common.nString;
import com.taltabex.studio.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.StringHelper;

/**
 * Registers itself as the listener for sort tabs, swipe-to-refresh, item settings and song rows,
 * so all of those callbacks come back into this view.
 */
public class SongListView extends LinearLayout implements SimpleTabBar.Listener<SongSort>, SwipeRefreshLayout.OnRefreshListener, SongSettingsView.Listener, SongListItem.SongListItemListener
{
    /**
     * Entries are in the same order as the seven strings given to the spinner adapter in
     * SetupHeader; onItemSelected maps a position to an entry with values()[position], so adding
     * or reordering entries must be mirrored in that array.
     */
    public
    enum FilterSpinnerItems
    {
        Latest,
        Featured,
        Popular,
        Bookmarks,
        Likes,
        Following,
        WantInst
    }

    public
    interface Listener
    {
        /**
         * Called when the filter bar is tapped, with the current filter and song type.
         */
        void OnSongListFilterBarClicked( SongListView sender, SongFilter filter, SongType type );
    }

    /**
     * Row that holds the filter spinner; ShowList hides it for filters such as Genre, MySongs or
     * CoverArtist.
     */
    protected LinearLayout header;

    private TextView filterBar;

    Spinner filterSpinner;

    TextView lookingForInstrumentLabel;

    /**
     * Footer text shown in place of the loading footer when a response leaves the list empty;
     * tapping it reloads the list.
     */
    private TextView noSongsView;

    private Listener listener;

    private SwipeRefreshLayout listRefreshContainer;

    /**
     * Reset by every ClearAndRepopulateList; onAttachedToWindow reloads the list only if this
     * counter has expired since then.
     */
    private TimeHelper.TimeCounter refreshCounter = new TimeHelper.TimeCounter( 60L );

    /**
     * Created once in InitSongList over songList, so the adapter and songList always refer to the
     * same backing list.
     */
    private SongListItemAdapter adapter = null;

    /**
     * Never replaced after InitSongList, only cleared, appended to or updated in place, so the
     * adapter keeps seeing the same instance.
     */
    private ArrayList< SongInfo > songList = null;

    // Holds the search params for the song list shown
    SongtreeApi.SongListParams params = new SongtreeApi.SongListParams();

    /**
     * Binds SongInfo entries to SongListItem rows, reusing a recycled row when one is passed in.
     */
    public class SongListItemAdapter extends ArrayAdapter< SongInfo >
    {
        public SongListItemAdapter( Context context, List< SongInfo > songs )
        {
            super( context, 0, songs );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            // A recycled row is reused as it is; only a null convertView leads to a new
            // SongListItem.
            SongListItem songItem = (SongListItem) convertView;

            if( songItem == null )
            {
                songItem = new SongListItem( parent.getContext() );
            }

            SongInfo songInfo = getItem( position );
            // Records the row index on the song itself; OnSongItemAction later passes this index
            // to player.Play so playback starts at the tapped song within songList.
            songInfo.positionInSongList = position;

            songItem.SetListener( SongListView.this );
            songItem.GetSettingsView().SetListener( SongListView.this );
            songItem.SetSongInfo( songInfo );

            // The player may still be null here if SetPlayer has not been called; SetPlayer
            // refreshes the rows when it is.
            songItem.SetPlayer( player );

            // Settings show only with a user token, and then either in the MySongs filter or when
            // lastUserInfo is set and the Songtree status is above zero.
            songItem.ShowSongSettings( SongtreeApi.HaveUserToken() && ( GetFilterType() == SongFilter.MySongs || ( SongtreeCommunityFragment.lastUserInfo != null && SongtreeApi.GetSongtreeStatus() > 0 ) ) );

            return songItem;
        }
    }

    /**
     * Set when a page comes back shorter than params.pageSize; blocks further page requests until
     * the next reload clears it.
     */
    private boolean noMoreSongs = false;

    private ListView theList = null;

    public SongListView( Context context )
    {
        super( context );

        Init();
    }

    public SongListView( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        Init();
    }

    public SongListView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );

        Init();
    }

    /**
     * The filter is stored before Init so the spinner selection made by UpdateFilterSpinner in
     * SetupHeader already matches it.
     */
    public SongListView( Context context, SongFilter filter )
    {
        super( context );

        params.filter = filter;
        Init();
    }

    private void AddToSongList( List< SongInfo > aSongList )
    {
        songList.addAll( aSongList );

        adapter.notifyDataSetChanged();
    }

    private void ClearAndRepopulateList()
    {
        refreshCounter.Reset();

        listRefreshContainer.setRefreshing( true );

        apiRequestListener.CancelAllRequests();

        // Reset state
        params.pagingStart = 0;

        alreadyRequestedMoreSongs = true;

        noMoreSongs = false;

        ShowEmptyListMessage( false );

        ShowLoadingFooter( true );

        ClearSongList();

        SongtreeApi.GetSongsList( params, apiRequestListener );
    }

    private SongInfo GetSongAt( int position )
    {
        SongInfo songInfo = null;

        if( songList != null && position >= 0 && position < songList.size() )
        {
            songInfo = songList.get( position );
        }

        return songInfo;
    }

    private ArrayList< SongInfo > GetSongList()
    {
        return songList;
    }

    /**
     * Java runs all field initializers, including those declared further down such as
     * onScrollListener and apiRequestListener, before this is called from a constructor body.
     * SetupList must run before SetupNoSongsView, which adds its view as a footer of theList.
     */
    private void Init()
    {
        setOrientation( VERTICAL );
        setBackgroundColor( getResources().getColor( R.color.songtree_background ) );

        SetupHeader();
        SetupFilterBar();
        SetupList();
        SetupNoSongsView();

        // Calculate the size for the avatar
        {
            final DisplayMetrics metrics = new DisplayMetrics();

            final WindowManager wm = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE );

            wm.getDefaultDisplay().getMetrics( metrics );

            // Half the screen width in pixels is sent with each request as the avatar size, e.g.
            // 540 on a display 1080 pixels wide.
            params.setAvatarSize( metrics.widthPixels / 2 );
        }
    }

    private void InitSongList()
    {
        songList = new ArrayList< SongInfo >();

        adapter = new SongListItemAdapter( getContext(), songList );

        theList.setAdapter( adapter );
    }

    private void SetupFavoriteTabs()
    {}

    /**
     * Builds the tappable bar that names the active filter; it starts hidden and only
     * ShowFilterBar(true) reveals it.
     */
    private void SetupFilterBar()
    {
        filterBar = new TextView( getContext() );
        filterBar.setTextSize( 16 );

        // This local params shadows the field of the same name, which is why the click handler
        // below reaches the request parameters through SongListView.this.params.
        LayoutParams params = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        filterBar.setLayoutParams( params );

        filterBar.setOnClickListener( new View.OnClickListener()
        {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick( View v )
            {
                if( listener != null )
                {
                    listener.OnSongListFilterBarClicked( SongListView.this, GetFilterType(), SongListView.this.params.type );
                }
            }
        } );

        int filterBarPadding = RenderingUtils.DipToPix( 5 );
        filterBar.setPadding( filterBarPadding, filterBarPadding, filterBarPadding, filterBarPadding );
        filterBar.setBackgroundColor( getResources().getColor( R.color.songtree_main ) );

        addView( filterBar );

        ShowFilterBar( false );
    }

    private void SetupHeader()
    {
        final int headerHeight = RenderingUtils.DipToPix( 45 );

        header = new LinearLayout( getContext() );

        LayoutParams params = new LayoutParams( LayoutParams.MATCH_PARENT, headerHeight );
        header.setLayoutParams( params );

        addView( header );

        SetupTabs();

        SetupFavoriteTabs();

        filterSpinner = new Spinner( getContext() );
        LayoutParams params2 = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        params2.gravity = Gravity.CENTER;
        filterSpinner.setLayoutParams( params2 );

        filterSpinner.setBackground( getResources().getDrawable( R.drawable.filter_spinner_background ) );
        filterSpinner.setPopupBackgroundResource( R.color.songtree_background_bright );

        // Seven labels, one per FilterSpinnerItems entry and in the same order.
        ArrayAdapter< String > filterAdapter = new ArrayAdapter< String >( getContext(), R.layout.filter_spinner_item, new String[] { nString.get( 2362 ), nString.get( 2360 ), nString.get( 2361 ), nString.get( 2363 ), nString.get( 2364 ), nString.get( 2332 ), nString.get( 2365 ) } );

        filterSpinner.setAdapter( filterAdapter );

        header.addView( filterSpinner );

        filterSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected( AdapterView< ? > parent, View view, int position, long id )
            {
                // Marks that a selection is being handled, so the ShowList call below does not
                // make UpdateFilterSpinner call setSelection again from inside this callback.
                insideSpinnerCallback = true;

                // UpdateFilterSpinner stores the position it selects itself in
                // spinnerSkipSelection; when that same position arrives here it is consumed once
                // and ignored, so syncing the spinner does not start a second reload. E.g.
                // ShowListBookmarked called from outside sets it to 3, and the resulting
                // onItemSelected(3) only resets it to -1.
                if( spinnerSkipSelection == position )
                {
                    spinnerSkipSelection = -1;

                    insideSpinnerCallback = false;

                    return;
                }

                // ShowList turns the bar back on for filters that use it, such as
                // LookingForInstrument.
                ShowFilterBar( false );

                switch( FilterSpinnerItems.values()[ position ] )
                {
                    case Latest:
                        ShowListUnfiltered( SongSort.Date );
                        break;
                    case Featured:
                        ShowListUnfiltered( SongSort.Rank );
                        break;
                    case Popular:
                        ShowListUnfiltered( SongSort.Rating );
                        break;
                    case Bookmarks:
                        ShowListBookmarked();
                        break;
                    case Likes:
                        ShowListLiked();
                        break;
                    case Following:
                        ShowList( SongSort.Date, SongFilter.Following, "", SongType.All );
                        break;
                    // No list is loaded here; the instrument chosen in the dialog calls ShowList
                    // later, outside this callback.
                    case WantInst:
                        ShowWantInstSelection();
                        break;
                }

                insideSpinnerCallback = false;
            }

            @Override
            public void onNothingSelected( AdapterView< ? > parent )
            {
            }
        } );

        // Selects the entry matching params.filter as soon as the spinner exists.
        UpdateFilterSpinner();
    }

    private void SetupList()
    {
        // Height 0 with weight 1 lets the list take all vertical space left below the header and
        // the filter bar.
        LayoutParams listParams = new LayoutParams( LayoutParams.MATCH_PARENT, 0 );
        listParams.weight = 1;

        listRefreshContainer = new SwipeRefreshLayout( getContext(), null );

        listRefreshContainer.setLayoutParams( listParams );

        // The refresh indicator starts hidden 40 dp above the top and comes to rest 36 dp down.
        final int spinnerStart = RenderingUtils.DipToPix( -40 );
        final int spinnerEnd = RenderingUtils.DipToPix( 36 );

        listRefreshContainer.setProgressViewOffset( false, spinnerStart, spinnerEnd );

        listRefreshContainer.setOnRefreshListener( this );

        listRefreshContainer.setProgressBackgroundColorSchemeResource( R.color.songtree_background );
        listRefreshContainer.setColorSchemeResources( R.color.songtree_main, R.color.songtree_accent );

        addView( listRefreshContainer );

        theList = new ListView( getContext() );
        ViewGroup.LayoutParams listParams2 = new ViewGroup.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        theList.setLayoutParams( listParams2 );

        theList.setOnScrollListener( onScrollListener );

        // No divider drawable between items
        theList.setDivider( null );

        // With no divider drawable, the 4 dp divider height leaves empty gaps between rows; the 90
        // dp padding applies to both sides of the list.
        final int HORIZONTAL_PADDING = RenderingUtils.DipToPix( 90 );
        final int VERTICAL_PADDING   = RenderingUtils.DipToPix( 4 );

        theList.setDividerHeight( VERTICAL_PADDING );

        theList.setPadding( HORIZONTAL_PADDING, VERTICAL_PADDING, HORIZONTAL_PADDING, VERTICAL_PADDING );

        theList.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );

        {
            AbsListView.LayoutParams footerParams = new AbsListView.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );

            // Loading footer shown while a page request is pending; ShowLoadingFooter toggles it.
            foot = new TextView( getContext() );
            foot.setLayoutParams( footerParams );
            int padding = RenderingUtils.DipToPix( 8 );
            foot.setPadding( padding, padding, padding, padding );
            foot.setTextSize( 16 );

            if( listDisabled == false )
                foot.setText( nString.get( 74 ) );

            foot.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );

            // Footers are added by ListView around the adapter, so getView and IsEmpty never see
            // them.
            theList.addFooterView( foot );
        }

        InitSongList();

        listRefreshContainer.addView( theList );
    }

    private void SetupNoSongsView()
    {
        AbsListView.LayoutParams listParams = new AbsListView.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );

        noSongsView = new TextView( getContext() );
        int padding = RenderingUtils.DipToPix( 18 );
        // 18 dp at the sides and six times that, 108 dp, above and below, keeping the message
        // roughly centred in the list area.
        noSongsView.setPadding( padding, padding * 6, padding, padding * 6 );

        noSongsView.setLayoutParams( listParams );

        noSongsView.setGravity( Gravity.CENTER );
        noSongsView.setTextColor( getResources().getColor( R.color.songtree_text ) );
        noSongsView.setTextSize( 16 );

        // Placeholder; ShowEmptyListMessage replaces it with a message for the current filter
        // before the view is shown.
        noSongsView.setText( "No songs!" );

        theList.addFooterView( noSongsView );
        noSongsView.setVisibility( GONE );

        noSongsView.setOnClickListener( new View.OnClickListener()
        {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick( View v )
            {
                ClearAndRepopulateList();
            }
        } );
    }

    private void SetupTabs()
    {}

    /**
     * Called with IsEmpty() after every response and with false when a reload starts; showing the
     * message also hides the loading footer.
     */
    private void ShowEmptyListMessage( boolean show )
    {
        noSongsView.setVisibility( show ? VISIBLE : GONE );

        if( show )
        {
            ShowLoadingFooter( false );
        }

        if( show )
        {
            boolean retrying = false;

            String message = "";
            // Filters that can legitimately return nothing get a fixed message and are not
            // retried.
            switch( params.filter )
            {
                case Instrument:    message = "Sorry, no songs played with this instrument!";   break;
                case Genre:         message = "Sorry, no songs belonging to this genre yet!";   break;
                case Following:     message = "Sorry, no songs from the artists you are following!";     break;
                case Bookmarked:    message = "You didn't bookmark any song yet...";            break;
                case Liked:         message = "You didn't like any song yet...";                break;
                case Artist:        message = "No songs from this artist yet...";     break;
                case MySongs:       message = nString.get( 2366 );     break;

                case Reposts:       message = getContext().getString( R.string.no_reposts ); break;

                default:
                {
                    // Filters without a fixed message, such as None or LookingForInstrument, treat
                    // an empty result as a failed load. retryCount values 0, 1 and 2 pass the test
                    // and start another reload; the fourth empty result in a row sees 3 and asks
                    // the user to tap instead.
                    retrying = true;

                    if( retryCount++ < 3 )
                    {
                        ClearAndRepopulateList();
                        message = "Refreshing";
                    }
                    else
                    {
                        message = "Please check your connection and tap here to retry";
                    }
                }
                break;
            }

            // The counter is reset only here, when an empty result arrives under a filter with its
            // own message; non-empty results leave it unchanged.
            if( !retrying )
                retryCount = 0;

            noSongsView.setText( message );
        }
    }

    private void ShowFavoriteTabs( boolean show )
    {}

    /**
     * Shows or hides the filter bar and, when shown, sets its text from params.filter, params.type
     * and params.filterValue.
     */
    private void ShowFilterBar( boolean show )
    {
        filterBar.setVisibility( show ? VISIBLE : GONE );

        if( show )
        {
            String str = "";

            // The prefix supplies the capital F or the loops wording, so type Loops with genre
            // rock reads "Loops filtered by genre: rock", and any other type reads "Filtered by
            // genre: rock".
            String prefix = ( params.type == SongType.Loops ) ? "Loops f" : "F";

            switch( params.filter )
            {
                case None:
                    str = "Show all songs";
                    break;

                case Instrument:
                    str = StringHelper.concat( prefix, "iltered by instrument: " ).append( params.filterValue ).toString();
                    break;

                case Genre:
                    str = StringHelper.concat( prefix, "iltered by genre: " ).append( params.filterValue ).toString();
                    break;

                case LookingForInstrument:
                    str = "Looking for: " + params.filterValue;
                    break;

                default:
                    Log.e( "Filter bar", "Unsupported filter type" );
                    str = "Unsupported filter";
                    break;
            }

            filterBar.setText( str );
        }
    }

    private void ShowLoadingFooter( boolean show )
    {
        foot.setVisibility( show ? VISIBLE : GONE );
    }

    private void ShowTabs( boolean show )
    {}

    /**
     * Empties the list in place so the adapter keeps the same backing list.
     */
    public void ClearSongList()
    {
        songList.clear();

        adapter.notifyDataSetChanged();
    }

    public SongFilter GetFilterType()
    {
        return params.filter;
    }

    public String GetFilterValue()
    {
        return params.filterValue;
    }

    public ListView GetListView()
    {
        return theList;
    }

    /**
     * Returns the live params object, so changes made by the caller affect the next request.
     */
    public SongtreeApi.SongListParams GetSongListState()
    {
        return params;
    }

    /**
     * True before the adapter exists or when no songs are loaded; footer views are not counted.
     */
    public boolean IsEmpty()
    {
        return adapter == null || adapter.getCount() == 0;
    }

    /**
     * Returns true if the provided item is playing
     *
     * @param item The item to check
     * @return Whether the external items listener reports the item as playing
     */
    @Override
    public boolean IsSongItemPlaying( SongListItem item )
    {
        boolean playing = false;

        if( externalItemsListener != null )
        {
            playing = externalItemsListener.IsSongItemPlaying( item );
        }

        return playing;
    }

    /**
     * Called when any of the items on the list receives an action
     *
     * @param item The item which received the action
     * @param action The action which was received from the item
     */
    @Override
    public void OnSongItemAction( SongListItem item, SongListItem.Action action )
    {
        // Only PLAY is handled here; every other action is just forwarded to the external
        // listener.
        switch( action )
        {
            case PLAY:
                SongInfo songInfo = item.GetSongInfo();

                // Without a player a PLAY action returns here, so the external listener is not
                // told about it either.
                if( player == null )
                    return;

                // Tapping play on the song that is already playing pauses it instead.
                boolean playing = player.IsPlaying( songInfo );

                if( playing )
                {
                    player.Pause();
                }
                else
                {
                    // Show the waiting state on the item right away
                    if( player.Play( GetSongList(), item.GetSongInfo().positionInSongList ) )
                        item.SetPlayButtonState( Tristate.State.Waiting );
                }

                break;
        }

        // Redirect to any external listeners
        if( externalItemsListener != null )
        {
            externalItemsListener.OnSongItemAction( item, action );
        }
    }

    /**
     * Any change in a row's settings reloads the whole list from the first page.
     */
    @Override
    public void OnSongSettingsChanged( SongSettingsView settingsView, SongSettingsView.Action action )
    {
        ClearAndRepopulateList();
    }

    public void SetItemsListener( SongListItem.SongListItemListener aItemsListener )
    {
        externalItemsListener = aItemsListener;
    }

    /**
     * While disabled, responses are ignored in OnSongListReceived, scroll paging stops and
     * pull-to-refresh is off; enabling again does not reload or show the footer by itself.
     */
    public void SetListDisabled( boolean disabled )
    {
        listDisabled = disabled;

        if( disabled )
        {
            noSongsView.setVisibility( GONE );

            ShowLoadingFooter( false );
        }

        listRefreshContainer.setEnabled( !listDisabled );
    }

    public void SetListener( Listener aListener )
    {
        listener = aListener;
    }

    /**
     * Notifies the adapter so rows already on screen get the new player through getView.
     */
    public void SetPlayer( AudioPlayer audioPlayer )
    {
        player = audioPlayer;

        if( adapter != null )
            adapter.notifyDataSetChanged();
    }

    /**
     * Replaces params without reloading or updating the spinner; the next reload or page request
     * uses the new object.
     */
    public void SetSongListState( SongtreeApi.SongListParams aParams )
    {
        params = aParams;
    }

    /**
     * Builds a dialog listing instrument names; with onlyPriority only those with priority above
     * zero are listed, followed by an entry that reopens the dialog with the full list.
     */
    public void ShowInstrumentsSelection( final ArrayList< SongtreeApi.InstrumentInfo > instruments, final boolean onlyPriority )
    {
        if( instruments == null )
            return;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder( getContext(), R.style.MyDialogTheme );
        alertBuilder.setTitle( R.string.select_instrument );

        int num = 0;
        List< CharSequence > instrumentList = new ArrayList< CharSequence >();

        for( int i = 0; i < instruments.size(); ++i )
        {
            if( !onlyPriority ||  instruments.get( i ).priority > 0 )
            {
                instrumentList.add( instruments.get( i ).name );
                ++num;
            }
        }

        // Sorted with String.compareTo, so ordering is by character code and upper-case names come
        // before lower-case ones.
        Collections.sort( instrumentList, new Comparator< CharSequence >()
        {
            @Override
            public int compare( CharSequence lhs, CharSequence rhs )
            {
                return lhs.toString().compareTo( rhs.toString() );
            }
        } );

        int showFullIdF = 0;

        // Adds a blank separator and the full-list entry after the sorted names. With four
        // priority instruments at indexes 0 to 3, the blank goes to index 4, num becomes 5, and
        // the full-list entry sits at index 5, which is the index compared in the click handler.
        if( onlyPriority )
        {
            instrumentList.add( "" );
            showFullIdF = ++num;
            instrumentList.add( getResources().getString( R.string.show_full_list ) );
        }

        final CharSequence cs[] = instrumentList.toArray( new CharSequence[ instrumentList.size() ]  );

        // Copied to a final local so the anonymous click listener can read it.
        final int showFullId = showFullIdF;

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                // Picking the full-list entry reopens the dialog with every instrument; any other
                // index shows songs looking for the instrument named by that entry.
                if( onlyPriority == true && showFullId == which )
                {
                    dialog.dismiss();

                    ShowInstrumentsSelection( instruments, false );
                }
                else
                    ShowList( SongSort.Date, SongFilter.LookingForInstrument, cs[ which ].toString(), SongType.All );
            }
        };

        alertBuilder.setItems( cs, clickListener );

        alertBuilder.create().show();
    }

    /**
     * Central entry point for changing what the list shows: updates params, arranges header,
     * filter bar and tabs, syncs the spinner, then reloads from the first page.
     */
    public void ShowList( SongSort aSort, final SongFilter aFilter, final String aFilterValue, SongType aType )
    {
        // Bookmarked, Liked and Following need a login; Genre and Instrument show the filter bar;
        // MySongs, Artist and Reposts hide the header.
        final boolean canShowFavoritesView = aFilter == SongFilter.Bookmarked || aFilter == SongFilter.Liked || aFilter == SongFilter.Following;
        final boolean canShowFilterIndicator = aFilter == SongFilter.Genre || aFilter == SongFilter.Instrument;
        final boolean canHideHeader = aFilter == SongFilter.MySongs || aFilter == SongFilter.Artist || aFilter == SongFilter.Reposts;

        // Needs login!
        if( canShowFavoritesView && !SongtreeApi.HaveUserToken() )
        {
            // Returns before params are touched, so the list currently shown stays as it was.
            Toast.makeText( getContext(), "Log-in to show your favourite songs", Toast.LENGTH_SHORT ).show();

            return;
        }

        params.sort         = aSort;
        params.filter       = aFilter;
        params.filterValue  = aFilterValue;
        params.type         = aType;

        // The branches are checked in order and the first match wins, so CoverArtist and
        // LookingForInstrument are handled before the group flags. The LookingForInstrument branch
        // leaves tabs and favourite tabs as they are.
        if( aFilter == SongFilter.CoverArtist )
        {
            header.setVisibility( GONE );

            ShowFilterBar( false );
            ShowFavoriteTabs( false );
            ShowTabs( false );
        }
        else if( aFilter == SongFilter.LookingForInstrument )
        {
            header.setVisibility( VISIBLE );

            ShowFilterBar( true );
        }
        else if( canShowFavoritesView )
        {
            header.setVisibility( VISIBLE );

            ShowFavoriteTabs( true );
            ShowTabs( false );
            ShowFilterBar( false );
        }
        else if( canShowFilterIndicator )
        {
            header.setVisibility( GONE );

            ShowFilterBar( true );
            ShowFavoriteTabs( false );
            ShowTabs( false );
        }
        else if( canHideHeader ) // dont show header in my songs tab
        {
            header.setVisibility( GONE );

            ShowFilterBar( false );
            ShowFavoriteTabs( false );
            ShowTabs( false );
        }
        else
        {
            header.setVisibility( VISIBLE );

            ShowTabs( true );
            ShowFavoriteTabs( false );
            ShowFilterBar( false );
        }

        // Runs before the reload; when called from the spinner callback it changes nothing,
        // because insideSpinnerCallback is set.
        UpdateFilterSpinner();

        ClearAndRepopulateList();
    }

    public void ShowListBookmarked()
    {
        ShowList( SongSort.Date, SongFilter.Bookmarked, "", SongType.All );
    }

    public void ShowListByArtist( int artistId )
    {
        // The artist id is sent as its decimal string, e.g. 42 becomes "42".
        ShowList( SongSort.Date, SongFilter.Artist, Integer.toString( artistId ), SongType.All );
    }

    public void ShowListByGenre( String genre, boolean loops )
    {
        ShowList( SongSort.Date, SongFilter.Genre, genre, loops ? SongType.Loops : SongType.Normal );
    }

    public void ShowListByInstrument( String instrument, boolean loops )
    {
        ShowList( SongSort.Date, SongFilter.Instrument, instrument, loops ? SongType.Loops : SongType.Normal );
    }

    public void ShowListLiked()
    {
        ShowList( SongSort.Date, SongFilter.Liked, "", SongType.All );
    }

    public void ShowListMySongs()
    {
        // The user token is passed as the filter value.
        ShowList( SongSort.Date, SongFilter.MySongs, SongtreeApi.GetUserToken(), SongType.All );
    }

    public void ShowListUnfiltered( SongSort aSort )
    {
        ShowList( aSort, SongFilter.None, "", SongType.All );
    }

    public void ShowRepostsByArtist( int artistId )
    {
        ShowList( SongSort.Date, SongFilter.Reposts, Integer.toString( artistId ), SongType.All );
    }

    /**
     * Requests the instrument list and, unless the response reports inUse, opens the priority-only
     * instrument dialog.
     */
    public void ShowWantInstSelection()
    {
        SongtreeApi.GetInstrumentList( new SongtreeApi.RequestListener()
        {
            @Override
            public void OnInstrumentsListReceived( final ArrayList< SongtreeApi.InstrumentInfo > instruments, boolean inUse, boolean loops )
            {
                if( inUse )
                    return;

                // Posts to the main looper so the dialog is created on the UI thread, whichever
                // thread delivers this callback.
                new Handler( Looper.getMainLooper() ).post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ShowInstrumentsSelection( instruments, true );
                    }
                } );
            }
        }, false, false );
    }

    /**
     * Selects the spinner entry matching params.filter and params.sort. Unfiltered lists sorted by
     * Rating or PlayCount map to Popular and Date to Latest; any other sort, such as Rank, stays
     * on Featured. The filters that take a value (Instrument, Genre, Artist, MySongs, Reposts,
     * CoverArtist) map to the Following position.
     */
    public void UpdateFilterSpinner()
    {
        FilterSpinnerItems filterItem = FilterSpinnerItems.Featured;

        switch( params.filter )
        {
            case None:
            {
                switch( params.sort )
                {
                    case Rating:    filterItem = FilterSpinnerItems.Popular;    break;
                    case Date:      filterItem = FilterSpinnerItems.Latest;     break;
                    case PlayCount: filterItem = FilterSpinnerItems.Popular;    break;
                }
            }
            break;

            case Instrument:
            case Genre:
            case Artist:
            case MySongs:
            case Reposts:
            case CoverArtist:   filterItem = FilterSpinnerItems.Following;      break;

            case LookingForInstrument:  filterItem = FilterSpinnerItems.WantInst;       break;
            case Following:     filterItem = FilterSpinnerItems.Following;      break;
            case Bookmarked:    filterItem = FilterSpinnerItems.Bookmarks;      break;
            case Liked:         filterItem = FilterSpinnerItems.Likes;          break;
        }

        if( !insideSpinnerCallback )
        {
            // The position is remembered so the onItemSelected call that follows setSelection is
            // recognised and skipped.
            spinnerSkipSelection = filterItem.ordinal();

            filterSpinner.setSelection( spinnerSkipSelection );
        }
    }

    /**
     * True only while onItemSelected is running; UpdateFilterSpinner checks it so it does not
     * reselect from inside that callback.
     */
    boolean insideSpinnerCallback = false;
    /**
     * Position UpdateFilterSpinner selected itself, or -1 when no selection is pending to be
     * skipped.
     */
    int spinnerSkipSelection = -1;

    /**
     * Registered while the view is attached; replaces every loaded song with the same id by the
     * updated object, keeping the old row index so playback positions stay correct.
     */
    SongtreeCommunityFragment.SongInfoDelegate delegate = new SongtreeCommunityFragment.SongInfoDelegate()
    {
        @Override
        public void songInfoUpdated( SongInfo songInfo )
        {
            for( int i = 0; i < songList.size(); ++i )
            {
                if( songList.get( i ).id == songInfo.id )
                {
                    songInfo.positionInSongList = songList.get( i ).positionInSongList;

                    songList.set( i, songInfo );
                }
            }

            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onAttachedToWindow()
    {
        // Reloads only if the refresh counter has expired since the last reload, then starts
        // receiving song updates.
        super.onAttachedToWindow();

        if( refreshCounter.IsExpired() )
        {
            Log.i( "", "SONG LIST REFRESH - refresh!" );

            ClearAndRepopulateList();
        }

        SongtreeCommunityFragment.onSongInfoUpdated.add( delegate );
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Cancels outstanding requests made through apiRequestListener and stops receiving song
        // updates until the view is attached again.
        apiRequestListener.CancelAllRequests();

        SongtreeCommunityFragment.onSongInfoUpdated.remove( delegate );
    }

    /**
     * Pull-to-refresh gesture reloads the list from the first page.
     */
    @Override
    public void onRefresh()
    {
        ClearAndRepopulateList();
    }

    public void setRefreshing( boolean isRefreshing )
    {
        listRefreshContainer.setRefreshing( isRefreshing );
    }

    private AudioPlayer player = null;

    private SongListItem.SongListItemListener externalItemsListener = null;

    /**
     * A sort tab shows the unfiltered list in that order.
     */
    @Override
    public void OnTabSelected( SongSort sort )
    {
        ShowListUnfiltered( sort );
    }

    /**
     * Favourite tabs load the chosen filter sorted by date.
     */
    SimpleTabBar.Listener< SongFilter > favoriteTabsListener = new SimpleTabBar.Listener< SongFilter >()
    {
        @Override
        public void OnTabSelected( SongFilter tag )
        {
            ShowList( SongSort.Date, tag, "", SongType.All );
        }
    };

    TextView foot = null;

    /**
     * Requests the next page when fewer than five items remain below the visible ones, but only
     * while the user is scrolling.
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener()
    {
        private boolean scrolling = false;

        @Override
        public void onScrollStateChanged( AbsListView view, int newState )
        {
            // 0 is AbsListView.SCROLL_STATE_IDLE, so scrolling is true during touch scrolling and
            // flinging.
            scrolling = newState != 0;
        }

        @Override
        public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
        {
            if( scrolling && !listDisabled )
            {
                // totalItemCount also counts the footer views. E.g. 20 songs plus 2 footers give
                // 22; with the first visible item at 14 and 5 visible, lastInScreen is 19 and 22 -
                // 19 = 3 is below 5, so a request is sent.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                if( ( totalItemCount - lastInScreen ) < 5 && !alreadyRequestedMoreSongs && !noMoreSongs )
                {
                    // Set before the call so further scroll events do not send duplicate requests;
                    // OnSongListReceived clears it.
                    alreadyRequestedMoreSongs = true;

                    SongtreeApi.GetSongsList( params, apiRequestListener );
                }
            }
        }
    };

    /**
     * Set through SetListDisabled; checked by the scroll listener and at the start of every
     * response.
     */
    protected boolean listDisabled = false;

    /**
     * True from the moment a page is requested until its response arrives; ClearAndRepopulateList
     * also sets it for the first page.
     */
    private boolean alreadyRequestedMoreSongs = false;

    /**
     * Counts automatic reloads after empty results in filters without a fixed message; see
     * ShowEmptyListMessage.
     */
    private int retryCount = 0;

    /**
     * Receives every page requested by this view, whether from a reload or from scrolling.
     */
    private SongtreeApi.RequestListener apiRequestListener = new SongtreeApi.RequestListener()
    {
        @Override
        public void OnSongListReceived( List< SongInfo > aSongList, SongtreeApi.SongListParams params, int songsReceived )
        {
            // A disabled list ignores responses entirely, leaving the refresh indicator and flags
            // as they were.
            if( listDisabled )
                return;

            listRefreshContainer.setRefreshing( false );

            // No list received
            if( aSongList == null )
            {
                // Clears the flag so scrolling can ask again, and shows the empty message only if
                // nothing has been loaded yet.
                alreadyRequestedMoreSongs = false;

                ShowEmptyListMessage( IsEmpty() );

                return;
            }

            // The number of received items is smaller than the number requested, meaning we've reached the end of the data set
            if( songsReceived == 0 || songsReceived < params.pageSize )
            {
                noMoreSongs = true;

                ShowLoadingFooter( false );
            }

            // The adapter handles the list notification
            AddToSongList( aSongList );

            alreadyRequestedMoreSongs = false;

            // Uses the view's own params, not the callback argument of the same name, so the next
            // request starts after the songs already received; e.g. 0 becomes 20 after a full
            // first page of 20.
            SongListView.this.params.pagingStart += songsReceived;

            // Shows the empty message only if the list is still empty after adding this page,
            // otherwise hides it.
            ShowEmptyListMessage( IsEmpty() );
        }
    };
}

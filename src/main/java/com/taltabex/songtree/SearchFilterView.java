/*
 * Shows search results as one list that is filled step by step. Show sets the ordered sequence of
 * filters, Search resets the list and starts at step zero, and PerformNextSearchStep runs one
 * filter at a time. A contacts step filters the address-book emails loaded once at construction
 * and moves on at once. User, song and following steps send a SongtreeApi request whose reply
 * handler appends a header row and the results, then advances the step. The shared searchStep,
 * followingText and adapter tie these calls together, and the nested adapter draws every row
 * through a reusable SearchResultView.
 */
package com.taltabex.songtree;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.utils.Font;
import com.taltabex.studio.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Header rows are plain SearchResult entries of type None with id 0, kept in the same adapter as
 * the real results.
 */
public class SearchFilterView extends ListView {
    private final static String TAG = "SearchFilterView";

    /**
     * Show(Filter.All) expands to every constant declared before All, in this order, so the
     * declaration order is the search order.
     */
    public enum Filter { Songs,  Users, Contacts, Following, All }
    /**
     * Created in each constructor and shared with the reply handler, which appends to it as
     * replies arrive.
     */
    private SearchResultsAdapter resultsAdapter = null;
    /**
     * One listener per list; Search calls CancelAllRequests on it before clearing, so the previous
     * query's pending requests are cancelled before the new query starts.
     */
    private SongtreeApi.RequestListener apiListener;
    /**
     * Email contacts read once at construction; later searches filter this list and do not query
     * the provider again.
     */
    private ArrayList<SearchResult> allContacts = null;
    /**
     * When true, an empty query lists all contacts under the header instead of running the step
     * chain.
     */
    private boolean showUnfilteredContacts = true;
    /**
     * Ordered filters for the current query; searchStep indexes into it.
     */
    private List<Filter> searchSequence = new ArrayList<>();
    /**
     * Index of the step now running; any value at or past the sequence size ends the chain.
     */
    private int searchStep = 0;
    /**
     * Query text of the running Following step; its reply carries an empty text.
     */
    private String followingText = "";

    /**
     * Advances to the next filter and runs it. It is reached from Search, from FilterContacts,
     * from the reply handler after each reply, and from itself when a Users or Songs step is
     * skipped. Example with sequence Users, Songs, Following and text "": steps 0 and 1 recurse
     * because the text is empty, step 2 stores "" and sends the request, and the reply's call
     * moves to step 3, which equals the size and returns.
     */
    public void PerformNextSearchStep(String text) {
        searchStep++;
        if(searchStep >= searchSequence.size())
            return;
        // The Following request sends no query, so the text handed on from its reply is empty;
        // restoring followingText keeps the user's query. Example: "rock" typed, Following at step
        // 0 and Songs at step 1, so the Songs step still searches "rock".
        if(searchStep > 0 && searchSequence.get(searchStep - 1) == Filter.Following)
            text = followingText;
        switch(searchSequence.get(searchStep)) {
            case Contacts:
                FilterContacts(text);
                break;
            case Users:
                // With empty text no request is sent and the chain moves on at once; with text,
                // the chain resumes only when the reply arrives.
                if(!text.isEmpty())
                    SongtreeApi.Search(SongtreeApi.SearchAction.User, text, "", apiListener);
                else
                    PerformNextSearchStep(text);
                break;
            case Songs:
                if(!text.isEmpty())
                    SongtreeApi.Search(SongtreeApi.SearchAction.Song, text, "", apiListener);
                else
                    PerformNextSearchStep(text);
                break;
            case Following:
                // Saved so the step after this one can recover the query.
                followingText = text;
                // Sends the user token instead of query text; the reply handler labels these
                // results as followed artists.
                SongtreeApi.Search(SongtreeApi.SearchAction.Following, "", SongtreeApi.GetUserToken(), apiListener);
                break;
            default:
                Log.e(TAG, "Error: unhandled search filter case");
                break;
        }
    }

    /**
     * Restarts the search for new text. Null is ignored; otherwise pending requests are cancelled
     * and the list is cleared before anything is added. Empty text, with Contacts in the sequence
     * and showUnfilteredContacts set, lists every contact and stops there. Any other case runs the
     * step chain from step 0.
     */
    public void Search( final String text) {
        if(text == null)
            return;

        apiListener.CancelAllRequests();
        ClearAdapter();

        if(text.isEmpty() && showUnfilteredContacts && searchSequence.contains(Filter.Contacts)) {
            FilterContacts("");
        }
        else {
            searchStep = -1; // next search step is 0
            PerformNextSearchStep(text);
        }
    }

    /**
     * Wraps a single filter in a list; Filter.All works here too.
     */
    public void Show(Filter filter) {
        Show(Arrays.asList(filter));
    }

    /**
     * Replaces the step sequence for later searches. A list containing All anywhere becomes Songs,
     * Users, Contacts, Following and ignores its other entries. Any other list is used in its
     * given order, duplicates included.
     */
    public void Show(List<Filter> matchRules) {
        searchSequence.clear();
        if (matchRules.contains(Filter.All)) {
            for (Filter rule : Filter.values()) {
                // All is the last constant, so stopping at it takes every real filter.
                if (rule == Filter.All)
                    break;
                searchSequence.add(rule);
            }
        }
        else {
            searchSequence.addAll(matchRules);
        }
    }

    /**
     * Relies on the adapter that every constructor creates before Search can be called.
     */
    private void ClearAdapter() {
        resultsAdapter.clear();
    }

    /**
     * Replaces the list with results supplied by the caller, outside the step chain. It does
     * nothing if the adapter does not exist yet, and a null list leaves the view empty.
     */
    public void ShowTheseResults( List<SearchResult> results)
    {
        if(resultsAdapter == null)
            return;

        resultsAdapter.clear();
        if(results != null)
            resultsAdapter.addAll(results);

        resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the contacts matching text to the list. Unfiltered mode adds the header and every
     * contact and ends the chain there. Otherwise a contact matches when its name or email
     * contains the text, case ignored; for example "ann" matches the name "Joanne". Filtered mode
     * then passes control to the next step.
     */
    private void FilterContacts( String text) {

        // Header row with type None and id 0, so SearchView does not forward taps on it.
        SearchResult contactTitle = new SearchResult();
        contactTitle.type = SearchResult.Type.None;
        contactTitle.id = 0;
        contactTitle.name = "My Contacts";

        if( text.isEmpty() && showUnfilteredContacts) {
            resultsAdapter.add(contactTitle);
            resultsAdapter.addAll(allContacts);
        }
        else {
            List<SearchResult> results = new ArrayList<>();
            results.add(contactTitle);
            for( SearchResult contact : allContacts) {
                if(!contact.name.toLowerCase().contains(text.toLowerCase()) && !contact.mail.toLowerCase().contains((text.toLowerCase())))
                    continue;
                results.add(contact);
            }
            // Size 1 means only the header was collected, so nothing is added and no empty section
            // appears.
            if(results.size() > 1)
                resultsAdapter.addAll(results);

            // Called even when no contact matched, so the remaining steps still run.
            PerformNextSearchStep(text);
        }
    }

    /**
     * Styles the list, loads the contacts, attaches the adapter, defaults to every filter and
     * builds the reply handler that drives the chain.
     */
    public SearchFilterView(final Context context) {
        super(context);

        setBackgroundResource(R.color.songtree_background);
        setDivider(null);
        // One dip in pixels, used for the padding and doubled for the gap between rows, since the
        // divider drawable is removed.
        int pad = RenderingUtils.DipToPix(1);
        setDividerHeight(pad*2);
        setPadding(pad,pad,pad,pad);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

        // Reads the contacts provider here, during construction; allContacts must be set before
        // any Contacts step runs.
        allContacts = getNameEmailDetails();
        resultsAdapter = new SearchResultsAdapter(getContext());
        setAdapter(resultsAdapter);

        Show(Filter.All);

        // Reply handler for search requests: it adds a header named after the action, then the
        // results, then advances the chain with the reply's text.
        apiListener = new SongtreeApi.RequestListener() {
            @Override
            public void OnSearchResponse(SongtreeApi.SearchAction action, String text, String errorMessage, List<SearchResult> results) {
                // A null result list returns here without calling PerformNextSearchStep, so no
                // later step runs for this query.
                if(results == null)
                    return;

                // An empty list adds no header but still advances, so no empty section appears.
                if(results.size() != 0) {
                    SearchResult resultLabel = new SearchResult();
                    resultLabel.type = SearchResult.Type.None;
                    resultLabel.id = 0;
                    switch (action) {
                        case User:
                            resultLabel.name = "Artists";
                            break;
                        case Song:
                            resultLabel.name = "Songs";
                            break;
                        case Following:
                            resultLabel.name = "Followed artists";
                            break;
                        default:
                            // Any other action is labelled with its enum constant name.
                            resultLabel.name = action.name();
                            break;
                    }
                    resultsAdapter.add(resultLabel);
                    resultsAdapter.addAll(results);
                }
                PerformNextSearchStep(text);
            }
        };
    }

    /**
     * Same setup as the one-argument constructor; the attributes go only to ListView.
     */
    public SearchFilterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setBackgroundResource(R.color.songtree_background);
        setDivider(null);
        int pad = RenderingUtils.DipToPix(1);
        setDividerHeight(pad*2);
        setPadding(pad,pad,pad,pad);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

        allContacts = getNameEmailDetails();
        resultsAdapter = new SearchResultsAdapter(getContext());
        setAdapter(resultsAdapter);

        Show(Filter.All);

        apiListener = new SongtreeApi.RequestListener() {
            @Override
            public void OnSearchResponse(SongtreeApi.SearchAction action, String text, String errorMessage, List<SearchResult> results) {
                if(results == null)
                    return;

                if(results.size() != 0) {
                    SearchResult resultLabel = new SearchResult();
                    resultLabel.type = SearchResult.Type.None;
                    resultLabel.id = 0;
                    switch (action) {
                        case User:
                            resultLabel.name = "Artists";
                            break;
                        case Song:
                            resultLabel.name = "Songs";
                            break;
                        case Following:
                            resultLabel.name = "Followed artists";
                            break;
                        default:
                            resultLabel.name = action.name();
                            break;
                    }
                    resultsAdapter.add(resultLabel);
                    resultsAdapter.addAll(results);
                }
                PerformNextSearchStep(text);
            }
        };
    }

    /**
     * Same setup as the one-argument constructor, with attributes and default style passed to
     * ListView.
     */
    public SearchFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setBackgroundResource(R.color.songtree_background);
        setDivider(null);
        int pad = RenderingUtils.DipToPix(1);
        setDividerHeight(pad*2);
        setPadding(pad,pad,pad,pad);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

        allContacts = getNameEmailDetails();
        resultsAdapter = new SearchResultsAdapter(getContext());
        setAdapter(resultsAdapter);

        Show(Filter.All);

        apiListener = new SongtreeApi.RequestListener() {
            @Override
            public void OnSearchResponse(SongtreeApi.SearchAction action, String text, String errorMessage, List<SearchResult> results) {
                if(results == null)
                    return;

                if(results.size() != 0) {
                    SearchResult resultLabel = new SearchResult();
                    resultLabel.type = SearchResult.Type.None;
                    resultLabel.id = 0;
                    switch (action) {
                        case User:
                            resultLabel.name = "Artists";
                            break;
                        case Song:
                            resultLabel.name = "Songs";
                            break;
                        case Following:
                            resultLabel.name = "Followed artists";
                            break;
                        default:
                            resultLabel.name = action.name();
                            break;
                    }
                    resultsAdapter.add(resultLabel);
                    resultsAdapter.addAll(results);
                }
                PerformNextSearchStep(text);
            }
        };
    }

    /**
     * Builds one Mail-type SearchResult per distinct email address from the contacts provider,
     * filling in the display name and address. Returns an empty list when there is no context,
     * resolver or cursor. On a NullPointerException or SecurityException it returns the rows
     * collected before the exception.
     */
    public ArrayList<SearchResult> getNameEmailDetails() {
        ArrayList<SearchResult> results = new ArrayList<>();
        try {
            HashSet<String> emlRecs = new HashSet<>();
            Context context = getContext();
            ContentResolver cr = context != null ? context.getContentResolver() : null;
            if (cr == null)
                return results;

            String[] PROJECTION = new String[] {
                    ContactsContract.CommonDataKinds.Email._ID,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                    ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            };
            // Sorts display names without an '@' first and those containing one after, each group
            // by name and then by email; only the email term is compared case-insensitively.
            String order = "CASE WHEN "
                    + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                    + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                    + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                    + ", "
                    + ContactsContract.CommonDataKinds.Email.DATA
                    + " COLLATE NOCASE";
            // Excludes rows whose email is the empty string.
            String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);
            if (cursor == null)
                return results;

            if (cursor.moveToFirst()) {
                do {
                    SearchResult result = new SearchResult();
                    result.type = SearchResult.Type.Mail;
                    // Columns 1 and 3 are DISPLAY_NAME and DATA in PROJECTION order; changing
                    // PROJECTION means changing these indexes.
                    result.name = cursor.getString(1);
                    result.mail = cursor.getString(3);
                    // Deduplicates by lowercased address, so when two rows hold the same address
                    // in different letter case, only the first in sort order is kept.
                    if (emlRecs.add(result.mail.toLowerCase())) {
                        results.add(result);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch(NullPointerException e) {
            Log.i(TAG, "Null pointer exception getting contacts for invite");
        } catch(SecurityException e) {
            Log.i(TAG, "Security exception getting contacts for invite");
        }
        return results;
    }

    /**
     * One list row: rank, image, title, movement arrow and count, and score views inflated from
     * the search_result layout. Each row owns its own request listener, so image replies go to the
     * row that asked for them.
     */
    public static class SearchResultView extends LinearLayout {
        private TextView rank = null;
        private ImageView image = null;
        private TextView text = null;
        private TextView arrow = null;
        private TextView deltapos = null;
        private TextView score = null;

        /**
         * Per-row image listener, cancelled before each new result is bound so a recycled row
         * stops waiting on its earlier image.
         */
        private SongtreeApi.RequestListener apiListener = null;

        public SearchResultView(Context context) {
            super(context);

            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.search_result, this);

            rank = findViewById(R.id.searchres_position);
            image = findViewById(R.id.searchres_image);
            text = findViewById(R.id.searchres_text);
            arrow = findViewById(R.id.searchres_deltapos_arrow);
            deltapos = findViewById(R.id.searchres_deltapos);
            score = findViewById(R.id.searchres_score);

            // The Font Awesome typeface lets the caret strings render as glyphs.
            arrow.setTypeface(Font.Awesome(getContext()));

            apiListener = new SongtreeApi.RequestListener() {
                @Override
                public void OnImageReceived(boolean success, String imagePath, int imageId) {
                    // The imagePath string is used as the image URI.
                    if(success && imagePath != null) {
                        // Clearing first makes the ImageView reload even when the new path equals
                        // the current one.
                        image.setImageURI(null);
                        image.setImageURI(Uri.parse(imagePath));
                    }
                    else
                        image.setImageResource(R.drawable.default_avatar);
                }
            };
        }

        /**
         * Same setup as the context-only constructor, with the attributes passed to LinearLayout.
         */
        public SearchResultView(final Context context, final AttributeSet attrs) {
            super(context, attrs);

            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.search_result, this);

            rank = findViewById(R.id.searchres_position);
            image = findViewById(R.id.searchres_image);
            text = findViewById(R.id.searchres_text);
            arrow = findViewById(R.id.searchres_deltapos_arrow);
            deltapos = findViewById(R.id.searchres_deltapos);
            score = findViewById(R.id.searchres_score);

            arrow.setTypeface(Font.Awesome(getContext()));

            apiListener = new SongtreeApi.RequestListener() {
                @Override
                public void OnImageReceived(boolean success, String imagePath, int imageId) {
                    if(success && imagePath != null) {
                        image.setImageURI(null);
                        image.setImageURI(Uri.parse(imagePath));
                    }
                    else
                        image.setImageResource(R.drawable.default_avatar);
                }
            };
        }

        /**
         * Same setup as the context-only constructor, with attributes and default style passed to
         * LinearLayout.
         */
        public SearchResultView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.search_result, this);

            rank = findViewById(R.id.searchres_position);
            image = findViewById(R.id.searchres_image);
            text = findViewById(R.id.searchres_text);
            arrow = findViewById(R.id.searchres_deltapos_arrow);
            deltapos = findViewById(R.id.searchres_deltapos);
            score = findViewById(R.id.searchres_score);

            arrow.setTypeface(Font.Awesome(getContext()));

            apiListener = new SongtreeApi.RequestListener() {
                @Override
                public void OnImageReceived(boolean success, String imagePath, int imageId) {
                    if(success && imagePath != null) {
                        image.setImageURI(null);
                        image.setImageURI(Uri.parse(imagePath));
                    }
                    else
                        image.setImageResource(R.drawable.default_avatar);
                }
            };
        }

        /**
         * Falls back to "Untitled" for songs and "Anonymous" for other types when the name is
         * null, empty, or the literal string "null" in any case.
         */
        private void SetText(String name, SearchResult.Type type) {
            if(name != null && !name.isEmpty() && !name.equalsIgnoreCase("null"))
                text.setText(name);
            else {
                switch (type) {
                    case Song:
                        text.setText("Untitled");
                        break;
                    default:
                        text.setText("Anonymous");
                }
            }
        }

        public void SetScore(double score) {
        }

        /**
         * Shows chart movement. A value of 0 hides both the arrow and the number. Values over 100
         * show a new-entry label with no arrow. Anything else shows a caret in one color for rises
         * and another for falls, plus the absolute change: -7 gives a down caret and "7", and -150
         * also takes this path and shows "150". Text size and color are set on every visible path
         * because rows are recycled.
         */
        public void SetDeltaPos(int _deltapos) {
            arrow.setVisibility(_deltapos != 0 ? VISIBLE : GONE);
            deltapos.setVisibility(_deltapos != 0 ? VISIBLE : GONE);

            if(_deltapos == 0)
                return;

            int col = _deltapos > 0 ? -15424867 : -40703;
            if(_deltapos > 100) {
                arrow.setVisibility(GONE);
                deltapos.setText("  NEW\nENTRY");
                deltapos.setTextColor(-4927881);
                deltapos.setTextSize(10);
            }
            else {
                deltapos.setTextSize(14);
                arrow.setTextColor(col);
                arrow.setText(_deltapos > 0 ? com.taltabex.studio.R.string.fa_caret_up : com.taltabex.studio.R.string.fa_caret_down);
                deltapos.setTextColor(col);
                deltapos.setText(Integer.toString(_deltapos > 0 ? _deltapos : -_deltapos));
            }
        }

        /**
         * A rank of 0 or below hides the field; the text is still set.
         */
        public void SetRank(int _rank) {
            rank.setVisibility(_rank > 0 ? VISIBLE : GONE);
            rank.setText(Integer.toString(_rank));
        }

        /**
         * Binds a result to this row; the adapter calls it for every row it hands out, fresh or
         * recycled.
         */
        public void SetResult(SearchResult result) {
            SetText(result.name, result.type);
            SetScore(result.coolFactor);
            SetRank(result.coolRank);
            SetDeltaPos(result.deltaPos);
            // None marks a header: image hidden and a brighter background. Mail rows show the
            // default avatar and cancel any image request left from the row's earlier use. User
            // and Song rows request the image for result.avatar and result.id.
            switch(result.type) {
                case None:
                    image.setVisibility(GONE);
                    setBackgroundResource(R.color.songtree_background_bright);
                    break;

                case Mail:
                    image.setVisibility(VISIBLE);
                    setBackgroundResource(R.color.songtree_box_background);
                    apiListener.CancelAllRequests();
                    image.setImageResource(R.drawable.default_avatar);
                    break;
                case User:
                case Song:
                    image.setVisibility(VISIBLE);
                    setBackgroundResource(R.color.songtree_box_background);
                    // cancel any pending image request before requesting the image for this result
                    apiListener.CancelAllRequests();
                    SongtreeApi.GetImage(result.avatar, result.id, apiListener);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adapter for a mixed list of headers and results; the resource id 0 is not used because
     * getView builds its own rows.
     */
    public static class SearchResultsAdapter extends ArrayAdapter<SearchResult> {
        public SearchResultsAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows come from this adapter's single row type, so the cast holds.
            SearchResultView resultView = (SearchResultView)convertView;
            if (resultView == null) {
                resultView = new SearchResultView(getContext());
            }

            SearchResult user = getItem(position);

            resultView.SetResult(getItem(position));

            return resultView;
        }
    }
}

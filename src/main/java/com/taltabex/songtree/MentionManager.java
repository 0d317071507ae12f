/*
 * Drives @-mention suggestions for a MentionsEditText. SetupMentionEdit attaches a query receiver,
 * a tokenizer and a focus listener, and registers this object as the editor's suggestions
 * visibility manager. Each query is saved in lastQueryToken. The first query also fetches the
 * user's Following list through SongtreeApi and caches it in followersResult. UpdateSearchResult
 * filters that cache plus extraMentionables against the query and passes the matches to
 * ShowMentionsResults, which creates, refreshes or dismisses a PopupWindow holding a RecyclerView.
 * The popup field doubles as the "showing" flag, so every path that hides the popup also sets the
 * field to null.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.taltabex.common.RenderingUtils;
import com.taltabex.studio.R;

import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MentionManager implements SuggestionsVisibilityManager
{
    /**
     * Caller-supplied users merged into the suggestions. While this is null, UpdateSearchResult
     * shows nothing at all.
     */
    List<UserMentionable> extraMentionables = null;
    /**
     * Following list, fetched once and reused for every later query. It stays null until a
     * non-null response arrives.
     */
    private List<SearchResult> followersResult = null;
    MentionsEditText mentionTextEdit;
    /**
     * Non-null exactly while the popup is open; isDisplayingSuggestions reports this.
     */
    PopupWindow mentionsSuggestionView;
    private MentionsResultsAdapter adapter;
    /**
     * The only bucket name, returned for every query token.
     */
    private String BUCKET = null;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Most recent query, kept so that the asynchronous follower response is filtered against what
     * was typed last.
     */
    private QueryToken lastQueryToken;
    private Context theContext;

    public MentionManager(Context context, String BUCKET)
    {
        this.BUCKET = BUCKET;
        theContext = context;
    }

    /**
     * A null or empty result closes the popup. Otherwise the popup is built on first use, and
     * later calls only replace its adapter, so it stays where it was first placed.
     */
    private void ShowMentionsResults(SuggestionsResult result)
    {
        Log.d("MENTION", "ShowSuggestion: " + Integer.toString(result != null ? result.getSuggestions().size() : 0));

        if (result == null || result.getSuggestions().size() == 0)
        {
            // stop the dropdown if the result is null or empty
            if (mentionsSuggestionView != null)
            {
                mentionsSuggestionView.dismiss();
                mentionsSuggestionView = null;
                Log.d("MENTION", "dismissed");
            }
        }
        else
        {

            boolean initAdapter = false;

            // This is the first result since the popup was last closed: build the window and its
            // list, and remember to attach and show them below.
            if (mentionsSuggestionView == null)
            {
                initAdapter = true;

                LayoutInflater layoutInflater
                        = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.mentionspopup, null);
                mentionsSuggestionView = new PopupWindow(
                        popupView,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        RenderingUtils.DipToPix(150));
                mentionsSuggestionView.setElevation(5);

                recyclerView = popupView.findViewById(R.id.recycler_view);
                layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);
            }

            // Looked up again so that later calls, which skip the block above, still reach the
            // list of the current popup.
            recyclerView = mentionsSuggestionView.getContentView().findViewById(R.id.recycler_view);

            adapter = new MentionsResultsAdapter((List<UserMentionable>) result.getSuggestions(), getContext());

            // A choice passes the user to mentionTextEdit.insertMention and closes the popup. Nulling the
            // field makes the next result build a fresh popup.
            adapter.setListener(new MentionResultClickListener()
            {
                @Override public void onMentionClicked(final UserMentionable m)
                {
                    Log.d("MENTION", "Clicked!");
                    mentionTextEdit.insertMention(m);

                    if (mentionsSuggestionView != null)
                    {
                        mentionsSuggestionView.dismiss();
                        mentionsSuggestionView = null;
                    }
                }
            });

            if (initAdapter)
                recyclerView.setAdapter(adapter);
            else
                recyclerView.swapAdapter(adapter, true);

            // The popup is shown only once; later results change its content without moving the
            // window.
            if (initAdapter)
            {
                int[] location = new int[2];
                mentionTextEdit.getLocationOnScreen(location);
                mentionsSuggestionView.setAnimationStyle(R.style.mention_popup_style);
                // The y offset is DipToPix(155), five more than the popup's DipToPix(150) height,
                // so the window sits just above the editor's top edge, at x 0.
                mentionsSuggestionView.showAtLocation(
                        mentionTextEdit, Gravity.TOP | Gravity.LEFT, 0,
                        location[1] - RenderingUtils.DipToPix(155));
            }
        }
    }

    private Context getContext()
    {
        return theContext;
    }

    /**
     * Must be called before the editor produces queries. It also stores the editor that is used to
     * show and insert mentions.
     */
    public void SetupMentionEdit(MentionsEditText mentionTextEdit)
    {
        this.mentionTextEdit = mentionTextEdit;
        mentionTextEdit.setSuggestionsVisibilityManager(this);
        mentionTextEdit.setQueryTokenReceiver(new QueryTokenReceiver()
        {
            @Override public List<String> onQueryReceived(QueryToken queryToken)
            {
                // Built before the lookup, so the same one-bucket list is returned whether or not
                // the follower data is ready.
                List<String> buckets = Collections.singletonList(BUCKET);
                lastQueryToken = queryToken;
                // With no cache, a search is started with an empty query. Suggestions appear only
                // when its response arrives, filtered against whatever lastQueryToken holds by
                // then.
                if (followersResult == null)
                {
                    SongtreeApi.Search(
                            SongtreeApi.SearchAction.Following, "",
                            SongtreeApi.GetUserToken(),
                            new SongtreeApi.RequestListener()
                            {
                                @Override public void OnSearchResponse(SongtreeApi.SearchAction action, String query, String md5, List<SearchResult> result)
                                {
                                    // A null response leaves the cache empty, so the next query
                                    // sends the request again.
                                    if (result == null)
                                        return;

                                    followersResult = result;
                                    UpdateSearchResult();
                                }

                            });
                }
                else
                    UpdateSearchResult();

                return buckets;
            }
        });

        WordTokenizerConfig.Builder builder = new WordTokenizerConfig.Builder();

        builder.setThreshold(3);
        builder.setWordBreakChars(" @&." + System.getProperty("line.separator"));
        builder.setExplicitChars("");

        WordTokenizerConfig config = builder.build();
        WordTokenizer queryTokenizer = new WordTokenizer(config);

        mentionTextEdit.setTokenizer(queryTokenizer);

        mentionTextEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override public void onFocusChange(View view, boolean hasFocus)
            {
                Log.d("MENTION", "onFocusChanged: " + (hasFocus ? "TRUE" : "FALSE"));

                // The check runs 100 ms later, so a focus loss that is immediately regained does
                // not close the popup.
                Timer timer = new Timer();

                timer.schedule(new TimerTask()
                {
                    // The timer thread cannot touch views, so the check is posted to the UI
                    // thread. This cast requires the constructor's context to be an Activity.
                    @Override public void run()
                    {
                        timer.cancel();
                        ((Activity) getContext()).runOnUiThread(
                            new Runnable()
                            {
                                @Override public void run()
                                {
                                    if (!view.hasFocus())
                                        displaySuggestions(false);
                                }
                            });
                    }
                }, 100);
            }
        });
    }

    /**
     * Does nothing until extras, follower cache and a query are all present. Matching is a
     * case-insensitive substring test of names against the lower-cased lastQueryToken.getKeywords() value.
     * Followers come first, then extras whose user id is not already in the list. Example:
     * followers Anna (id 5), extras "anna k" (id 5) and Bob (id 9), query "an". Anna is added,
     * "anna k" is skipped as a duplicate id, and Bob fails the test, giving [Anna].
     */
    public void UpdateSearchResult()
    {
        Log.d("MENTION", "UpdateSearchResult()");

        if (extraMentionables == null)
            return;


        if (followersResult == null)
            return;

        if (lastQueryToken == null)
            return;

        List<UserMentionable> filterResults = new ArrayList<UserMentionable>();

        if (followersResult != null)
        {
            for (SearchResult res : followersResult)
            {
                if (res.name.toLowerCase().contains(lastQueryToken.getKeywords().toLowerCase()))
                {
                    filterResults.add(new UserMentionable(
                            res.name,
                            res.id,
                            res.avatar
                    ));
                }
            }
        }

        if (extraMentionables != null)
        {
            boolean already = false;

            for (UserMentionable res : extraMentionables)
            {
                if (res.getName().toLowerCase().contains(lastQueryToken.getKeywords().toLowerCase()))
                {
                    already = false;

                    for (UserMentionable added : filterResults)
                    {
                        if (added.getUserId() == res.getUserId())
                        {
                            already = true;

                            break;
                        }
                    }

                    if (!already)
                        filterResults.add(res);
                }
            }
        }

        // An empty list is still passed on, which makes ShowMentionsResults close any open popup.
        if (mentionTextEdit != null)
            ShowMentionsResults(new SuggestionsResult(lastQueryToken, filterResults));
    }

    // ---------------------------------------------------------------------

    @Override public void displaySuggestions(boolean display)
    {
        // Only hiding is handled. A request to display does nothing, since the popup is opened
        // only by ShowMentionsResults when there are matches.
        Log.d("MENTION", "displaySuggestions: " + (display ? "YES" : "NO"));

        if (!display && mentionsSuggestionView != null)
        {
            mentionsSuggestionView.dismiss();
            mentionsSuggestionView = null;
        }
    }

    @Override public boolean isDisplayingSuggestions()
    {
        Log.d("MENTION", "isDisplayingSuggestions");
        return mentionsSuggestionView  != null;
    }

    // ---------------------------------------------------------------------

    void resetResults()
    {
        // Forgets the query, so later follower responses or extras updates show nothing until the
        // next query arrives. The cached followers are kept.
        lastQueryToken = null;
    }

    public void setExtraMentionables(List<UserMentionable> mentionables)
    {
        // Stored by reference and used on the next UpdateSearchResult; this call refreshes nothing
        // by itself.
        extraMentionables = mentionables;
    }
}

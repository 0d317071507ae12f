/*
 * Combines a text field with a SearchFilterView below it and reruns the search on every text
 * change, showing artists, songs and followed artists in that order. Attaching to a window runs a
 * search on the current text and brings up the soft keyboard. Tapping a row reports it to the
 * registered Listener unless it is a header, then hides the keyboard. The three constructors build
 * the same layout.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taltabex.studio.R;

import java.util.Arrays;

public class SearchView extends LinearLayout implements TextWatcher, AdapterView.OnItemClickListener {

    private EditText inputText;
    /**
     * Assigned after inputText's watcher is registered, so it is still null for a while during
     * construction; onTextChanged checks for that.
     */
    private SearchFilterView filterList;
    private Listener listener = null;			// non-null when caller is interested in search result selection

    /**
     * Only one listener is held; passing null stops reports.
     */
    public void SetListener(Listener l) {
        listener = l;
    }

    /**
     * Builds the text field, then a filter list that takes the remaining height and runs three
     * search steps.
     */
    public SearchView(final Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.color.songtree_background);

        inputText = new EditText(getContext());
        inputText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        inputText.setBackgroundResource(R.drawable.songtree_edit_text_bg);
        inputText.setHint("Search artist or song...");

        // register as being listener for changes in text so we can update our view
        inputText.addTextChangedListener(this);

        // text input with the email address variation
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // done button as action on soft keyboard, no full screen mode
        inputText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        addView(inputText);

        filterList = new SearchFilterView(getContext());
        // Height 0 with weight 1 lets the list fill whatever space the text field leaves.
        LayoutParams filterListParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        filterListParams.weight = 1;
        filterList.setLayoutParams(filterListParams);
        // Contacts is left out, so Search never takes its all-contacts shortcut here, and empty
        // text skips Users and Songs and shows only followed artists.
        filterList.Show(Arrays.asList(SearchFilterView.Filter.Users, SearchFilterView.Filter.Songs, SearchFilterView.Filter.Following));
        filterList.setOnItemClickListener(this);
        addView(filterList);
    }

    /**
     * Same layout as the context-only constructor; the attributes go only to LinearLayout.
     */
    public SearchView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.color.songtree_background);

        inputText = new EditText(getContext());
        inputText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        inputText.setBackgroundResource(R.drawable.songtree_edit_text_bg);
        inputText.setHint("Search artist or song...");

        // register as being listener for changes in text so we can update our view
        inputText.addTextChangedListener(this);

        // text input with the email address variation
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // done button as action on soft keyboard, no full screen mode
        inputText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        addView(inputText);

        filterList = new SearchFilterView(getContext());
        LayoutParams filterListParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        filterListParams.weight = 1;
        filterList.setLayoutParams(filterListParams);
        filterList.Show(Arrays.asList(SearchFilterView.Filter.Users, SearchFilterView.Filter.Songs, SearchFilterView.Filter.Following));
        filterList.setOnItemClickListener(this);
        addView(filterList);
    }

    /**
     * Same layout as the context-only constructor; attributes and style go only to LinearLayout.
     */
    public SearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.color.songtree_background);

        inputText = new EditText(getContext());
        inputText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        inputText.setBackgroundResource(R.drawable.songtree_edit_text_bg);
        inputText.setHint("Search artist or song...");

        // register as being listener for changes in text so we can update our view
        inputText.addTextChangedListener(this);

        // text input with the email address variation
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // done button as action on soft keyboard, no full screen mode
        inputText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        addView(inputText);

        filterList = new SearchFilterView(getContext());
        LayoutParams filterListParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        filterListParams.weight = 1;
        filterList.setLayoutParams(filterListParams);
        filterList.Show(Arrays.asList(SearchFilterView.Filter.Users, SearchFilterView.Filter.Songs, SearchFilterView.Filter.Following));
        filterList.setOnItemClickListener(this);
        addView(filterList);
    }

    private void ShowKeyboard() {
        // The keyboard is shown only if the input actually gained focus.
        if(inputText.requestFocus()) {
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Posted, so the keyboard request runs after the current call returns rather than
            // inside it.
            inputText.post(() -> manager.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT));
        }
    }

    /**
     * Runs the first search when the view appears, so a view attached with empty text already
     * lists followed artists, then opens the keyboard.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        String text = inputText.getEditableText().toString();
        filterList.Search(text);

        ShowKeyboard();
    }

    public interface Listener {
        // User has selected a search result
        void OnSearchResultSelected(SearchView caller, SearchResult result);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    /**
     * Each keystroke restarts the whole chain, because the filter list cancels pending requests
     * and clears itself before searching the new text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.i("", "  on text changed:" + s);
        if(filterList == null) {
            return;
        }

        filterList.Search(s.toString());
    }
    @Override
    public void afterTextChanged(Editable s) {
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows carry id 0 and are not reported; any other row goes to the listener if one
        // is set.
        SearchResult searchResult = (SearchResult) parent.getItemAtPosition(position);
        if(searchResult.id != 0) {
            if (listener != null)
                listener.OnSearchResultSelected(this, searchResult);
        }

        // Focus is cleared and the keyboard hidden on every tap, headers included.
        inputText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

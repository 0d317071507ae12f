/*
 * Lists member avatars for a search over followers, following or likers, building on
 * ImagesListView. Each Show method calls PerformSearch with a search type and id, and
 * CallServerApi turns the id into either a member id or the current user's token for
 * SongtreeApi.Search. When the base class calls AddExtraItems, a count label and an "and more"
 * note are added to container. Both TextViews are built once in the constructor and reused for
 * every refresh.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.studio.R;

public class AvatarListView extends ImagesListView
{
	/**
	 * Caps the avatars shown and is also subtracted from the result count to give the overflow
	 * number.
	 */
	private static int MAX_SHOWN = 30;

	TextView label = null;
	TextView andMore = null;

	public AvatarListView(Context context)
	{
		super(context);

		label = new TextView(getContext());
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 10dp right margin keeps the label apart from the items after it.
		linearParams.rightMargin = RenderingUtils.DipToPix(10);
		label.setLayoutParams(linearParams);
		label.setTextColor(getResources().getColor(R.color.songtree_text));
		label.setTextSize(13);
		label.setSingleLine();
		label.setClickable(false);

		andMore = new TextView(getContext());
		linearParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		andMore.setLayoutParams(linearParams);
		andMore.setTextColor(getResources().getColor(R.color.songtree_text));
		andMore.setTextSize(13);
		andMore.setClickable(false);
	}

	public AvatarListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		label = new TextView(getContext());
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		linearParams.rightMargin = RenderingUtils.DipToPix(10);
		label.setLayoutParams(linearParams);
		label.setTextColor(getResources().getColor(R.color.songtree_text));
		label.setTextSize(13);
		label.setSingleLine();
		label.setClickable(false);

		andMore = new TextView(getContext());
		linearParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		andMore.setLayoutParams(linearParams);
		andMore.setTextColor(getResources().getColor(R.color.songtree_text));
		andMore.setTextSize(13);
		andMore.setClickable(false);
	}

	public AvatarListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		label = new TextView(getContext());
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		linearParams.rightMargin = RenderingUtils.DipToPix(10);
		label.setLayoutParams(linearParams);
		label.setTextColor(getResources().getColor(R.color.songtree_text));
		label.setTextSize(13);
		label.setSingleLine();
		label.setClickable(false);

		andMore = new TextView(getContext());
		linearParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		andMore.setLayoutParams(linearParams);
		andMore.setTextColor(getResources().getColor(R.color.songtree_text));
		andMore.setTextSize(13);
		andMore.setClickable(false);
	}

	// Adds the "and more..." label when there are more results than shown
	public void AddAndMore()
	{
		int totalImages = MAX_SHOWN;
		// With 42 results and 30 shown, {NUMBER} becomes 12 and the text ends in "..."; with 30 or
		// fewer results, or none, the text is empty but the view is still added.
		String label = results == null || totalImages >= results.size() ? "" : ("  " + nString.get(2392).replace("{NUMBER}", Integer.toString(results.size() - totalImages)) + "...");
		andMore.setText(label);
		container.addView(andMore);
	}

	@Override
	public void AddExtraItems()
	{
		AddLabel();
		AddAndMore();
	}

	// Adds the text label describing the current search
	public void AddLabel()
	{
		String resLabel;

		// searchType comes from the base class; any other search type returns here without adding
		// a label.
		switch (searchType) {
			case Followers:
				// An empty or null list shows a fixed English text; otherwise the localized string
				// plus the count, for example " (5)" for five followers.
				resLabel = results == null || results.isEmpty() ? "No followers yet" : nString.get(2357) +  " (" + Integer.toString(results.size()) + ")";
				break;

			case Following:
				resLabel = results == null || results.isEmpty() ? "Following no one" : nString.get(2332) + " (" + Integer.toString(results.size()) +")";
				break;

			case Likers:
				resLabel = results == null || results.isEmpty() ? "No likes yet" : nString.get(2384) + " (" + Integer.toString(results.size()) + ")";
				break;

			default:
				return;
		}

		label.setText(resLabel);
		container.addView(label);
	}

	// Maximum number of avatars shown
	@Override
	public int GetMaxImages()
	{
		return MAX_SHOWN;
	}

	// Searches by member id, or by the current user's token when the id is 0
	@Override
	public void CallServerApi(SongtreeApi.SearchAction searchFilter, int id)
	{
		// Exactly one of sID and token gets a value and the other stays empty.
		String sID = "";
		String token = "";

		// An id of 0 stands for the signed-in user, who is identified by token instead of member
		// id.
		if (id == 0)
			token = SongtreeApi.GetUserToken();
		else
			sID = Integer.toString(id);

		SongtreeApi.Search(searchFilter, sID, token, apiListener);
	}

	// Displays the followers of a member
	public void ShowFollowers(int id)
	{
		PerformSearch(SongtreeApi.SearchAction.Followers, id);
	}

	// Displays the members followed by a member
	public void ShowFollowing(int id)
	{
		PerformSearch(SongtreeApi.SearchAction.Following, id);
	}

	// Repeats the current search
	@Override
	public void ShowContent()
	{
		// searchType and theId are kept by the base class from the last PerformSearch.
		PerformSearch(searchType, theId);
	}

	// Displays the members who liked the song
	public void ShowLikers(int sID)
	{
		PerformSearch(SongtreeApi.SearchAction.Likers, sID);
	}
}

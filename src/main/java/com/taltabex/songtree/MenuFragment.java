/*
 * Shows the Songtree menu bar and maps each button id to a Page value. The fragment tracks one
 * selected Page and marks it by tinting that page's button. A selection made before the view
 * exists is stored and then applied in onViewCreated. Clicks do not change the selection
 * themselves; they are passed to the MenuListener. The record button has its own callback and is
 * hidden when DiapasonApp.IsStudioStatic() is true.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.R;

public class MenuFragment extends Fragment implements View.OnClickListener
{
    /**
     * Page.None means no button is tinted.
     */
    private Page selectedItem = Page.None;
    private MenuListener listener = null;

    public static MenuFragment Create(Activity activity)
    {
        return new MenuFragment();
    }

    /**
     * Needs the fragment's view, so it is only valid once onCreateView has returned a view.
     */
    private View FindView(int id)
    {
        return getView().findViewById(id);
    }

    /**
     * Unknown ids, including the record button, map to Page.None.
     */
    private Page ItemFromId(int id)
    {
        switch (id)
        {
            case R.id.menu_loops_btn:
                return Page.Loops;

            case R.id.menu_songs_btn:
                return Page.SongList;

            case R.id.menu_genre_btn:
                return Page.Genres;

            case R.id.menu_mysongs_btn:
                return Page.MyProfile;

            case R.id.menu_info_btn:
                return Page.Info;

            case R.id.menu_notification_btn:
                return Page.Notifications;

            default:
                return Page.None;
        }
    }

    /**
     * Reverse of ItemFromId. It returns null for Page.None, which SelectMenuItem checks before
     * tinting.
     */
    public ImageButton GetItemView(Page item)
    {
        switch (item)
        {
            case Loops:
                return (ImageButton) FindView(R.id.menu_loops_btn);

            case SongList:
                return (ImageButton) FindView(R.id.menu_songs_btn);

            case Genres:
                return (ImageButton) FindView(R.id.menu_genre_btn);

            case MyProfile:
                return (ImageButton) FindView(R.id.menu_mysongs_btn);

            case Notifications:
                return (ImageButton) FindView(R.id.menu_notification_btn);

            case Info:
                return (ImageButton) FindView(R.id.menu_info_btn);

            default:
                return null;
        }
    }

    public Page GetSelectedItem()
    {
        return selectedItem;
    }

    /**
     * Selecting the current item does nothing. Without a view, only the field changes. Otherwise
     * the old button's tint is cleared before the new button gets the opaque 0xFF1AD2CB filter.
     */
    public void SelectMenuItem(Page item)
    {
        if (selectedItem == item)
            return;

        if (getView() == null)
        {
            selectedItem = item;

            return;
        }

        if (selectedItem != Page.None && GetItemView(selectedItem) != null)
            GetItemView(selectedItem).setColorFilter(null);

        if (item != Page.None && GetItemView(item) != null)
            GetItemView(item).setColorFilter(0xFF1AD2CB);

        selectedItem = item;
    }

    public void SetListener(MenuListener listener)
    {
        this.listener = listener;
    }

    /**
     * With a listener set, the record button goes only to OnMenuRecordButtonClicked. Every other
     * id, unknown ones included, is sent as a Page, possibly None. The boolean returned by
     * OnMenuItemSelected is not used here.
     */
    @Override public void onClick(View view)
    {
        int id = view.getId();

        if (id == R.id.menu_rec_btn)
        {
            if (listener != null)
            {
                listener.OnMenuRecordButtonClicked(this);

                return;
            }
        }

        Page item = ItemFromId(id);

        if (listener != null)
        {
            listener.OnMenuItemSelected(this, item);
        }
    }

    @Override public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.songtree_menu, container, false);
    }

    @Override public void onViewCreated(final View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        FindView(R.id.menu_loops_btn).setOnClickListener(this);
        FindView(R.id.menu_songs_btn).setOnClickListener(this);
        FindView(R.id.menu_genre_btn).setOnClickListener(this);
        FindView(R.id.menu_mysongs_btn).setOnClickListener(this);
        FindView(R.id.menu_info_btn).setOnClickListener(this);
        FindView(R.id.menu_notification_btn).setOnClickListener(this);

        // When IsStudioStatic() is true, the record button is hidden and gets no click handler or
        // font.
        if (DiapasonApp.IsStudioStatic())
            FindView(R.id.menu_rec_btn).setVisibility(View.GONE);
        else
        {
            FindView(R.id.menu_rec_btn).setOnClickListener(this);
            ((Button) FindView(R.id.menu_rec_btn)).setTypeface(Font.Awesome(getActivity()));
        }

        // The stored selection is reset to None first because SelectMenuItem returns early for the
        // current item, and the saved page would otherwise never be tinted.
        final Page item = selectedItem;
        selectedItem = Page.None;

        SelectMenuItem(item);
    }

    public interface MenuListener
    {
        /**
         * Called for every non-record click. The menu does not select the item itself; the
         * highlight changes only if SelectMenuItem is called.
         */
        boolean OnMenuItemSelected(MenuFragment menu, Page item);

        void OnMenuRecordButtonClicked(MenuFragment menu);
    }
}

/*
 * Holds the user's name and avatar in fields, so callers can set them at any time. RefreshUser
 * copies them into the view only when one exists, and onViewCreated calls it again to show values
 * set earlier. onViewCreated wires the user area and three icon-font buttons to this fragment's
 * onClick. onClick maps the clicked view id to a TopbarButton and reports it together with the
 * fragment itself. Clicks are dropped while no listener is set.
 */
package com.taltabex.songtree;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.R;

/**
 * Top bar of the community: the signed-in user (name and avatar), recorder, search and, inside
 * the studio, close. Clicks go to the TopbarListener. Name and avatar set before the view exists
 * are shown once it is created.
 */
public class TopbarFragment extends Fragment implements View.OnClickListener {

    public enum TopbarButton {
        USER,
        RECORDER,
        SEARCH,
        CLOSE
    }

    public interface TopbarListener {
        void OnTopbarButtonClicked(TopbarFragment topBarFrag, TopbarButton button);
    }

    private TopbarListener listener = null;
    /**
     * null shows the login text in place of a name.
     */
    private String userName = null;
    /**
     * null draws the default avatar.
     */
    private Bitmap userAvatar = null;

    public static TopbarFragment Create() {
        return new TopbarFragment();
    }

    public void SetListener(TopbarListener listener) {
        this.listener = listener;
    }

    public void SetUserName(String name) {
        userName = name;
        RefreshUser();
    }

    public void ClearUserName() {
        SetUserName(null);
    }

    public void SetUserAvatar(Bitmap bmp) {
        userAvatar = bmp;
        RefreshUser();
    }

    public void ClearUserAvatar() {
        SetUserAvatar(null);
    }

    /**
     * Before the view is created, or after it is gone, getView is null and only the fields change.
     */
    private void RefreshUser() {
        View v = getView();
        if (v == null)
            return;
        ((TextView) v.findViewById(R.id.topbar_user_name)).setText(userName != null ? userName : getString(R.string.songtree_login));
        ImageView avatar = (ImageView) v.findViewById(R.id.topbar_user_avatar);
        if (userAvatar != null)
            avatar.setImageBitmap(userAvatar);
        else
            avatar.setImageResource(R.drawable.default_avatar);
    }

    @Override
    public void onClick(View view) {
        if (listener == null)
            return;
        int id = view.getId();
        // An id outside the four buttons reports nothing.
        if (id == R.id.topbar_user)
            listener.OnTopbarButtonClicked(this, TopbarButton.USER);
        else if (id == R.id.topbar_recorder)
            listener.OnTopbarButtonClicked(this, TopbarButton.RECORDER);
        else if (id == R.id.topbar_search)
            listener.OnTopbarButtonClicked(this, TopbarButton.SEARCH);
        else if (id == R.id.topbar_close)
            listener.OnTopbarButtonClicked(this, TopbarButton.CLOSE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.songtree_topbar, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        v.findViewById(R.id.topbar_user).setOnClickListener(this);
        int[] buttons = { R.id.topbar_recorder, R.id.topbar_search, R.id.topbar_close };
        for (int id : buttons) {
            // These three ids must be Buttons in the layout because they take the icon font; the
            // user area only needs to be a View.
            Button b = (Button) v.findViewById(id);
            b.setTypeface(Font.Awesome(getActivity()));
            b.setOnClickListener(this);
        }
        // Close takes the community away from the studio; the community activity has Back for that.
        v.findViewById(R.id.topbar_close).setVisibility(DiapasonApp.IsStudioStatic() ? View.VISIBLE : View.GONE);
        RefreshUser();
    }
}

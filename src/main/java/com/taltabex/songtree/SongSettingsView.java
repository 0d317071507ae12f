/*
 * A row of two buttons for one of the user's own songs: one toggles the song between hidden and
 * shown, the other deletes it after a yes/no dialog. Requests go to SongtreeApi with the user's
 * token. The replies update the local song, and only then tell the listener which Action was done.
 * The hide button's label depends on the song status, where 1 means hidden. It is set in
 * SetSongInfo, so the button has no text until a song is set.
 */
package com.taltabex.songtree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taltabex.studio.R;

/**
 * Settings of one of the user's own songs: hide it from others or show it again, and delete it.
 * The listener is told after the server has done the change.
 */
public class SongSettingsView extends LinearLayout implements View.OnClickListener {
    public enum Action {
        Hide,
        Show,
        Delete
    }

    public interface Listener {
        void OnSongSettingsChanged(SongSettingsView view, Action action);
    }

    private Listener listener = null;
    private SongInfo sInfo = null;
    /**
     * Not final because the buttons are built in Init, which both constructors call.
     */
    private Button hideButton;
    private Button deleteButton;

    public SongSettingsView(Context context) {
        super(context);
        Init();
    }

    public SongSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    private void Init() {
        setOrientation(HORIZONTAL);
        hideButton = new Button(getContext());
        hideButton.setOnClickListener(this);
        addView(hideButton);
        deleteButton = new Button(getContext());
        deleteButton.setText(R.string.delete_song);
        deleteButton.setOnClickListener(this);
        addView(deleteButton);
    }

    public void SetListener(Listener l) {
        listener = l;
    }

    /**
     * A song with status 1 is hidden (the status the hide request sets).
     */
    public void SetSongInfo(SongInfo info) {
        sInfo = info;
        hideButton.setText(IsHidden() ? R.string.show_song : R.string.hide_song);
    }

    private boolean IsHidden() {
        // Without a song, the song counts as shown.
        return sInfo != null && sInfo.status == 1;
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until a song has been set.
        if (sInfo == null)
            return;
        if (v == hideButton) {
            // Asks for the opposite state: a song with status 1 is shown again, and any other
            // status is hidden.
            SongtreeApi.HideSong(sInfo.id, !IsHidden(), SongtreeApi.GetUserToken(), apiListener);
        } else if (v == deleteButton) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.confirm_delete_song)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only Yes sends the delete; No just closes the dialog.
                            SongtreeApi.DeleteSong(sInfo.id, SongtreeApi.GetUserToken(), apiListener);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
    }

    private final SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnSongHidden(int songId, boolean hidden, boolean success) {
            // Failed replies, and replies for a song other than the current one (for example after
            // the view was rebound), change nothing.
            if (!success || sInfo == null || sInfo.id != songId)
                return;
            // The status is written locally to match the server, then SetSongInfo relabels the
            // button.
            sInfo.status = hidden ? 1 : 0;
            SetSongInfo(sInfo);
            if (listener != null)
                listener.OnSongSettingsChanged(SongSettingsView.this, hidden ? Action.Hide : Action.Show);
        }

        @Override
        public void OnSongDeleted(int songId, boolean deleted) {
            // The listener hears of a delete only when the server confirms it; a failed delete is
            // silent.
            if (deleted && listener != null)
                listener.OnSongSettingsChanged(SongSettingsView.this, Action.Delete);
        }
    };
}

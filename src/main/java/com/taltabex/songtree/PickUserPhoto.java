/*
 * A dialog that embeds a PhotosListView showing the logged-in user's photos, set up to pick the
 * picture for song songid. It closes once that list reports the song's picture was updated. songid
 * and existingImageId must be set before the dialog is created, because they are copied into the
 * list only there.
 */
package com.taltabex.songtree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.taltabex.studio.R;

/**
 * Shows the user's own photos; the one tapped becomes the picture of song songid.
 */
public class PickUserPhoto extends DialogFragment {
    /**
     * Stays -1 unless the caller sets it before showing the dialog.
     */
    public int songid = -1;
    public int existingImageId = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PhotosListView photos = new PhotosListView(getActivity());
        photos.DoInit();
        photos.isMyProfile = true;
        photos.pickingPhotoForSong = songid;
        photos.existingImageId = existingImageId;
        photos.dialogListener = new PhotosListView.PhotosDialogListener() {
            @Override
            public void OnSongAvatarUpdated() {
                // dismissAllowingStateLoss does not throw when the callback arrives after the
                // activity saved its state, where dismiss would.
                dismissAllowingStateLoss();
            }
        };
        // User id 0 stands for the logged-in user.
        photos.CallServerApi(SongtreeApi.SearchAction.User, 0);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pick_song_photo)
                .setView(photos)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}

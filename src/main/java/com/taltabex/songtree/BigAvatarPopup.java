/*
 * Builds a full-screen dialog in code: a picture that closes the dialog when tapped, plus, on the
 * user's own profile, two buttons. Both buttons send imageId and the current user token through
 * SongtreeApi and share one apiListener. On any response, that listener tells every AvatarDelegate
 * in SongtreeCommunityFragment.avatarDelegate and then closes the dialog. Callers set imageId and
 * call SetImage before showing it.
 */
package com.taltabex.songtree;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.taltabex.studio.R;

/**
 * Full-screen view of one picture. On the user's own profile it also lets the picture become the
 * main avatar or be deleted; the registered AvatarDelegates are told afterwards.
 */
public class BigAvatarPopup extends Dialog {
    /**
     * Stays -1 until the caller sets it, and both button requests send whatever value it holds
     * when they are clicked.
     */
    public int imageId = -1;
    private final ImageView image;

    public BigAvatarPopup(Context context, boolean isMyProfile) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Must come before setContentView; the platform rejects window features once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(context);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Without the buttons the dialog only shows the picture.
        if (isMyProfile) {
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            Button setMain = new Button(context);
            setMain.setText(R.string.set_main_photo);
            setMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The token is read at click time, not when the dialog is built.
                    SongtreeApi.SetAvatarMain(getContext(), imageId, SongtreeApi.GetUserToken(), apiListener);
                }
            });
            Button delete = new Button(context);
            delete.setText(R.string.delete_photo);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SongtreeApi.DeleteAvatar(getContext(), imageId, SongtreeApi.GetUserToken(), apiListener);
                }
            });
            buttons.addView(setMain);
            buttons.addView(delete);
            root.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }

        // Applies the system bar insets as padding on the root layout.
        ViewCompat.setOnApplyWindowInsetsListener(root, BigAvatarPopup::applyWindowInsets);
        setContentView(root);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    }

    /**
     * Field initializers run after super and before the constructor body, so this listener exists
     * before any button can be clicked.
     */
    private final SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnGenericRequestResult(String[] params, String response) {
            // Every registered delegate is told, whatever the response text says, and the dialog
            // closes afterwards.
            for (AvatarDelegate delegate : SongtreeCommunityFragment.avatarDelegate)
                delegate.OnAvatarUploadedDelegate();
            dismiss();
        }
    };

    public void SetImage(String path) {
        // Clearing first makes a repeat of the same path load the file again; a null path leaves
        // the view empty.
        image.setImageURI(null);
        if (path != null)
            image.setImageURI(Uri.parse(path));
    }

    /**
     * Keeps the picture and its buttons clear of the status and navigation bars.
     */
    public static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        // Pads the root by the system window insets on all four sides, then returns the insets
        // unchanged so child views still receive them.
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }
}

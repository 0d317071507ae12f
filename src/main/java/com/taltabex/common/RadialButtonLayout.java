/*
 * A circular popup menu of six view buttons drawn over a fading background. Tapping while closed
 * fans the buttons out on a circle and fades the background in; the extra buttons appear once that
 * fade ends. Tapping while open passes the tapped button's id to the RadialMenuClickListener and
 * collapses everything back. Collapsed buttons all sit at zero translation on top of each other,
 * so lastViewClicked is brought to the front to be the visible one. The same listener also
 * receives the stop_spectrum and restart_spectrum ids around each open and close animation.
 */
package com.taltabex.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.taltabex.tuner.TunerPagerActivity;

import java.lang.ref.WeakReference;

public class RadialButtonLayout extends FrameLayout implements View.OnClickListener {


    /**
     * Callback for menu picks. For a button id, the return value decides whether that button
     * becomes lastViewClicked; the return for the two spectrum ids is ignored.
     */
    public interface RadialMenuClickListener {
        /**
         *
         * @param viewId ID of the view
         * @return true if the button has been effectively applied.
         */
        boolean onClick(int viewId);
    }

    /**
     * True from a fan-out until the next CloseMenu; onClick branches on it.
     */
    private boolean isOpen;

    private static final long DURATION_SHORT = 200;

    View btn_menu_needle;

    View btn_menu_sonogram;
    View btn_menu_3d;
    View menu_extra_buttons;

    View btn_menu_instrument;
    View btn_menu_main;
    View btn_menu_spectrum;
    View btn_menu_fork;

    View backgroud_fill;

    /**
     * The button kept on top of the collapsed stack and marked selected while the menu is open. It
     * starts as the instrument button and must not become null, since hide, CloseMenu and onClick
     * use it without checks.
     */
    View lastViewClicked;

    RadialMenuClickListener menuListener;
    /**
     * Stays false unless the context is a TunerPagerActivity that reports the purchase. While
     * false, hide fades the sonogram, 3D and instrument buttons to transparent.
     */
    boolean isPurchased;

    private Toast toast;

    public RadialButtonLayout(Context context) {
        this(context, null);
    }

    public RadialButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates circle_menu into this layout, looks up the buttons and routes their clicks to
     * onClick. The menu starts closed, with the extra buttons gone and the instrument button on
     * top.
     */
    public RadialButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        weakContext = new WeakReference<>(context);
        isOpen = false;
        lastViewClicked = null;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(com.taltabex.studio.R.layout.circle_menu, this);

        isInEditMode();
        backgroud_fill = findViewById(com.taltabex.studio.R.id.backgroud_fill);
        btn_menu_needle = findViewById(com.taltabex.studio.R.id.btn_menu_needle);

        btn_menu_fork = findViewById(com.taltabex.studio.R.id.btn_menu_fork);
        btn_menu_sonogram = findViewById(com.taltabex.studio.R.id.btn_menu_sonogram);
        btn_menu_3d = findViewById(com.taltabex.studio.R.id.btn_menu_3d);

        // Must follow the 3D and sonogram lookups, because UpdatePurchased casts and changes those
        // two views. Passing true keeps the inflated icons when the purchase is present.
        UpdatePurchased(context,true);

        btn_menu_spectrum = findViewById(com.taltabex.studio.R.id.btn_menu_spectrum);

        btn_menu_needle.setOnClickListener(this);
        btn_menu_fork.setOnClickListener(this);
        btn_menu_sonogram.setOnClickListener(this);
        btn_menu_3d.setOnClickListener(this);
        btn_menu_spectrum.setOnClickListener(this);

        menu_extra_buttons = findViewById(com.taltabex.studio.R.id.menu_extra_buttons);
        menu_extra_buttons.setVisibility(GONE);

        btn_menu_instrument = findViewById(com.taltabex.studio.R.id.btn_menu_instrument);
        btn_menu_instrument.setOnClickListener(this);

        lastViewClicked = btn_menu_instrument;

        lastViewClicked.bringToFront();
    }

    /**
     * Returns a button to its resting position. The instant path jumps there; the animated path
     * slides over DURATION_SHORT and puts lastViewClicked back on top at the end, because every
     * collapsed button overlaps the same spot.
     */
    private final void hide(final View view, boolean instant, boolean is3D) {

        if (instant) {
            view.setTranslationX(0);
            view.setTranslationY(0);

            if (is3D && !isPurchased) {
                view.setAlpha(0f);
            }

            lastViewClicked.bringToFront();
            return;
        }

        ViewPropertyAnimator anim =
                view.animate()
                        .setDuration(DURATION_SHORT)
                        .translationX(0)
                        .translationY(0);

        if (is3D && !isPurchased) {
            anim = anim.alpha(0f);
        }

        anim.setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                super.onAnimationEnd(animator);
                                if (view != lastViewClicked) lastViewClicked.bringToFront();
                            }
                        })
                .start();
    }

    /**
     * Moves button idx onto a circle of radius r pixels, centred 200 dp above the button's resting
     * position, and fades it fully opaque.
     */
    private final void show(View view, int idx, int r, boolean is3D) {
        float resolutionFactor = 200.0f * this.getResources().getDisplayMetrics().density;
        // Slots are 60 degrees apart, with idx 1 at 270 degrees, straight up on screen. At density
        // 2, r is 200 px, so idx 1 moves to (0, -200 - 400) = (0, -600). Idx 4, at 90 degrees,
        // lands at (0, 200 - 400) = (0, -200).
        double angle =
                (float) (((float) idx + 3.5f) * 2.0f * Math.PI / 6.0);

        float viewx = r * (float) Math.cos(angle);
        float viewy = r * (float) Math.sin(angle) - resolutionFactor;

        ViewPropertyAnimator anim =
                view.animate()
                        .setDuration(DURATION_SHORT)
                        .translationX(viewx)
                        .translationY(viewy)
                        .alpha(1f);

        if (is3D && !isPurchased) {
            anim = anim.alpha(1f);
        }
        anim.start();
    };

    /**
     * Collapses the menu. With quick, everything snaps shut and the spectrum restarts at once;
     * otherwise the spectrum stays stopped until the background fade has finished.
     */
    public void CloseMenu(boolean quick) {

        lastViewClicked.setSelected(false);
        lastViewClicked.bringToFront();

        hide(btn_menu_spectrum, quick, false);

        hide(btn_menu_needle, quick, false);

        hide(btn_menu_fork, quick, false);

        hide(btn_menu_sonogram, quick, true);

        hide(btn_menu_3d, quick, true);

        // The instrument button is passed with is3D true, so it also fades out when not purchased.
        hide(btn_menu_instrument, quick, true);

        isOpen = false;
        menu_extra_buttons.setVisibility(GONE);
        // Clearing clickability stops the layout itself from taking taps once the menu is closed.
        setClickable(false);

        if (quick) {
            backgroud_fill.setAlpha(0f);
            backgroud_fill.setVisibility(INVISIBLE);
            RestartSpectrum();
        }
        else {
            StopSpectrum();
            backgroud_fill
                    .animate()
                    .setDuration(DURATION_SHORT)
                    .alpha(0f)
                    .setListener(
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    backgroud_fill.setVisibility(INVISIBLE);
                                    RestartSpectrum();
                                }
                            })
                    .start();
    }
}

  /**
   * Both helpers reuse the menu listener with reserved ids and do nothing when no listener is set.
   */
  void RestartSpectrum() {
      if( menuListener != null )
           menuListener.onClick(com.taltabex.studio.R.id.restart_spectrum);
  }

  void StopSpectrum() {
      if( menuListener != null )
           menuListener.onClick(com.taltabex.studio.R.id.stop_spectrum);
  }
@Override
protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    isInEditMode();
}


public void onButtonClicked(View v) {
    v.getId();
}


/**
 * Moves the given child to the top of the collapsed stack without changing its selected state. An
 * id of -1 means no choice and is ignored.
 */
public void selectButton(int id) {

        if( -1 == id ) return;

        lastViewClicked = findViewById(id);
        lastViewClicked.bringToFront();
}

    /**
     * Moves the selected state from the previous button to v, then redraws both v and the layout.
     */
    public void setLastViewClicked(View v) {
        if (lastViewClicked != null)
            lastViewClicked.setSelected(false);
        lastViewClicked = v;
        lastViewClicked.setSelected(true);
        lastViewClicked.bringToFront();
        lastViewClicked.invalidate();
        invalidate();
    }
    /**
     * Handles taps on the buttons and, while open, on the layout itself. Bringing the layout to
     * the front keeps the fanned-out buttons above sibling views.
     */
    @Override
    public void onClick(View v) {

        bringToFront();

        if (isOpen) {
            lastViewClicked.setSelected(false);
            // Only the six menu ids reach the listener. A tap on the layout background matches
            // none of them and just closes the menu.
            switch (v.getId()) {
                case com.taltabex.studio.R.id.btn_menu_3d:
                case com.taltabex.studio.R.id.btn_menu_fork:
                case com.taltabex.studio.R.id.btn_menu_instrument:
                case com.taltabex.studio.R.id.btn_menu_needle:
                case com.taltabex.studio.R.id.btn_menu_sonogram:
                case com.taltabex.studio.R.id.btn_menu_spectrum: {
                    // A false return keeps the previous button as lastViewClicked, so a refused
                    // pick leaves the old choice on top.
                    if ((menuListener != null) && (menuListener.onClick(v.getId()))) {
                        lastViewClicked = v;
                    }
                    break;
                }
            }
            CloseMenu(false);
        }else {

            StopSpectrum();

            float screen_density = this.getResources().getDisplayMetrics().density;;
            // The radius is 100 dp in pixels, for example 200 at density 2. idx is
            // pre-incremented, so the six buttons take slots 1 to 6.
            int R = (int) (screen_density * 100f);
            int idx = 0;

            lastViewClicked.setSelected(true);

            show(btn_menu_spectrum, ++idx, R, false);

            show(btn_menu_needle, ++idx, R, false);

            show(btn_menu_fork, ++idx, R, false);

            show(btn_menu_sonogram, ++idx, R, true);

            show(btn_menu_3d, ++idx, R, true);

            show(btn_menu_instrument, ++idx, R, true);

            isOpen = true;
            // Registering the layout as its own listener makes a tap anywhere outside the buttons
            // arrive here and close the menu.
            setOnClickListener(this);
            setClickable(true);

            backgroud_fill.setAlpha(0f);
            backgroud_fill.setVisibility(VISIBLE);

            // The extra buttons appear, and the spectrum restarts, only after the background has
            // fully faded in.
            backgroud_fill.animate().setDuration(DURATION_SHORT).alpha(1f).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            menu_extra_buttons.setVisibility(VISIBLE);
                            RestartSpectrum();
                        }
                    }

            ).start();
        }
        bringToFront();
    }


    private WeakReference<Context> weakContext;


    public void setMenuListener(RadialMenuClickListener listener) {
        menuListener = listener;
    }

    /**
     * Reads the purchase flag only from a TunerPagerActivity context; any other context leaves
     * isPurchased and the icons unchanged.
     */
    public void UpdatePurchased(Context c, boolean dontupdateicons) {
        if( (c != null) && (c instanceof TunerPagerActivity) ) {
            TunerPagerActivity tt = (TunerPagerActivity) c;
            isPurchased = tt.IsAdsRemovalPurchased();

            // When not purchased, 3D and sonogram get their off icons and alpha 0. The next show
            // still fades them back to alpha 1.
            if( false == isPurchased ) {
                ((ImageView) btn_menu_3d).setImageDrawable(c.getResources().getDrawable(com.taltabex.studio.R.drawable.view_button_3d_off));
                ((ImageView) btn_menu_3d).setAlpha(0f);

                ((ImageView) btn_menu_sonogram).setImageDrawable(c.getResources().getDrawable(com.taltabex.studio.R.drawable.view_button_sonogram_off));
                ((ImageView) btn_menu_sonogram).setAlpha(0f);
            } else {
                // dontupdateicons skips restoring the normal icons and full alpha when the
                // purchase is present.
                if( ! dontupdateicons ) {
                    ((ImageView) btn_menu_3d).setImageDrawable(c.getResources().getDrawable(com.taltabex.studio.R.drawable.view_button_3d));
                    ((ImageView) btn_menu_3d).setAlpha(1f);

                    ((ImageView) btn_menu_sonogram).setImageDrawable(c.getResources().getDrawable(com.taltabex.studio.R.drawable.view_button_sonogram));
                    ((ImageView) btn_menu_sonogram).setAlpha(1f);
                }
            }
        }
    }
}

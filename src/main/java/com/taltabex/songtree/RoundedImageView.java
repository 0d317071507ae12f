/*
 * An ImageView that clips its drawing to a rounded rectangle whose corner radius is half the
 * shorter side. That gives a circle for a square view and a pill shape otherwise.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is clipped to a circle (avatars and song pictures).
 */
public class RoundedImageView extends ImageView {
    /**
     * Reused for every draw and reset each time.
     */
    private final Path clip = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a 120x80 view gives r = 40, so both short ends become semicircles.
        float r = Math.min(getWidth(), getHeight()) / 2f;
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, Path.Direction.CW);
        // The clip must be set before super.onDraw so the picture is drawn only inside it.
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}

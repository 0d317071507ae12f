package com.taltabex.common;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that shrinks its text, down to a minimum size, until it fits the view's height. The
 * size set with setTextSize is the largest used.
 */
public class AutoResizeTextView extends AppCompatTextView {
    /**
     * In sp; it is converted to pixels on each layout with the current display metrics.
     */
    private static final float MIN_TEXT_SIZE_SP = 8;
    /**
     * In pixels, as getTextSize returns.
     */
    private float maxTextSize;
    private boolean resizing = false;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Only a size set by the caller becomes the new largest size, never a fitted one.
        if (!resizing) {
            maxTextSize = getTextSize();
            requestLayout();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Compound paddings include any drawables, so the measured area is exactly where the text
        // wraps.
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width > 0 && height > 0 && getText().length() > 0) {
            float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
            TextPaint paint = new TextPaint(getPaint());
            float size = maxTextSize;
            // Steps down 1 px at a time. With a largest size of 48 px and 8 sp at density 2 (16
            // px), it tries 48, 47, and so on, and stops at the first height that fits or at 16.
            while (size > minSize) {
                paint.setTextSize(size);
                StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                        getLineSpacingMultiplier(), getLineSpacingExtra(), true);
                if (layout.getHeight() <= height) break;
                size -= 1;
            }
            // The size is applied only when it changed, so an unchanged fit triggers no further
            // work.
            if (size != getTextSize()) {
                resizing = true;
                // The loop can step past the minimum. With a minimum of 16.5 px and a size of 17
                // px, it ends at 16 px, which is clamped back to 16.5.
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minSize));
                resizing = false;
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }
}

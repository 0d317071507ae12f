/*
 * Keeps the text view square: its measured height always equals the width chosen from the width
 * spec, and size-change callbacks get the width as the height too.
 */
package com.taltabex.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class SquareTextView extends androidx.appcompat.widget.AppCompatTextView {
    
    public SquareTextView(Context c)
    {
        super(c,null);
    }

    public SquareTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The height spec is ignored, so an exact 200px width measures 200x200, and an unspecified
     * width falls back to the suggested minimum width.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set a square layout.
        int size = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, w, oldw, oldh);
    }
}

package com.taltabex.common;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Lays its children out in rows, wrapping to the next row when one is full.
 */
public class FlowLayout extends org.apmem.tools.layouts.FlowLayout {
    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** A child as large as its content, with the given space after it in its row and below it. */
    public static class LayoutParams extends org.apmem.tools.layouts.FlowLayout.LayoutParams {
        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            setMargins(0, 0, horizontalSpacing, verticalSpacing);
        }
    }
}

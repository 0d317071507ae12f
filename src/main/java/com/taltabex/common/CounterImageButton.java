/*
 * Draws the button's image, then, when the count is not negative, draws it in bold white 11 sp
 * text, right-aligned at the top-right corner.
 */
package com.taltabex.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that shows a count (plays, songs) in its top-right corner.
 */
public class CounterImageButton extends AppCompatImageButton
{
	/**
	 * Starts at -1, so no count shows until one is set.
	 */
	private int counterValue = -1;
	private final Paint counterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CounterImageButton(Context context)
	{
		this(context, null);
	}

	public CounterImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		counterPaint.setTypeface(Typeface.DEFAULT_BOLD);
		counterPaint.setTextAlign(Paint.Align.RIGHT);
		counterPaint.setColor(Color.WHITE);
		// 11 sp is converted to pixels once, with the display metrics at construction.
		counterPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
	}

	/**
	 * A negative value hides the count.
	 */
	public void SetCounterValue(int value)
	{
		counterValue = value;
		// Requests a redraw so the new count shows at once.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (counterValue < 0) return;
		// The number's right edge sits half the right padding in from the edge; a width of 100
		// with padding 8 puts it at 96. A baseline at minus the ascent puts the tallest glyph at
		// the top edge.
		canvas.drawText(Integer.toString(counterValue), getWidth() - getPaddingRight() * 0.5f, -counterPaint.ascent(), counterPaint);
	}
}

/*
 * After the TristateButton draws itself, draws the count in bold right-aligned text. Its color and
 * size follow the button's current text color and text size, read at each draw, so state changes
 * also restyle the count.
 */
package com.taltabex.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * A Tristate button that also shows a count (likes, reposts) in its top-right corner.
 */
public class CounterTextButton extends TristateButton
{
	private int counterValue = -1;
	private final Paint counterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CounterTextButton(Context context)
	{
		this(context, null);
	}

	public CounterTextButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		counterPaint.setTypeface(Typeface.DEFAULT_BOLD);
		counterPaint.setTextAlign(Paint.Align.RIGHT);
	}

	/**
	 * A negative value hides the count.
	 */
	public void SetCounterValue(int value)
	{
		counterValue = value;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (counterValue < 0) return;
		counterPaint.setColor(getCurrentTextColor());
		// 60 percent of the label size; a 20 px label gives a 12 px count.
		counterPaint.setTextSize(getTextSize() * 0.6f);
		// The count's right edge sits half the right padding in from the edge, and the baseline is
		// lowered by half the top padding so the count clears the top edge.
		canvas.drawText(Integer.toString(counterValue), getWidth() - getPaddingRight() * 0.5f, -counterPaint.ascent() + getPaddingTop() * 0.5f, counterPaint);
	}
}

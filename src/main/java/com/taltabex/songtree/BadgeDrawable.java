/*
 * Paints a badge as a rounded rectangle filled with a diagonal gradient. SetBadge reads level and
 * category from the badge string through SongtreeBadges and picks the gradient colors and stops
 * for them. updatePath rebuilds the shader and the shape from the current bounds and runs after
 * both a badge change and a bounds change, so draw only fills the prepared path.
 */
package com.taltabex.songtree;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class BadgeDrawable extends Drawable
{
	private int level = -1;
	private int category = -1;
	private int[] colors = null;
	private float[] colorsPos = null;

	private Shader gradient = null;
	private Paint paint = null;
	private Path path = null;

	public BadgeDrawable (String badge)
	{
		paint = new Paint (Paint.ANTI_ALIAS_FLAG);
		path = new Path ();
		SetBadge (badge);
	}

	/**
	 * Returns eight radii as x,y pairs for top-left, top-right, bottom-right and bottom-left.
	 * Shape 1 squares the left corners and rounds the right by r/2; 2 rounds all by r/2; 3 rounds
	 * top-left and bottom-right by r; any other value uses r/4. With r = 40, shape 1 gives 20 on
	 * the right corners.
	 */
	public static float[] GetRoundRectCorners (int shape, float r)
	{
		switch (shape) {
			case 1: {
				float hr = r / 2.0f;
				float[] radii = {0.0f, 0.0f, hr, hr, hr, hr, 0.0f, 0.0f};
				return (radii);
			}

			case 2: {
				float hr = r / 2.0f;
				float[] radii = {hr, hr, hr, hr, hr, hr, hr, hr};
				return (radii);
			}

			case 3: {
				float[] radii = {r, r, 0.0f, 0.0f, r, r, 0.0f, 0.0f};
				return (radii);
			}

			default: {
				float sr = r / 4.0f;
				float[] radii = {sr, sr, sr, sr, sr, sr, sr, sr};
				return (radii);
			}
		}
	}

	private void updatePath ()
	{
		RectF rect = new RectF (getBounds ());
		float w = rect.width (), h = rect.height ();
		// The gradient runs from the top-left to the bottom-right of the bounds' size, mirrored
		// past its ends.
		gradient = new LinearGradient (0.0f, 0.0f, w, h,
			colors, colorsPos, Shader.TileMode.MIRROR);
		paint.setShader (gradient);

		// The badge level picks the corner shape and the height serves as r.
		float[] radius = GetRoundRectCorners (level, h);
		path.reset ();
		path.addRoundRect (rect, radius, Path.Direction.CW);
		invalidateSelf ();
	}

	public void SetBadge (String badge)
	{
		level = SongtreeBadges.Level (badge);
		category = SongtreeBadges.Category (badge);
		colors = SongtreeBadges.GetColors (category, level);
		colorsPos = SongtreeBadges.GetColorsPos (category, level);
		updatePath ();
	}

	@Override
	public void draw (Canvas canvas)
	{
		// Nothing is drawn when the paint is fully transparent and has no transfer mode.
		if (paint.getAlpha () == 0 && paint.getXfermode () == null)
			return;

		int sc = canvas.save ();
		canvas.drawPath (path, paint);
		canvas.restoreToCount (sc);
	}

	@Override
	public int getOpacity ()
	{
		if (paint.getXfermode () != null)
			return (PixelFormat.TRANSLUCENT);

		switch (paint.getAlpha ()) {
			case 0: return (PixelFormat.TRANSPARENT);
			case 255: return (PixelFormat.TRANSLUCENT);
			default: return (PixelFormat.TRANSLUCENT);
		}
	}

	@Override
	public void setAlpha (int alpha)
	{
		paint.setAlpha (alpha);
		invalidateSelf ();
	}

	@Override
	public void setColorFilter (ColorFilter colorFilter)
	{
		paint.setColorFilter (colorFilter);
		invalidateSelf ();
	}

	@Override
	public void onBoundsChange (Rect bounds)
	{
		super.onBoundsChange (bounds);
		updatePath ();
	}
}

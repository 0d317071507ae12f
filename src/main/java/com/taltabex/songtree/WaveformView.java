package com.taltabex.songtree;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.SeekBar;

import com.taltabex.studio.R;

/**
 * Seek bar drawn over the song's waveform picture: the played part is tinted.
 */
public class WaveformView extends SeekBar {
    public WaveformView(Context context) {
        super(context);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Uses the downloaded waveform image as track; a file that can't be decoded leaves the bar as it is.
     */
    public void SetProgressDrawable(String imagePath) {
        Drawable background = BitmapDrawable.createFromPath(imagePath);
        Drawable played = BitmapDrawable.createFromPath(imagePath);
        if (background == null || played == null)
            return;
        played.setColorFilter(getResources().getColor(R.color.songtree_main), PorterDuff.Mode.SRC_ATOP);
        LayerDrawable layers = new LayerDrawable(new Drawable[] { background, new ClipDrawable(played, Gravity.LEFT, ClipDrawable.HORIZONTAL) });
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        int progress = getProgress();
        setProgressDrawable(layers);
        setProgress(0);
        setProgress(progress);
    }
}

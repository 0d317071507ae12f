/*
 * Shows a busy indicator as a full-screen, transparent dialog over the activity. In the middle is
 * a dark grey panel holding an indeterminate spinner and a label with the current message. Call
 * setMessage before show, because show reads the message only while it builds the views. Each show
 * call dismisses and replaces any earlier dialog, and dismiss and isShowing both handle the case
 * where show was never called. The three setters for indeterminate and cancel behaviour have empty
 * bodies.
 */
package com.taltabex.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;

import com.taltabex.common.utils.Font;

import unnamed.ToggleColorClickListener;

public class nTrackProgressSplash
{
	Activity activity;
	public nTrackProgressSplash(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Null until the first show; each later show replaces it with a new dialog.
	 */
	FullScreenDialog dialog;
	/**
	 * Copied into the label only when show runs, so changing it while the dialog is up leaves the
	 * label as it was.
	 */
	String message;

	public void setIndeterminate(boolean b)
	{
	}

	public void setCancelable(boolean cancelable)
	{

	}

	public void setCanceledOnTouchOutside(boolean cancelable)
	{

	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void dismiss()
	{
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}

	public boolean isShowing()
	{
		if(dialog == null)
		{
			return false;
		}
		return dialog.isShowing();
	}

	public void show()
	{
		// Dismissing the old dialog before building a new one keeps at most one of these dialogs
		// on screen.
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}

		dialog = new FullScreenDialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		{
			LinearLayout main_layout = new LinearLayout(activity);
			{
				main_layout.setOrientation(LinearLayout.VERTICAL);        // main vertical layout

				{
					// This zero-height space with weight 1 matches the one added after the panel,
					// so the two split the leftover height equally and center the panel
					// vertically.
					View space = new Space(activity);
					LinearLayout.LayoutParams space_layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
					space_layout.weight = 1;
					space.setLayoutParams(space_layout);
					main_layout.addView(space);
				}

				{
					LinearLayout panel = new LinearLayout(activity);
					{
						// horizontal row: space | progress bar | description | space

						{
							// Zero-width weighted spaces on both sides of the row share its spare
							// width with the weighted spinner and label.
							View space = new Space(activity);
							LinearLayout.LayoutParams space_layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
							space_layout.weight = 1;
							space.setLayoutParams(space_layout);
							panel.addView(space);
						}


						{
							LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
							ProgressBar progress_bar = new ProgressBar(activity);
							{
								progress_bar.setIndeterminate(true);
								// The spinner is 50dp square, with a 105dp left margin that keeps
								// it clear of the panel's left edge.
								LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(RenderingUtils.DipToPix(50), RenderingUtils.DipToPix(50));
								p.setMargins(RenderingUtils.DipToPix(105), 0, 0, 0);
								p.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
								p.weight = 1;
								progress_bar.setLayoutParams(p);
								panel.addView(progress_bar);
							}
						}

						// An opaque dark grey used as the panel background and also handed to the
						// label's click listener.
						int color = Color.argb(0xff, 50, 50, 50);

						{
							// A Button with a transparent background serves as the label;
							// multi-line text and no all-caps let longer messages wrap as written.
							Button description = new Button(activity);
							LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RenderingUtils.DipToPix(60));
							p.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
							p.weight = 1;
							p.setMargins(RenderingUtils.DipToPix(20), 0, RenderingUtils.DipToPix(130), 0);
							description.setLayoutParams(p);
							description.setSingleLine(false);
							description.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
							description.setTypeface(Font.Montserrat(activity));
							description.setTextSize(14);
							description.setAllCaps(false);
							description.setBackgroundColor(Color.TRANSPARENT);
							description.setText(message);
							description.setOnClickListener(new ToggleColorClickListener(panel, color));
							panel.addView(description);

						}


						{
							View space = new Space(activity);
							LinearLayout.LayoutParams space_layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
							space_layout.weight = 1;
							space.setLayoutParams(space_layout);
							panel.addView(space);
						}

						{
							LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							p.weight = 1;
							p.gravity = Gravity.CENTER;
							// Margins of 130dp left and right and 10dp top and bottom inset the
							// panel from the screen edges.
							p.setMargins(RenderingUtils.DipToPix(130), RenderingUtils.DipToPix(10), RenderingUtils.DipToPix(130), RenderingUtils.DipToPix(10));
							panel.setLayoutParams(p);
							panel.setBackgroundColor(color);
						}
					}

					main_layout.addView(panel);
				}

				{
					View space = new Space(activity);
					LinearLayout.LayoutParams space_layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
					space_layout.weight = 1;
					space.setLayoutParams(space_layout);
					main_layout.addView(space);
				}


				main_layout.setBackgroundColor(Color.TRANSPARENT);

				dialog.setContentView(main_layout);
				// A transparent window background and a MATCH_PARENT window leave only the panel
				// visible, with the activity showing around it.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
				dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog.show();
			}
		}
	}

	/**
	 * A single static flag shared by every panel, so successive calls alternate whichever panel
	 * they are given.
	 */
	static boolean flip = false;

	// alternates the panel background between a translucent grey and the given color
	public static void toggleBackground(final LinearLayout panel, int color, View view)
	{
		flip = !flip;
		// On the first call flip becomes true and the panel turns translucent grey (alpha 0x64,
		// about 39% opaque). The next call restores the given color.
		panel.setBackgroundColor(flip ? Color.argb(0x64, 50, 50, 50) : color);
	}
}

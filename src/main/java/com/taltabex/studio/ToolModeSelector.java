/*
 * Builds a focusable popup that offers the editor's tool modes as one row of large
 * icon-and-caption cells, and writes the chosen mode to the native engine. The constructor creates
 * a ToolView for each mode, places it in a GridLayout cell through ToolView.Setup, and wraps the
 * grid in a ScrollView that becomes the popup content. Show opens the popup centered over the
 * anchor's window. A tap reaches onClick, which maps the tapped cell to a Mode, stores its ordinal
 * natively, notifies the optional ToolChangedDelegate and closes the popup. GetCurrentMode reads
 * the native mode back as a Mode.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.studio.ToolChangedDelegate.Mode;

public class ToolModeSelector
		implements
		View.OnClickListener {

	String TAG = "Tool Mode Selector";
	private PopupWindow popup;
	private ToolView moveButton;

	private ToolView selectButton;

	private ToolView panButton;

	private ToolView envelopeButton;
	private ToolView flextimeButton;

	private GridLayout popupLayout;
	private View anchorView;

	private double dp = 1.0;

	/**
	 * Optional listener set through SetToolChangedDelegate; onClick skips it while it is null.
	 */
	ToolChangedDelegate toolChangedDelegate;

	/**
	 * Big view with icon and text in it, added to the popup
	 */
	public static class ToolView
			extends
			LinearLayout {

		ImageView img;
		TextView txt;

		/**
		 * Stacks an image above a caption inside a padded cell that uses the button background
		 * drawable.
		 */
		public ToolView(Context context) {
			super(context);

			// Make the cell a vertical stack of elements
			this.setOrientation(LinearLayout.VERTICAL);

			int padSize = GetPadSize();

			this.setPadding(padSize, padSize, padSize, padSize);

			this.setBackgroundResource(R.drawable.transport_btn_bg);

			// Add an image view above the label
			img = new ImageView(getContext());
			// Zero height with weight 1 makes the image take a share of the cell's height instead
			// of its intrinsic size.
			LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					0, 1);
			imgLayoutParams.gravity = Gravity.BOTTOM;
			img.setLayoutParams(imgLayoutParams);
			this.addView(img);

			// Add a caption label
			txt = new TextView(getContext());
			imgLayoutParams.gravity = Gravity.TOP;
			txt.setLayoutParams(imgLayoutParams);
			txt.setGravity(Gravity.CENTER);
			txt.setTextSize(12);
			this.addView(txt);
		}

		private int GetPadSize() {
			return RenderingUtils.DipToPix(6);
		}

		/**
		 * The inflation constructors repeat the same child setup, so a ToolView built from XML
		 * also gets the image and caption that Setup later fills.
		 */
		public ToolView(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.setOrientation(LinearLayout.VERTICAL);

			int padSize = GetPadSize();

			this.setPadding(padSize, padSize, padSize, padSize);

			this.setBackgroundResource(R.drawable.transport_btn_bg);

			img = new ImageView(getContext());
			LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					0, 1);
			imgLayoutParams.gravity = Gravity.BOTTOM;
			img.setLayoutParams(imgLayoutParams);
			this.addView(img);

			txt = new TextView(getContext());
			imgLayoutParams.gravity = Gravity.TOP;
			txt.setLayoutParams(imgLayoutParams);
			txt.setGravity(Gravity.CENTER);
			txt.setTextSize(12);
			this.addView(txt);
		}

		public ToolView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			this.setOrientation(LinearLayout.VERTICAL);

			int padSize = GetPadSize();

			this.setPadding(padSize, padSize, padSize, padSize);

			this.setBackgroundResource(R.drawable.transport_btn_bg);

			img = new ImageView(getContext());
			LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					0, 1);
			imgLayoutParams.gravity = Gravity.BOTTOM;
			img.setLayoutParams(imgLayoutParams);
			this.addView(img);

			txt = new TextView(getContext());
			imgLayoutParams.gravity = Gravity.TOP;
			txt.setLayoutParams(imgLayoutParams);
			txt.setGravity(Gravity.CENTER);
			txt.setTextSize(12);
			this.addView(txt);

		}

		/**
		 * Binds the caption, icon and click listener, then places the view in grid cell (row,
		 * col). The cell is a square of DipToPix(112) plus twice the 6 dp padding, with a 4 dp
		 * margin on every side.
		 */
		public void Setup(int row, int col, OnClickListener listener,
				String text, int imgResource) {
			int parentPadding = GetPadSize();
			int padSize = 2 * parentPadding;

			int cellSize = RenderingUtils.DipToPix(112) + padSize;

			int border = RenderingUtils.DipToPix(4);

			// Every cell shares one listener, which tells the cells apart by object identity.
			this.setOnClickListener(listener);

			txt.setText(text);
			img.setImageResource(imgResource);

			android.widget.GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams(
					GridLayout.spec(row), GridLayout.spec(col));
			gridLayoutParams.width = cellSize;
			gridLayoutParams.height = cellSize;
			gridLayoutParams.setMargins(border, border, border, border);
			this.setLayoutParams(gridLayoutParams);
		}

	}

	public ToolModeSelector(Activity activity, View anchor) {

		dp = RenderingUtils.GetNominalDip();

		RenderingUtils.DipToPix(120);

		anchorView = anchor;

		// WRAP_CONTENT in both directions sizes the popup window from the grid it holds.
		popup = new PopupWindow(activity);
		popup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Focusable, so the popup takes input focus while it is shown.
		popup.setFocusable(true);

		// make dialog scrollable in case it has lots of items
		ScrollView scroll = new ScrollView(activity);
		popupLayout = new GridLayout(activity);
		scroll.addView(popupLayout);
		int maxHeight = RenderingUtils.DipToPix(250);

		android.widget.FrameLayout.LayoutParams scrollLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupLayout.setLayoutParams(scrollLayoutParams);
		Resources resources = activity.getResources();
		int fill = resources.getColor(R.color.transport_btn_focused);


		scroll.setBackgroundColor(fill);
		popupLayout.setOrientation(LinearLayout.VERTICAL);

		// Columns 0 to 4 of row 0 put the five cells side by side. onClick compares the tapped
		// view with these fields, so each button must stay in its field.
		panButton = new ToolView(activity);
		panButton.Setup(0, 0, this, "Pan mode",
				R.drawable.move_big);
		popupLayout.addView(panButton);

		selectButton = new ToolView(activity);
		selectButton.Setup(0, 1, this, "Selection mode",
				R.drawable.draw_big);
		popupLayout.addView(selectButton);

		moveButton = new ToolView(activity);
		moveButton.Setup(0, 2, this, "Move clips mode",
				R.drawable.drag_big);
		popupLayout.addView(moveButton);

		envelopeButton = new ToolView(activity);
		envelopeButton.Setup(0, 3, this, "Draw envelopes mode",
				R.drawable.envelope_big);
		popupLayout.addView(envelopeButton);

		flextimeButton = new ToolView(activity);
		flextimeButton.Setup(0, 4, this, "Flextime",
				R.drawable.flextime_big);
		popupLayout.addView(flextimeButton);

		popup.setContentView(scroll);
	}


	public void Dismiss() {
		popup.dismiss();
	}


	/**
	 * Native codes 0 to 3 map to ENVELOPE, MOVE, SELECT and PAN. Any other code, 4 included,
	 * yields FLEXTIME.
	 */
	public static Mode GetCurrentMode() {
		int mode = NativeGetToolMode();
		switch (mode) {
			case 0:
				return Mode.ENVELOPE;
			case 1:
				return Mode.MOVE;
			case 2:
				return Mode.SELECT;
			case 3:
				return Mode.PAN;
			default:
				return Mode.FLEXTIME;
		}
	}

	private static native int NativeGetToolMode();


	/**
	 * A view that is none of the five buttons logs an error and is treated as PAN. The native side
	 * is updated before the delegate hears of the change, and the popup closes after every tap.
	 */
	@Override
	public void onClick(View v) {


		Mode mode = Mode.PAN;
		if (v == envelopeButton) {
			mode = Mode.ENVELOPE;
		} else if (v == moveButton) {
			mode = Mode.MOVE;
		} else if (v == selectButton) {
			mode = Mode.SELECT;
		} else if (v == panButton) {
			mode = Mode.PAN;
		} else if (v == flextimeButton) {
			mode = Mode.FLEXTIME;
		} else {
			Log.e(TAG, "Mode option not handled!");
		}
		NativeSetToolMode(mode.ordinal());
		if (toolChangedDelegate != null)
			toolChangedDelegate.OnToolChanged(mode);

		Dismiss();

	}

	public static native void NativeSetToolMode(int mode);

	public void SetToolChangedDelegate(ToolChangedDelegate delegate) {
		toolChangedDelegate = delegate;

	}

	private final static int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0,
			View.MeasureSpec.UNSPECIFIED);

	/**
	 * Centers the popup with zero offset in the window that holds the anchor view.
	 */
	public void Show(boolean goingOpen, int x, int y) {

		popup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

	}

}

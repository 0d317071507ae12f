/*
 * Shows an abstract, data-driven popup menu as a translucent Dialog. Subclasses supply every
 * item's text and state through the abstract callbacks, keyed by an integer order. Show builds a
 * ListView whose adapter renders each order, then measures all rows to size the window. It places
 * the window centered, at the bottom-right, below the anchor or at stored offsets. Clicks go to
 * SelectItem or ShowSubmenu and then dismiss the menu, and every dismissal ends in onDismiss. The
 * static openMenus set keeps at most one registered menu, because Show first dismisses every other
 * one. Call the position and style setters before Show.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.WindowHelper;
import com.taltabex.common.utils.Font;

import java.util.ArrayList;
import java.util.HashSet;

import unnamed.ViewUtils;

public abstract class nTrackPopupMenu implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
	public String TAG = "Actions menu";
	/**
	 * An UNSPECIFIED spec lets each row report its natural width and height when
	 * MeasureListContent measures it.
	 */
	private static final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	public Context context;
	public ArrayList<Integer> menuItems = new ArrayList<Integer>();
	ListView listViewItems;
	protected Dialog dialog;
	public View anchorView;
	public boolean setMenuResultOnButton;
	private int TEXT_SIZE = 15;
	private Typeface font = null;
	boolean itemsCheckable = true;
	int firstCheckedItem = -1;
	public int extraMargin = 0;
	private boolean showAsDropdown = true;
	private boolean showAsDropdownBottom = false;
	int xOffset = 0;
	int yOffset = 0;
	/**
	 * A value of -1 means no item is highlighted; otherwise Show scrolls to this order after
	 * display and reports its bounds through OnHighlightedItemVisible.
	 */
	public int highlightItemOrder=-1; // Does not select item, just highlights it

	/**
	 * Static registry shared by all instances: Show adds the menu, onDismiss removes it and
	 * DismissExistingMenus empties it.
	 */
	public static HashSet<nTrackPopupMenu> openMenus = new HashSet<nTrackPopupMenu>();

	public nTrackPopupMenu(View anchorView) {
		this.anchorView = anchorView;
		context = anchorView.getContext();
	}

	public static void DismissExistingMenus() {
		HashSet<nTrackPopupMenu> clone = (HashSet<nTrackPopupMenu>) openMenus.clone(); // Dismiss() removes items from
		// current set (openMenus)
		// iterate over clone
		for (nTrackPopupMenu menu : clone) {
			menu.Dismiss();
		}
		openMenus.clear(); // If Dismiss() fails to remove from openMenus, we still have an empty set
	}

	public static void DismissInstanceOnPause() {
		DismissExistingMenus();
	}

	public abstract int GetNumItems();

	public abstract String GetItemName(int order);

	public abstract boolean IsItemChecked(int order);

	public abstract boolean IsItemDisabled(int order);

	public abstract void SelectItem(int order);

	public abstract boolean IsItemSeparator(int order);

	public abstract boolean IsItemSubmenu(int order);

	public abstract boolean IsItemGrayed(int order);

	public abstract boolean IsItemGrayedClickable(int order);

	public abstract int GetIntervalsNumber();

	// Reports the on-screen bounds of the item at highlightItemOrder
	public native void OnHighlightedItemVisible(int order, int x, int y, int width, int height);

	public int GetResourceId() {
		return R.layout.popupmenu_list;
	}

	public void ShowSubmenu(int order) {
	}

	/**
	 * Setup view before adding it to layout
	 */
	public void SetupView(int order, View v) {
	}


	/**
	 * Refills menuItems with 0 to GetNumItems()-1, so every adapter position equals the item order
	 * passed to the abstract callbacks.
	 */
	public ArrayAdapter<Integer> CookActionsAdapter(final Context ctx) {
		menuItems.clear();
		for (int i = 0; i < GetNumItems(); i++)
			menuItems.add(i);

		return new ArrayAdapter<Integer>(ctx, GetResourceId(), menuItems) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Integer item = getItem(position);

				boolean isSeparator = IsItemSeparator(item);
				// Rows use a base padding of 4 dip, separators none, and the vertical padding is
				// doubled. With a density of 2 this gives 8px plus extraMargin on the left and
				// right, and 16px on the top and bottom.
				int padding = (int) (RenderingUtils.GetDip() * 4);
				if (isSeparator)
					padding = 0;

				// The Montserrat typeface is set only when a row is inflated; recycled rows keep
				// it, and a font set through SetFont is applied on every bind below.
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(context);
					convertView = inflater.inflate(GetResourceId(), parent, false);
					TextView text1 = (TextView) convertView.findViewById(R.id.menu_text);
					Typeface type = Font.MontserratNew(ctx);
					text1.setTypeface(type);

				}
				TextView tv = (TextView) convertView.findViewById(R.id.menu_text);
				View separator = convertView.findViewById(R.id.menu_separator);
				// One layout holds both the text and the separator, so visibility is set on every
				// bind because a recycled row may have shown the other kind.
				if (isSeparator) {
					tv.setVisibility(View.GONE);
					separator.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.VISIBLE);
					separator.setVisibility(View.GONE);
				}

				tv.setPadding(padding + RenderingUtils.DipToPix(extraMargin), padding * 2,
						padding + RenderingUtils.DipToPix(extraMargin), padding * 2);

				String s = "";
				boolean checked = IsItemChecked(item);
				boolean grayed = IsItemGrayed(item) || IsItemGrayedClickable(item);
				// Checkable menus prefix a checkmark or three spaces, so names line up whether or
				// not they are checked.
				if (itemsCheckable) {
					if (checked)
						s = "\u2713" + " ";
					else
						s = "   ";
					s += GetItemName(item);
				} else
					s = GetItemName(item);

				tv.setText(IsItemSubmenu(item) ? s + " " + "\uffeb" : s);
				// The tag stores the item order, and onItemClick reads the order from it rather
				// than from the list position.
				tv.setTag(item);

				tv.setTextSize(TEXT_SIZE);
				if (font != null)
					tv.setTypeface(font);
				// Grayed and grayed-clickable items share the dimmed color; whether a click is
				// ignored depends only on IsItemDisabled and IsItemSeparator.
				if (!grayed) {
					tv.setTextColor(0xffffffff);
				} else {
					tv.setTextColor(0x99999999);
				}

				// The hook runs last, so a subclass can override anything set above.
				SetupView(item, convertView);
				return convertView;
			}
		};

	}


	/**
	 * Inflates a fresh row for every item, with no recycling, and sums the row heights plus one
	 * divider each; the width has a floor of 100 dip. For example, rows 40px high with widths 150,
	 * 180 and 90, a density of 2 and no padding give (200, 120).
	 */
	public static Pair<Integer, Integer> MeasureListContent(ListView list, Rect padding) {
		// measure content width
		int maxItemWidth = RenderingUtils.DipToPix(100);
		int dividerHeight = list.getDividerHeight();
		int n = list.getCount();
		int listHeight = 0;

		View itemView = null;
		for (int i = 0; i < n; i++) {
			itemView = list.getAdapter().getView(i, null, list);
			itemView.measure(UNBOUNDED, UNBOUNDED);
			int itemWidth = itemView.getMeasuredWidth();
			int h = itemView.getMeasuredHeight();
			if (maxItemWidth < itemWidth)
				maxItemWidth = itemWidth;
			listHeight += h + dividerHeight;
		}


		int itemWidth = maxItemWidth;

		int listPaddingTop = padding.top;
		// The list's own top and bottom padding are folded into the bottom value, and its left and
		// right padding into the right value; only the sums are used.
		int listPaddingBottom = padding.bottom + list.getPaddingBottom() + list.getPaddingTop();
		int listPaddingLeft = padding.left;
		int listPaddingRight = padding.right + list.getPaddingLeft() + list.getPaddingRight();

		int height = listPaddingTop + listPaddingBottom + listHeight;
		int width = listPaddingLeft + listPaddingRight + itemWidth;
		return new Pair<Integer, Integer>(width, height);
	}


	/**
	 * Clears showAsDropdown so Show places the window at these window coordinates with TOP|LEFT
	 * gravity. If showAsDropdownBottom is set, it still takes precedence.
	 */
	public void SetAbsolutePosition(int x, int y) {
		showAsDropdown = false;
		xOffset = x;
		yOffset = y;
	}

	/**
	 * Converts the offset once, at call time, so later anchor movement has no effect. An anchor at
	 * (100,300) with x=10 and y=20 stores (110,320).
	 */
	public void SetPositionInsideAnchor(int x, int y) { // Position inside anchorView (offset from anchor left/top)
		showAsDropdown = false;
		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);
		int xx=location[0] + x;
		int yy=location[1] + y;
		xOffset = xx;
		yOffset = yy;
	}

	public void SetFont(Typeface font) {
		this.font = font;
	}

	public void SetItemsCheckable(boolean itemsCheckable) {
		this.itemsCheckable = itemsCheckable;
	}

	/**
	 * Returns the last visible position, stepped back by one when that row's bottom extends past
	 * the list's height.
	 */
	public int getLastFullyVisibleItem(ListView list) {
		int lastItem = list.getLastVisiblePosition();
		View childView = list.getChildAt(lastItem - list.getFirstVisiblePosition());
		if (childView != null && childView.getVisibility() == View.VISIBLE
				&& childView.getBottom() > list.getHeight())
			lastItem--;
		return lastItem;
	}

	/**
	 * Returns the lowest checked order, or -1 when none is checked or the menu is empty.
	 */
	public int getFirstCheckedItem() {
		int sel = -1;
		for (int i = 0; i < GetNumItems(); i++) {
			if (IsItemChecked(i)) {
				sel = i;
				break;
			}
		}
		return sel;
	}

	public void SetTextSize(int textSize) {
		this.TEXT_SIZE = textSize;
	}

	public void SetSelectedItem(int item) {
		firstCheckedItem = item;
	}

	/**
	 * Exactly one flag is set: true drops the menu below the anchor, false pins it to the
	 * bottom-right.
	 */
	public void SetShowAsDropdown(boolean show) {
		this.showAsDropdown = show;
		showAsDropdownBottom = !show;
	}

	public void SetShowAsDropdown() {
		SetShowAsDropdown(true);
	}

	public void SetupPopupWindow() { // Intended for overriding in subclasses
	}

	// True when the anchor lives in a window other than the activity's own (e.g. a dialog)
	public boolean IsAnchorDialog() {
		View rootView = anchorView.getRootView();
		View activityRoot = null;
		try {
			Context ctx = context;
			while (ctx instanceof ContextWrapper) {
				if (ctx instanceof Activity) {
					activityRoot = ((Activity) ctx).getWindow().getDecorView();
					break;
				}
				ctx = ((ContextWrapper) ctx).getBaseContext();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error getting Activity window", e);
		}
		return activityRoot != null && rootView != activityRoot;
	}

	/**
	 * Needs Show to have run, since listViewItems is created there. It resizes the live window
	 * including its background padding, and caps the height with getMetrics, while Show uses
	 * getRealMetrics.
	 */
	public void RefreshAdapter() {
		listViewItems.setAdapter(CookActionsAdapter(context));
		if (dialog != null && dialog.getWindow() != null) {
			Rect padding = new Rect();
			Window window = dialog.getWindow();
			if (window.getDecorView().getBackground() != null)
				window.getDecorView().getBackground().getPadding(padding);

			Pair<Integer, Integer> size = MeasureListContent(listViewItems, padding);

			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
					.getMetrics(metrics);
			int screenHeight = metrics.heightPixels;
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = size.first;
			lp.height = Math.min(size.second, screenHeight);
			window.setAttributes(lp);
		}
	}


	public void Show(boolean centered) {
		DismissExistingMenus();
		Log.d("ContextMenu", "Show()");
		openMenus.add(this);
		if (context == null) {
			Log.d("ContextMenu", "Missing context");
			return;
		}
		listViewItems = new ListView(context);
		listViewItems.setDivider(new ColorDrawable(context.getResources().getColor(R.color.bottom_panel_bg_down)));
		listViewItems.setDividerHeight(0);
		listViewItems.setOnItemClickListener(this);
		listViewItems.setAdapter(CookActionsAdapter(context));

		// setSelection only scrolls the list to that row; whether the row shows a checkmark still
		// depends on IsItemChecked.
		if (firstCheckedItem != -1)
			listViewItems.setSelection(firstCheckedItem);

		Rect padding = new Rect();

		// Measured with zero padding, unlike RefreshAdapter, which adds the window background's
		// padding.
		Pair<Integer, Integer> size = MeasureListContent(listViewItems, padding);

		try {
			Context ctx = context;
			// Unwraps to the Activity so the Dialog attaches to its window. If no Activity is
			// found, ctx ends at the first context that is not a wrapper.
			while ((ctx instanceof ContextWrapper) && !(ctx instanceof Activity)) {
				ctx = ((ContextWrapper) ctx).getBaseContext();
			}
			dialog = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(listViewItems);
			dialog.setCanceledOnTouchOutside(true);
			// Every dismissal, whether by an outside touch, the back key or Dismiss, reaches
			// onDismiss through this listener.
			dialog.setOnDismissListener(d -> dismissFromDialog(d));

			Window window = dialog.getWindow();
			if (window != null) {
				window.setBackgroundDrawable(context.getDrawable(R.drawable.graywithborder_background));
				WindowManager.LayoutParams lp = window.getAttributes();
				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
						.getRealMetrics(metrics);
				int screenHeight = metrics.heightPixels;
				lp.width = size.first;
				lp.height = Math.min(size.second, screenHeight);
				// The order of precedence is centered, then bottom-right, then below the anchor
				// with left edges aligned, then the stored offsets.
				if (centered) {
					lp.gravity = Gravity.CENTER;
				} else {
					if (showAsDropdownBottom) {
						lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
					} else if (showAsDropdown) {
						int[] location = new int[2];
						anchorView.getLocationOnScreen(location);
						lp.gravity = Gravity.TOP | Gravity.LEFT;
						lp.x = location[0];
						lp.y = location[1] + anchorView.getHeight();

					} else {
						lp.gravity = Gravity.TOP | Gravity.LEFT;
						lp.x = xOffset;
						lp.y = yOffset;
					}
				}
				window.setAttributes(lp);
				window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
				// The window is made non-focusable before show, immersive mode is applied after
				// show, and the flag is then cleared so the list can take focus again.
				window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
			dialog.show();

			if (window != null) {
				WindowHelper.ActivateImmersiveMode(window);
				window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}

			Log.d(TAG, "Showing menu as Dialog above parent dialog");

		} catch (Exception e) {
			Log.e(TAG, "Failed to show as Dialog", e);
		}
		// Posted so the scroll runs after the list has been laid out.
		if(-1!=highlightItemOrder)
			listViewItems.post(() -> scrollToHighlighted());
	}

	private void dismissFromDialog(DialogInterface dialog) {
		onDismiss();
	}

	public void Dismiss() {
		// Clears dialog only when it was showing; the dismiss listener then calls onDismiss.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onDismiss() {
		// Runs on every dismissal, so after a choice subclasses receive the chosen order followed
		// by -1.
		SelectItem(-1);
		if (openMenus.contains(this))
			openMenus.remove(this);
	}


	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
		TextView tv = (TextView) view.findViewById(R.id.menu_text);
		if (tv == null)
			return;

		// Reads back the Integer order stored in getView.
		int item = (Integer) tv.getTag();
		if (IsItemDisabled(item) || IsItemSeparator(item))
			return;

		if (IsItemSubmenu(item)) {
			ShowSubmenu(item);
		} else {
			SelectItem(item);
			// Only orders below GetIntervalsNumber copy their name onto the anchor, which must
			// then be a Button.
			if (setMenuResultOnButton && (item < GetIntervalsNumber()))
				((Button) anchorView).setText(GetItemName(item));
			Dismiss();
		}
	}

	private void invokeHighlightVisible() {
		// Runs only when the highlighted order is not past the last fully visible item, and uses
		// the order minus the first visible position as the child index.
		View childView = listViewItems.getChildAt(highlightItemOrder - listViewItems.getFirstVisiblePosition());
		if (childView != null) {
			int[] location = new int[2];
			childView.getLocationOnScreen(location);
			OnHighlightedItemVisible(highlightItemOrder, location[0], location[1], childView.getWidth(), childView.getHeight());
		}
	}

	/**
	 * When the target lies beyond the last fully visible row, a listener is installed before the
	 * smooth scroll starts. When the scroll state returns to 0 (idle), it waits for layout and
	 * then reports the row's bounds.
	 */
	private void scrollToHighlighted() {
		int lastVisibleItemInd = getLastFullyVisibleItem(listViewItems);
		if (highlightItemOrder > lastVisibleItemInd) { // Must scroll to show item
			listViewItems.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == 0) { // Scrolling finished
						ViewUtils.runWhenReady(listViewItems, () -> highlightAfterScroll());
						listViewItems.invalidate();
					}
				}


				private void highlightAfterScroll() {
					// Converts the adapter position to a child index; for example, order 12 with
					// first visible position 5 gives child 7.
					View childView = listViewItems.getChildAt(highlightItemOrder - listViewItems.getFirstVisiblePosition());
					if (childView != null) {
						int[] location = new int[2];
						childView.getLocationOnScreen(location);
						OnHighlightedItemVisible(highlightItemOrder, location[0], location[1], childView.getWidth(), childView.getHeight());
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
									 int totalItemCount) {
				}

			});
			listViewItems.smoothScrollToPosition(highlightItemOrder);
		} else
			ViewUtils.runWhenReady(listViewItems, () -> invokeHighlightVisible());
	}

}

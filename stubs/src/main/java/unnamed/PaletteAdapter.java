// Stand-in for the colour-picker library whose dialog nTrackBaseActivity.ShowColorPicker builds (not
// served here): the grid of round swatches. The selected one shows a tick and a dark ring. With a
// listener set (fast chooser), a tap hands the colour to it and closes the dialog; without one, a
// tap only selects the swatch.
package unnamed;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PaletteAdapter extends RecyclerView.Adapter<PaletteAdapter.SwatchHolder> {
	private static final int DEFAULT_SIZE_DP = 44;

	public int selectedPosition;
	public int tickColor;
	public int buttonMarginLeft, buttonMarginTop, buttonMarginRight, buttonMarginBottom;
	public int buttonWidth, buttonHeight;
	public ArrayList<PaletteColor> colors;
	public WeakReference<PaletteDialog> dialogRef;
	public FastColorListener listener;

	static class SwatchHolder extends RecyclerView.ViewHolder {
		final TextView swatch;

		SwatchHolder(TextView swatch) {
			super(swatch);
			this.swatch = swatch;
		}
	}

	@Override
	public SwatchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView swatch = new TextView(parent.getContext());
		swatch.setGravity(Gravity.CENTER);
		swatch.setTextSize(20);
		final SwatchHolder holder = new SwatchHolder(swatch);
		swatch.setOnClickListener(v -> onSwatchClicked(holder.getAdapterPosition()));
		return holder;
	}

	@Override
	public void onBindViewHolder(SwatchHolder holder, int position) {
		PaletteColor item = colors.get(position);
		TextView swatch = holder.swatch;
		int defaultSize = DisplayUnits.dpToPx(DEFAULT_SIZE_DP, swatch.getContext());
		RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
				buttonWidth > 0 ? buttonWidth : defaultSize, buttonHeight > 0 ? buttonHeight : defaultSize);
		params.setMargins(buttonMarginLeft, buttonMarginTop, buttonMarginRight, buttonMarginBottom);
		swatch.setLayoutParams(params);

		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(item.color);
		if (item.selected)
			shape.setStroke(DisplayUnits.dpToPx(3, swatch.getContext()), 0xFF202020);
		swatch.setBackground(shape);
		swatch.setTextColor(tickColor);
		swatch.setText(item.selected ? "\u2713" : "");
	}

	@Override
	public int getItemCount() {
		return colors == null ? 0 : colors.size();
	}

	private void onSwatchClicked(int position) {
		if (position < 0 || position >= colors.size())
			return;
		if (listener != null) {
			listener.setOnFastChooseColorListener(position, colors.get(position).color);
			Dialog dialog = dialogRef != null ? dialogRef.get() : null;
			if (dialog != null)
				dialog.dismiss();
			return;
		}
		if (selectedPosition >= 0 && selectedPosition < colors.size()) {
			colors.get(selectedPosition).selected = false;
			notifyItemChanged(selectedPosition);
		}
		selectedPosition = position;
		colors.get(position).selected = true;
		notifyItemChanged(position);
	}
}

// Stand-in for the colour-picker library whose dialog nTrackBaseActivity.ShowColorPicker builds (not
// served here): the OK (0) and Cancel (1) buttons. OK hands the selected swatch to the listener (or
// cancels when none is selected); both close the dialog.
package unnamed;

import android.app.Dialog;
import android.view.View;

public class PaletteButtonClickListener implements View.OnClickListener {
	private final ColorPaletteBuilder builder;
	private final int which;

	public PaletteButtonClickListener(ColorPaletteBuilder builder, int which) {
		this.builder = builder;
		this.which = which;
	}

	@Override
	public void onClick(View v) {
		FastColorListener listener = builder.listener;
		if (listener != null) {
			PaletteAdapter adapter = builder.adapter;
			int position = adapter != null ? adapter.selectedPosition : -1;
			if (which == 0 && position >= 0 && position < adapter.colors.size())
				listener.setOnFastChooseColorListener(position, adapter.colors.get(position).color);
			else
				listener.onCancel();
		}
		Dialog dialog = builder.dialogRef != null ? builder.dialogRef.get() : null;
		if (dialog != null)
			dialog.dismiss();
	}
}

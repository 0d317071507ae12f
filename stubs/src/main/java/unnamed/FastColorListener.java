// Stand-in for the colour-picker library whose dialog nTrackBaseActivity.ShowColorPicker builds (not
// served here): the callback that receives the picked colour, or onCancel when none is picked.
package unnamed;

public interface FastColorListener {
	void setOnFastChooseColorListener(int position, int color);

	void onCancel();
}

// Stand-in for the colour-picker library whose dialog nTrackBaseActivity.ShowColorPicker builds (not
// served here): one swatch of the palette.
package unnamed;

public class PaletteColor {
	public int color;
	public boolean selected;

	public PaletteColor(int color) {
		this.color = color;
	}
}

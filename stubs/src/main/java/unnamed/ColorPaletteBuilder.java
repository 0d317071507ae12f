// Stand-in for the colour-picker library whose dialog nTrackBaseActivity.ShowColorPicker builds (not
// served here): the picker's options and views, which the caller fills in and wires up itself.
package unnamed;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ColorPaletteBuilder {
	public View dialogView;
	public RecyclerView paletteView;
	public LinearLayout buttonsLayout;
	public AppCompatButton positiveButton;
	public AppCompatButton negativeButton;
	public WeakReference<Activity> activityRef;
	public WeakReference<PaletteDialog> dialogRef;
	public PaletteAdapter adapter;
	public FastColorListener listener;
	public ArrayList<PaletteColor> colors;
	public TypedArray defaultColorArray;
	public String title;
	public String positiveText;
	public String negativeText;
	public boolean roundButtons;
	public boolean fastChooser;
	public boolean fillHeight;
	public int marginLeft, marginTop, marginRight, marginBottom;
	public int defaultColor;
	public int columns;

	/** Called once the options are set; the caller builds the dialog, so there is nothing to get ready here. */
	public void prepare() { }
}

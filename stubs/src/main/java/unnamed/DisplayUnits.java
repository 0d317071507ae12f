// Stand-in for the colour-picker library whose dialog nTrackBaseActivity.ShowColorPicker builds (not
// served here): dp to pixel conversion.
package unnamed;

import android.content.Context;
import android.util.TypedValue;

public final class DisplayUnits {
	private DisplayUnits() { }

	public static int dpToPx(float dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}

/*
 * Hands the stored panel, the stored color and the tapped view to
 * nTrackProgressSplash.toggleBackground on each tap; the listener keeps no other state and does
 * nothing else.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import com.taltabex.common.nTrackProgressSplash;

/**
 * A tap toggles the panel's background between grey and color.
 */
public final class ToggleColorClickListener implements View.OnClickListener {

    public final LinearLayout panel;
    public final int color;
    public ToggleColorClickListener(final LinearLayout panel, final int color) {
        super();
        this.panel = panel;
        this.color = color;
    }

    @Override
    public final void onClick(final View view) {
        nTrackProgressSplash.toggleBackground(this.panel, this.color, view);
    }
}

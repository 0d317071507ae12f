/*
 * Forwards view clicks to a static handler chosen by kind: 0 goes to AudioSettingsDialog and every
 * other value to MetronomeFragment, with the clicked view passed unchanged.
 */
package unnamed;

import android.view.View;

import com.taltabex.common.AudioSettingsDialog;
import com.taltabex.studio.MetronomeFragment;

public final class ClickListener implements View.OnClickListener {


    public final int kind;
    public ClickListener(final int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final void onClick(final View view) {

        switch (this.kind) {

            case 0:
                AudioSettingsDialog.onViewClicked(view);
                break;

            default:
                MetronomeFragment.onViewClicked(view);
                break;
        }
    }
}

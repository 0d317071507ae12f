/*
 * Sends a compound button's checked-state change to one of three handlers, chosen by the kind code
 * fixed at construction, and passes the button and its new state along.
 */
package unnamed;

import android.view.View;
import android.widget.CompoundButton;

import com.taltabex.common.AudioSettingsDialog;
import com.taltabex.common.FilebrowserFragment;
import com.taltabex.studio.BetaUtils;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * A kind of 0 needs an AudioSettingsDialog target, 1 needs a View, and any other value needs a
     * FilebrowserFragment. A mismatched target throws ClassCastException only when the box is
     * toggled.
     */
    public final int kind;
    public final Object target;
    public CheckChangeListener(final int kind, final Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {

        switch (this.kind) {

            case 0:
                ((AudioSettingsDialog) this.target).onCheckedChanged(compoundButton, b);
                break;

            case 1:
                BetaUtils.setEmailVisibility((View) this.target, compoundButton, b);
                break;

            default:
                FilebrowserFragment.onSeparateStemsChecked((FilebrowserFragment) this.target, compoundButton, b);
                break;
        }

    }
}

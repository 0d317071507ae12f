/*
 * Passes a checkbox change to a dialog handler chosen by kind: 0 calls the AudioSettingsDialog's
 * own handler, and any other value calls SongtreeLoginDialog's privacy handler along with the
 * stored view.
 */
package unnamed;

import android.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.taltabex.common.AudioSettingsDialog;
import com.taltabex.songtree.SongtreeLoginDialog;

public final class DialogCheckListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * The dialog must be the type its kind selects, otherwise the first change throws
     * ClassCastException. The view is read only by the non-zero kind.
     */
    public final DialogFragment dialog;
    public final View view;
    public final int kind;
    public DialogCheckListener(final DialogFragment dialog, final View view, final int kind) {
        super();
        this.kind = kind;
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {

        switch (this.kind) {

            case 0:
                ((AudioSettingsDialog) this.dialog).onCheckedChanged(compoundButton, b);
                break;

            default :
                SongtreeLoginDialog.onPrivacyCheckedChanged((SongtreeLoginDialog) this.dialog, this.view, compoundButton, b);
                break;
        }

    }
}

/*
 * A dialog button listener that passes each click, with its dialog and which-button value, to
 * SongtreeLoginDialog.onClearFieldsConfirmed for the stored target.
 */
package unnamed;

import android.content.DialogInterface;

import com.taltabex.songtree.SongtreeLoginDialog;

/**
 * The login dialog's confirmation to clear its fields.
 */
public final class ClearFieldsConfirmListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object target;
    public ClearFieldsConfirmListener(final int kind, final Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // target must be a SongtreeLoginDialog, or the cast throws ClassCastException when the
        // button is clicked.
        SongtreeLoginDialog.onClearFieldsConfirmed((SongtreeLoginDialog) this.target, dialogInterface, which);
    }
}

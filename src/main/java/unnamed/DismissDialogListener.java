package unnamed;

import android.app.Dialog;
import android.view.View;

import com.taltabex.common.ntrackInfoFragment;
import com.taltabex.songtree.SongtreeLoginDialog;
import com.taltabex.studio.BetaUtils;

/**
 * kind 9 closes the info page, kind 5 is the login dialog's "first time" link, any other kind
 * cancels a Dialog; target must match the kind.
 */
public final class DismissDialogListener implements View.OnClickListener {

    public final int kind;
    public final Object target;
    public DismissDialogListener(final int kind, final Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {

            case 9:
                ntrackInfoFragment.onCloseClicked((ntrackInfoFragment) this.target, view);
                break;

            case 5:
                SongtreeLoginDialog.onFirstTimeClicked((SongtreeLoginDialog) this.target, view);
                break;

            default:
                BetaUtils.cancelDialog((Dialog) this.target, view);
                break;
        }
    }
}

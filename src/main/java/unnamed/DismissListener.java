/*
 * Routes a dialog's dismissal to one of three static handlers, chosen by the integer kind fixed at
 * construction: 0 goes to RateApp, 1 to StudioActivity.
 */
package unnamed;

import android.content.DialogInterface;

import com.taltabex.common.utils.RateApp;
import com.taltabex.studio.StudioActivity;
import com.taltabex.studio.UsbConnectedDialog;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;

    public DismissListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
       switch(kind){
           case 0:
                RateApp.handleDismiss(dialog);
                break;
           case 1:
               StudioActivity.clearCheckLoggedAlertOnDismiss(dialog);
               break;
            // Every other kind, negatives included, goes to UsbConnectedDialog.
            default:
                UsbConnectedDialog.handleDismiss(dialog);
       }
    }
}

/*
 * Collects bounce options in a dialog and forwards them, with the chosen scope, to native bounce
 * code. ShowBounceDialog copies the options into a new instance and calls Show. Show builds the
 * dialog through Create and sizes it to the screen; when freezeOrBounce is nonzero or showUi is
 * false, it starts a bounce of the selected tracks at once. The buttons start a bounce of all or
 * of the selected tracks after a level check. Checkbox states are read only when DoBounce runs,
 * and native code reports back through OnBounceProgress and OnBounceCompleted, which drive the
 * progress dialog.
 */
package com.taltabex.studio;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackBaseActivity;

public class BounceDialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    public interface BounceDialogListener {

    }

    String TAG = "Bounce Dialog";
    /**
     * Passed to native code unchanged; any nonzero value makes Show bounce at once instead of
     * waiting for a button.
     */
    public int freezeOrBounce = 0;
    boolean audioOnly = false;
    boolean showUi = true;
    boolean fromBeginning = true;
    boolean processInserts = true;
    private nTrackBaseActivity context;
    private Dialog dialog;
    /**
     * Progress dialog of the running bounce; each ShowProgress replaces it, and only
     * OnBounceCompleted dismisses it.
     */
    private ProgressDialog pd;

    private BounceDialog(nTrackBaseActivity ctx) {
        this.pd = null;
        this.listener = null;
        this.context = ctx;
    }

    private nTrackBaseActivity GetNtrackActivity() {
        return context;
    }

    private BounceDialogListener listener;

    /**
     * Requires Create to have run, since the checkbox is looked up in the dialog.
     */
    private boolean IsChecked(int id) {
        return ((CheckBox) dialog.findViewById(id)).isChecked();
    }

    private void SetChecked(int id, boolean value) {
        ((CheckBox) dialog.findViewById(id)).setChecked(value);
    }

    public static BounceDialog ShowBounceDialog(nTrackBaseActivity ui, BounceDialogListener listener, int freezeOrBounce, boolean audioOnly, boolean showUi, boolean applyInserts, boolean fromBeginning) {
        BounceDialog form = new BounceDialog(ui);
        form.SetBounceDialogListener(listener);
        form.freezeOrBounce = freezeOrBounce;
        form.audioOnly = audioOnly;
        form.showUi = showUi;
        form.processInserts = applyInserts;
        form.fromBeginning = fromBeginning;
        form.Show();
        return form;
    }

    public void Create() {
        dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(this);
        dialog.setContentView(R.layout.bounce_dialog);
        dialog.setOnDismissListener(this);
        dialog.findViewById(R.id.btn_selected).setOnClickListener(this);
        dialog.findViewById(R.id.btn_close).setOnClickListener(this);
        dialog.findViewById(R.id.btn_all).setOnClickListener(this);

        dialog.setTitle("Bounce options");

        // EQ, volume and pan start unchecked; only the insert-effects and from-beginning boxes
        // take the caller's options.
        SetChecked(R.id.checkbox_apply_eq, false);
        SetChecked(R.id.checkbox_apply_insert_effects, processInserts);
        SetChecked(R.id.checkbox_apply_vol_envelopes, false);
        SetChecked(R.id.checkbox_apply_pan_envelopes, false);
        SetChecked(R.id.checkbox_bounce_from_beginning, fromBeginning);


    }

    public void Dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void DoBounce(boolean all, boolean audioOnly) {
        // The checkbox states at call time decide what is applied, while all and audioOnly come
        // from the arguments rather than the fields.
        NativeDoBounce(freezeOrBounce, applyEQ(), applyEffect(), applyVolume(), applyPan(), bounceFromBeginning(), all, audioOnly);
    }

    public native void NativeDoBounce(int freezeOrBounce, boolean applyEQ, boolean applyEffect, boolean applyVol, boolean applyPan, boolean bounceFromBeginning, boolean bounceAll, boolean audioOnly);

    public void OnBounceCompleted(boolean success) {
        Log.d("Bounce", "OnBounceCompleted");
        if(pd != null)
            pd.dismiss();
        // On failure the options dialog stays open after the toast; on success it is closed.
        if (!success)
            QuickAlert.Toast("Something went wrong, please retry or contact us");
        else
            Dismiss();
    }

    public void OnBounceProgress(float progress) {
        if (pd != null)
            pd.setProgress((int) (progress * 100));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_close) {
            Dismiss();
        } else if (view.getId() == R.id.btn_all && GetNtrackActivity().HasLevelOne(true, "Multitrack export is disabled.")) {
            ShowProgress("Bouncing all tracks...");
            DoBounce(true, false);
        } else if (view.getId() == R.id.btn_selected && GetNtrackActivity().HasLevelOne(true, "Track export is disabled.")) {
            ShowProgress("Bouncing selected track(s)...");
            DoBounce(false, false);
        }
    }

    public void onDismiss(DialogInterface dialog) {

    }

    public void SetBounceDialogListener(BounceDialogListener listener) {
        this.listener = listener;
    }

    public void Show() {
        Create();
        if (dialog != null)
            dialog.show();
        // The window is 600 by 400 dip, shrunk on small screens to leave 20 pixels horizontally
        // and 10 vertically. At a dip factor of 2 the width is 1200; on a 1080 pixel screen, 1080
        // is less than 1220, so the width becomes 1060.
        int w = (int) (600 * RenderingUtils.GetDip());
        int h = (int) (400 * RenderingUtils.GetDip());
        if (RenderingUtils.GetScreenWidth() < w + 20) w = RenderingUtils.GetScreenWidth() - 20;
        if (RenderingUtils.GetScreenHeight() < h + 10) h = RenderingUtils.GetScreenHeight() - 10;
        dialog.getWindow().setLayout(w, h);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Automatic path: no button press is awaited, and the selected tracks are bounced with the
        // stored audioOnly flag.
        if (freezeOrBounce != 0 || !showUi) {
            ShowProgress(nString.get(234));
            DoBounce(false, audioOnly);
        }
    }

    public void ShowProgress(String title) {
        pd = new ProgressDialog(context);
        pd.setMessage(title);
        pd.setIndeterminate(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The user cannot cancel the progress dialog.
        pd.setCancelable(false);
        pd.show();
    }

    public boolean applyEQ() {
        return IsChecked(R.id.checkbox_apply_eq);
    }

    public boolean applyEffect() {
        return IsChecked(R.id.checkbox_apply_insert_effects);
    }

    public boolean applyVolume() {
        return IsChecked(R.id.checkbox_apply_vol_envelopes);
    }

    public boolean applyPan() {
        return IsChecked(R.id.checkbox_apply_pan_envelopes);
    }

    public boolean bounceFromBeginning() {
        return IsChecked(R.id.checkbox_bounce_from_beginning);
    }
}

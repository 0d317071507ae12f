/*
 * Carries a target and a boolean captured at construction into three callbacks: action
 * continuations, interstitial close and task success. Continue sends kind 0 to AudioSettingsDialog
 * and every other kind to TransportFragment. The interstitial callback treats the target as a
 * StudioActivity, and onSuccess treats it as a Context.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.taltabex.common.AdsCommon;
import com.taltabex.common.AudioSettingsDialog;
import com.taltabex.common.PerformActionOnThread;
import com.taltabex.studio.StudioActivity;
import com.taltabex.studio.TransportFragment;

public final class ListenerAdapter implements PerformActionOnThread.Result, OnSuccessListener, AdsCommon.InterstitialClosedListener {

    public final int kind;

    public final Object target;
    /**
     * Passed along to every handler, and written as the proxy_retention preference in onSuccess.
     */
    public final boolean flag;
    public ListenerAdapter(final int kind, final Object target, final boolean b) {
        super();
        this.kind = kind;
        this.target = target;
        this.flag = b;
    }

    @Override
    public void Continue(final boolean b) {
        switch (this.kind) {

            case 0: {
                AudioSettingsDialog.onFlaggedActionContinue((AudioSettingsDialog)this.target, this.flag, b);
                break;
            }

            default: {
                TransportFragment.onActionContinue((TransportFragment)this.target, this.flag, b);
                break;
            }
        }
    }

    @Override
    public void OnInterstitialClosed() {

        StudioActivity.onInterstitialClosed((StudioActivity)this.target, this.flag);
    }

    @Override
    public void onSuccess(final Object o) {

        // The task result is ignored. apply commits asynchronously, so the value may not be on
        // disk yet when onSuccess returns.
        final SharedPreferences managedDefaultSharedPreferences = PreferenceStore.getPreferences((Context)this.target);

        final SharedPreferences.Editor edit = managedDefaultSharedPreferences.edit();

        edit.putBoolean("proxy_retention", this.flag);

        edit.apply();
    }
}

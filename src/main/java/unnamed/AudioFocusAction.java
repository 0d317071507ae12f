/*
 * Wraps one of two nTrackAudioFocusListener actions as a PerformActionOnThread.Action; the
 * listener and kind are fixed at construction and decide which action Run calls.
 */
package unnamed;

import com.taltabex.common.PerformActionOnThread;
import com.taltabex.common.nTrackAudioFocusListener;

/**
 * kind 1 runs the focus-loss action, any other kind the focus-gain action.
 */
public final class AudioFocusAction implements PerformActionOnThread.Action {

    public final nTrackAudioFocusListener listener;
    public final int kind;
    public AudioFocusAction(final nTrackAudioFocusListener listener, final int kind) {
        super();
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public final boolean Run() {
        switch (this.kind) {

            // Only 1 picks the loss action, so kind 0 and kind 2 both run the gain action; Run
            // returns that action's boolean.
            case 1:
                return nTrackAudioFocusListener.runLossFocusAction(this.listener);

            default:
                return nTrackAudioFocusListener.runGainFocusAction(this.listener);
        }
    }
}

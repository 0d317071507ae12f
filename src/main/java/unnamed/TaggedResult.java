/*
 * Takes the boolean outcome of a PerformActionOnThread run and passes it to one of two static
 * nTrackAudioFocusListener completion handlers, chosen by kind.
 */
package unnamed;

import com.taltabex.common.PerformActionOnThread;
import com.taltabex.common.nTrackAudioFocusListener;

/**
 * kind 15 ends a focus loss, any other kind a focus gain.
 */
public final class TaggedResult implements PerformActionOnThread.Result {

    public final int kind;
    public TaggedResult(final int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final void Continue(final boolean b) {
        switch (this.kind) {

            // Only 15 goes to the loss handler, so kind 0 and kind 1 both reach onGainFocusDone.
            case 15:
                nTrackAudioFocusListener.onLossFocusDone(b);
                break;

            default:
                nTrackAudioFocusListener.onGainFocusDone(b);
                break;
        }
    }
}

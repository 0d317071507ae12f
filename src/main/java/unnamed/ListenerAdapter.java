package unnamed;

import com.taltabex.common.PerformActionOnThread;
import com.taltabex.studio.TransportFragment;

/**
 * flag is fixed at construction and passed unchanged to every callback.
 */
public final class ListenerAdapter implements PerformActionOnThread.Result {

    public final int kind;

    public final Object target;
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

            default: {
                TransportFragment.disableKeyboardAndStartRecording((TransportFragment)this.target, this.flag, b);
                break;
            }
        }
    }
}

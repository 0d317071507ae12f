package unnamed;

import com.taltabex.common.PerformActionOnThread;
import com.taltabex.studio.TransportFragment;

/**
 * The UI-thread action run before recording starts: the devices are resynchronized.
 */
public final class ThreadAction implements PerformActionOnThread.Action {

    public final int kind;
    public ThreadAction(final int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final boolean Run() {
        return TransportFragment.checkResyncDevices();
    }
}

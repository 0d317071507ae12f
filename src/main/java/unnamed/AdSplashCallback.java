/*
 * Adapts TransportFragment.createChildWindow to BottomPanelView.NativeWindowCreator. Create passes
 * in the stored target, which must be a TransportFragment or the cast throws ClassCastException,
 * and returns the long result.
 */
package unnamed;

import com.taltabex.studio.BottomPanelView;
import com.taltabex.studio.TransportFragment;

/**
 * Creates the transport's native child window when its surface appears.
 */
public final class AdSplashCallback implements BottomPanelView.NativeWindowCreator {

    public final int kind;
    public final Object target;
    public AdSplashCallback(final int kind, final Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final long Create() {
        return TransportFragment.createChildWindow((TransportFragment) this.target);
    }
}

package unnamed;

import com.taltabex.studio.TransportFragment;

/**
 * Posted after the transport's action menu opens, to pass the menu's layout to the engine.
 */
public final class TemperamentCallback implements Runnable {

    public final int kind;
    public final Object target;
    public TemperamentCallback(final int kind, final Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        TransportFragment.notifyMainMenuOpen((TransportFragment) this.target);
    }
}

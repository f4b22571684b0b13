package app.connectivity;

import java.util.concurrent.Callable;

public final class ProvisionToggleTask implements Callable {
    public final AppContextHolder manager;

    public final boolean enabled;

    public ProvisionToggleTask(AppContextHolder manager, boolean enabled) {
        this.manager = manager;
        this.enabled = enabled;
    }

    /**
     * Always returns 2, so callers cannot tell from the result whether setEnabled took effect.
     */
    @Override
    public final Object call() {
        this.manager.communication.setEnabled(this.enabled);
        return 2;
    }
}

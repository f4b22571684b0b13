package factories;

import javax.inject.Provider;

import settings.SettingsModule;

/** Kind 0: HTTP log of the REST clients; kind 1: the event log's Logcat mirror; kind 2: HTTP log of uploads. */
public final class SettingsFactory implements Provider<Object> {
    private final SettingsModule module;
    private final int kind;

    public SettingsFactory(SettingsModule module, int kind) {
        this.module = module;
        this.kind = kind;
    }

    @Override
    public Object get() {
        return module.debug();
    }
}

package settings;

/**
 * Debug switches, from the setting melrizo.debug: the event log's Logcat mirror and the HTTP
 * body logs of the REST and upload clients.
 */
public final class SettingsModule {
    public boolean debug() {
        return Boolean.getBoolean("melrizo.debug");
    }
}

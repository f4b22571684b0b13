/*
 * Mutable holder for an install command: a URL list holder, a version string and an auto-update
 * flag, reached only through getters and setters.
 */
package com.melrizo.androidutils.data.entity;

public final class CommandInstallMelrizo {
    private CommandInstallMelrizoUrl url;
    private String version;
    /**
     * Starts false, but the boxed setter accepts null, so the getter can then return null.
     */
    private Boolean isDisableAutoUpdate = false;

    public final CommandInstallMelrizoUrl getUrl() {
        return url;
    }

    public final String getVersion() {
        return version;
    }

    public final void setUrl(CommandInstallMelrizoUrl url) {
        this.url = url;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public final Boolean isDisableAutoUpdate() {
        return this.isDisableAutoUpdate;
    }

    public final void setDisableAutoUpdate(Boolean isDisableAutoUpdate) {
        this.isDisableAutoUpdate = isDisableAutoUpdate;
    }
}

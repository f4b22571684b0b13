/*
 * Serializable record of a device's account link, Bluetooth name, app version, manifest URL,
 * pairing code and UUID, with two nested Serializable groups of feature flags. Besides plain
 * getters and setters it derives decisions from the stored values. isActiveDevice needs both an
 * account id and a true status. isRemoteControl and isSecureLinkEnabled read the nested groups and
 * fall back to a default when a group is null. FeatureInfo's otaEnable and wifiFallbackEnable each
 * combine a flag with the values it depends on. No setter validates its input, so each check runs
 * against whatever was last stored.
 */
package com.melrizo.androidutils.data.entity;

import java.io.Serializable;

public final class DeviceInfo implements Serializable {
    private String _id;
    private String accountId;
    /**
     * Counts only together with a non-null accountId, as isActiveDevice shows.
     */
    private boolean accountStatus;
    private String bluetoothName;
    /**
     * When null, isSecureLinkEnabled treats secure link as enabled.
     */
    private CompanyFeatureData companyFeatureData;
    /**
     * When null, isRemoteControl returns false.
     */
    private FeatureInfo feature;
    private String localAppVersion;
    private String otaManifestUrl;
    private String pairingCode;
    private String uuid;

    /**
     * Company-level switches; DeviceInfo reads only disableSecureLink, through
     * isSecureLinkEnabled, while secureLink is just stored and returned.
     */
    public static final class CompanyFeatureData implements Serializable {
        private boolean disableSecureLink;
        private boolean secureLink;

        public final boolean getDisableSecureLink() {
            return this.disableSecureLink;
        }

        public final boolean getSecureLink() {
            return this.secureLink;
        }

        public final void setDisableSecureLink(boolean disableSecureLink) {
            this.disableSecureLink = disableSecureLink;
        }

        public final void setSecureLink(boolean secureLink) {
            this.secureLink = secureLink;
        }
    }

    public static final class FeatureInfo implements Serializable {
        private boolean enableWifiFallback;
        private boolean otaEnabled;
        private String otaTargetVersion;
        private boolean remoteControl;
        /**
         * Boxed, so unlike the primitive flags it is null until set; the same holds for secureLink
         * and supportsWireguard.
         */
        private Integer rolloutCohort;
        private Boolean secureLink;
        private Boolean supportsWireguard;
        /**
         * Both wifi fallback counts must be above zero for wifiFallbackEnable to return true;
         * their default of zero, or any negative value, turns the fallback off.
         */
        private int wifiFallbackMaxRetryDay;
        private int wifiFallbackRetryInterval;

        public final boolean getEnableWifiFallback() {
            return this.enableWifiFallback;
        }

        public final boolean getOtaEnabled() {
            return this.otaEnabled;
        }

        public final String getOtaTargetVersion() {
            return this.otaTargetVersion;
        }

        public final boolean getRemoteControl() {
            return this.remoteControl;
        }

        public final Integer getRolloutCohort() {
            return this.rolloutCohort;
        }

        public final Boolean getSecureLink() {
            return this.secureLink;
        }

        public final Boolean getSupportsWireguard() {
            return this.supportsWireguard;
        }

        public final int getWifiFallbackMaxRetryDay() {
            return this.wifiFallbackMaxRetryDay;
        }

        public final int getWifiFallbackRetryInterval() {
            return this.wifiFallbackRetryInterval;
        }

        /**
         * True only when the OTA flag is on and a target version is non-null with at least one
         * character. For example, otaEnabled true with a null or empty target version gives false,
         * while a version made only of spaces still gives true.
         */
        public final boolean otaEnable() {
            String targetVersion;
            // The assignment inside the condition runs only after otaEnabled is true, and the null
            // test comes before length(), so a null version never reaches length().
            if (!this.otaEnabled || (targetVersion = this.otaTargetVersion) == null || targetVersion.length() == 0) {
                return false;
            }
            return true;
        }

        public final void setEnableWifiFallback(boolean enableWifiFallback) {
            this.enableWifiFallback = enableWifiFallback;
        }

        public final void setOtaEnabled(boolean otaEnabled) {
            this.otaEnabled = otaEnabled;
        }

        public final void setOtaTargetVersion(String otaTargetVersion) {
            this.otaTargetVersion = otaTargetVersion;
        }

        public final void setRemoteControl(boolean remoteControl) {
            this.remoteControl = remoteControl;
        }

        public final void setRolloutCohort(Integer rolloutCohort) {
            this.rolloutCohort = rolloutCohort;
        }

        public final void setSecureLink(Boolean secureLink) {
            this.secureLink = secureLink;
        }

        public final void setSupportsWireguard(Boolean supportsWireguard) {
            this.supportsWireguard = supportsWireguard;
        }

        public final void setWifiFallbackMaxRetryDay(int wifiFallbackMaxRetryDay) {
            this.wifiFallbackMaxRetryDay = wifiFallbackMaxRetryDay;
        }

        public final void setWifiFallbackRetryInterval(int wifiFallbackRetryInterval) {
            this.wifiFallbackRetryInterval = wifiFallbackRetryInterval;
        }

        /**
         * Example: flag on, retry interval 30 and max retry day 0 gives false, since all three
         * conditions must hold.
         */
        public final boolean wifiFallbackEnable() {
            if (this.enableWifiFallback && this.wifiFallbackRetryInterval > 0 && this.wifiFallbackMaxRetryDay > 0) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            // Leaves out rolloutCohort, secureLink and supportsWireguard.
            return "remoteControl: " + this.remoteControl + ", enableWifiFallback: " + this.enableWifiFallback + ", wifiFallbackRetryInterval: " + this.wifiFallbackRetryInterval + ", wifiFallbackMaxRetryDay: " + this.wifiFallbackMaxRetryDay + ", otaEnabled: " + this.otaEnabled + ", otaTargetVersion: " + this.otaTargetVersion;
        }
    }

    public final String getAccountId() {
        return this.accountId;
    }

    public final boolean getAccountStatus() {
        return this.accountStatus;
    }

    public final String getBluetoothName() {
        return this.bluetoothName;
    }

    public final CompanyFeatureData getCompanyFeatureData() {
        return this.companyFeatureData;
    }

    public final FeatureInfo getFeature() {
        return this.feature;
    }

    public final String getLocalAppVersion() {
        return this.localAppVersion;
    }

    // Bluetooth name cut to at most 20 characters
    public final String getName() {
        String name;
        String bluetoothName = this.bluetoothName;
        if (bluetoothName != null) {
            int length = bluetoothName.length();
            // A 25-character name returns its first 20 characters, indexes 0 to 19. A name of 20
            // or fewer characters comes back unchanged, and null stays null.
            if (length > 20) {
                name = bluetoothName.substring(0, 20);
            } else {
                name = bluetoothName;
            }
        } else {
            name = null;
        }
        return name;
    }

    public final String getOtaManifestUrl() {
        return this.otaManifestUrl;
    }

    public final String getPairingCode() {
        return this.pairingCode;
    }

    public final String getUuid() {
        return this.uuid;
    }

    public final String get_id() {
        return this._id;
    }

    /**
     * Example: accountId set but accountStatus false gives false. Both a non-null id and a true
     * status are needed, and an empty id still counts as set.
     */
    public final boolean isActiveDevice() {
        if (this.accountId == null || !this.accountStatus) {
            return false;
        }
        return true;
    }

    public final boolean isRemoteControl() {
        boolean remoteControl;
        FeatureInfo featureInfo = this.feature;
        if (featureInfo != null) {
            remoteControl = featureInfo.getRemoteControl();
        } else {
            remoteControl = false;
        }
        return remoteControl;
    }

    /**
     * Secure link counts as enabled unless the company data exists and its disableSecureLink flag
     * is true. Neither secureLink field plays any part in this result.
     */
    public final boolean isSecureLinkEnabled() {
        boolean disabled;
        CompanyFeatureData companyFeatureData = this.companyFeatureData;
        if (companyFeatureData == null || !companyFeatureData.getDisableSecureLink()) {
            disabled = false;
        } else {
            disabled = true;
        }
        if (disabled) {
            return false;
        }
        return true;
    }

    public final void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public final void setAccountStatus(boolean accountStatus) {
        this.accountStatus = accountStatus;
    }

    public final void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public final void setCompanyFeatureData(CompanyFeatureData companyFeatureData) {
        this.companyFeatureData = companyFeatureData;
    }

    public final void setFeature(FeatureInfo featureInfo) {
        this.feature = featureInfo;
    }

    public final void setLocalAppVersion(String localAppVersion) {
        this.localAppVersion = localAppVersion;
    }

    public final void setOtaManifestUrl(String otaManifestUrl) {
        this.otaManifestUrl = otaManifestUrl;
    }

    public final void setPairingCode(String pairingCode) {
        this.pairingCode = pairingCode;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public final void set_id(String id) {
        this._id = id;
    }

    @Override
    public String toString() {
        // Prints only uuid and the two account fields, leaving out the nested groups, name,
        // versions and pairing code.
        return "uuid: " + this.uuid + ", accountId: " + this.accountId + ", accountStatus: " + this.accountStatus;
    }
}

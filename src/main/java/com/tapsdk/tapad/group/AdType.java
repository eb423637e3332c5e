package com.tapsdk.tapad.group;

/**
 * Ad formats a load can ask for; the settings file names the reward format "reward".
 */
public enum AdType {
    RewardedAd("reward");

    private final String settingsKey;

    AdType(String settingsKey) {
        this.settingsKey = settingsKey;
    }

    public String getSettingsKey() {
        return settingsKey;
    }
}

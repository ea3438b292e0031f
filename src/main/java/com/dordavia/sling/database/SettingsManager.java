/*
 * Singleton that forwards setting reads, writes and deletes to a single SettingsDao.
 */
package com.dordavia.sling.database;

public class SettingsManager {
    /**
     * Built when the class loads, so the SettingsDao, and whatever BaseDao sets up, exists before
     * the first getInstance call returns.
     */
    private static final SettingsManager instance = new SettingsManager();
    private SettingsDao settingsDao;

    private SettingsManager() {
        settingsDao = new SettingsDao();
    }

    public static SettingsManager getInstance() {
        return instance;
    }

    public String getSetting(String key) {
        return settingsDao.getSettingValue(key);
    }

    public boolean saveSetting(String key, String value) {
        return settingsDao.saveSetting(key, value);
    }

    /**
     * Deletes the setting stored under the key.
     */
    public boolean hasSetting(String key) {
        return settingsDao.hasSetting(key);
    }
}

/*
 * Answers upgrade questions from an app-upgrade JSON response cached in SettingsManager. Each
 * public method parses that cache through getCachedUpgrade. When the cache is empty or cannot be
 * parsed, it asks AppConfigurationController to sync and returns null, so callers see false or
 * null until a later call finds a stored response. The private instance is never handed out, and
 * all access is static.
 */
package com.dordavia.sling.util;

import android.content.pm.PackageManager;
import android.util.Log;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.model.AppUpgrade;
import com.framework.core.logging.AppLogger;

/**
 * AppUpgradeManager Class
 * Reads the cached app upgrade information
 */
public class AppUpgradeManager {

    private static final AppUpgradeManager instance = new AppUpgradeManager();

    private AppUpgradeManager() {
    }

    public static boolean isUpgradeMandatory() {
        AppUpgrade appUpgrade = getCachedUpgrade();
        if (appUpgrade == null)
            return false;
        boolean isUpgradeNecessary = appUpgrade.isMandatory();
        try {
            int currentVersionCode = UtterApp.appContext.getPackageManager()
                    .getPackageInfo(UtterApp.appContext.getPackageName(), 0).versionCode;
            // The upgrade is mandatory only while the installed versionCode is below the
            // advertised one. For example, the mandatory flag with installed 40 and advertised 42
            // gives true, while installed 42 gives false. If the package lookup fails, the flag
            // alone decides.
            isUpgradeNecessary &= currentVersionCode < appUpgrade.getAppVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.log(Log.ERROR, "CommunicationController", "isUpgradeMandatory : " + e.getMessage());
        }
        return isUpgradeNecessary;
    }

    public static String getUpgradeMessage() {
        AppUpgrade appUpgrade = getCachedUpgrade();
        if (appUpgrade == null)
            return null;
        return appUpgrade.getAppUpgradeMessage();
    }

    public static String getDownloadUrl() {
        AppUpgrade appUpgrade = getCachedUpgrade();
        if (appUpgrade == null)
            return null;
        return appUpgrade.getAppDownloadUrl();
    }

    /**
     * Each call reads and parses the stored JSON again; nothing is kept between calls, and a
     * failed read triggers a new sync every time.
     */
    private static AppUpgrade getCachedUpgrade() {
        AppUpgrade appUpgrade;
        String jsonString = SettingsManager.getInstance().getString("KEY_APP_UPGRADE_RESPONSE", "");
        if (StringUtils.isNullOrEmpty(jsonString)) {
            AppConfigurationController.getInstance().syncAppUpgrade();
            return null;
        }
        appUpgrade = JsonUtils.fromJson(jsonString, AppUpgrade.class);
        if (appUpgrade == null) {
            AppConfigurationController.getInstance().syncAppUpgrade();
            return null;
        }
        return appUpgrade;
    }
}

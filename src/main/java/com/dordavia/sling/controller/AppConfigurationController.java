/*
 * Keeps app configuration in sync with a Firebase Realtime Database tree under the store base
 * value and a production node. It covers base URLs, upgrade info, live-chat server settings and
 * storage settings. Each sync method authenticates if needed, keeps its node synced and attaches a
 * value listener at most once; the listener is tracked in a field that is cleared on cancel, so a
 * later sync can attach again. Listeners save what arrives through SettingsManager, and for chat
 * and storage also cache it in memory and reinitialize the dependent controller. Storage settings
 * come from a per-group node and fall back to a shared default node when the group has none.
 */
package com.dordavia.sling.controller;

import android.util.Log;

import com.dordavia.sling.communication.LiveChatCommunicationController;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.util.FirebaseAuthHelper;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoreLinks;
import com.dordavia.sling.model.LiveChatServerConfigurations;
import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.model.UtterStorageConfiguration;
import com.framework.core.logging.AppLogger;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class AppConfigurationController {
    /**
     * Eager singleton, so the constructor runs once. This matters because Firebase allows
     * persistence to be enabled only before the database instance is first used.
     */
    private static AppConfigurationController instance = new AppConfigurationController();
    private static FirebaseDatabase firebaseDatabase;

    /**
     * Each listener field also serves as an attached flag: non-null means a listener is currently
     * registered on its node.
     */
    private LiveChatConfigListener liveChatListener;
    private BaseUrlsListener baseUrlsListener;
    private GroupStorageConfigListener groupStorageListener;
    private DefaultStorageConfigListener defaultStorageListener;
    private AppUpgradeListener appUpgradeListener;
    /**
     * In-memory caches, filled from SettingsManager or from listener updates.
     */
    private LiveChatServerConfigurations liveChatConfiguration;
    private UtterStorageConfiguration storageConfiguration;

    public static AppConfigurationController getInstance() {
        return instance;
    }

    private AppConfigurationController() {
        firebaseDatabase = FirebaseDatabase.getInstance("https://config-db.example/");
        firebaseDatabase.setPersistenceEnabled(true);
    }

    /**
     * Every node sits under <store base value>/production, so a different base value points every
     * path at a different subtree.
     */
    private DatabaseReference rootReference() {
        return firebaseDatabase.getReference()
                .child(String.valueOf(StoreLinks.getBaseValue()))
                .child("production");
    }

    /**
     * Repeated calls re-authenticate and repeat keepSynced, but the listener is added only while
     * the field is null.
     */
    public void syncBaseUrls() {
        FirebaseAuthHelper.authenticateIfNeeded();
        DatabaseReference reference = rootReference().child("baseUrls");
        reference.keepSynced(true);
        if (baseUrlsListener == null) {
            baseUrlsListener = new BaseUrlsListener();
            reference.addValueEventListener(baseUrlsListener);
        }
    }

    /**
     * Same pattern as syncBaseUrls, applied to the appUpgrade node.
     */
    public void syncAppUpgrade() {
        FirebaseAuthHelper.authenticateIfNeeded();
        DatabaseReference reference = rootReference().child("appUpgrade");
        reference.keepSynced(true);
        if (appUpgradeListener == null) {
            appUpgradeListener = new AppUpgradeListener();
            reference.addValueEventListener(appUpgradeListener);
        }
    }

    /**
     * Looks in the memory cache first, then the stored secure copy. If both are empty, it starts a
     * sync and returns null, and the value arrives later through the listener, which fills the
     * cache.
     */
    public LiveChatServerConfigurations getLiveChatConfiguration() {
        if (liveChatConfiguration == null) {
            liveChatConfiguration = SettingsManager.getInstance().getSecureObject("CHAT_SERVER_CONFIGURATION", LiveChatServerConfigurations.class);
            if (liveChatConfiguration == null)
                syncLiveChatConfiguration();
        }

        return liveChatConfiguration;
    }

    /**
     * The cache and stored copy are updated before the chat controller is reinitialized.
     */
    public void setLiveChatConfiguration(LiveChatServerConfigurations liveChatConfiguration) {
        this.liveChatConfiguration = liveChatConfiguration;
        SettingsManager.getInstance().putSecureObject("CHAT_SERVER_CONFIGURATION", liveChatConfiguration);
        LiveChatCommunicationController.getInstance().initialize();
    }

    public void syncLiveChatConfiguration() {
        FirebaseAuthHelper.authenticateIfNeeded();
        DatabaseReference reference = rootReference().child("liveChatServerConfiguration");
        reference.keepSynced(true);
        if (liveChatListener == null) {
            liveChatListener = new LiveChatConfigListener();
            reference.addValueEventListener(liveChatListener);
        }
    }

    /**
     * Same lookup as the chat configuration. On a miss it syncs with clearListeners set to true,
     * which drops any storage listeners first.
     */
    public UtterStorageConfiguration getStorageConfiguration() {
        if (storageConfiguration == null) {
            storageConfiguration = SettingsManager.getInstance().getSecureObject("STORAGE_CONFIGURATION", UtterStorageConfiguration.class);
            if (storageConfiguration == null)
                syncStorageConfiguration(true);
        }

        return storageConfiguration;
    }

    public void setStorageConfiguration(UtterStorageConfiguration storageConfiguration) {
        this.storageConfiguration = storageConfiguration;
        SettingsManager.getInstance().putSecureObject("STORAGE_CONFIGURATION", storageConfiguration);
        S3FileTransferHelper.getInstance().initialize();
    }

    /**
     * Reads GROUP_ID and uses the key "default" when it is -1. For example, 42 listens on
     * storageConfiguration/groupId/42 and -1 listens on storageConfiguration/groupId/default. A
     * listener for a different group is detached before one for the current group is attached, so
     * there is at most one group listener.
     */
    public void syncStorageConfiguration(boolean clearListeners) {
        FirebaseAuthHelper.authenticateIfNeeded();
        // With true, both storage listeners are detached, so the group listener is always
        // recreated and its first callback re-reads the value.
        if (clearListeners)
            clearStorageListeners();

        int groupId = SettingsManager.getInstance().getInt("GROUP_ID", -1);
        String groupIdKey = groupId != -1 ? String.valueOf(groupId) : "default";
        if (groupStorageListener != null && !groupStorageListener.getGroupId()
                .equals(groupIdKey)) {
            rootReference().child("storageConfiguration").child("groupId")
                    .child(groupStorageListener.getGroupId()).removeEventListener(groupStorageListener);
            groupStorageListener = null;
        }

        if (groupStorageListener == null) {
            DatabaseReference reference = rootReference().child("storageConfiguration").child("groupId")
                    .child(groupIdKey);

            groupStorageListener = new GroupStorageConfigListener(groupIdKey);
            reference.addValueEventListener(groupStorageListener);
        }
    }

    /**
     * Detaches using the group id stored on the listener, so the listener is removed from the
     * exact node it was added to even if GROUP_ID has changed since.
     */
    public void clearStorageListeners() {
        if (groupStorageListener != null) {
            rootReference().child("storageConfiguration").child("groupId")
                    .child(groupStorageListener.getGroupId()).removeEventListener(groupStorageListener);
            groupStorageListener = null;
        }

        if (defaultStorageListener != null) {
            rootReference().child("storageConfiguration").child("defaultStorageConfiguration").removeEventListener(defaultStorageListener);
            defaultStorageListener = null;
        }
    }

    /**
     * Listens on one group's storage node and keeps that group id so it can later be detached from
     * the same path.
     */
    public class GroupStorageConfigListener implements ValueEventListener {
        private final String groupId;

        GroupStorageConfigListener(String groupId) {
            this.groupId = groupId;
        }

        /**
         * Fires with the current value on attach and again on each change. A non-null group value
         * takes precedence and removes any default listener. A null value falls back to
         * defaultStorageConfiguration, attaching that listener only once.
         */
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            DatabaseReference reference = rootReference().child("storageConfiguration").child("defaultStorageConfiguration");
            reference.keepSynced(true);

            UtterStorageConfiguration storageConfiguration = dataSnapshot.getValue(UtterStorageConfiguration.class);
            if (storageConfiguration != null) {
                setStorageConfiguration(storageConfiguration);
                if (defaultStorageListener != null) {
                    reference.removeEventListener(defaultStorageListener);
                    defaultStorageListener = null;
                }
                AppLogger.log(Log.DEBUG, "AppConfigurationController",
                        "GroupIDStorageConfgValListener : syncStorageConfiguration on groupId : " + groupId +
                                " - " + storageConfiguration.getStorageBucket());
            } else {
                AppLogger.log(Log.DEBUG, "AppConfigurationController",
                        "GroupIDStorageConfgValListener :syncStorageConfiguration " + "Failed, " + "switching" +
                                " to " + "default");
                if (defaultStorageListener == null) {
                    defaultStorageListener = new DefaultStorageConfigListener();
                    reference.addValueEventListener(defaultStorageListener);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            AppLogger.log(Log.ERROR, "AppConfigurationController",
                    "GroupIDStorageConfgValListener :" + "Error " + databaseError.getMessage());
            // A cancelled read clears both storage listeners, so the next syncStorageConfiguration
            // attaches fresh ones.
            clearStorageListeners();
        }

        public String getGroupId() {
            return groupId;
        }
    }

    /**
     * Fallback listener, attached only after the current group's node has returned no value.
     */
    public class DefaultStorageConfigListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            UtterStorageConfiguration storageConfiguration = dataSnapshot.getValue(UtterStorageConfiguration.class);
            // A null value is logged and ignored, leaving the previous configuration in place.
            if (storageConfiguration != null) {
                setStorageConfiguration(storageConfiguration);
                AppLogger.log(Log.DEBUG, "AppConfigurationController",
                        "DefaultStorageConfgValListener :syncStorageConfiguration default : " + storageConfiguration.getStorageBucket());
            } else
                AppLogger.log(Log.DEBUG, "AppConfigurationController",
                        "DefaultStorageConfgValListener :syncStorageConfiguration" + " Failed");
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            AppLogger.log(Log.ERROR, "AppConfigurationController",
                    "DefaultStorageConfgValListener :syncStorageConfiguration : Error " +
                            databaseError.getMessage());
            clearStorageListeners();
        }
    }

    private class LiveChatConfigListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            LiveChatServerConfigurations liveChatServerConfiguration = dataSnapshot.getValue(LiveChatServerConfigurations.class);
            if (liveChatServerConfiguration != null) {
                // Every non-null update is cached, stored and triggers a chat reinitialization; a
                // null value is only logged.
                setLiveChatConfiguration(liveChatServerConfiguration);
            } else
                AppLogger.log(Log.DEBUG, "AppConfigurationController", "syncLiveChatServerConfiguration Failed");
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // The listener is detached and the field cleared, so syncLiveChatConfiguration can
            // attach a new one.
            if (liveChatListener != null) {
                rootReference().child("liveChatServerConfiguration").removeEventListener(liveChatListener);
                liveChatListener = null;
            }
        }
    }

    private class BaseUrlsListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            ServerBaseUrls baseUrls = dataSnapshot.getValue(ServerBaseUrls.class);
            if (baseUrls != null) {
                // The change check runs before BASE_URLS is overwritten, and the APIs are
                // reinitialized only when it reports a change.
                boolean urlsChanged = LoginController.getInstance().baseUrlsChanged(baseUrls);
                SettingsManager.getInstance().putObject("BASE_URLS", baseUrls);

                if (urlsChanged)
                    LoginController.getInstance().initAppApis();
            }

            // This log runs even when the snapshot held no value, in which case it prints null.
            AppLogger.log(Log.DEBUG, "AppConfigurationController", "syncBaseUrl : " + baseUrls);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            AppLogger.log(Log.ERROR, "AppConfigurationController",
                    "syncBaseUrl : Error " + databaseError.getMessage());
            if (baseUrlsListener != null) {
                rootReference().child("baseUrls").removeEventListener(baseUrlsListener);
                baseUrlsListener = null;
            }
        }
    }

    private class AppUpgradeListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The snapshot value, whatever its shape, is stored as a JSON string; nothing here
            // parses or validates it.
            String responseString = JsonUtils.toJson(dataSnapshot.getValue());
            SettingsManager.getInstance().putString("KEY_APP_UPGRADE_RESPONSE", responseString);

            AppLogger.log(Log.DEBUG, "AppConfigurationController", "syncAppUpgradeInfo : " + responseString);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            AppLogger.log(Log.ERROR, "AppConfigurationController",
                    "syncAppUpgradeInfo : Error " + databaseError.getMessage());
            // Detached and cleared so a later syncAppUpgrade can attach again.
            if (appUpgradeListener != null) {
                rootReference().child("appUpgrade").removeEventListener(appUpgradeListener);
                appUpgradeListener = null;
            }
        }
    }
}

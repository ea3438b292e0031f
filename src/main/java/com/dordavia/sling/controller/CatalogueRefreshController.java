package com.dordavia.sling.controller;

import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

/**
 * Notices when a catalogue refresh brings a different set of catalogues than the one stored
 * before, which happens when an admin moves the user's group to new content.
 */
public class CatalogueRefreshController {

    private static final CatalogueRefreshController INSTANCE = new CatalogueRefreshController();

    private CatalogueRefreshController() {
    }

    public static CatalogueRefreshController getInstance() {
        return INSTANCE;
    }

    /**
     * Runs after the refreshed catalogues are stored. The first refresh only records the ids; a
     * later one with other ids raises the "updated by admin" flag.
     */
    public void onCataloguesRefreshed() {
        StringBuilder ids = new StringBuilder();
        for (Catalogue catalogue : CatalogueController.getInstance().getCatalogues()) {
            ids.append(catalogue.getCatalogueId()).append(',');
        }
        String previousIds = SettingsManager.getInstance().getString("CATALOGUE_IDS", "");
        if (StringUtils.isNotBlank(previousIds) && !previousIds.equals(ids.toString())) {
            SettingsManager.getInstance().putBoolean("IS_CATALOGUE_UPDATED_BY_ADMIN", true);
        }
        SettingsManager.getInstance().putString("CATALOGUE_IDS", ids.toString());
    }

    /**
     * True once after the catalogues changed; reading it clears the flag, so the new catalogue
     * notice shows a single time.
     */
    public boolean isUpdatedByAdmin() {
        boolean updated = SettingsManager.getInstance().getBoolean("IS_CATALOGUE_UPDATED_BY_ADMIN", false);
        if (updated) {
            SettingsManager.getInstance().putBoolean("IS_CATALOGUE_UPDATED_BY_ADMIN", false);
        }
        return updated;
    }
}

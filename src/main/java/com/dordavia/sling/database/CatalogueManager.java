/*
 * A process-wide singleton in front of CatalogueDao that forwards each call to one shared DAO.
 * saveCatalogues ignores a null list instead of passing it on.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.catalogue.Catalogue;

import java.util.ArrayList;
import java.util.List;

public class CatalogueManager {
    /**
     * Created eagerly when the class loads, so the DAO inside it exists before the first
     * getInstance call and every caller shares it.
     */
    private static final CatalogueManager INSTANCE = new CatalogueManager();

    private CatalogueDao catalogueDao;

    private CatalogueManager() {
        catalogueDao = new CatalogueDao();
    }

    public static CatalogueManager getInstance() {
        return INSTANCE;
    }

    public ArrayList<Catalogue> getCatalogues() {
        return catalogueDao.getUserCatalogues();
    }

    public ArrayList<Catalogue> getPremiumCatalogues() {
        return catalogueDao.getPremiumUserCatalogues();
    }

    public void saveCatalogues(List<Catalogue> catalogues) {
        if (catalogues == null) {
            return;
        }
        catalogueDao.insertCatalogues(catalogues);
    }

    public void deleteCatalogues(String catalogueId){
        catalogueDao.deleteCatalogues(catalogueId);
    }

    public Catalogue getCatalogue(int catalogueId) {
        return catalogueDao.getCatalogue(catalogueId);
    }

    public void setBotsFetchListRequired(int catalogueId, boolean isRequired) {
        catalogueDao.setBotsFetchListRequired(catalogueId, isRequired);
    }
}

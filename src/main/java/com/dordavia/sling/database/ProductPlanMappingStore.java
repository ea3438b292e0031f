/*
 * Gives the rest of the app one shared object for product and plan mappings. The DAO is created
 * when the class loads, and each method forwards its call to it and returns the result unchanged.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.catalogue.ProductPlanMapping;

import java.util.ArrayList;

/**
 * Shared single entry point over one ProductPlanMappingDao.
 */
public class ProductPlanMappingStore {
    private static final ProductPlanMappingStore INSTANCE = new ProductPlanMappingStore();

    private ProductPlanMappingDao productPlanMappingDao;

    private ProductPlanMappingStore() {
        productPlanMappingDao = new ProductPlanMappingDao();
    }

    public static ProductPlanMappingStore getInstance() {
        return INSTANCE;
    }

    public boolean clearMappings() {
        // Removes every mapping, not just those of a single product.
        return productPlanMappingDao.deleteAll();
    }

    public boolean saveMapping(ProductPlanMapping productPlanMapping) {
        return productPlanMappingDao.insertMapping(productPlanMapping);
    }

    public ArrayList<ProductPlanMapping> getMappings(int productId) {
        // The product id is passed through unchanged; the result list comes straight from the DAO.
        return productPlanMappingDao.findByProduct(productId);
    }
}

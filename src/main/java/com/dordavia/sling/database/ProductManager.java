/*
 * Singleton facade over one ProductDao for product reads and writes. Each method forwards to the
 * DAO, and only saveProducts adds logic of its own.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.catalogue.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductManager
{
    private static final ProductManager instance = new ProductManager();

    private ProductDao productDao = new ProductDao();

    private ProductManager()
    {

    }

    public static ProductManager getInstance()
    {
        return instance;
    }

    public ArrayList<Product> getProductsByCategory(int categoryId)
    {
        return productDao.findByCategory(categoryId);
    }

    public ArrayList<Product> getProductsByCatalogue(int catalogueId)
    {
        return productDao.findByCatalogue(catalogueId);
    }

    public void saveProducts(List<Product> products, int categoryId)
    {
        // A null list is ignored, while an empty list reaches the DAO and inserts nothing.
        if(products == null)
        {
            return;
        }
        productDao.insertProducts(products, categoryId);
    }

    public Product getProduct(int productId)
    {
        return productDao.findById(productId);
    }

    public HashMap<Integer, Integer> getCategoryIdsByProductIds(ArrayList<Integer> productIds)
    {
        // A null or empty id list gives an empty map from the DAO.
        return productDao.mapCategoryIds(productIds);
    }
}

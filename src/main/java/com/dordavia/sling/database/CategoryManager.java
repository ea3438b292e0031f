/*
 * A singleton that forwards category saves and reads to one shared CategoryDao and skips the save
 * when the list is null. getCategories passes on the DAO's null for a catalogue with no
 * categories, so callers should check for null.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.catalogue.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryManager {
    private static final CategoryManager INSTANCE = new CategoryManager();

    private CategoryDao categoryDao;

    private CategoryManager() {
        categoryDao = new CategoryDao();
    }

    public static CategoryManager getInstance() {
        return INSTANCE;
    }

    public void saveCategories(List<Category> categories, int catalogueId) {
        if (categories == null) {
            return;
        }
        categoryDao.insertCategories(categories, catalogueId);
    }

    public ArrayList<Category> getCategories(int catalogueId) {
        return categoryDao.getCategories(catalogueId);
    }

    public Category getCategory(int categoryId) {
        return categoryDao.getCategory(categoryId);
    }
}

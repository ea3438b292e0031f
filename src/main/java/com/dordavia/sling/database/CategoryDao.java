/*
 * Writes the categories of a catalogue into the category table and reads them back, either one by
 * id or all of a catalogue ordered by sortKey. Each read turns cursor rows into Category objects
 * through cursorToCategory.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.catalogue.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryDao extends BaseDao {
    public CategoryDao() {
        super();
    }

    /**
     * Stores the catalogueId argument on every row, in place of any value the Category carries.
     * categoryId is left out when not positive, so the database assigns it. Insert results are not
     * checked, and an empty list writes nothing.
     */
    public void insertCategories(List<Category> categories, int catalogueId) {
        for(Category category: categories) {
            ContentValues values = new ContentValues();
            if (category.getCategoryId() > 0) {
                values.put("categoryId", category.getCategoryId());
            }
            values.put("categoryName", category.getCategoryName());
            values.put("categoryDescription", category.getCategoryDescription());
            values.put("catalogueId", catalogueId);
            values.put("sortKey", category.getSortKey());
            database.insert(
                    "category",
                    null,
                    values);
        }
    }

    /**
     * Unlike the other list readers in these DAOs, this returns null rather than an empty list
     * when the catalogue has no categories.
     */
    public ArrayList<Category> getCategories(int catalogueId){
        ArrayList<Category> categories = new ArrayList<>();
        String selection = "? = catalogueId";
        String[] selectionArgs = {""  + catalogueId};
        // This query is not distinct and orders by sortKey ascending.
        Cursor cursor = database.query(
                false,
                "category",
                null,
                selection,
                selectionArgs,
                null,
                null,
                "sortKey",
                null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Category category;

                do {
                    category = cursorToCategory(cursor);
                    categories.add(category);
                } while (cursor.moveToNext());

                cursor.close();
                return categories;
            }
            cursor.close();
        }
        return null;
    }

    private Category cursorToCategory(Cursor cursor) {
        Category category = new Category(
                cursor.getInt(cursor.getColumnIndex("categoryId")),
                cursor.getString(cursor.getColumnIndex("categoryName")),
                cursor.getString(cursor.getColumnIndex("categoryDescription")),
                cursor.getInt(cursor.getColumnIndex("catalogueId")),
                cursor.getInt(cursor.getColumnIndex("sortKey"))
        );
        return category;
    }

    /**
     * Returns the first matching row, or null when the id is unknown.
     */
    public Category getCategory(int categoryId) {
        String selection = "? = categoryId";
        String[] selectionArgs = {""  + categoryId};

        Cursor cursor = database.query(
                true,
                "category",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null
        );
        Category category = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                category = cursorToCategory(cursor);
            }
            cursor.close();
        }
        return category;
    }
}

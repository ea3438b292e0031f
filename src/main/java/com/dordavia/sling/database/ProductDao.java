/*
 * Stores catalogue products in the product table and reads them back by category, by catalogue or
 * by id, or as a product-to-category id map. Writes flatten a Product into column values with
 * booleans stored as 1 or 0, and every read rebuilds Products through fromCursor, which passes
 * those flags back as ints. Each read walks its cursor from the first row until isLast and closes
 * it on both the empty and the non-empty path. When nothing matches the result is an empty list,
 * an empty map or null.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.catalogue.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductDao extends BaseDao
{
    public long insertProduct(Product product, int categoryId)
    {
        ContentValues cv = new ContentValues();
        // A zero or negative id leaves productId out of the insert, so the table decides that
        // column's value; positive ids are written as given.
        if(product.getProductId() > 0)
        {
            cv.put("productId", product.getProductId());
        }
        cv.put("productName", product.getProductName());
        cv.put("productOverview", product.getProductOverview());
        cv.put("imageURL", product.getImageURL());
        cv.put("thumbnailURL", product.getThumbnailURL());
        cv.put("logoURL", product.getLogoURL());
        cv.put("isCertified", product.getIsCertified() ? 1 : 0);
        cv.put("isNew", product.getIsNew() ? 1 : 0);
        cv.put("isOneTapItem", product.getIsOneTapItem() ? 1 : 0);
        cv.put("categoryId", categoryId);
        cv.put("productTopicCount", product.getProductTopicCount());
        cv.put("sortKey", product.getSortKey());
        cv.put("productStatus", product.getProductStatus());

        // Returns the new row id, or -1 when the insert fails.
        return database.insert("product", null, cv);
    }

    public void insertProducts(List<Product> products, int categoryId)
    {
        // Each product is inserted on its own with the same category id; per-row results are not
        // collected, so one failed row does not stop the rest.
        for(Product product : products)
        {
            insertProduct(product, categoryId);
        }
    }

    public ArrayList<Product> findByCategory(int categoryId)
    {
        ArrayList<Product> products = new ArrayList<Product>();
        String where = "? = categoryId";
        String[] whereArgs = {""+categoryId};
        // Sorted by sortKey ascending, the SQL default direction.
        Cursor cursor = database.query(true, "product", null, where, whereArgs, null, null, "sortKey", null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                while(true)
                {
                    Product nextProduct = fromCursor(cursor);
                    products.add(nextProduct);
                    if(cursor.isLast())
                    {
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            else
            {
                // Closed here as well, so an empty result does not leave the cursor open.
                cursor.close();
            }

        }
        return products;
    }

    public ArrayList<Product> findByCatalogue(int catalogueId)
    {
        ArrayList<Product> products = new ArrayList<Product>();

        // Joins product to category to catalogue, so only products whose category belongs to the
        // given catalogue are returned; a category with no matching catalogue row contributes
        // nothing.
        String sql = "SELECT product.* " +
                     " FROM product, category, catalogue" +
                     " WHERE product.categoryId = category.categoryId" +
                     " AND category.catalogueId = catalogue.catalogueId" +
                     " AND catalogue.catalogueId = "+catalogueId;
        Cursor cursor = database.rawQuery(sql, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                while(true)
                {
                    Product nextProduct = fromCursor(cursor);
                    products.add(nextProduct);
                    if(cursor.isLast())
                    {
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            else
            {
                cursor.close();
            }

        }
        return products;
    }

    public HashMap<Integer, Integer> mapCategoryIds(ArrayList<Integer> productIds)
    {
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();

        // Null or empty input returns the empty map without running a query, which also avoids
        // building an empty IN list.
        if(productIds != null && !productIds.isEmpty())
        {
            StringBuilder productIdsStringBuilder = new StringBuilder("");
            for(Integer productId : productIds)
            {
                productIdsStringBuilder.append(productId);
                productIdsStringBuilder.append(",");
            }

            String sql_productIds = productIdsStringBuilder.toString();
            // Strips the one trailing comma: ids 4, 9 and 12 build "4,9,12," and this becomes
            // "4,9,12" for the IN clause.
            String sql_productIds_formatted = sql_productIds.replaceAll(",$", "");

            String sql = "SELECT productId , categoryId FROM product" +
                         " WHERE productId IN ("+sql_productIds_formatted+")";

            Cursor cursor = database.rawQuery(sql, null);

            if(cursor != null)
            {
                if(cursor.moveToFirst())
                {
                    while(true)
                    {
                        // Keyed by product id, so ids with no product row are absent and repeated
                        // input ids collapse to one entry.
                        map.put(cursor.getInt(cursor.getColumnIndex("productId")),cursor.getInt(cursor.getColumnIndex("categoryId")));
                        if(cursor.isLast())
                        {
                            break;
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                else
                {
                    cursor.close();
                }
            }

            // Both return statements hand back the same map, which is empty when no rows matched.
            return map;
        }

        return map;
    }

    public Product findById(int productId)
    {
        Product product = null;

        String where = "? = productId";
        String[] whereArgs = {""+productId};
        // Reads only the first matching row; an unknown id returns null.
        Cursor cursor = database.query(true, "product", null, where, whereArgs, null, null, null, null);

        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                product = fromCursor(cursor);
            }
            cursor.close();
        }

        return product;
    }

    private Product fromCursor(Cursor cursor)
    {
        // Argument order must match the Product constructor, and the three flag columns are passed
        // as raw ints.
        Product product = new Product(cursor.getInt(cursor.getColumnIndex("productId")),
                                      cursor.getString(cursor.getColumnIndex("productName")),
                                      cursor.getString(cursor.getColumnIndex("productOverview")),
                                      cursor.getString(cursor.getColumnIndex("imageURL")),
                                      cursor.getString(cursor.getColumnIndex("thumbnailURL")),
                                      cursor.getString(cursor.getColumnIndex("logoURL")),
                                      cursor.getInt(cursor.getColumnIndex("isCertified")),
                                      cursor.getInt(cursor.getColumnIndex("isNew")),
                                      cursor.getInt(cursor.getColumnIndex("isOneTapItem")),
                                      cursor.getInt(cursor.getColumnIndex("categoryId")),
                                      cursor.getInt(cursor.getColumnIndex("productTopicCount")),
                                      cursor.getInt(cursor.getColumnIndex("sortKey")),
                                      cursor.getInt(cursor.getColumnIndex("productStatus")));
        return product;
    }
}

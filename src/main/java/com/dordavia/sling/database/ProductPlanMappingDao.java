/*
 * Keeps the product_plan_mapping table, which links plans to products with an availability flag
 * that PlanDao's joins use to pick plans. Mappings are written one at a time from
 * ProductPlanMapping objects with the flag stored as 1 or 0. They are read back per product and
 * cleared all at once.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.catalogue.ProductPlanMapping;

import java.util.ArrayList;

public class ProductPlanMappingDao extends BaseDao
{
    private static ContentValues toContentValues(ProductPlanMapping productPlanMapping)
    {
        ContentValues cv = new ContentValues();
        cv.put("planId", productPlanMapping.getPlanId());
        cv.put("productId", productPlanMapping.getProductId());
        // Stored as 1 or 0 because PlanDao's availability filters compare against isAvailable = 1.
        cv.put("isAvailable", productPlanMapping.isAvailable() ? 1 : 0);
        return cv;
    }

    private static ProductPlanMapping fromCursor(Cursor cursor)
    {
        ProductPlanMapping productPlanMapping;
        productPlanMapping = new ProductPlanMapping(cursor.getInt(cursor.getColumnIndex("planId")),
                                                    cursor.getInt(cursor.getColumnIndex("productId")),
                                                    cursor.getInt(cursor.getColumnIndex("isAvailable")));
        return productPlanMapping;
    }

    public ArrayList<ProductPlanMapping> findByProduct(int productId)
    {
        ArrayList<ProductPlanMapping> productPlanMappings = new ArrayList<ProductPlanMapping>();
        String where = "? = productId";
        String[] whereArgs = {""+productId};
        // Returns every mapping row for the product in the order the query yields; an unknown
        // product gives an empty list.
        Cursor cursor = database.query(true, "product_plan_mapping", null, where, whereArgs, null, null, null, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                while(true)
                {
                    ProductPlanMapping nextProductPlanMapping = fromCursor(cursor);
                    productPlanMappings.add(nextProductPlanMapping);
                    if(cursor.isLast())
                    {
                        break;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return productPlanMappings;
    }

    public boolean insertMapping(ProductPlanMapping productPlanMapping)
    {
        if(productPlanMapping == null)
        {
            // Null input is reported as a failed insert without touching the database.
            return false;
        }
        ContentValues cv = toContentValues(productPlanMapping);

        long result = database.insert("product_plan_mapping", null, cv);

        return result != -1;
    }

    public boolean deleteAll()
    {
        // A null where clause removes every mapping, which leaves PlanDao's join queries with no
        // plans until mappings are inserted again.
        long result = database.delete("product_plan_mapping", null, null);
        return result != -1;
    }

}

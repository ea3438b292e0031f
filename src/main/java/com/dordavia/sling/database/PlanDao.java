/*
 * Persists subscription plans in the plan table and reads them back, mostly by joining through
 * product_plan_mapping to limit plans to one product or to available mappings. Writes turn a
 * PlanSubscription into column values, and every read builds Plan objects from cursor rows with
 * toPlan. getPlanItems also wraps the plans in view models and re-sorts them in memory by sort key
 * and validity. Each query walks its cursor from the first row until isLast and then closes it, so
 * an empty result gives an empty list or null.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.PlanSubscription;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlanDao extends BaseDao
{
    private static ContentValues toContentValues(PlanSubscription planSubscription)
    {
        ContentValues values = new ContentValues();

        // The plan id arrives as a string and is parsed here, so a non-numeric id throws
        // NumberFormatException before anything is written.
        values.put("planId", Integer.parseInt(planSubscription.getPlanId()));
        values.put("planName", planSubscription.getPlanTitle());
        values.put("planDescription", planSubscription.getPlanDescription());
        values.put("planValidity", planSubscription.getPlanValidity());
        values.put("planAmount", planSubscription.getAmount());
        values.put("noOfLiveSessions", planSubscription.getMaxLiveSessions());
        values.put("planTypeId", planSubscription.getPlanType());
        values.put("skuId", planSubscription.getSkuId());
        values.put("promotionalPlanAmount", planSubscription.getPromotionalPlanAmount());
        values.put("noOfBotSessions", planSubscription.getMaxBotSessions());
        // With no config attached the column holds 0, which toPlan reads back as config id 0.
        values.put("fortumoConfigId", planSubscription.getFortumoConfig() != null ? planSubscription.getFortumoConfig().getFortumoConfigId() : 0);
        values.put("offer", planSubscription.getOffer());
        values.put("summary", planSubscription.getPlanSummary());
        values.put("sortKey", planSubscription.getSortKey());

        return values;
    }

    private static Plan toPlan(Cursor cursor)
    {
        Plan plan;

        // Argument order must match the Plan constructor's parameters, and indexes are looked up
        // by name, so the cursor must carry every listed column.
        plan = new Plan(cursor.getInt(cursor.getColumnIndex("planId")),
                        cursor.getString(cursor.getColumnIndex("planName")),
                        cursor.getString(cursor.getColumnIndex("planDescription")),
                        cursor.getInt(cursor.getColumnIndex("planValidity")),
                        cursor.getDouble(cursor.getColumnIndex("planAmount")),
                        cursor.getInt(cursor.getColumnIndex("noOfLiveSessions")),
                        cursor.getInt(cursor.getColumnIndex("planTypeId")),
                        cursor.getString(cursor.getColumnIndex("skuId")),
                        cursor.getDouble(cursor.getColumnIndex("promotionalPlanAmount")),
                        cursor.getInt(cursor.getColumnIndex("noOfBotSessions")),
                        cursor.getInt(cursor.getColumnIndex("fortumoConfigId")),
                        cursor.getString(cursor.getColumnIndex("offer")),
                        cursor.getString(cursor.getColumnIndex("summary")),
                        cursor.getInt(cursor.getColumnIndex("sortKey"))
                        );

        return plan;
    }

    public Plan getPlanById(int planId)
    {
        Plan plan = null;
        // Only the first matching row is read; an unknown id returns null.
        String whereClause = "? = planId";
        String[] whereArgs = {""+planId};
        Cursor cursor = database.query(true, "plan", null, whereClause, whereArgs, null, null, null, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                plan = PlanDao.toPlan(cursor);
            }
            cursor.close();
        }

        return plan;
    }

    public ArrayList<Plan> getPlansByType(int planType)
    {
        ArrayList<Plan> plans = new ArrayList<Plan>();
        // The product comes from the catalogue controller's current product, so the result depends
        // on which product is selected at call time; getPlansByProductAndType takes the id
        // explicitly instead.
        String otherWhereClause = " where product_plan_mapping.productId = " +
                CatalogueController.getInstance().getCurrentProductId() +
                " AND product_plan_mapping.planId = plan.planId AND plan.planTypeId = " + planType + " ;";
        // Implicit join with no distinct: each mapping row linking that product to a plan of the
        // given type yields its own Plan.
        String sql = "select plan.* from product_plan_mapping, plan" + otherWhereClause;
        Cursor cursor = database.rawQuery(sql, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                // The body runs for the first row and then advances until isLast; when moveToFirst
                // fails the loop is skipped and the list stays empty.
                while(true)
                {
                    Plan nextPlan = toPlan(cursor);
                    plans.add(nextPlan);
                    if(cursor.isLast())
                    {
                        break;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return plans;
    }

    public ArrayList<Plan> getPlansByProductAndType(int productId, int planType)
    {
        ArrayList<Plan> plans = new ArrayList<Plan>();
        // Same join as getPlansByType, but for the product passed in.
        String otherWhereClause = " where product_plan_mapping.productId = " +
                productId +
                " AND product_plan_mapping.planId = plan.planId AND plan.planTypeId = " + planType + " ;";
        String sql = "select plan.* from product_plan_mapping, plan" + otherWhereClause;
        Cursor cursor = database.rawQuery(sql, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                while(true)
                {
                    Plan nextPlan = toPlan(cursor);
                    plans.add(nextPlan);
                    if(cursor.isLast())
                    {
                        break;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return plans;
    }

    public boolean savePlan(PlanSubscription planSubscription)
    {
        // Returns false only when insert reports -1.
        ContentValues cv = toContentValues(planSubscription);
        long result = database.insert("plan", null, cv);
        return result != -1;
    }

    public ArrayList<String> getSkuIds()
    {
        ArrayList<String> skuIds = new ArrayList<String>();
        String[] columns = {"skuId"};
        // NULL skus are filtered in SQL and blank strings are dropped below, so the list holds
        // only non-blank ids, one per plan row, with duplicates kept.
        String whereClause = "skuId IS NOT NULL";
        Cursor cursor = database.query(false, "plan", columns, whereClause, null, null, null, null, null);
        String skuId;
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                while(true)
                {
                    skuId = cursor.getString(cursor.getColumnIndex("skuId"));
                    if(StringUtils.isNotBlank(skuId))
                    {
                        skuIds.add(skuId);
                    }
                    if(cursor.isLast())
                    {
                        break;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return skuIds;
    }


    public boolean clearPlans()
    {
        // A null where clause removes every plan row; rows in product_plan_mapping are left as
        // they are.
        long result = database.delete("plan", null, null);
        return result != -1;
    }

    public ArrayList<PlanItemViewModel> getPlanItems(String sortType)
    {
        ArrayList<PlanItemViewModel> plans = new ArrayList<PlanItemViewModel>();
        // sortType is appended straight after ORDER BY planValidity, so it must be a valid SQL
        // sort direction such as ASC or DESC.
        String otherWhereClause = " where product_plan_mapping.planId = plan.planId AND " +
                                  "product_plan_mapping.isAvailable = 1  ORDER BY planValidity " + sortType;
        // distinct keeps a plan once even when several available mappings point at it.
        String sql = "select distinct plan.* from product_plan_mapping, plan" + otherWhereClause;
        Cursor cursor = database.rawQuery(sql, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                while(true)
                {
                    Plan nextPlan = toPlan(cursor);
                    PlanItemViewModel vm = new PlanItemViewModel(nextPlan);
                    plans.add(vm);
                    if(cursor.isLast())
                    {
                        break;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        if(!plans.isEmpty())
        {
            // The in-memory sort decides the final order: higher sortKey first, then ascending
            // validity. Collections.sort is stable, so the SQL order by validity survives only
            // among items equal in both.
            Collections.sort(plans, new PlanItemComparator());
        }

        return plans;
    }

    public ArrayList<Plan> getAvailablePlans()
    {
        ArrayList<Plan> plans = new ArrayList<Plan>();
        String otherWhereClause = " where product_plan_mapping.planId = plan.planId AND " +
                                 "product_plan_mapping.isAvailable = 1 ";
        String sql = "select distinct plan.*" +
                     " from product_plan_mapping" +
                     ", plan" + otherWhereClause;
        Cursor cursor = database.rawQuery(sql, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                while(true)
                {
                    Plan nextPlan = toPlan(cursor);
                    plans.add(nextPlan);
                    if(cursor.isLast())
                    {
                        break;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return plans;
    }

    class PlanItemComparator implements Comparator<PlanItemViewModel>
    {

        @Override
        public int compare(PlanItemViewModel lhs, PlanItemViewModel rhs)
        {
            return comparePlanItems(lhs, rhs);
        }

        // Higher sort key first; equal sort keys ordered by ascending validity
        public int comparePlanItems(PlanItemViewModel lValue, PlanItemViewModel rValue)
        {
            // Example: keys 5 and 3 fall through to 3 - 5 = -2, so the key-5 item sorts first;
            // keys both 2 with validities 30 and 7 give 30 - 7 = 23, so the 7-day item sorts
            // first.
            if(lValue.getPlan().getSortKey() == rValue.getPlan().getSortKey())
            {
                return lValue.getPlan().getPlanValidity() - rValue.getPlan().getPlanValidity();
            }
            return rValue.getPlan().getSortKey() - lValue.getPlan().getSortKey();
        }
    }
}

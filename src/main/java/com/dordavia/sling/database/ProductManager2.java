/*
 * Stores the signed-in user's plan subscriptions in the user_plan_subscription table through
 * BaseDao's database. toContentValues and fromCursor convert a UserPlanSubscription to and from a
 * row. Every read goes through query, which always limits the rows to the user name from
 * UserSession; the finders add their own AND clauses and take the first match. Lookups for the
 * current product read the ids from CatalogueController at call time, so they follow whatever
 * product is selected when they run. Writes use replace2, deleteRows and updateWhere.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.model.PlanSubscription;
import com.dordavia.sling.model.UserPlanSubscription;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's plan subscriptions in user_plan_subscription, one row per product and plan.
 * The renewal flag is the isSubscription column, stored as 1 or 0.
 */
public class ProductManager2 extends BaseDao {
    private static final ProductManager2 INSTANCE = new ProductManager2();

    private ProductManager2() {
        super();
    }

    public static ProductManager2 getInstance() {
        return INSTANCE;
    }

    /**
     * The column names here must match those read in fromCursor, spelling included, or a saved
     * value will not read back.
     */
    private static ContentValues toContentValues(UserPlanSubscription subscription) {
        ContentValues values = new ContentValues();
        values.put("userName", subscription.getUserName());
        values.put("planId", subscription.getPlanId());
        values.put("subscriptionStartTs", subscription.getSubscriptionStartTs());
        values.put("subscriptionExipryTs", subscription.getSubscriptionExipryTs());
        values.put("completedLiveSessionCount", subscription.getCompletedLiveSessionCount());
        values.put("userPlanSubscriptionStatus", subscription.getUserPlanSubscriptionStatus());
        values.put("catalogueId", subscription.getCatalogueId());
        values.put("categoryId", subscription.getCategoryId());
        values.put("productId", subscription.getProductId());
        values.put("completedBotSessionCount", subscription.getCompletedBotSessionCount());
        // The boolean is stored as 1 or 0; fromCursor treats only 1 as true.
        values.put("isSubscription", subscription.isRenewal() ? 1 : 0);
        values.put("planTypeId", subscription.getPlanTypeId());
        return values;
    }

    /**
     * The arguments follow the constructor's parameter order, which differs from the column order
     * in toContentValues: the bot session count comes before the status.
     */
    private static UserPlanSubscription fromCursor(Cursor cursor) {
        return new UserPlanSubscription(cursor.getString(cursor.getColumnIndex("userName")),
                cursor.getInt(cursor.getColumnIndex("planId")),
                cursor.getLong(cursor.getColumnIndex("subscriptionStartTs")),
                cursor.getLong(cursor.getColumnIndex("subscriptionExipryTs")),
                cursor.getInt(cursor.getColumnIndex("completedLiveSessionCount")),
                cursor.getInt(cursor.getColumnIndex("completedBotSessionCount")),
                cursor.getInt(cursor.getColumnIndex("userPlanSubscriptionStatus")),
                cursor.getInt(cursor.getColumnIndex("catalogueId")),
                cursor.getInt(cursor.getColumnIndex("categoryId")),
                cursor.getInt(cursor.getColumnIndex("productId")),
                cursor.getInt(cursor.getColumnIndex("isSubscription")) == 1,
                cursor.getInt(cursor.getColumnIndex("planTypeId")));
    }

    /**
     * The current user's rows that match the condition, whose first placeholder is the user name.
     * Empty while nobody is signed in.
     */
    private ArrayList<UserPlanSubscription> query(String condition, String... args) {
        ArrayList<UserPlanSubscription> subscriptions = new ArrayList<>();
        // The name is read on every call, so a sign-in or sign-out affects the next query at once.
        String userName = UserSession.getInstance().getUserName();
        if (userName == null) {
            return subscriptions;
        }
        // The user name always goes first because the selection always begins with "userName=?".
        // For example, findProductPlan(2) with product 7 selected gives {userName, "7", "2"} for
        // "userName=? AND productId=? AND planTypeId=?".
        String[] selectionArgs = new String[args.length + 1];
        selectionArgs[0] = userName;
        System.arraycopy(args, 0, selectionArgs, 1, args.length);
        // The condition is appended directly after "userName=?", so it must be empty or begin with
        // " AND ".
        Cursor cursor = database.query2(false, "user_plan_subscription", null, "userName=?" + condition,
                selectionArgs, null, null, null, null);
        // A null cursor gives an empty list, the same as no matching rows.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                subscriptions.add(fromCursor(cursor));
            }
            // Closed only after every row is read, so the list is complete before the cursor is
            // released.
            cursor.close();
        }
        return subscriptions;
    }

    private static UserPlanSubscription first(ArrayList<UserPlanSubscription> subscriptions) {
        // Returns null for an empty list; with several matches, whichever row query returned first
        // wins.
        return subscriptions.isEmpty() ? null : subscriptions.get(0);
    }

    /**
     * Replaces the row of the same user, product and plan.
     */
    public boolean saveSubscription(UserPlanSubscription subscription) {
        // replace2 returns -1 on failure, which becomes false here.
        return database.replace2("user_plan_subscription", null, toContentValues(subscription)) != -1;
    }

    public void saveSubscriptions(List<UserPlanSubscription> subscriptions) {
        // Each row is saved on its own and its result is ignored, so one failed row does not stop
        // the rest.
        for (UserPlanSubscription subscription : subscriptions) {
            saveSubscription(subscription);
        }
    }

    public void clearSubscriptions() {
        // String.valueOf keeps the argument non-null; with nobody signed in it is the text "null",
        // which is then used as the user name to match.
        database.deleteRows("user_plan_subscription", "userName=?",
                new String[]{String.valueOf(UserSession.getInstance().getUserName())});
    }

    public ArrayList<UserPlanSubscription> getAllSubscriptions() {
        // An empty condition leaves only the user name filter, so this returns all of the user's
        // rows.
        return query("");
    }

    /**
     * The subscription of the product currently selected in CatalogueController, or null.
     */
    public UserPlanSubscription getCurrentSubscription() {
        // The three ids are read at call time, so the result follows the current selection in
        // CatalogueController.
        CatalogueController catalogueController = CatalogueController.getInstance();
        return findSubscription(catalogueController.getCurrentCatalogueId(),
                catalogueController.getCurrentCategoryId(), catalogueController.getCurrentProductId());
    }

    public UserPlanSubscription findSubscription(int catalogueId, int categoryId, int productId) {
        // All three ids must match; a row for the same product under another catalogue or category
        // is not returned.
        return first(query(" AND catalogueId=? AND categoryId=? AND productId=?",
                String.valueOf(catalogueId), String.valueOf(categoryId), String.valueOf(productId)));
    }

    /**
     * The subscription of the current product whose plan has the given type, or null.
     */
    public UserPlanSubscription findProductPlan(int planType) {
        // Unlike findSubscription, this matches on the product id alone, whatever the catalogue
        // and category.
        return first(query(" AND productId=? AND planTypeId=?",
                String.valueOf(CatalogueController.getInstance().getCurrentProductId()), String.valueOf(planType)));
    }

    public ArrayList<UserPlanSubscription> getSubscriptionsByStatus(int status) {
        return query(" AND userPlanSubscriptionStatus=?", String.valueOf(status));
    }

    public UserPlanSubscription getSubscriptionByStatus(int status) {
        return first(getSubscriptionsByStatus(status));
    }

    public ArrayList<UserPlanSubscription> getExpiredSubscriptions() {
        // Statuses are stored as enum ordinals, so reordering UserPlanSubscriptionStatus changes
        // which stored rows count as expired.
        return getSubscriptionsByStatus(PlanSubscription.UserPlanSubscriptionStatus.EXPIRED.ordinal());
    }

    /**
     * Sets the renewal flag of all the current user's subscriptions.
     */
    public void updateSubscriptionState(boolean isRenewal) {
        ContentValues values = new ContentValues();
        // Only the renewal column is updated; every other field of the rows keeps its value.
        values.put("isSubscription", isRenewal ? 1 : 0);
        database.updateWhere("user_plan_subscription", values, "userName=?",
                new String[]{String.valueOf(UserSession.getInstance().getUserName())});
    }
}

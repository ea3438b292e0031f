/*
 * Gives the rest of the app one shared object for reading and writing plans. Each public method
 * makes exactly one call to a single PlanDao and returns its result unchanged, so nulls, empty
 * lists and failure flags are whatever PlanDao produces.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.PlanSubscription;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;

import java.util.ArrayList;

/**
 * Shared single entry point over one PlanDao.
 */
public class PlanManager {
    /**
     * Built when the class is initialized, so the DAO already exists by the first getInstance
     * call.
     */
    private static final PlanManager INSTANCE = new PlanManager();

    private PlanDao planDao;

    private PlanManager() {
        planDao = new PlanDao();
    }

    public static PlanManager getInstance() {
        return INSTANCE;
    }

    public Plan getPlan(int planId) {
        return planDao.getPlanById(planId);
    }

    /**
     * Plans available for any product.
     */
    public ArrayList<Plan> getAvailablePlans() {
        return planDao.getAvailablePlans();
    }

    /**
     * Plans of the given type for the current product.
     */
    public ArrayList<Plan> getCataloguePlans(int planType) {
        return planDao.getPlansByType(planType);
    }

    public ArrayList<Plan> getProductPlans(int productId, int planType) {
        return planDao.getPlansByProductAndType(productId, planType);
    }

    /**
     * sortType is ASC or DESC.
     */
    public ArrayList<PlanItemViewModel> getSortedPlans(String sortType) {
        // The sort string is passed through unchecked, so PlanDao decides what happens with any
        // other value.
        return planDao.getPlanItems(sortType);
    }

    public ArrayList<String> getSkuIds() {
        return planDao.getSkuIds();
    }

    /**
     * True or false comes straight from PlanDao; nothing here retries a failed save.
     */
    public boolean savePlan(PlanSubscription planSubscription) {
        return planDao.savePlan(planSubscription);
    }

    public boolean clearPlans() {
        return planDao.clearPlans();
    }
}

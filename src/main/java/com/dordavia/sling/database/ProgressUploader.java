package com.dordavia.sling.database;

import com.dordavia.sling.model.UserProductProgress;

import java.util.ArrayList;

/**
 * Shared single entry point over one UserProductProgressDao: the current user's progress per
 * product, category and catalogue.
 */
public class ProgressUploader {
    private static final ProgressUploader INSTANCE = new ProgressUploader();

    private UserProductProgressDao progressDao;

    private ProgressUploader() {
        progressDao = new UserProductProgressDao();
    }

    public static ProgressUploader getInstance() {
        return INSTANCE;
    }

    public ArrayList<UserProductProgress> getProgressByCatalogue(int catalogueId) {
        return progressDao.getInProgressList(catalogueId);
    }

    /**
     * Updates the row with the same user, product, category and catalogue, and inserts one when
     * there is none.
     */
    public void saveProgress(UserProductProgress progress) {
        if (progressDao.updateProgress(progress) <= 0) {
            progressDao.insertProgress(progress);
        }
    }

    /**
     * Progress of the current product, category and catalogue, 0 when none is stored.
     */
    public int getProgressCount() {
        return progressDao.getCurrentProgress();
    }

    /**
     * Progress of the product, -1 when none is stored.
     */
    public int getBotCount(int productId, int categoryId, int catalogueId) {
        return progressDao.getProgress2(productId, categoryId, catalogueId);
    }

    public UserProductProgress getProductProgress(int productId, int categoryId, int catalogueId) {
        return progressDao.getProgressEntry(productId, categoryId, catalogueId);
    }
}

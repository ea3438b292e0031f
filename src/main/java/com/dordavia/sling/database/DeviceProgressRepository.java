/*
 * Gives one process-wide object that forwards each call to one of two Daos and adds no caching or
 * logic of its own. Reports go to UserReportsDao, and topic progress goes to
 * DeviceProgressTrackerDao.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.catalogue.DeviceProgressTrackerResponse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The current user's topic progress and session reports, over DeviceProgressTrackerDao and
 * UserReportsDao.
 */
public class DeviceProgressRepository {
    private static final DeviceProgressRepository INSTANCE = new DeviceProgressRepository();

    private DeviceProgressTrackerDao progressTrackerDao;
    private UserReportsDao userReportsDao;

    private DeviceProgressRepository() {
        progressTrackerDao = new DeviceProgressTrackerDao();
        userReportsDao = new UserReportsDao();
    }

    public static DeviceProgressRepository getInstance() {
        return INSTANCE;
    }

    public boolean saveUserReport(UserReports userReports) {
        return userReportsDao.saveReports(userReports);
    }

    public HashMap<Integer, UserReports> getUserReports() {
        return userReportsDao.getReportsByTopic();
    }

    /**
     * Returns the Dao's insert result unchanged.
     */
    public long saveTopicProgress(DeviceProgressTrackerResponse response) {
        return progressTrackerDao.insert(response);
    }

    public ArrayList<DeviceProgressTrackerResponse> getProgressList() {
        return progressTrackerDao.getProgressTrackerResponses();
    }

    /**
     * The count comes from DeviceProgressTrackerDao.countCompletedTopics, not from UserReportsDao,
     * so it follows saved topic progress rather than saved reports.
     */
    public int getUserReportCount() {
        return progressTrackerDao.countCompletedTopics();
    }
}

/*
 * Keeps one ConnectivityLogDao for the process and passes each call straight to it: saving one
 * ConnectivityLog, or reading the logs between two timestamps.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.ConnectivityLog;

import java.util.ArrayList;

/**
 * Shared single entry point over one ConnectivityLogDao.
 */
public class ConnectivityLogStore {
    private static final ConnectivityLogStore INSTANCE = new ConnectivityLogStore();

    private ConnectivityLogDao connectivityLogDao;

    private ConnectivityLogStore() {
        connectivityLogDao = new ConnectivityLogDao();
    }

    public static ConnectivityLogStore getInstance() {
        return INSTANCE;
    }

    /**
     * Both bounds go unchanged to the Dao, which decides whether they are inclusive.
     */
    public ArrayList<ConnectivityLog> getLogsBetween(long fromTimeStamp, long toTimestamp) {
        return connectivityLogDao.getLogsBetween(fromTimeStamp, toTimestamp);
    }

    public boolean saveLog(ConnectivityLog log) {
        return connectivityLogDao.insert(log);
    }
}

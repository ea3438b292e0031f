/*
 * Keeps one FortumoConfigDao for the process and hands each FortumoConfig to it to store. The call
 * returns nothing, so callers get no sign of whether the write took place.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.payment.FortumoConfig;

/**
 * Shared single entry point over one FortumoConfigDao.
 */
public class FortumoConfigManager {
    private static final FortumoConfigManager INSTANCE = new FortumoConfigManager();

    private FortumoConfigDao fortumoConfigDao;

    private FortumoConfigManager() {
        fortumoConfigDao = new FortumoConfigDao();
    }

    public static FortumoConfigManager getInstance() {
        return INSTANCE;
    }

    public void saveFortumoConfig(FortumoConfig fortumoConfig) {
        fortumoConfigDao.insertFortumoConfig(fortumoConfig);
    }
}

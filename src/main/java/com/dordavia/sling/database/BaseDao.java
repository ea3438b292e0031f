package com.dordavia.sling.database;

import com.dordavia.sling.database2.MasterDatabase;

/**
 * Superclass of the Daos: each works on the one shared MasterDatabase.
 */
public class BaseDao {

    protected MasterDatabase database;

    public BaseDao() {
        database = MasterDatabase.getInstance();
    }
}

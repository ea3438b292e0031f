package com.dordavia.sling.database;

/**
 * Counts the chat-server disconnections logged in connectivity_log.
 */
public class DisconnectionRepository {
    private static final DisconnectionRepository INSTANCE = new DisconnectionRepository();

    private ConnectivityLogDao connectivityLogDao;

    private DisconnectionRepository() {
        connectivityLogDao = new ConnectivityLogDao();
    }

    public static DisconnectionRepository getInstance() {
        return INSTANCE;
    }

    /**
     * -1 when the log could not be read.
     */
    public int countDisconnections(long fromTimestamp, long toTimestamp) {
        return connectivityLogDao.countSmackDisconnects(fromTimestamp, toTimestamp);
    }
}

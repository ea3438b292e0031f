package com.dordavia.sling.controller;

import android.util.Log;

import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.framework.core.logging.AppLogger;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Answers a log-pull push by uploading the recent log, crash and network log files to the
 * storage log folder, under the current user's name.
 */
public class LogController {

    private static final LogController instance = new LogController();

    private static final String TAG = "LogController";

    private LogController() {
    }

    public static LogController getInstance() {
        return instance;
    }

    /**
     * The payload is the number of days of logs wanted; anything else counts as one day. Nothing
     * is sent while the storage configuration or the user is unknown.
     */
    public void handleLogPull(String payloadValue) {
        int days = 1;
        try {
            days = Math.max(1, Integer.parseInt(payloadValue.trim()));
        } catch (Exception e) {
            AppLogger.log(Log.INFO, TAG, "Log pull without a day count, sending one day");
        }
        String logFolder = S3FileTransferHelper.getInstance().getLogFolder();
        String userName = UserSession.getInstance().getUserName();
        if (StringUtils.isNullOrEmpty(logFolder) || StringUtils.isNullOrEmpty(userName)) {
            AppLogger.log(Log.ERROR, TAG, "Log pull skipped: no log folder or user");
            return;
        }

        LogManager.flushLogs();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_YEAR, -days);
        String[] dirs = {StoragePaths.getLogsDir(), StoragePaths.getCrashLogsDir(), StoragePaths.getNetworkLogsDir()};
        for (String dir : dirs) {
            File[] files = LogManager.getInstance().getFilesModifiedBetween(new File(dir), from.getTime(), new Date());
            for (File file : files) {
                int id = S3FileTransferHelper.getInstance().uploadFile(file.getPath(),
                        logFolder + userName + "/" + file.getName(), null, null);
                AppLogger.log(Log.INFO, TAG, "Log pull upload " + file.getName() + " : " + id);
            }
        }
    }
}

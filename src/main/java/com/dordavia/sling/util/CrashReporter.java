/*
 * Installs itself as the default uncaught-exception handler and turns each crash into a text
 * report with system info, the stack trace and the chained causes. The report is appended to a
 * dated file in the crash logs directory, and the crash is then handed to the handler recorded by
 * install. The private constructor makes the static instance the only object. Static helpers
 * append network log text and run the daily pruning of week-old log files, and readPendingLogs
 * gathers and deletes saved .slingLog files.
 */
package com.dordavia.sling.util;

import android.content.Context;
import android.util.Log;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.LogManager;
import com.dordavia.sling.expert.R;
import com.framework.core.logging.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles the Crash Reporting for every Crash that occurs in {@link UtterApp}.
 * It writes the crash report to a file in the crash logs directory.
 *
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler{

	/**
	 * Default handler found at install time; uncaughtException forwards every crash to it after
	 * writing the report.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;

	private static final CrashReporter instance = new CrashReporter();

    /**
     * Read once when the instance is created; writeCrashLog and the listing methods build file
     * paths from it.
     */
    String logDir = StoragePaths.getCrashLogsDir();
    /**
     * Only names ending in this suffix count as pending logs in listLogFiles.
     */
    private String logFileSuffix = ".slingLog";

    private CrashReporter(){}

    public void install(Context context){
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {

		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String reportDate = dateFormat.format(date);
		StringBuilder errorReport =  new StringBuilder();
		// The formatted text is parsed back with the Date(String) parser, so the header shows the
		// Date.toString() form at seconds precision.
		errorReport.append("Error Report collected on : ").append(new Date(reportDate).toString());
		errorReport.append('\n');
		errorReport.append('\n');
		errorReport.append("Information :");
		errorReport.append('\n');
		errorReport.append("==============");
		errorReport.append('\n');
		errorReport.append('\n');
		errorReport.append(LogManager.getInstance().getSystemInfo());
		errorReport.append('\n');
		errorReport.append('\n');
		errorReport.append("Stack : \n");
		errorReport.append("======= \n");

		// One writer pair is shared by the main trace and every cause, so its buffer must be
		// cleared between uses.
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);
		errorReport.append(result.toString());
		errorReport.append('\n');

		// Append the stack traces of the causes as well
		errorReport.append("Cause : \n");
		errorReport.append("======= \n");

		Throwable cause = throwable.getCause();
		while(cause != null) {
			// Clearing the buffer keeps the previous trace from being appended again with this
			// cause.
			result.getBuffer().setLength(0);
			cause.printStackTrace(printWriter);
			errorReport.append(result.toString());
			cause = cause.getCause();
		}
		printWriter.close();

		String err = errorReport.toString();
		err+="****  End of current Report ***";
		// The file is written before forwarding because the previous handler may end the process.
		writeCrashLog(err);

		previousHandler.uncaughtException(thread, throwable);

	}
    public static CrashReporter getInstance() {
        return instance;
    }

    /**
     * Where the "report issue" screenshot is written before it is attached to the mail.
     */
    public static String getScreenshotPath() {
        return StoragePaths.getInternalLogsDir() + File.separator + "bug_report_screenshot.jpg";
    }

    /**
     * Appends a connectivity summary to today's file in the network logs directory.
     */
    public static void log(String text) {
        // The write appends (last argument true), so calls that produce the same formatted name
        // add to one file.
        String fileName = StoragePaths.formatDate("Network_Log_") + ".txt";
        FileUtils.writeBytes(StoragePaths.getNetworkLogsDir() + File.separator + fileName, text.getBytes(), true);
    }

    /**
     * The daily job: writes out the buffered log, then deletes log, crash and network log files
     * not modified for a week.
     */
    public static void handleDailyLogs() {
        LogManager.flushLogs();
        // The cutoff is now minus 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
        Date weekAgo = new Date(System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000);
        String[] dirs = {StoragePaths.getLogsDir(), StoragePaths.getCrashLogsDir(), StoragePaths.getNetworkLogsDir()};
        for (String dir : dirs) {
            // Deletes files modified between the epoch and the cutoff, in all three directories;
            // results of delete are ignored.
            for (File file : LogManager.getInstance().getFilesModifiedBetween(new File(dir), new Date(0), weekAgo)) {
                file.delete();
            }
        }
    }
    private void writeCrashLog(String barf) {

        final String logFileInitial = UtterApp
                .appContext.getString(R.string.str_crash_log_file_name_initial);

        // The resource prefix goes through formatDate to name the file; the write appends, so
        // crashes mapped to the same name share one file.
        String logFileName = StoragePaths.formatDate( logFileInitial);

        boolean check = FileUtils.writeBytes(logDir + File.separator + logFileName, barf.getBytes(), true);
        // A failed write is only logged; the crash is still forwarded afterwards.
        if (!check) {
            AppLogger.log(Log.ERROR, "CrashReporter", "Crash report writing to file failed ");
        }
    }

    private String[] listLogFiles() {
        // Try to create the files folder if it doesn't exist
        File dir = new File(logDir + "/");
        // Creates the folder when missing; the result of mkdir is not checked.
        dir.mkdir();
        // Filter for ".slingLog" files
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(logFileSuffix);
            }
        };
        return dir.list(filter);
    }

    private boolean hasLogFiles() {
        String[] files = listLogFiles();
        return files.length > 0;
    }

    /**
     * Concatenates every pending file under a "New Trace collected" header and deletes each after
     * reading it; any exception stops the loop and is only logged.
     */
    public  void readPendingLogs() {
        try {
            if (!hasLogFiles()) {
                return;
            }

            String input = "";
            String[] logFilesList = listLogFiles();
            for (String s : logFilesList) {
                String traceDateTime = "New Trace collected :\n";
                traceDateTime += "=====================\n ";
                input += traceDateTime;
                String filePath = logDir + "/" + s;

                BufferedReader br = new BufferedReader(new FileReader(
                        filePath));
                String line;

                while ((line = br.readLine()) != null) {
                    input += line + "\n";
                }

                br.close();
                // Deletion comes only after the whole file has been read and closed.
                File file = new File(filePath);
                file.delete();

            }

        } catch (Exception e) {
            AppLogger.log(Log.ERROR, "CrashReporter", "checkError() " + e.getMessage());
        }
    }



}

package com.dordavia.sling.controller;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.dordavia.sling.UtterApp;
import com.framework.core.logging.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Finds the log files to attach to support mails and crash reports, and describes the device
 * they come from.
 */
public class LogManager {

    private static final LogManager instance = new LogManager();

    private LogManager() {
    }

    public static LogManager getInstance() {
        return instance;
    }

    /**
     * Writes the logger's buffered entries to today's file in the logs directory.
     */
    public static void flushLogs() {
        AppLogger.flush();
    }

    /**
     * The files directly in dir last modified from 'from' to 'to', both included. A missing or
     * unreadable directory gives an empty array.
     */
    public File[] getFilesModifiedBetween(File dir, Date from, Date to) {
        ArrayList<File> result = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                long modified = file.lastModified();
                if (file.isFile() && modified >= from.getTime() && modified <= to.getTime()) {
                    result.add(file);
                }
            }
        }
        return result.toArray(new File[0]);
    }

    /**
     * App version, device, OS, locale, memory and free storage, one item per line.
     */
    public String getSystemInfo() {
        StringBuilder info = new StringBuilder();
        try {
            PackageInfo packageInfo = UtterApp.appContext.getPackageManager()
                    .getPackageInfo(UtterApp.appContext.getPackageName(), 0);
            info.append("Version : ").append(packageInfo.versionName)
                    .append(" (").append(packageInfo.versionCode).append(")\n");
            info.append("Package : ").append(packageInfo.packageName).append('\n');
        } catch (Exception e) {
            info.append("Version : unknown\n");
        }
        info.append("Phone Model : ").append(Build.MODEL).append('\n');
        info.append("Manufacturer : ").append(Build.MANUFACTURER).append('\n');
        info.append("Brand : ").append(Build.BRAND).append('\n');
        info.append("Android Version : ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        info.append("Locale : ").append(Locale.getDefault()).append('\n');
        Runtime runtime = Runtime.getRuntime();
        info.append("Memory Used/Max : ").append((runtime.totalMemory() - runtime.freeMemory()) / 1024)
                .append(" KB / ").append(runtime.maxMemory() / 1024).append(" KB\n");
        try {
            StatFs internal = new StatFs(Environment.getDataDirectory().getPath());
            info.append("Free Internal Storage : ").append(internal.getAvailableBytes() / 1024).append(" KB\n");
        } catch (Exception e) {
            info.append("Free Internal Storage : unknown\n");
        }
        return info.toString();
    }
}

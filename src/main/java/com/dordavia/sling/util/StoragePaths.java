/*
 * Builds and creates the app's on-disk folder tree and file names: an app folder on external
 * storage named after the app, a private logs folder under the app's files directory, and below
 * the app folder a users tree with per-user profile, category and media-type folders plus a Temp
 * area. Most getters rebuild a path string, create any missing folders with mkdirs and return the
 * path, so callers can write straight into it; appDir, internalLogsDir and usersDir are static and
 * shared. It also extracts zip archives while skipping entries that resolve outside the target,
 * copies streams and files, and walks folders to collect or delete files.
 */
package com.dordavia.sling.util;

import android.os.Environment;
import android.util.Log;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.framework.core.logging.AppLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Read/Write methods for app local storage
 */

public class StoragePaths {

    /**
     * These prefixes are read from string resources when the class loads, so UtterApp.appContext
     * must already be set before StoragePaths is first touched.
     */
    static public final String audioFileName = UtterApp.appContext.getString(R.string.str_audio_file_name_initial);
    static public final String noteFileName = UtterApp.appContext.getString(R.string.str_note_file_name_initial);
    static public final String imageFileName = UtterApp.appContext.getString(R.string.str_image_file_name_initial);
    static public final String videoFileName = UtterApp.appContext.getString(R.string.str_video_file_name_initial);

    /**
     * toString returns the folder name used for the category under the current user's folder.
     */
    public enum Category2 {
        COLLECTION("Collection"),
        SENT("Sent"),
        RECEIVED("Received"),
        BOT("Bot");


        private String value;

        Category2(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * toString returns the folder name used for the media type below a category folder.
     */
    public enum MediaType {
        IMAGE("images"),
        AUDIO("audio"),
        NOTE("doc"),
        VIDEO("videos");

        private String value;


        MediaType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    static public String appDir;
    static public String internalLogsDir;
    static public String usersDir;

    static {
        // The app and internal log folders are made when the class initialises; usersDir stays
        // null until getUsersDir or createUsersDir runs.
        createAppDir();
        createInternalLogsDir();
    }

    public static void createAppDir() {

        // The folder sits directly under the external storage root and is named after the app_name
        // string.
        appDir = Environment.getExternalStorageDirectory().toString() + File.separator + UtterApp.appContext.getString(com.dordavia.sling.expert.R.string.app_name);

        File outDir = new File(appDir);

        outDir.mkdirs();
    }

    /**
     * Re-creates the folder if it was removed after startup, so callers always get a path that
     * exists unless mkdirs failed.
     */
    public static String getAppDir() {
        File outDir = new File(appDir);

        if (!outDir.exists()) {
            createAppDir();
        }

        return appDir;
    }

    public static void createInternalLogsDir() {

        // Lives in the app's private files directory, so it needs no external storage access.
        internalLogsDir = UtterApp.appContext.getFilesDir().toString() + File.separator + "Utter_Expert_Logs";

        File outDir = new File(internalLogsDir);

        outDir.mkdirs();
    }

    public static String getInternalLogsDir() {
        File outDir = new File(internalLogsDir);

        if (!outDir.exists()) {
            createInternalLogsDir();
        }

        return internalLogsDir;
    }


    public static void createUsersDir() {
        usersDir = getAppDir() + File.separator + "users";

        File outDir = new File(usersDir);

        outDir.mkdirs();
    }

    /**
     * The first call finds usersDir null and builds it; later calls recreate the folder only if it
     * was deleted.
     */
    public static String getUsersDir() {

        if (!StringUtils.isNullOrEmpty(usersDir)) {
            File outDir = new File(usersDir);

            if (!outDir.exists()) {
                createUsersDir();
            }
        } else {
            createUsersDir();
        }

        return usersDir;
    }

    public static String getLogsDir() {
        String path = getInternalLogsDir() + File.separator + "Logs";
        File dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return path;
    }

    /**
     * dateString is used as the prefix, and the date part comes from the current time, not from
     * dateString: "log_" becomes "log_" followed by the current day, month and two-digit year
     * joined by underscores.
     */
    public static String formatDate(String dateString) {

        return timestampName(dateString, "dd_MM_yy");
    }


    public static String getCrashLogsDir() {
        String path = getInternalLogsDir() + File.separator + "Crash_Logs";
        File dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return path;
    }

    public static String getNetworkLogsDir() {
        String path = getInternalLogsDir() + File.separator + "Network_Logs";
        File dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return path;
    }

    public static String getCurrentUserDir() {
        // A non-empty stored USERS_DIRECTORY takes the place of the session user name as the
        // folder name; an empty value falls back to the session user.
        String usersDirName = SettingsManager.getInstance().getString("USERS_DIRECTORY", "");

        String currUser = usersDirName.isEmpty() ? UserSession.getInstance().getUserName() : usersDirName;
        StringBuilder path = new StringBuilder(getUsersDir());

        path.append(File.separator).append(currUser);

        File outDir = new File(path.toString());

        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        return path.toString();
    }


    /**
     * Lives inside the current user's folder, so which profile folder is returned follows the same
     * USERS_DIRECTORY rule.
     */
    public static String getProfileDir() {
        StringBuilder path = new StringBuilder(getCurrentUserDir());

        path.append(File.separator).append("profile");

        File outDir = new File(path.toString());

        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        return path.toString();
    }


    /**
     * Unzip file to all separate files in given directory
     *
     * @param zipFile   path of the zip archive
     * @param directory target directory
     * @return List of all file names in given directory zip file
     */
    public static ArrayList<String> unzip(String zipFile, String directory) {
        // Holds entry names, not full paths, of regular files written, in archive order; on any
        // exception the names extracted so far are still returned.
        ArrayList<String> unzippedFiles = new ArrayList<>();
        ZipInputStream zis = null;

        try {
            File zipFileObj = new File(zipFile);

            FileInputStream fis = new FileInputStream(zipFileObj);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze = zis.getNextEntry();

            File unzipDir = new File(directory);

            if (!unzipDir.exists()) unzipDir.mkdirs();

            String filename;

            while (ze != null) {
                filename = ze.getName();

                String filePath = directory + File.separator + filename;

                // skip entries that would land outside the target directory
                if (!new File(filePath).getCanonicalPath().startsWith(unzipDir.getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                    continue;
                }

                if (ze.isDirectory()) {
                    new File(filePath).mkdirs();
                } else {
                    // Reads only the bytes of the current entry, so the stream stays positioned
                    // for the next getNextEntry call.
                    writeEntry(zis, filePath);

                    unzippedFiles.add(filename);
                }

                zis.closeEntry();
                ze = zis.getNextEntry();
            }

            zis.close();
            fis.close();

        } catch (Exception e) {
            AppLogger.log(Log.ERROR, "Error unzipping file: " + e);
        } finally {
            // Also reached on the normal path after the explicit close; closing again is harmless
            // and this covers the exception path.
            closeQuietly(zis);
        }

        return unzippedFiles;
    }

    /**
     * Extracts into sling_collection under the app folder and returns true only if every entry was
     * handled; just IOException is caught, so other runtime exceptions reach the caller.
     */
    public static boolean unzipToCollection(String zipFile) {
        String collectionDir = getAppDir() + File.separator + "sling_collection";

        File unzipDir = new File(collectionDir);

        if (!unzipDir.exists()) {
            unzipDir.mkdirs();
        }

        ZipInputStream zis = null;

        try {
            File zipFileObj = new File(zipFile);

            FileInputStream fis = new FileInputStream(zipFileObj);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze = zis.getNextEntry();


            while (ze != null) {
                String filename = ze.getName();

                String filePath = collectionDir + File.separator + filename;

                // skip entries that would land outside the collection directory
                if (!new File(filePath).getCanonicalPath().startsWith(unzipDir.getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                    continue;
                }

                if (!ze.isDirectory()) {
                    writeEntry(zis, filePath);
                } else {
                    File dir = new File(filePath);

                    dir.mkdirs();
                }

                zis.closeEntry();
                ze = zis.getNextEntry();
            }

            zis.close();
            fis.close();

            return true;
        } catch (IOException e) {
            AppLogger.log(Log.ERROR, "" + e);
        } finally {
            closeQuietly(zis);
        }

        return false;
    }

    /**
     * Parent folders are made first because archives may list a file without a separate entry for
     * its folder; an existing file at filePath is overwritten.
     */
    private static void writeEntry(ZipInputStream zis, String filePath) throws IOException {
        new File(filePath).getParentFile().mkdirs();

        BufferedOutputStream baos = new BufferedOutputStream(new FileOutputStream(filePath));

        try {
            byte[] buffer = new byte[1024];

            int i;
            // Copy until the current ZipEntry is exhausted (read returns -1).
            while ((i = zis.read(buffer)) != -1) {
                baos.write(buffer, 0, i);
            }
        } finally {
            baos.close();
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copy all bytes from one stream to another
     *
     * @param from source stream
     * @param to   destination stream
     * @throws IOException on read or write failure
     */
    public static void copyStream(InputStream from, OutputStream to) throws IOException {

        byte[] buffer = new byte[1024];
        int length;

        while ((length = from.read(buffer)) != -1) {
            to.write(buffer, 0, length);
        }

    }

    /**
     * The .nomedia marker is written only when the folder is first created and the category is not
     * COLLECTION, so a folder that already exists is left as is.
     */
    static public String getCategoryDir(Category2 category) {
        StringBuilder path = new StringBuilder(getCurrentUserDir());

        path.append(File.separator).append(category.toString());

        File outDir = new File(path.toString());

        if (!outDir.exists()) {
            outDir.mkdirs();

            if (category != Category2.COLLECTION) {
                File nomedia = new File(path + File.separator + ".nomedia");

                if (!nomedia.exists()) {
                    try {
                        nomedia.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return path.toString();
    }

    static public String getMediaDir(Category2 category, MediaType mediaType) {
        StringBuilder path = new StringBuilder(getCategoryDir(category));

        path.append(File.separator).append(mediaType.toString());

        File outDir = new File(path.toString());

        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        return path.toString();
    }

    /**
     * The path is built from the media folder, the type's name prefix, the current time down to
     * milliseconds and an extension; AUDIO and VIDEO both end in .mp4, and two calls in the same
     * millisecond give the same name. No file is created.
     */
    static public String createMediaFilePath(Category2 category, MediaType mediaType) {
        StringBuilder path = new StringBuilder(getMediaDir(category, mediaType));

        path.append(File.separator);

        switch (mediaType) {
            case IMAGE:
                path.append(StoragePaths.timestampName(StoragePaths.imageFileName, "dd_MM_HH_mm_ss_SSS"));
                path.append(".png");
                break;
            case AUDIO:
                path.append(StoragePaths.timestampName(StoragePaths.audioFileName, "dd_MM_HH_mm_ss_SSS"));
                path.append(".mp4");
                break;
            case NOTE:
                path.append(StoragePaths.timestampName(StoragePaths.noteFileName, "dd_MM_HH_mm_ss_SSS"));
                path.append(".txt");
                break;
            case VIDEO:
                path.append(StoragePaths.timestampName(StoragePaths.videoFileName, "dd_MM_HH_mm_ss_SSS"));
                path.append(".mp4");
                break;
        }


        return path.toString();
    }

    /**
     * Same prefix and timestamp as createMediaFilePath but with no folder and no extension.
     */
    public static String createMediaFileName(MediaType mediaType) {
        StringBuilder fileName = new StringBuilder();

        switch (mediaType) {
            case IMAGE:
                fileName.append(StoragePaths.timestampName(StoragePaths.imageFileName, "dd_MM_HH_mm_ss_SSS"));
                break;
            case AUDIO:
                fileName.append(StoragePaths.timestampName(StoragePaths.audioFileName, "dd_MM_HH_mm_ss_SSS"));
                break;
            case NOTE:
                fileName.append(StoragePaths.timestampName(StoragePaths.noteFileName, "dd_MM_HH_mm_ss_SSS"));
                break;
            case VIDEO:
                fileName.append(StoragePaths.timestampName(StoragePaths.videoFileName, "dd_MM_HH_mm_ss_SSS"));
                break;
        }

        return fileName.toString();
    }

    /**
     * Creates the media folder if needed but not the file itself.
     */
    public static String getMediaPath(Category2 category, MediaType mediaType, String mediaName) {
        String dirPath = getMediaDir(category, mediaType);

        StringBuilder resultPath = new StringBuilder(dirPath);

        resultPath.append(File.separator).append(mediaName);

        return resultPath.toString();
    }

    public static String timestampName(String prefix, String pattern) {
        return buildName(prefix, TimeFormatter.currentTime(), pattern);
    }


    /**
     * The time goes through TimeFormatter.formatMillis with dateFormat and is appended straight
     * after prefix with no separator.
     */
    public static String buildName(String prefix, long time, String dateFormat) {
        return prefix + TimeFormatter.formatMillis(dateFormat, time);
    }

    public static String getFileName(String path) {
        File file = new File(path);

        return file.getName();
    }


    /**
     * Without the extension the name is cut at its first dot: "a.b.png" gives "a", and ".nomedia"
     * gives an empty string.
     */
    public static String getBaseName(String path, boolean extension) {
        File file = new File(path);

        String filename = file.getName();

        if (!extension) {
            String[] splitedFilename = filename.split("\\.");

            return splitedFilename[0];
        }

        return filename;
    }

    /**
     * Unlike the other getters, this one and getTempDirFor only build the path and do not create
     * the final folder.
     */
    public static String getNestedTempDir() {
        return getTempProfileDir() + File.separator + "Temp";
    }

    /**
     * For temp "Audio" the result is the temp profile folder followed by "AudioTemp".
     */
    public static String getTempDirFor(String temp) {
        return getTempProfileDir() + File.separator + temp + "Temp";
    }


    public static String getTempProfileDir() {
        StringBuilder path = new StringBuilder(getTempDir());

        path.append(File.separator).append("profile");

        File outDir = new File(path.toString());

        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        return path.toString();
    }


    /**
     * Sits in the shared users folder, not inside any one user's folder.
     */
    public static String getTempDir() {
        StringBuilder path = new StringBuilder(getUsersDir());

        path.append(File.separator).append("Temp");

        File outDir = new File(path.toString());

        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        return path.toString();
    }


    public static String getProfileDirFor(String userName) {
        StringBuilder path = new StringBuilder(getUserDirFor(userName));

        path.append(File.separator).append("profile");

        File outDir = new File(path.toString());

        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        return path.toString();
    }

    /**
     * userFile is joined as it is, so it can hold any folder name below the users folder.
     */
    public static String getUserDirFor(String userFile) {
        StringBuilder path = new StringBuilder(getUsersDir());

        path.append(File.separator).append(userFile);

        File outDir = new File(path.toString());

        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        return path.toString();
    }

    private static char hexDigits[] = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Collects every regular file except .nomedia, whatever its type; a null list is accepted and
     * created on the first file found, so null comes back when nothing is found.
     */
    public static ArrayList<String> collectImages(String dirName, ArrayList<String> imgFiles) {
        // Recursively collect all file paths below the given folder
        File src = new File(dirName);

        if (!src.exists()) {
            return imgFiles;
        }

        File[] children = src.listFiles();

        if (children == null) {
            return imgFiles;
        }

        for (File child : children) {
            if (child.isFile() && !child.getName().equals(".nomedia")) {

                if (imgFiles == null) {
                    imgFiles = new ArrayList<>();
                }

                String pathToRootOfCollection = getAppDir() + File.separator + "sling_collection" + File.separator + "images" + File.separator + "MyCollectionImages";

                // Files directly inside MyCollectionImages are put at the front, so they come
                // before all others, in reverse of the order they were listed.
                if (child.getParent().equals(pathToRootOfCollection)) {
                    imgFiles.add(0, child.getPath());
                } else {
                    imgFiles.add(child.getPath());
                }

            } else if (child.isDirectory()) {
                imgFiles = collectImages(child.getAbsolutePath(), imgFiles);
            }
        }

        return imgFiles;
    }


    /**
     * Matches the exact file name at any depth; the result of delete is not checked.
     */
    public static void deleteFilesNamed(String dirName, String fileName) {
        File src = new File(dirName);

        if (!src.exists()) {
            return;
        }

        File[] children = src.listFiles();

        if (children == null) {
            return;
        }

        for (File child : children) {
            if (child.isFile() && child.getName().equals(fileName)) {
                child.delete();
            } else if (child.isDirectory()) {
                deleteFilesNamed(child.getPath(), fileName);
            }
        }
    }

    /**
     * Copies each file flat into target under the same name, overwriting any existing one; files
     * must not be null, and the first IOException stops the loop while earlier copies remain.
     */
    public static void copyFiles(String target, File[] files) throws IOException {

        for (File f : files) {
            FileInputStream fis = new FileInputStream(f.getAbsolutePath());
            FileOutputStream fos = null;

            try {
                File targetFile = new File(target + File.separator + f.getName());

                if (!targetFile.exists()) {
                    targetFile.createNewFile();
                }

                fos = new FileOutputStream(targetFile);

                copyStream(fis, fos);

                fis.close();
                fos.close();
            } finally {
                closeQuietly(fis);
                closeQuietly(fos);
            }
        }
    }
}

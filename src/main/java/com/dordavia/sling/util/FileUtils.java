package com.dordavia.sling.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Plain file operations on paths.
 */
public class FileUtils {

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * False when the path is null, missing or could not be deleted.
     */
    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * Deletes the directory with everything in it.
     */
    public static boolean deleteDirectory(String path) {
        File directory = new File(path);
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child.getAbsolutePath());
                } else {
                    child.delete();
                }
            }
        }
        return directory.delete();
    }

    /**
     * Creates an empty file, and its parent directories, unless it exists.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static byte[] readFileBytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    public static String readFileText(String path) throws IOException {
        return new String(readFileBytes(path), Charset.forName("UTF-8"));
    }

    /**
     * Writes the bytes, replacing the file or appending to it, and creates missing parent
     * directories. False when writing failed.
     */
    public static boolean writeBytes(String path, byte[] bytes, boolean append) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream outputStream = new FileOutputStream(file, append)) {
            outputStream.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Renames the file within its directory, keeping its extension, and returns the new path, or null when that failed.
     */
    public static String renameFile(String path, String newName) {
        File file = new File(path);
        int dot = file.getName().lastIndexOf('.');
        File renamed = new File(file.getParent(), dot > 0 ? newName + file.getName().substring(dot) : newName);
        return file.renameTo(renamed) ? renamed.getAbsolutePath() : null;
    }

    /**
     * Guessed from the file name, e.g. "text/plain" for a .txt file; null when unknown.
     */
    public static String getMimeType(File file) {
        return URLConnection.guessContentTypeFromName(file.getName());
    }
}

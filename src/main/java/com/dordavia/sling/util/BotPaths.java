/*
 * Builds bot-related storage paths; the directory strings are fixed once, from StoragePaths, when
 * the class loads.
 */
package com.dordavia.sling.util;

import java.io.File;

public class BotPaths {
    private static String underscore = "_";
    private static String botsDir = StoragePaths.getAppDir() + File.separator +"bots";
    private static String scriptsDir = botsDir + File.separator + "scripts";



    public static String getBotsDir() {
        return botsDir;
    }


    /**
     * Unlike the others this path is relative and does not start at the app directory: level "L2"
     * gives "bots/zips/L2.zip".
     */
    public static String getZipPath(String currentLevel) {
        return "bots" + File.separator + "zips" + File.separator + currentLevel + ".zip";
    }

    public static String getZipPathWithSuffix(String currentLevelWithSuffix, String suffix) {
        String oldPath = botsDir + File.separator + "zips" + File.separator + currentLevelWithSuffix + suffix;
        return oldPath;
    }
}

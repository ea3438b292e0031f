/*
 * Keeps the download records for bot scripts behind a single shared instance that forwards every
 * call to one ScriptDownloadStore. validateScript is the only method with logic of its own. It
 * checks that the script file is present under the app's bots/scripts directory and that the
 * stored state equals COMPLETED. It can also consume the re-download flag. Any script that fails
 * validation has its record deleted.
 */
package com.dordavia.sling.database;

import java.io.File;

import com.dordavia.sling.status.TaskStatus;
import com.dordavia.sling.util.StoragePaths;

public class BotScriptManager {
    private static final BotScriptManager INSTANCE = new BotScriptManager();
    private ScriptDownloadStore scripts =  new ScriptDownloadStore();

    private BotScriptManager() {}

    public static BotScriptManager getInstance() {
        return INSTANCE;
    }

    public void startScriptDownload(int downloadId, String scriptName) {
        scripts.insertScriptInProgress(downloadId,scriptName);
    }

    public void markScriptCompleted(int downloadId, String scriptName) {
        scripts.insertCompletedScript(downloadId, scriptName);
    }

    public boolean validateScript(String scriptName, boolean updateDatabase) {
        String scriptsDirFile = StoragePaths.getAppDir() + File.separator + "bots" + File.separator + "scripts";
        // Concatenating a File uses its path string, giving appDir/bots/scripts/<scriptName>.
        String localFile = new File(scriptsDirFile) + File.separator + scriptName;

        boolean completeAndDownloaded = false;
        // Both checks must hold: a file left on disk with no COMPLETED row still counts as
        // invalid.
        if (new File(localFile).exists() && getScriptState(scriptName) == TaskStatus.COMPLETED.ordinal()) {
            completeAndDownloaded = true;
        }

        boolean redownloadRequired = isScriptReDownloadRequired(scriptName);
        // When updateDatabase is false the flag is read but does not change the result or the row.
        // Example with updateDatabase true: the file exists, the state is COMPLETED and the flag
        // is 1. The result becomes false, the flag is reset, and the row is then deleted below.
        if (updateDatabase) {
            completeAndDownloaded = completeAndDownloaded && !redownloadRequired;
            if (redownloadRequired) {
                BotScriptManager.getInstance().setScriptReDownloadRequired(scriptName, false); //reset redownload flag
            }
        }

        if (!completeAndDownloaded) {
            removeScript(scriptName);
        }

        return completeAndDownloaded;
    }

    public void setScriptState(String scriptName, TaskStatus status) {
        scripts.setScriptState(scriptName, status);
    }

    public int getScriptState(String scriptName) {
        return scripts.getScriptState(scriptName);
    }

    public void setScriptReDownloadRequired(String scriptName, boolean value) {
        scripts.setScriptReDownloadRequired(scriptName, value);
    }

    public boolean isScriptReDownloadRequired(String scriptName) {
        return scripts.isScriptReDownloadRequired(scriptName);
    }

    public void removeScript(String scriptName) {
        scripts.deleteScript(scriptName);
    }
}

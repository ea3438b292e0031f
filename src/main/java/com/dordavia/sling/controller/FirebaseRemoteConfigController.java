/*
 * Wraps the Firebase Remote Config client as a singleton. The constructor configures the client,
 * installs the in-code defaults and starts a fetch. Fetched values become visible to
 * getConfigString only after a successful fetch is activated; until then, lookups return the
 * defaults map. Initialisation errors are logged and swallowed, which leaves remoteConfig null.
 * fetchRemoteConfigs checks for that null, and getConfigString answers it by retrying
 * initialisation.
 */
package com.dordavia.sling.controller;

import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;

public class FirebaseRemoteConfigController
{
    private static final FirebaseRemoteConfigController instance = new FirebaseRemoteConfigController();
    private FirebaseRemoteConfig remoteConfig;


    public static FirebaseRemoteConfigController getInstance()
    {
        return instance;
    }

    private FirebaseRemoteConfigController()
    {
        initRemoteConfig();
    }


    private void initRemoteConfig()
    {
        try
        {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(
                    false).build();
            remoteConfig.setConfigSettings(configSettings);
            remoteConfig.setDefaults(defaultConfigs());
            fetchRemoteConfigs();
        }
        catch(Exception e)
        {
            AppLogger.log(Log.ERROR, "FirebaseRemoteConfigController init failed "+e.getMessage());
        }
    }


    public void fetchRemoteConfigs()
    {
        if(remoteConfig == null)
        {
            AppLogger.log(Log.ERROR, "FirebaseRemoteConfigController","fetchRemoteConfigs remoteConfig null");
            return;
        }
        long cacheExpiration = 43200; //12 hours in seconds.
        // The fetch is asynchronous, and values cached for less than cacheExpiration are reused
        // instead of contacting the server, so repeated calls within that window do not refetch.
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(Task<Void> task)
                    {
                        if (task.isSuccessful())
                        {
                            // Activation swaps the fetched set in; a failed fetch skips it, so
                            // earlier active values or the defaults stay in effect.
                            remoteConfig.activateFetched();
                        }

                        AppLogger.log(Log.INFO,"FirebaseRemoteConfigController", "fetchRemoteConfigs " + task.isSuccessful());
                    }
                }).addOnCanceledListener(new OnCanceledListener()
        {
            @Override
            public void onCanceled()
            {
                AppLogger.log(Log.ERROR, "FirebaseRemoteConfigController","fetchRemoteConfigs cancelled");

            }
        });
    }


    /**
     * Local fallback values for keys the server has not supplied; only one key is defined here.
     */
    private HashMap<String, Object> defaultConfigs()
    {
        HashMap<String, Object> map = new HashMap<>();
        map.put("how_utter_works_yt_video_id","OmkAJ9dVYUg");
        return map;
    }


    /**
     * If the constructor's initialisation failed, it is attempted again here before the lookup.
     */
    public String getConfigString(String key)
    {
        if(remoteConfig == null)
            initRemoteConfig();
        return remoteConfig.getString(key);
    }
}

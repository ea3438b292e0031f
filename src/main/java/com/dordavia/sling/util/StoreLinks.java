/*
 * Play Store link built from the app's package name at class load; it ends with "&".
 */
package com.dordavia.sling.util;

import com.dordavia.sling.UtterApp;

public class StoreLinks {

    public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=" + UtterApp.appContext.getPackageName()+"&";

    public static int getBaseValue(){
        return 1;
    }
}

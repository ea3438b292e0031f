// Stand-in for the AWS SDK's TransferNetworkLossHandler: transfers to the local folder need no network, so connectivity changes are ignored.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TransferNetworkLossHandler extends BroadcastReceiver {

    private static TransferNetworkLossHandler instance;

    public static synchronized TransferNetworkLossHandler getInstance(Context context) {
        if (instance == null) instance = new TransferNetworkLossHandler();
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

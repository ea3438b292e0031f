// Stand-in for Helpshift Campaigns (not served here): no campaign service is reached, so the inbox is empty and no
// message is ever unread.
package com.helpshift.campaigns;

import android.app.Activity;
import android.content.Intent;

public class Campaigns {

    public static int getCountOfUnreadMessages() {
        return 0;
    }

    public static void showInbox(Activity activity) {
        activity.startActivity(new Intent(activity, InboxActivity.class));
    }
}

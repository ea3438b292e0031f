// Stand-in for Helpshift Campaigns (not served here): no campaign service is reached, so no message is ever unread.
package com.helpshift.campaigns;

public class Campaigns {

    public static int getCountOfUnreadMessages() {
        return 0;
    }
}

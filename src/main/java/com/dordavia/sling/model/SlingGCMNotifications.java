/*
 * Lists the kinds of push notification the app tells apart, as the constants of one nested enum
 * with no fields or methods. The constants carry no string or numeric codes of their own. Any
 * mapping from an incoming message to a constant therefore has to go through the constant names or
 * their declared order. Renaming or reordering entries changes what name() and ordinal() return
 * for them.
 */
package com.dordavia.sling.model;

public class SlingGCMNotifications {

    public enum SlingGCMNotificationType {
        TOPIC_UPDATE_TRENDS,
        LOG_PULL,
        PROMOTIONAL, TOPIC_APP_UPGRADE,
        TOPIC_INVITES_AVAILABLE,
        TOPIC_UPDATE_SERVER_CONFIG, TUTOR_AVAILABLE,
        TOPIC_COLLECTIONS_AVAILABLE,
        TOPIC_FETCH_PROFILE, TOPIC_FETCH_RATING, FORCE_SIGNOUT, CLEAR_APP_DATA, ACTION,
        UPDATE_TREND_LIST, UPDATE_PROFILE_PIC, UPDATE_PROFILE,
        TOPIC_CHAT_REQ_CONNECTIVITY_CHECK,
        SUBSCRIPTION_PLAN_EXPIRED,
        SUBSCRIPTION_PLAN_ACTIVATED,
        SUBSCRIPTION_PLAN_DEACTIVATED,
        REMOVE_PROFILE_PIC,
        TOPIC_UPDATE_PAYMENT_CONFIG,
        TOPIC_UPDATE_BASE_SERVER_URL,
        TOPIC_UPDATE_CATALOGUE,
        RE_DOWNLOAD_BOT_FILE,
        TOPIC_APP_UPGRADE_TUTOR,
        TOPIC_APP_UPGRADE_SLING_BUSINESS,
        UPDATE_STREAM_URL,
        TOPIC_APP_UPGRADE_SEED,
        BOT_SESSION,
        TOPIC_APP_UPGRADE_BETTERPLACE,
        SYNC_USER_SUBSCRIPTION,
        TOPIC_APP_UPGRADE_ROBI,
        RE_DOWNLOAD_BOT_ZIP,
        LOGOUT_USER,
        LIVE_CHAT_MESSAGE,

        TOPIC_TUTORS
    }
}

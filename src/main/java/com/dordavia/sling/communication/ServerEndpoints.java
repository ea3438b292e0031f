/*
 * Central catalogue of server endpoints, grouped into enums by backend service. Each constant
 * holds a relative path. On every call, getUrl reads the ServerBaseUrls object stored under the
 * "BASE_URLS" setting and takes that service's base URL from it, falling back to a built-in
 * default when the object or the value is missing or blank. It then concatenates base and path.
 * toString returns the same full URL, so a constant can be used wherever a URL string is expected.
 * ExternalUrls instead hold fixed absolute addresses.
 */
package com.dordavia.sling.communication;

import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

public class ServerEndpoints {
    
    /**
     * Endpoints resolved against the lambda device base URL, which is looked up again from the
     * stored settings on each call.
     */
    public enum DeviceLambdaUrls {
        POST_GCM_REGISTRATION("fcm"),
        
        POST_REQUEST_OTP("login/otp/request"),
        POST_LOGIN_OTP("login/otp"),
        POST_LOGIN_DIRECT("login/direct"),
        POST_GROUP_CONFIG("user/groupconfig"),
        
        // --- Payment APIs ---
        POST_INITIATE_PAYMENT("payment/intiate"),
        POST_PAYMENT("payment/inapppurchase"),
        GET_PAYMENT_PAYTM_CHECKSUM("payment/checksum/paytm");
        
        /**
         * The path has no leading slash, because getUrl joins base and path with no separator and
         * the base URLs end in a slash.
         */
        private String subUrl;
        
        DeviceLambdaUrls(String subUrl) {
            this.subUrl = subUrl;
        }
        
        /**
         * The full URL is built fresh on every call; nothing is cached in the constant.
         */
        public String getUrl() {
            return getBaseUrl() + subUrl;
        }
        
        /**
         * A null ServerBaseUrls and a blank value, as judged by StringUtils.isNotBlank, both lead
         * to the hard-coded default, so the base returned here is never null.
         */
        String getBaseUrl() {
            ServerBaseUrls serverBaseUrls = SettingsManager.getInstance().getObject("BASE_URLS", ServerBaseUrls.class);
            String baseUrl = serverBaseUrls == null ? null : serverBaseUrls.getLambdaDeviceApiBaseUrl();
            return StringUtils.isNotBlank(baseUrl) ? baseUrl : "https://api.appvendor.example/";
        }
        
        @Override
        public String toString() {
            return getUrl();
        }
    }
    
    /**
     * Subscription and billing endpoints, resolved against the payment sub-manager base URL from
     * the same stored settings.
     */
    public enum PaymentUrls {
        POST_CARRIER_BILLING("payment/gateway/initiatePayment"),
        POST_CARRIER_CONSENT_PAGE("payment/oredookuwaitconsentpage"),
        POST_UNSUBSCRIBE_PLAN("payment/unsubscribe");
        
        private String subUrl;
        
        PaymentUrls(String subUrl) {
            this.subUrl = subUrl;
        }
        
        public String getUrl() {
            return getBaseUrl() + subUrl;
        }
        
        String getBaseUrl() {
            ServerBaseUrls serverBaseUrls = SettingsManager.getInstance().getObject("BASE_URLS", ServerBaseUrls.class);
            String baseUrl = serverBaseUrls == null ? null : serverBaseUrls.getPaymentSubManagerDeviceApiBaseUrl();
            return StringUtils.isNotBlank(baseUrl) ? baseUrl : "http://submanager.billingvendor.example:8082/slingBilling/";
        }
        
        @Override
        public String toString() {
            return getUrl();
        }
    }
    
    /**
     * Chat endpoints resolved against the base URL from getGCFDeviceApiBaseUrl.
     */
    public enum ChatUrls {
        DELETE_CLOSE_LIVE_CHAT("api/chats");
        
        private String subUrl;
        
        ChatUrls(String subUrl) {
            this.subUrl = subUrl;
        }
        
        public String getUrl() {
            return getBaseUrl() + subUrl;
        }
        
        String getBaseUrl() {
            ServerBaseUrls serverBaseUrls = SettingsManager.getInstance().getObject("BASE_URLS", ServerBaseUrls.class);
            String baseUrl = serverBaseUrls == null ? null : serverBaseUrls.getGCFDeviceApiBaseUrl();
            return StringUtils.isNotBlank(baseUrl) ? baseUrl : "https://functions.appvendor.example/";
        }
        
        @Override
        public String toString() {
            return getUrl();
        }
    }
    
    public enum DashboardUrls {
        /**
         * The path is a format template, and getUrl returns it with %s still in place, so the
         * caller must fill it in; for example, String.format(url, "abc") turns report/%s into
         * report/abc.
         */
        EXPERT_ACTIVITY("report/%s");
        
        private String subUrl;
        
        DashboardUrls(String subUrl) {
            this.subUrl = subUrl;
        }
        
        public String getUrl() {
            return getBaseUrl() + subUrl;
        }
        
        String getBaseUrl() {
            ServerBaseUrls serverBaseUrls = SettingsManager.getInstance().getObject("BASE_URLS", ServerBaseUrls.class);
            String baseUrl = serverBaseUrls == null ? null : serverBaseUrls.getDashboardBaseUrl();
            return StringUtils.isNotBlank(baseUrl) ? baseUrl : "https://dashboard.appvendor.example:8070/";
        }
        
        @Override
        public String toString() {
            return getUrl();
        }
    }
    
    /**
     * Main device API endpoints on the Spring Boot device base URL; unlike the other enums, its
     * base lookup is private.
     */
    public enum DeviceApiUrls {
        // Get App's configuration data
        GET_SERVER_CONFIG("device/getserverconfigurations"),
        GET_LOCATION_FROM_IP_API_URL("device/ip"),
        
        POST_GET_PARTNER_APIS("device/getapimappingforcountry"),
        POST_USER_PROFILE("device/profile"),
        VERIFY_USER_DETAILS("device/verify"),
        POST_EDIT_PROFILE_DETAILS("device/v1/updateUserProfile"),
        POST_UPDATE_PROFILE_PIC("device/updateUserProfilePic"),
        
        // Institutions
        POST_VERIFY_INSTITUTION_CODE("device/verifypromocode"),
        POST_APPLY_INSTITUTION_CODE("device/subscribetopromocode"),
        
        PUT_APPLY_LANGUAGE_GROUP("device/applyLanguageGroup"),
        
        POST_GET_CATALOGUES("device/getcatalogues"),
        
        // Curriculum
        POST_GET_CHAPTERS("device/getchaptertopics"),
        POST_TOPIC_STATUS("device/savetopicstatus"),
        /**
         * A template with %d needs an integer argument: formatting device/cataloguetopics/%d with
         * 42 yields device/cataloguetopics/42, while a String argument makes String.format throw.
         */
        GET_CATALOGUE_TOPICS("device/cataloguetopics/%d"),
        /**
         * Placeholders are filled in order, so the %s value comes first and the %d value second.
         */
        GET_PRODUCT_TOPIC_REPORT("device/%s/producttopicreport/%d"),
        POST_GET_PRODUCT_PROGRESS("device/getusercourseprogress"),
        GET_CATALOGUE_TOPIC_REPORT("device/%s/cataloguetopicreport/%d"),
        
        // --- Payment APIs ---
        POST_PAYMENT_CONFIG("device/paymentConfig"),

        POST_UNLOCK_COURSE("device/unlockCourse"),
        
        POST_GET_PAYMENT_HISTORY("device/getpaymenthistory"),
        
        POST_SUBSCRIBE_CATALOGUE("device/subscribecatalogue"),
    
        /**
         * This is also a two-argument template, string then integer, even though it sits under a
         * subscriptions path rather than device.
         */
        GET_PLANS("subscriptions/%s/plans/%d"),
        
        // Live session
        POST_SAVE_LIVE_SESSION_COUNT("session/livesessioncount"),
    
        POST_RATING("device/rating"),

        POST_UPLOAD_BOT_SESSION("device/savebotchats"),
    
        POST_SAVE_SESSION_REPORT("device/savesessionreport"),
    
        POST_GET_TRANSLATION_CONFIG_FOR_LEARNER("device/gettranslationconfig"),
    
        POST_GET_BOT_TRANSLATION("device/gettranslation"),
    
        // Live chat
        GET_CHAT_REQUEST_CONFIG("device/getChatRequestConfiguration"),
    
        POST_CHAT_CONVERSATION("device/conversation"),
    
        GET_CHAT_SESSION("device/session"),
    
        POST_SESSION_ACK("device/session/acknowledgement"),
        POST_UPDATE_PRESENCE_STATUS("device/updatePresenceStatus"),
        POST_SESSION_VALIDATION("device/checkSessionValidity"),
        POST_SESSION_EXTEND("device/extendSession"),
        
        // Tutor Feedback
        POST_SAVE_TUTOR_FEEDBACK("device/savefeedback"),
        GET_TUTOR_FEEDBACK("device/getfeedback");
        
        private String subUrl;
        
        DeviceApiUrls(String subUrl) {
            this.subUrl = subUrl;
        }
        
        public String getUrl() {
            return getBaseUrl() + subUrl;
        }
        
        private String getBaseUrl() {
            ServerBaseUrls serverBaseUrls = SettingsManager.getInstance().getObject("BASE_URLS", ServerBaseUrls.class);
            String baseUrl = serverBaseUrls == null ? null : serverBaseUrls.getSpringBootDeviceApiBaseUrl();
            return StringUtils.isNotBlank(baseUrl) ? baseUrl : "https://services.appvendor.example/";
        }
        
        /**
         * Concatenating or logging a constant therefore produces its full URL rather than the enum
         * name, and each such use triggers a settings read.
         */
        @Override
        public String toString() {
            return getUrl();
        }
    }
    
    /**
     * Absolute addresses used as they are, with no settings lookup and no fallback.
     */
    public enum ExternalUrls {
        GET_GOOGLE_TRANSLATE_API_URL("https://www.googleapis.com/language/translate/v2"),
        GET_WIKIDICTIONARY_API_URL("https://en.m.wiktionary.org/wiki/"),
        SLING_APP_PLAY_STORE_URL("https://play.google.com/store/apps/details?id=com.dordavia.sling");
        
        private String url;
        
        ExternalUrls(String url) {
            this.url = url;
        }
        
        public String getUrl() {
            return url;
        }
        
        @Override
        public String toString() {
            return getUrl();
        }
    }

}

// Stand-in for the Helpshift SDK's R (android-helpshift not served here): its strings live in the app's resources.
package com.helpshift;

public final class R {

    public static final class string {
        public static final int hs__conversation_detail_error = com.dordavia.sling.expert.R.string.hs__conversation_detail_error;
        public static final int hs__description_invalid_length_error = com.dordavia.sling.expert.R.string.hs__description_invalid_length_error;
        public static final int hs__invalid_description_error = com.dordavia.sling.expert.R.string.hs__invalid_description_error;
        public static final int hs__username_blank_error = com.dordavia.sling.expert.R.string.hs__username_blank_error;
        public static final int hs__invalid_email_error = com.dordavia.sling.expert.R.string.hs__invalid_email_error;
        public static final int hs__email_required_hint = com.dordavia.sling.expert.R.string.hs__email_required_hint;
        public static final int hs__conversation_started_message = com.dordavia.sling.expert.R.string.hs__conversation_started_message;
    }
}

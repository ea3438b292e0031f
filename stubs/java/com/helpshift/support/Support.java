// Stand-in for the Helpshift SDK's Support (not served here; no support service with agents is rebuilt): opens its
// conversation screen, keeps the breadcrumbs that would go with a conversation.
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;

import com.helpshift.support.conversationform.ConversationActivity;

import java.util.ArrayList;
import java.util.List;

public class Support {

    private static final int MAX_BREADCRUMBS = 100;
    private static final List<String> breadcrumbs = new ArrayList<>();

    public static void showConversation(Activity activity, ApiConfig config) {
        showFAQSection(activity, null, config);
    }

    /** No FAQs come from a service here: the section is named above the conversation form. */
    public static void showFAQSection(Activity activity, String sectionPublishId, ApiConfig config) {
        activity.startActivity(new Intent(activity, ConversationActivity.class)
                .putExtra(ConversationActivity.EXTRA_PREFILL, config.getConversationPrefillText())
                .putExtra(ConversationActivity.EXTRA_SECTION, sectionPublishId));
    }

    public static synchronized void leaveBreadCrumb(String breadCrumb) {
        if (breadcrumbs.size() == MAX_BREADCRUMBS) {
            breadcrumbs.remove(0);
        }
        breadcrumbs.add(breadCrumb);
    }
}

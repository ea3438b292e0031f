/*
 * Callbacks a conversation form view uses to hand FAQ lists and search results to its host, and to
 * switch loading on and off.
 */
package com.helpshift.support.conversationform;

import com.helpshift.domain.model.SearchResult;
import com.helpshift.support.Faq;

import java.util.ArrayList;

public interface ConversationFormListener {
    void showFaqs(final ArrayList<Faq> faqs);
    void showLoading();
    void showSearch(final SearchResult result);
    void hideLoading();
    void clearSearch();
}

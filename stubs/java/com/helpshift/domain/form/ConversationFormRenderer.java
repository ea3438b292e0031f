// Stand-in for Helpshift's ConversationFormRenderer (not served here): what the new-conversation form shows.
package com.helpshift.domain.form;

import com.helpshift.common.exception.CoreException;
import com.helpshift.domain.model.SearchResult;

import java.util.ArrayList;

public interface ConversationFormRenderer {
    void showDescriptionEmptyError();
    void showDescriptionLengthError();
    void showDescriptionInvalidError();
    void clearDescriptionError();
    void showUsernameEmptyError();
    void showUsernameInvalidError();
    void clearUsernameError();
    void showEmailEmptyError();
    void showEmailInvalidError();
    void clearEmailError();
    void hideImageAttachmentButton();
    void showImageAttachmentButton();
    void showImageAttachment(String screenshotPath, String screenshotName, Long screenshotSize);
    void hideImageAttachment();
    void setDescription(String description);
    void setUsername(String username);
    void setEmail(String email);
    void showProfileForm();
    void hideProfileForm();
    void setEmailRequired();
    void showStartConversationButton();
    void hideStartConversationButton();
    void openConversation(long issueId);
    void exit();
    void showSearchResults(SearchResult result);
    void showProgressBar();
    void hideProgressBar();
    void showConversationStartedMessage();
    void showFaqSearchResults(ArrayList faqs);
    void showErrorMessage(CoreException exception);
    void enableForm();
    void disableForm();
    void clearSearchResults();
}

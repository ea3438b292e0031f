/*
 * Maps each render request from the conversation form's domain logic onto Android widgets. Field
 * errors go to the input layouts, attachment data to the screenshot card, and progress to the
 * progress bar. Menu buttons are toggled through the optional menu listener. Loading, search and
 * FAQ results are handed to the form listener rather than drawn here. All widgets and both
 * listeners are fixed at construction, so the view holds no state of its own beyond those
 * references.
 */
package com.helpshift.support.conversationform;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.helpshift.R;
import com.helpshift.common.exception.CoreException;
import com.helpshift.domain.form.ConversationFormRenderer;
import com.helpshift.domain.model.SearchResult;
import com.helpshift.support.format.FileSize;
import com.helpshift.support.menu.MenuItemType;
import com.helpshift.support.menu.MenuItemsListener;
import com.helpshift.support.util.ErrorUtil;
import com.helpshift.support.util.ImageUtil;
import com.helpshift.views.ToastUtil;

import java.util.ArrayList;

/**
 * Renders the state of the conversation form onto the screen's views and forwards
 * navigation requests to the {@link ConversationFormListener}.
 */
public class ConversationFormView implements ConversationFormRenderer {

    /**
     * Source of localized strings and the context for the toast.
     */
    private final Context context;
    private final TextInputLayout descriptionLayout;
    private final TextInputEditText descriptionInput;
    private final TextInputLayout usernameLayout;
    private final TextInputEditText usernameInput;
    private final TextInputLayout emailLayout;
    private final TextInputEditText emailInput;
    private final ProgressBar progressBar;
    private final ImageView screenshotImage;
    private final TextView screenshotName;
    private final TextView screenshotSize;
    private final CardView screenshotContainer;
    private final ImageButton removeScreenshotButton;
    /**
     * Anchor view that ErrorUtil uses to display error messages.
     */
    private final View rootView;
    /**
     * Receives the loading, search and FAQ requests that this class does not render itself.
     */
    private final ConversationFormListener listener;
    /**
     * May be null; performAction then skips menu updates instead of failing.
     */
    private final MenuItemsListener actionListener;

    /**
     * Package-private, so instances are created from within this package; it only stores the given
     * widgets and listeners.
     */
    ConversationFormView(final Context context,
                         final TextInputLayout descriptionLayout,
                         final TextInputEditText descriptionInput,
                         final TextInputLayout usernameLayout,
                         final TextInputEditText usernameInput,
                         final TextInputLayout emailLayout,
                         final TextInputEditText emailInput,
                         final ProgressBar progressBar,
                         final ImageView screenshotImage,
                         final TextView screenshotName,
                         final TextView screenshotSize,
                         final CardView screenshotContainer,
                         final ImageButton removeScreenshotButton,
                         final View rootView,
                         final ConversationFormListener listener,
                         final MenuItemsListener actionListener) {
        this.context = context;
        this.descriptionLayout = descriptionLayout;
        this.descriptionInput = descriptionInput;
        this.usernameLayout = usernameLayout;
        this.usernameInput = usernameInput;
        this.emailLayout = emailLayout;
        this.emailInput = emailInput;
        this.progressBar = progressBar;
        this.screenshotImage = screenshotImage;
        this.screenshotName = screenshotName;
        this.screenshotSize = screenshotSize;
        this.screenshotContainer = screenshotContainer;
        this.removeScreenshotButton = removeScreenshotButton;
        this.rootView = rootView;
        this.listener = listener;
        this.actionListener = actionListener;
    }

    /**
     * getText returns a CharSequence that may carry styling; toString keeps only the plain text
     * that the error and hint setters receive.
     */
    private String getString(int resId) {
        return context.getText(resId).toString();
    }

    @Override
    public void showDescriptionEmptyError() {
        // Every error method goes through setFieldError, so enabling the error slot and setting
        // its text always stay paired.
        setFieldError(descriptionLayout, getString(R.string.hs__conversation_detail_error));
    }

    @Override
    public void showDescriptionLengthError() {
        setFieldError(descriptionLayout, getString(R.string.hs__description_invalid_length_error));
    }

    @Override
    public void showDescriptionInvalidError() {
        setFieldError(descriptionLayout, getString(R.string.hs__invalid_description_error));
    }

    @Override
    public void clearDescriptionError() {
        // A null message makes setFieldError disable the error slot as well as clear its text.
        setFieldError(descriptionLayout, null);
    }

    @Override
    public void showUsernameEmptyError() {
        setFieldError(usernameLayout, getString(R.string.hs__username_blank_error));
    }

    @Override
    public void showUsernameInvalidError() {
        setFieldError(usernameLayout, getString(R.string.hs__username_blank_error));
    }

    @Override
    public void clearUsernameError() {
        setFieldError(usernameLayout, null);
    }

    @Override
    public void showEmailEmptyError() {
        setFieldError(emailLayout, getString(R.string.hs__invalid_email_error));
    }

    @Override
    public void showEmailInvalidError() {
        setFieldError(emailLayout, getString(R.string.hs__invalid_email_error));
    }

    @Override
    public void clearEmailError() {
        setFieldError(emailLayout, null);
    }

    @Override
    public void hideImageAttachmentButton() {
        // The attachment button lives in the menu, so its visibility is changed through the menu
        // listener rather than through a widget held here.
        performAction(MenuItemType.SCREENSHOT_ATTACHMENT, false);
    }

    @Override
    public void showImageAttachmentButton() {
        performAction(MenuItemType.SCREENSHOT_ATTACHMENT, true);
    }

    @Override
    public void showImageAttachment(final String screenshotPath, final String screenshotName, final Long screenshotSize) {
        // Decoding happens before any view is touched. If it yields null, the method returns early
        // and the card keeps whatever it showed before.
        Bitmap bitmap = ImageUtil.decodeBitmap(screenshotPath, -1);
        if (bitmap == null) {
            return;
        }
        this.screenshotImage.setImageBitmap(bitmap);
        // A missing name or size is shown as empty text, so the previous attachment's values are
        // not left in place.
        this.screenshotName.setText(screenshotName != null ? screenshotName : "");
        String sizeString = "";
        if (screenshotSize != null) {
            // FileSize formats the raw byte count for display.
            sizeString = new FileSize(screenshotSize).getFormattedSize();
        }
        this.screenshotSize.setText(sizeString);
        // The image, the remove button and the card are all made visible; hideImageAttachment
        // reverses each of them.
        this.screenshotImage.setVisibility(View.VISIBLE);
        this.removeScreenshotButton.setVisibility(View.VISIBLE);
        this.screenshotContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideImageAttachment() {
        this.screenshotContainer.setVisibility(View.GONE);
        this.screenshotImage.setVisibility(View.GONE);
        this.removeScreenshotButton.setVisibility(View.GONE);
    }

    @Override
    public void setDescription(final String description) {
        this.descriptionInput.setText(description);
        // Moving the selection to the text's length puts the cursor after the inserted value, so
        // typing continues at the end. setUsername and setEmail do the same.
        this.descriptionInput.setSelection(this.descriptionInput.getText().length());
    }

    @Override
    public void setUsername(final String username) {
        this.usernameInput.setText(username);
        this.usernameInput.setSelection(this.usernameInput.getText().length());
    }

    @Override
    public void setEmail(final String email) {
        this.emailInput.setText(email);
        this.emailInput.setSelection(this.emailInput.getText().length());
    }

    @Override
    public void showProfileForm() {
        this.usernameInput.setVisibility(View.VISIBLE);
        this.emailInput.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProfileForm() {
        this.usernameInput.setVisibility(View.GONE);
        this.emailInput.setVisibility(View.GONE);
    }

    @Override
    public void setEmailRequired() {
        // Replaces the email field's hint with the required-email text; nothing in this class
        // changes it back.
        this.emailInput.setHint(getString(R.string.hs__email_required_hint));
    }

    @Override
    public void showStartConversationButton() {
        performAction(MenuItemType.START_NEW_CONVERSATION, true);
    }

    @Override
    public void hideStartConversationButton() {
        performAction(MenuItemType.START_NEW_CONVERSATION, false);
    }

    @Override
    public void openConversation(final long issueId) {
        // The issue id is not used here. Opening a conversation only asks the listener to show its
        // loading state, and exit asks it to hide that state.
        this.listener.showLoading();
    }

    @Override
    public void exit() {
        this.listener.hideLoading();
    }

    @Override
    public void showSearchResults(final SearchResult result) {
        // Search, FAQ and clear-search requests are passed unchanged to the form listener.
        this.listener.showSearch(result);
    }

    @Override
    public void showProgressBar() {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showConversationStartedMessage() {
        // ToastUtil builds the toast, which is centered vertically with zero offsets and shown for
        // the short duration.
        final Toast toast = ToastUtil.makeText(context, R.string.hs__conversation_started_message,
            Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    @Override
    public void showFaqSearchResults(final ArrayList faqs) {
        this.listener.showFaqs(faqs);
    }

    @Override
    public void showErrorMessage(final CoreException exception) {
        // ErrorUtil decides how the exception appears, using rootView as the anchor.
        ErrorUtil.showError(exception, rootView);
    }

    @Override
    public void enableForm() {

    }

    @Override
    public void disableForm() {

    }

    @Override
    public void clearSearchResults() {
        this.listener.clearSearch();
    }

    /**
     * For example, clearDescriptionError passes null; TextUtils.isEmpty(null) is true, so error
     * display is disabled and the text cleared. A non-empty message enables the error slot first
     * and then sets the text.
     */
    private void setFieldError(final TextInputLayout inputLayout, final CharSequence errorMessage) {
        inputLayout.setErrorEnabled(!TextUtils.isEmpty(errorMessage));
        inputLayout.setError(errorMessage);
    }

    /**
     * The boolean becomes the visibility flag passed to updateMenuItem: show callers pass true and
     * hide callers pass false. With no menu listener the call does nothing.
     */
    private void performAction(final MenuItemType action, final boolean details) {
        if (this.actionListener != null) {
            this.actionListener.updateMenuItem(action, details);
        }
    }
}

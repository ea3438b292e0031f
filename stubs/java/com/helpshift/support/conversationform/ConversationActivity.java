// Stand-in for the Helpshift SDK's conversation screen (not served here; no support service with agents is rebuilt):
// the new-conversation form of ConversationFormView, filled from the call's prefilled text, the identified user's name
// and email, and the FAQ section where one is given. Its Send item checks the form by plain rules of its own and, for
// a good form, logs the message with the user's name and email (no service takes it) and closes.
package com.helpshift.support.conversationform;

import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.dordavia.sling.expert.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.helpshift.Core;
import com.helpshift.HelpshiftUser;
import com.helpshift.domain.model.SearchResult;
import com.helpshift.support.Faq;
import com.helpshift.support.menu.MenuItemType;
import com.helpshift.support.menu.MenuItemsListener;

import java.util.ArrayList;

public class ConversationActivity extends AppCompatActivity implements ConversationFormListener, MenuItemsListener {

    public static final String EXTRA_PREFILL = "prefill";
    public static final String EXTRA_SECTION = "section";
    private static final int MIN_DESCRIPTION_LENGTH = 10;

    private ConversationFormView form;
    private boolean startShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hs__conversation_form);
        setTitle(R.string.hs__conversation_header);
        form = new ConversationFormView(this,
                (TextInputLayout) findViewById(R.id.hs__description_layout),
                (TextInputEditText) findViewById(R.id.hs__description),
                (TextInputLayout) findViewById(R.id.hs__username_layout),
                (TextInputEditText) findViewById(R.id.hs__username),
                (TextInputLayout) findViewById(R.id.hs__email_layout),
                (TextInputEditText) findViewById(R.id.hs__email),
                (ProgressBar) findViewById(R.id.hs__progress),
                (ImageView) findViewById(R.id.hs__screenshot),
                (TextView) findViewById(R.id.hs__screenshot_name),
                (TextView) findViewById(R.id.hs__screenshot_size),
                (CardView) findViewById(R.id.hs__screenshot_container),
                (ImageButton) findViewById(R.id.hs__remove_screenshot),
                findViewById(R.id.hs__root), this, this);
        String prefill = getIntent().getStringExtra(EXTRA_PREFILL);
        form.setDescription(prefill == null ? "" : prefill);
        HelpshiftUser user = Core.getUser();
        if (user != null) {
            form.setUsername(user.getName() == null ? "" : user.getName());
            form.setEmail(user.getEmail() == null ? "" : user.getEmail());
        }
        String section = getIntent().getStringExtra(EXTRA_SECTION);
        if (section != null) {
            TextView sectionText = (TextView) findViewById(R.id.hs__faq_section);
            sectionText.setText(getString(R.string.hs__faq_section, section));
            sectionText.setVisibility(View.VISIBLE);
        }
        form.hideImageAttachment();
        form.hideProgressBar();
        form.showStartConversationButton();
    }

    @Override
    public void updateMenuItem(MenuItemType menuItemType, boolean visible) {
        if (menuItemType == MenuItemType.START_NEW_CONVERSATION) {
            startShown = visible;
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hs__conversation_form, menu);
        menu.findItem(R.id.hs__start_new_conversation).setVisible(startShown);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.hs__start_new_conversation) {
            return super.onOptionsItemSelected(item);
        }
        String description = text(R.id.hs__description), name = text(R.id.hs__username), email = text(R.id.hs__email);
        boolean valid = true;
        if (description.isEmpty()) {
            form.showDescriptionEmptyError();
            valid = false;
        } else if (description.length() < MIN_DESCRIPTION_LENGTH) {
            form.showDescriptionLengthError();
            valid = false;
        } else {
            form.clearDescriptionError();
        }
        if (name.isEmpty()) {
            form.showUsernameEmptyError();
            valid = false;
        } else {
            form.clearUsernameError();
        }
        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            form.showEmailInvalidError();
            valid = false;
        } else {
            form.clearEmailError();
        }
        if (valid) {
            form.hideStartConversationButton();
            form.showConversationStartedMessage();
            Log.i("Helpshift", "New conversation from " + name + " <" + email + ">: " + description);
            finish();
        }
        return true;
    }

    private String text(int id) {
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    @Override
    public void showFaqs(ArrayList<Faq> faqs) {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void showSearch(SearchResult result) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void clearSearch() {
    }
}

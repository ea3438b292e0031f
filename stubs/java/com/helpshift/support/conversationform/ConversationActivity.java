// Stand-in for the Helpshift SDK's conversation screen (not served here; no support service with agents is rebuilt):
// the new-conversation form of ConversationFormView, filled from the call's prefilled text, the identified user's name
// and email, and the FAQ section where one is given.
package com.helpshift.support.conversationform;

import android.os.Bundle;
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

import java.util.ArrayList;

public class ConversationActivity extends AppCompatActivity implements ConversationFormListener {

    public static final String EXTRA_PREFILL = "prefill";
    public static final String EXTRA_SECTION = "section";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hs__conversation_form);
        setTitle(R.string.hs__conversation_header);
        ConversationFormView form = new ConversationFormView(this,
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
                findViewById(R.id.hs__root), this, null);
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

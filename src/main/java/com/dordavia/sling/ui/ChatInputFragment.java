/*
 * Bottom input bar for the bot chat screen: a response button that, when tapped, reveals a text
 * field with a send button and a try-count label. The host activity must be a
 * ScrBotChatConversation and implement ChatInputListener, since clicks and keyboard helpers cast
 * it to both. Sending passes the trimmed text to onSend. A text watcher shows the send button and
 * counter only while the field holds non-blank text, and resetState returns the bar to the
 * collapsed response button with a count of three.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.Button;

public class ChatInputFragment extends Fragment implements View.OnClickListener {

    EditText inputField;

    Button responseButton;

    LinearLayout sendContainer;

    ImageView sendButton;

    TextView tryCountView;

    /**
     * Set in onAttach(Context); every method that casts it assumes the fragment is attached.
     */
    Activity activity;

    View divider;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to Activity, so attaching to a non-Activity context throws
        // ClassCastException here.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.chat_bottom_bot_text, container, false);
        sendButton = parent.findViewById(R.id.ivSend);
        inputField = parent.findViewById(R.id.etResponseMessage);
        responseButton = parent.findViewById(R.id.btInputResponse);
        sendContainer = parent.findViewById(R.id.rlMsgSend);
        tryCountView = parent.findViewById(R.id.try_count);
        responseButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        // Only the newline filter is installed, replacing any filters set by the layout.
        inputField.setFilters(new InputFilter[]{newlineFilter});
        // INVISIBLE rather than GONE keeps the send button's space reserved, so the field does not
        // shift when it appears.
        sendButton.setVisibility(View.INVISIBLE);
        tryCountView.setVisibility(View.GONE);
        divider = parent.findViewById(R.id.divider);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Whitespace-only text counts as empty, so "  " keeps the send button and counter
                // hidden.
                if (s.toString().trim().length() > 0) {
                    tryCountView.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    tryCountView.setVisibility(View.GONE);
                    sendButton.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return parent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btInputResponse:
                responseButton.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
                sendContainer.setVisibility(View.VISIBLE);
                showKeyboard();
                // The two tasks run 300 ms and 400 ms after the tap, so the focus request comes
                // after the delayed u() call and after the keyboard toggle.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrBotChatConversation) activity).u();
                    }
                }, 300);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputField.requestFocus();
                    }
                }, 400);
                break;
            case R.id.ivSend:
                // The text is trimmed before onSend; the field itself is not cleared here.
                String input_text = inputField.getText().toString();
                input_text = input_text.trim();
                ((ChatInputListener) activity).onSend(input_text);
                break;
        }
        ((ScrBotChatConversation) activity).u();
    }

    public interface ChatInputListener {
        public void onSend(String response);
    }

    /**
     * Hides the keyboard through the response button's window token, collapses the bar back to the
     * response button and resets the label to three tries.
     */
    public void resetState() {
        hideKeyboard(responseButton);
        responseButton.setVisibility(View.VISIBLE);
        divider.setVisibility(View.GONE);
        sendContainer.setVisibility(View.GONE);

        setTryCount("3");
    }

    // Drops a lone newline so the single-line input cannot be broken by Enter
    private InputFilter newlineFilter = new InputFilter() {
        // Only input exactly equal to "\n" is removed; pasted text with newlines among other
        // characters passes unchanged, and returning null keeps the source as typed.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source != null && source.toString().equalsIgnoreCase("\n"))
                return "";
            return null;
        }
    };

    /**
     * count must parse as an int or NumberFormatException is thrown; values above 1 use the plural
     * string, so "3" gives the plural while "1", "0" or negatives give the singular, and the
     * original string is what gets formatted in.
     */
    public void setTryCount(String count) {
        int val = Integer.parseInt(count);
        if (val > 1)
            tryCountView.setText(String.format(getString(R.string.lbl_bot_input_default_try_count_plural), count));
        else
            tryCountView.setText(String.format(getString(R.string.lbl_bot_input_default_try_count_singular), count));
    }

    public void showKeyboard() {
        ((ScrBotChatConversation) activity).u();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles, so calling this while the keyboard is already shown hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Any attached view in the same window can supply the token used to hide the keyboard.
     */
    public void hideKeyboard(View parent) {
        ((ScrBotChatConversation) activity).u();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow((parent).getWindowToken(), 0);
    }

    public void clearInput() {
        inputField.setText("");
    }

}

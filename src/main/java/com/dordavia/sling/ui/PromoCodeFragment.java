/*
 * Lets the user enter an organization code, checks it locally, and sends it to LoginController
 * either to be applied to the stored phone number or only verified, then reacts to the outcome
 * that arrives through eventNotify. Clicks from the Next button, the IME Done key and a dialog's
 * positive button all go through onClick, while text changes go through the text watcher into
 * updateNextButton, which keeps Next enabled only for non-blank input. The fragment listens on
 * event channel 8 between onStart and onStop, and each outcome posts its dialog dismissal and
 * toast on uiHandler 1000 ms later. The arguments pick the title, the button label, whether the
 * no-code link shows, and an optional prefilled code.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

public class PromoCodeFragment extends BaseFragment implements View.OnClickListener, EventListener {
    private View rootView;
    /**
     * Cast from the attaching activity in onAttach, so the cast throws if it is not a
     * BaseActivity; it is used to set the title, run UI work, finish or go back.
     */
    private BaseActivity host;
    /**
     * Read from EXTRA_SOURCE and null when there are no arguments; "SOURCE_SIGN_UP" switches the
     * title, button label and no-code link, and "SOURCE_DRAWER" with a stored phone number makes
     * Next apply the code instead of only verifying it.
     */
    private String source;
    private TextInputLayout codeInputLayout;
    private EditText codeInput;
    private Button nextButton;
    private boolean codeApplied;//true once the entered code has been applied
    private boolean successHandled;//true once the success path has been posted

    private LoadingDialog progressDialog;
    /**
     * Both are created in setupViews and set to null in onDestroyView; uiHandler runs the delayed
     * outcome work from eventNotify, and delayHandler clears the field error after the text goes
     * blank.
     */
    private Handler uiHandler, delayHandler;

    /**
     * Rewritten by updateNextButton (trimmed), isCodeValid (raw) and onClick (lower-cased), so its
     * content depends on which ran last; only the lower-cased form is sent to LoginController.
     */
    private String codeValue;
    /**
     * Mirrors the enabled state that updateNextButton gives Next and gates the IME Done action.
     */
    private boolean inputValid;
    /**
     * Stays "" when there are no arguments; a non-empty value prefills the field instead of
     * focusing it and opening the keyboard.
     */
    private String promoCode = "";
    private TextView dontHaveCodeView;
    /**
     * The positive-button branches of onClick dismiss these by the view's Integer tag, 1 or 2.
     */
    private ConfirmationDialog confirmDialog, errorDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frg_promo_code, null);

        Bundle extras = getArguments();
        if (extras != null) {
            source = extras.getString("EXTRA_SOURCE");
            promoCode = extras.getString("EXTRA_PROMO_CODE","");
        }

        // The null check comes first because source is null when no arguments were passed.
        if (!StringUtils.isNullOrEmpty(source) && source.equals("SOURCE_SIGN_UP")) {
            host.setTitle(R.string.title_learner_sign_up);
        }else
        {
            host.setTitle(R.string.nav_menu_organization_code);
        }
        host.invalidateOptionsMenu();

        setupViews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers on event channel 8 with 1000 as the second argument; onStop removes the
        // registration, so outcomes arrive only while the fragment is started.
        registerDelayedCheck();
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgPromoCode",
                new AnalyticsEvent.AnalyticsEventBuilder()
                        .setScreenName(getString(R.string.anl_scr_promo_code))
                        .build());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters from channel 8 here, which happens before onDestroyView sets uiHandler to
        // null, the handler eventNotify posts to.
        registerListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgPromoCode");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        uiHandler = null;
        delayHandler = null;
    }

    private void registerDelayedCheck() {
        EventManager.getInstance().getChannel(8).register(this, 1000);
    }

    private void registerListener() {
        EventManager.getInstance().getChannel(8).unregister(this);
    }

    /**
     * Builds the progress dialog and handlers and wires the listeners before the final step sets
     * the text: setText on a prefilled code fires the text watcher, which calls updateNextButton
     * and so needs nextButton, codeInputLayout and delayHandler to exist already.
     */
    private void setupViews() {
        progressDialog = new LoadingDialog(rootView.getContext());
        progressDialog.setCancelable(false);
        uiHandler = new Handler();
        nextButton = (Button) rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);

        codeInputLayout = (TextInputLayout) rootView.findViewById(R.id.tlInstitutionCode);
        codeInput = (EditText) rootView.findViewById(R.id.etInstitutionCode);
        // The watcher field is initialised together with the object, so it is already non-null
        // here although it is declared further down.
        codeInput.addTextChangedListener(textWatcher);

        dontHaveCodeView = (TextView) rootView.findViewById(R.id.tvDontHaveACode);
        dontHaveCodeView.setOnClickListener(this);


        codeInput.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                // Done submits only when updateNextButton last saw non-blank text; returning false
                // otherwise leaves the action to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && inputValid) {
                    onClick(nextButton);
                    return true;
                }
                return false;
            }
        });

        delayHandler = new Handler();

        if (!StringUtils.isNullOrEmpty(source) && source.equals("SOURCE_SIGN_UP")) {
            nextButton.setText(R.string.btn_next);
            dontHaveCodeView.setVisibility(View.VISIBLE);
        } else {
            nextButton.setText(R.string.btn_done);
            dontHaveCodeView.setVisibility(View.GONE);
        }

        // An empty code gets focus and the keyboard; a prefilled one is set as text, which runs
        // updateNextButton and enables Next.
        if (StringUtils.isNullOrEmpty(promoCode)) {
            codeInput.requestFocus();
            showKeyboard();
        } else {
            codeInput.setText(promoCode);
        }
    }

    /**
     * Next is checked in this order: free sessions left blocks with an error dialog, then the
     * pattern check, then connectivity, and only then is the code sent. For example, with no free
     * sessions left, "Abc12" passes the pattern and, online from the drawer with a stored phone
     * number, is applied as "abc12".
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNext:
                //If user already have free sessions and trying to enter promo code restrict them
                if (SubscriptionController.getInstance().hasFreeSessionsLeft()) {
                    showErrorDialog(R.string.err_cannot_apply_promo_code, null);
                    return;
                }

                if (isCodeValid()) {
                    // runOnUiThread runs the task at once when already on the UI thread, so the
                    // error is cleared and the keyboard hidden before the request starts.
                    host.runOnUiThread(new Runnable() {
                        public void run() {
                            codeInputLayout.setError(null);
                            hideKeyboard();
                        }
                    });
                    //Call to check if internet available
                    if (NetworkUtils.isNetworkAvailable()) {
                        host.runOnUiThread(new Runnable() {
                            public void run() {
                                progressDialog.setMessage(rootView.getContext().getString(R.string.str_verifying_organization_code));
                                showDialog(progressDialog);
                            }
                        });
                        // Locale.ROOT keeps the lower-casing independent of the device language.
                        codeValue = codeInput.getText().toString().toLowerCase(Locale.ROOT);
                        // source is checked for null before equals; a drawer source without a
                        // stored phone number falls back to verify-only.
                        if (!StringUtils.isNullOrEmpty(source) && !StringUtils.isNullOrEmpty(UserSession.getInstance().getPhoneNumber()) && source.equals("SOURCE_DRAWER")) {
                            //For existing users (from drawer)
                            LoginController.getInstance().applyInstitutionCode(UserSession.getInstance().getPhoneNumber(), codeValue);
                        }else
                            //Otherwise only verify the code
                        {
                            LoginController.getInstance().verifyInstitutionCode(codeValue);
                        }

                    } else {
                        UiUtils.showToast("Please connect to the internet", Toast.LENGTH_SHORT);
                    }
                } else {
                    // Any character besides ASCII letters and digits, such as the space in "ab c"
                    // or a hyphen, lands here and shows the error under the field.
                    codeInputLayout.setError(getString(R.string.err_invalid_organization_code));
                }
                break;
            // Positive buttons are told apart by their Integer tag: 1 dismisses errorDialog and
            // finishes the host; 2 dismisses confirmDialog, shows the progress dialog and applies
            // the code to the stored phone number without the source check used by Next.
            case R.id.btnPositive:
                if (((Integer) view.getTag()) == 1) {
                    errorDialog.dismiss();
                    host.finish();
                } else if (((Integer) view.getTag()) == 2) {
                    host.runOnUiThread(new Runnable() {
                        public void run() {
                            confirmDialog.dismiss();
                            progressDialog.setMessage(rootView.getContext().getString(R.string.str_verifying_organization_code));
                            showDialog(progressDialog);
                        }
                    });
                    codeValue = codeInput.getText().toString().toLowerCase(Locale.ROOT);
                    LoginController.getInstance().applyInstitutionCode(UserSession.getInstance().getPhoneNumber(), codeValue);
                }
                break;
        }
    }

    /**
     * Trims the text, so "   " counts as blank: Next is dimmed to half alpha and disabled, and the
     * field error is cleared 50 ms later on delayHandler. Any other text restores full alpha and
     * enables Next.
     */
    private void updateNextButton() {
        codeValue = codeInput.getText().toString().trim();
        if (StringUtils.isNullOrEmpty(codeValue)) {
            inputValid = false;
            nextButton.setAlpha(.5f);
            delayHandler.postDelayed(new Runnable() {
                public void run() {
                    codeInputLayout.setError(null);
                }
            }, 50);
        } else {
            inputValid = true;
            nextButton.setAlpha(1f);
        }
        nextButton.setEnabled(inputValid);
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateNextButton();
        }
    };

    /**
     * Matches the untrimmed text against letters and digits only; the * quantifier also matches
     * the empty string, so blankness is left to updateNextButton.
     */
    private boolean isCodeValid() {
        codeValue = codeInput.getText().toString();
        return codeValue.matches("^[a-zA-Z0-9]*$");
    }

    /**
     * Handles outcome events from channel 8 and returns 1 for the codes it handles, 2 for 108 and
     * 109, and 3 for any other code. The failure codes post, 1000 ms later on uiHandler, a
     * dismissal of the progress dialog and a toast, while 145 is accepted with no action.
     */
    @Override
    public int eventNotify(int eventType, Object dataObject) {
        int eventPriority = 1;
        switch (eventType) {
            case 149:
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        UiUtils.showResToast(R.string.error_applying_organization_code_failed, Toast.LENGTH_SHORT);
                    }
                }, 1000);
                break;
            case 146:
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        UiUtils.showResToast(R.string.error_verifying_organization_code_failed, Toast.LENGTH_SHORT);
                    }
                }, 1000);
                break;
            case 147:
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        UiUtils.showResToast(R.string.error_verifying_organization_code_incorrect, Toast.LENGTH_SHORT);
                    }
                }, 1000);
                break;
            // 108 and 109 mark the code as applied and start the one-time success path directly.
            case 108:
            case 109:
                eventPriority = 2;
                codeApplied = true;

                onCodeAppliedSuccess();
                break;

            case 152:
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        UiUtils.showToast(getString(R.string.msg_organization_code_already_applied), Toast.LENGTH_SHORT);
                    }
                }, 1000);
                break;

            case 148:
                // 148 leads to success only if 108 or 109 already set codeApplied; arriving first,
                // it changes nothing.
                if (codeApplied) {
                    onCodeAppliedSuccess();
                }
                break;
            case 145:
                break;
            case 107:
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        UiUtils.showResToast(R.string.error_user_does_not_exist, Toast.LENGTH_SHORT);
                    }
                }, 1000);
                break;
            default:
                eventPriority = 3;
                break;
        }
        return eventPriority;
    }

    /**
     * Dismisses the progress dialog, shows the success toast and goes back after 1000 ms. This
     * runs only on the first call, so a 148 after 108/109 does not repeat it.
     */
    private void onCodeAppliedSuccess() {
        if (successHandled) {
            return;
        }
        successHandled = true;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDialog(progressDialog);
                UiUtils.showResToast(R.string.msg_organization_code_applied_successfully, Toast.LENGTH_SHORT);
                host.onBackPressed();
            }
        }, 1000);
    }

    /**
     * Builds a new ConfirmationDialog on each call and keeps it in errorDialog for onClick to
     * dismiss; the fifth argument is true only when no listener is given, as in the free-sessions
     * case.
     */
    private void showErrorDialog(final int resId, final View.OnClickListener listener) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                errorDialog = new ConfirmationDialog(getActivity(),
                        1,
                        getString(resId),
                        getString(R.string.dlg_btn_ok),
                        listener == null,
                        listener);
                errorDialog.show();
            }
        });
    }
}

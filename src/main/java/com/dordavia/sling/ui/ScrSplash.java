/*
 * Runs the launch screen and phone-number entry for signing in with a one-time code. onCreate
 * starts the Play install-referrer lookup and sends a logged-in user straight on to the next
 * screen. Otherwise each onResume posts startupCheckTask, which checks Play Services, a mandatory
 * upgrade and the country, then calls proceedAfterDelay, which plays the intro animation that
 * reveals the number form. Get OTP checks the number against the selected country's format and
 * hands it to LoginController. Results come back through eventNotify while the screen is started,
 * and lead to the login screen, an error dialog or the account-suspended dialog.
 */
package com.dordavia.sling.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.framework.core.logging.AppLogger;
import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.communication.ServerEndpoints;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.GcmController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.ui.livechat.ScrLiveChats;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.util.AppUpgradeManager;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.SlingTaskHelper;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.SystemUtils;
import com.dordavia.sling.util.UiUtils;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity itself is the dialog-cancel, click, install-referrer and event listener, so views,
 * dialogs, the referrer client and event channel 8 all call back into this one instance and share
 * its fields.
 */
public class ScrSplash extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener, InstallReferrerStateListener, EventListener {
    /**
     * Only afterTextChanged does any work, so the submit state is always worked out from the
     * field's final text after each edit.
     */
    private TextWatcher mobileTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // no-op
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // no-op
        }

        public void afterTextChanged(Editable s) {
            updateSubmitState();
        }
    };
    /**
     * Runs startupCheckTask. onResume posts it and onPause removes it, so neither the check nor
     * its offline retry stays queued while the screen is paused.
     */
    private BackgroundHandler handler = new BackgroundHandler();
    private TextView messageView, countryHintView, alreadyReceivedOtpView, termsView;
    private EditText mobileNoEdit;
    private LinearLayout countryCodeLayout;
    private ImageView countryFlagView;
    private TextView countryCodeView;
    private TextInputLayout mobileInputLayout;
    private Button getOtpButton;
    private ConfirmationDialog loadingIndicator;
    private LoadingDialog progressDialog;
    private Toast backToast = null;
    private NotifyDialog2 suspendedDialog;
    private AddNoteDialog upgradeDialog = null;
    /**
     * Set by animateIntro, so a later proceedAfterDelay run, such as after another onResume, does
     * not replay the intro animation.
     */
    private boolean splashFinished;
    /**
     * Retry interval in milliseconds for startupCheckTask while no country is saved and the
     * network is down.
     */
    private static long splashDelay = 5000;
    private InstallReferrerClient installReferrerClient;
    private String userId, mobileNumber;
    /**
     * mobileNumberValid controls whether the keyboard Done key submits. isStarted is true between
     * onStart and onStop and guards navigateToLogin. countryDialogShown makes the first close of
     * the country picker force the country views visible, only once.
     */
    private boolean mobileNumberValid, isStarted, countryDialogShown;
    /**
     * delayHandler delays the reaction to login events. validationHandler clears the input error
     * 50 ms after the field becomes unusable.
     */
    private Handler delayHandler, validationHandler;

    /**
     * Copies the caller's extras into a fresh Bundle, or uses an empty one for null. The NEW_TASK
     * and CLEAR_TASK flags clear the existing task, so this screen becomes its only activity.
     */
    public static void launch(Context context, Bundle b) {
        Intent i = new Intent(context, ScrSplash.class);
        i.putExtras(b != null ? new Bundle(b) : new Bundle());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Queued before the logged-in redirect, so the delayed check is posted even when onCreate
        // finishes the activity straight away.
        scheduleAppUsageEvent();

        // Initialize the Install Referrer client, to get this installation's GP referrer
        installReferrerClient = InstallReferrerClient.newBuilder(this).build();

        // Try to bind this service to the service which will provide the Referral
        try {
            // The connection is asynchronous and its result arrives in
            // onInstallReferrerSetupFinished. A failure to bind is only logged, so the splash
            // continues without referrer data.
            installReferrerClient.startConnection(this);
        } catch (Exception e) {
            AppLogger.log(Log.ERROR, "ScrSplash", "Error while binding to Install Referrer client : " + e.getMessage());
        }

        // On redirect this returns before setContentView, so initViews never runs and the view
        // fields stay null. This is why onResume checks mobileNoEdit for null.
        if (redirectIfLoggedIn(getIntent())) return;
        setContentView(R.layout.scr_splash);
        initViews();

        AnalyticsHelper.getInstance()
                .trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Splash", "SPLASH_SCREEN_DISLPAYED", getString(R.string.anl_splash_screen_launched))
                        .build());
    }

    /**
     * After 500 ms it schedules the app-usage task with argument 0, but only when the stored day
     * count is still 0 and the DISABLE_APP_USAGE_EVENT_FOR_OLD_USER flag is false.
     */
    private void scheduleAppUsageEvent() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean disableNewLogic = SettingsManager.getInstance().getBoolean("DISABLE_APP_USAGE_EVENT_FOR_OLD_USER", false);
                if (SettingsManager.getInstance().getInt("APP_USAGE_ACTIVITY_DAY_COUNT", 0) == 0 && !disableNewLogic)
                    SlingTaskHelper.scheduleAppUsageActivityTask(ScrSplash.this, 0);
            }
        }, 500);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listening is tied to onStart and onStop, so login events are handled only while the
        // screen is visible, which matches the isStarted flag.
        startListening();
        isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopListening();
        isStarted = false;
    }

    /**
     * The flag and calling code start from the country at LoginController's selected index, so
     * that index must be valid in getCountries(). The text watcher is attached before getOtpButton
     * and the handlers are assigned. This is fine because the first programmatic text change comes
     * from onResume, after this method has finished.
     */
    private void initViews() {
        messageView = (TextView) findViewById(R.id.tvMessageSplash);
        countryFlagView = (ImageView) findViewById(R.id.ivCountryFlag);
        countryFlagView.setImageResource(LoginController.getInstance()
                .getCountries().get(LoginController.getInstance().getSelectedCountryIndex()).getFlagResId());
        countryCodeView = (TextView) findViewById(R.id.tvCountryCode);
        countryCodeView.setText(LoginController.getInstance()
                .getCountries().get(LoginController.getInstance().getSelectedCountryIndex())
                .getCallingCode());
        countryHintView = (TextView) findViewById(R.id.tvCountryHint);
        countryCodeLayout = (LinearLayout) findViewById(R.id.llCountryCode);
        alreadyReceivedOtpView = (TextView) findViewById(R.id.tvAlreadyReceivedOtp);
        alreadyReceivedOtpView.setOnClickListener(this);
        termsView = (TextView) findViewById(R.id.tvTermsOfService);
        setupTermsLinks();

        if (StringUtils.isNullOrEmpty(SettingsManager.getInstance().getString("USER_COUNTRY", ""))) {
            setCountryViewsVisible(true);
        } else setCountryViewsVisible(true);

        countryCodeLayout.setOnClickListener(this);

        mobileInputLayout = (TextInputLayout) findViewById(R.id.tlMobileNo);
        mobileNoEdit = (EditText) findViewById(R.id.etMobileNo);
        // Clearing focus here and asking the llLogin container for focus below moves the first
        // focus away from the number field.
        mobileNoEdit.clearFocus();
        mobileNoEdit.addTextChangedListener(mobileTextWatcher);
        mobileNoEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done submits exactly like tapping Get OTP, but only while updateSubmitState last
                // judged the number usable. Returning false leaves the action to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && mobileNumberValid) {
                    onClick(getOtpButton);
                    return true;
                }
                return false;
            }
        });

        // Not cancelable, so it stays up until an event handler dismisses it after a send result.
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);

        findViewById(R.id.llLogin).requestFocus();

        delayHandler = new Handler();
        validationHandler = new Handler();

        getOtpButton = (Button) findViewById(R.id.btnGetOtp);
        getOtpButton.setOnClickListener(this);
    }

    /**
     * Puts two clickable spans at fixed character ranges of the terms string. Both open the same
     * terms link. The ranges must lie within the resource string's length, or setSpan throws.
     * LinkMovementMethod is what delivers taps to the spans.
     */
    private void setupTermsLinks() {
        SpannableString att = new SpannableString(getString(R.string.lbl_terms_of_service));
        att.setSpan(new TermsLinkSpan(ScrSplash.this), 63, 79, 0);
        att.setSpan(new TermsLinkSpan(ScrSplash.this), 84, 98, 0);
        termsView.setText(att, TextView.BufferType.SPANNABLE);
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().trackScreen(this, "ScrSplash", new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_splash_screen)).build());
        // Removing before posting keeps at most one pending check, even when the screen resumes
        // again while the offline retry is still queued.
        handler.removeCallbacks(startupCheckTask);
        handler.post(startupCheckTask);

        // Null when onCreate redirected a logged-in user and never built the views.
        if (mobileNoEdit != null) {
            String mobile = SettingsManager.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");
            // If a number was sent earlier but not yet verified, the field is refilled and the
            // already-received-OTP shortcut is shown. For example, last entered "98765" and last
            // verified "" shows it. If both are "98765", it is hidden.
            boolean isDiff = !SettingsManager.getInstance().getString("LAST_VERIFIED_MOB_NO", "").equals(mobile);

            if (StringUtils.isNotBlank(mobile) && isDiff) {
                mobileNoEdit.setText(mobile);
                alreadyReceivedOtpView.setVisibility(View.VISIBLE);
            } else alreadyReceivedOtpView.setVisibility(View.GONE);
        }

        Bundle extras = getIntent().getExtras();

        // A blocked-account launch shows the suspended dialog and skips the login-status dispatch.
        // The user id is kept so the support mail can include it.
        if (extras != null && extras.getBoolean("IS_BLOCKED", false)) {
            userId = extras.getString("USER_ID", "");
            showAccountSuspended();
            return;
        }

        // Cleared here so an id from an earlier blocked intent cannot reach a later support mail.
        userId = "";

        // Login types 0 and 1 raise their own events to this activity. Any other type falls back
        // to checking whether a code was already sent.
        if (!dispatchStatus(LoginController.getInstance().getLoginType())) {
            requestOtpIfNeeded(LoginController.getInstance().isOtpSent());
        }
    }

    /**
     * When a code was already sent, it feeds event 194 with the last entered number straight into
     * eventNotify. This runs the same delayed path to the login screen as an event 194 arriving on
     * the channel.
     */
    public void requestOtpIfNeeded(boolean otpSent) {
        if (otpSent)
            eventNotify(194, SettingsManager.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", ""));
    }

    /**
     * Returns true only for status codes 0 and 1, after passing event 196 or 199 to eventNotify.
     * The caller uses false to try the OTP-sent path instead.
     */
    public boolean dispatchStatus(int statusCode) {
        switch (statusCode) {
            case 0:
                eventNotify(196, null);
                return true;
            case 1:
                eventNotify(199, null);
                return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().endScreen(this, "ScrSplash");
        // Also drops the queued offline retry, so the check does not run while paused.
        cancelStartupCheck();
    }

    /**
     * Runs the checks in order. Without Play Services it stops, and the intro never plays. A
     * mandatory upgrade skips the GCM and country work and goes straight on, and the intro then
     * shows the upgrade dialog. With no saved country it either shows the offline message and
     * retries after splashDelay, or detects the country and loads data before going on. With a
     * saved country it only makes sure the country list is loaded. UI changes are sent to
     * runOnUiThread.
     */
    private Runnable startupCheckTask = new Runnable() {
        @Override
        public void run() {
            if (!SystemUtils.checkPlayServices(ScrSplash.this)) {
                AppLogger.log(Log.ERROR, "ScrSplash", "No Google Play Services !");
                return;
            }

            if (AppUpgradeManager.isUpgradeMandatory()) {
                proceedAfterDelay();
                return;
            }

            // Check for GCM registration state
            if (!SettingsManager.getInstance().getBoolean("GCM_REGISTERED", false))
                GcmController.getInstance().initHandler();

            if (StringUtils.isNullOrEmpty(SettingsManager.getInstance().getString("USER_COUNTRY", ""))) {
                if (!NetworkUtils.isNetworkAvailable()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messageView.setVisibility(View.VISIBLE);
                            messageView.setText(R.string.msg_not_connected_to_internet);
                        }
                    });
                    // Remove then post keeps a single retry queued. Each retry repeats the whole
                    // check until the network is back.
                    handler.removeCallbacks(startupCheckTask);
                    handler.postDelayed(startupCheckTask, splashDelay);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messageView.setVisibility(View.GONE);
                        }
                    });
                    // Try to detect country
                    LoginController.getInstance().detectCountryFromSim(getApplicationContext());

                    // The server configuration is fetched here only if none is held yet.
                    // proceedAfterDelay may fetch it again once a country with an ISO code is
                    // selected.
                    if (CommunicationController.getInstance().getServerConfiguration() == null)
                        CommunicationController.getInstance().fetchServerConfiguration();

                    AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Splash", "COUNTRY_REQUEST_SENT", getString(R.string.anl_country_detection_request_sent)).build());
                    LoginController.getInstance().ensureCountriesLoaded();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            proceedAfterDelay();
                        }
                    });
                }
            } else {
                LoginController.getInstance().ensureCountriesLoaded();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        proceedAfterDelay();
                    }
                });
            }
        }
    };

    /**
     * Waits 1000 ms, then tries SIM country detection again and fetches the server configuration
     * when the selected country has an ISO code. It logs a notification-tapped storyline when the
     * intent carries a non-blank title, and starts the intro once.
     */
    private void proceedAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // re-try if it wasn't done before
                LoginController.getInstance().detectCountryFromSim(getApplicationContext());

                // Relies on the selected country index being valid in the loaded list.
                Country country = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex());

                if (country.getISOCode() != null) {
                    CommunicationController.getInstance().fetchServerConfiguration();
                }

                Intent i = getIntent();

                Bundle extras = i.getExtras();
                if (extras != null) {
                    String title = extras.getString("title");
                    if (StringUtils.isNotBlank(title)) {
                        HashMap<String, Object> params = new HashMap<>();
                        // Reads the title from getIntent() again. Because onNewIntent calls
                        // setIntent, this is the newest intent's extras.
                        params.put(FirebaseStorylineController.KEY_TITLE, getIntent().getExtras().getString("title"));
                        FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_NOTIFICATION_TAPPED, params);
                    }
                }

                if (!splashFinished) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animateIntro();
                        }
                    });
                }
            }
        }, 1000);
    }

    /**
     * Cancels only startupCheckTask. Runnables posted to other handlers, such as the
     * proceedAfterDelay delay, still run.
     */
    private void cancelStartupCheck() {
        if (handler != null)
            handler.removeCallbacks(startupCheckTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SystemUtils.dismissPlayServicesDialog(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the next onResume and proceedAfterDelay read the new
        // extras, such as IS_BLOCKED or title.
        setIntent(intent);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case 0:
                // Connection established
                try {
                    ReferrerDetails referrerDetails = installReferrerClient.getInstallReferrer();
                    handleReferrerDetails(referrerDetails);
                } catch (RemoteException e) {
                    // A failed remote read only prints the stack trace and leaves the stored
                    // payload unchanged.
                    e.printStackTrace();
                }
                break;

            case 2:
                AppLogger.log(Log.INFO, "ScrSplash", "InstallReferrer not supported");
                // API not available on the current Play Store app
                break;

            case 1:
                AppLogger.log(Log.INFO, "ScrSplash", "InstallReferrer Unable to connect to the service");
                // Connection could not be established
                break;

            default:
                // Default not to be handled
                AppLogger.log(Log.INFO, "ScrSplash", "InstallReferrer responseCode not to be handled for : " + responseCode);

                break;
        }
        installReferrerClient.endConnection();
    }

    private void handleReferrerDetails(ReferrerDetails referrerDetails) {
        String referrerUrl = referrerDetails.getInstallReferrer();
        AppLogger.log(Log.INFO, "ScrSplash", "InstallReferrer GP: " + referrerUrl);

        // Blank referrers are not saved, so an earlier stored payload is not overwritten by an
        // empty one.
        if (StringUtils.isNotBlank(referrerUrl)) SettingsManager.getInstance().putString("GOOGLE_PLAY_REFERRAL_PAYLOAD", referrerUrl);
    }

    /**
     * A logged-in user goes to ScrLiveChats, or to ScrSettings in strict profile-edit mode if the
     * mandatory profile is incomplete. The launch extras are forwarded. It returns true after
     * finishing, so onCreate stops before building the layout.
     */
    private boolean redirectIfLoggedIn(Intent intent) {
        Bundle b = intent.getExtras();

        if (SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
            AppLogger.log(Log.DEBUG, "ScrSplash", "user already logged in"); // The user is already logged in
            Intent i;

            if (UserSession.getInstance().getCurrentUser().isMandatoryProfileCompleted()) i = new Intent(this, ScrLiveChats.class);
            else {
                i = new Intent(this, ScrSettings.class);
                i.putExtra("EXTRA_EDIT_PROFILE_STRICT", true);
            }

            if (b != null) i.putExtras(b);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            // The one-time announcement opens over the first screen until it is dismissed.
            if (!SettingsManager.getInstance().getBoolean("IS_ANNOUNCEMENT_SHOWN", false))
                startActivity(new Intent(this, ScrAnnouncement.class));
            finish();
            return true;
        }

        return false;
    }

    /**
     * Both the flag and the calling code must be visible. updateSubmitState treats this as a
     * precondition for enabling Get OTP.
     */
    private boolean isCountryVisible() {
        return (countryFlagView.getVisibility() == View.VISIBLE && countryCodeView.getVisibility() == View.VISIBLE);
    }

    private void setCountryViewsVisible(boolean show) {
        countryFlagView.setVisibility(show ? View.VISIBLE : View.GONE);
        countryCodeView.setVisibility(show ? View.VISIBLE : View.GONE);
        // The hint always takes the opposite visibility to the flag and code.
        countryHintView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * The trimmed text and country visibility decide the button. For example, " 98 " with the
     * country shown gives "98", which is valid, so the button gets full alpha and is enabled.
     * Empty text disables it at half alpha and clears any input error 50 ms later.
     */
    private void updateSubmitState() {
        mobileNumber = mobileNoEdit.getText().toString().trim();

        if (StringUtils.isNullOrEmpty(mobileNumber) || !isCountryVisible()) {
            mobileNumberValid = false;
            getOtpButton.setAlpha(0.5f);

            validationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mobileInputLayout.setError(null);
                }
            }, 50);
        } else {
            mobileNumberValid = true;
            getOtpButton.setAlpha(1.0f);
        }

        getOtpButton.setEnabled(mobileNumberValid);
    }

    /**
     * The country format is checked only on submit. The error set here stays until a later valid
     * submit or until the field is emptied.
     */
    private void validateAndSubmit() {
        mobileNumber = mobileNoEdit.getText().toString().trim();

        if (!isValidMobile(mobileNumber)) {
            mobileInputLayout.setError(getString(R.string.error_invalid_mobile_no));
        } else {
            mobileInputLayout.setError(null);
            sendOtp();
        }
    }

    /**
     * An empty or missing format accepts any number. Otherwise String.matches must match the whole
     * string, so with a format such as \d{10}, "98765" fails.
     */
    private boolean isValidMobile(String mobile) {
        String mobFormat = LoginController.getInstance()
                .getCountries().get(LoginController.getInstance().getSelectedCountryIndex())
                .getMobileNumberFormat();

        if (StringUtils.isNullOrEmpty(mobFormat)) return true;
        return mobile.matches(mobFormat);
    }

    /**
     * Dismisses any loading dialog and shows the progress dialog on the UI thread, where the event
     * handlers later dismiss it. The trimmed number is stored before sending, so onResume and
     * navigateToLogin can read it back.
     */
    private void sendOtp() {
        dismissDialog(loadingIndicator);

        runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.setMessage(getString(R.string.str_progress_sending_verification_code_msg));
                showDialog(progressDialog);
            }
        });

        AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("SignUp", "BTN_CLICKED", getString(R.string.anl_send_verification_code_btn_click)).build());
        SettingsManager.getInstance().putString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", mobileNumber);
        mobileNumber = mobileNoEdit.getText().toString();
        // The number sent is the displayed calling code, after UiUtils.stripFirstChar, followed by
        // the trimmed field text.
        String callingCode = UiUtils.stripFirstChar(countryCodeView.getText().toString());
        LoginController.getInstance().sendOtp(ScrSplash.this, callingCode + mobileNumber.trim());
    }

    /**
     * Marks the splash finished first, so later proceedAfterDelay runs skip it. It then moves the
     * logo to Y = 190 dp while fading the login form from alpha 0 to 1. Both run for 1200 ms.
     */
    private void animateIntro() {
        splashFinished = true;
        View slingLogoView = findViewById(R.id.ivSlingLogo);

        View mobileNoEntryView = findViewById(R.id.llLogin);

        ObjectAnimator logoAnimator = ObjectAnimator.ofFloat(slingLogoView, "Y", new float[]{UiUtils.dpToPx(ScrSplash.this, 190)});
        int duration = 1200;
        logoAnimator.setDuration(duration);
        logoAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Shown only when the logo animation ends, so the upgrade dialog appears over the
                // finished layout.
                if (AppUpgradeManager.isUpgradeMandatory()) showAppUpgradeDialog();
            }
        });

        final ObjectAnimator contentAnimator = ObjectAnimator.ofFloat(mobileNoEntryView, View.ALPHA, new float[]{0.0f, 1.0f});
        contentAnimator.setInterpolator(new DecelerateInterpolator());
        contentAnimator.setDuration(duration);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(logoAnimator);
        // with() starts the fade together with the logo move. Neither waits for the other.
        animatorSet.play(contentAnimator).with(logoAnimator);
        animatorSet.start();
    }

    private void startListening() {
        // Registers this activity's eventNotify on channel 8. stopListening must remove the same
        // instance in onStop.
        EventManager.getInstance().getChannel(8).register(ScrSplash.this, 1000);
    }

    private void stopListening() {
        EventManager.getInstance().getChannel(8).unregister(ScrSplash.this);
    }

    /**
     * Does nothing unless the screen is started, so a delayed event after onStop cannot open the
     * login screen. It clears the OTP-sent flag, so the next onResume does not raise event 194
     * again. It passes the last entered number and finishes this screen before starting ScrLogin.
     */
    private void navigateToLogin() {
        if (!isStarted) return;
        LoginController.getInstance().setOtpSent(false);
        mobileNumber = SettingsManager.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");
        Bundle data = new Bundle();
        data.putString("mobileNumber", mobileNumber);
        finish();
        ScrLogin.start(this, data);
    }

    /**
     * Builds the dialog on the UI thread because callers run it from delayed handler callbacks.
     */
    private void showErrorDialog(int resId) {
        final int id = resId;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ConfirmationDialog(ScrSplash.this, 0, getString(id), getString(R.string.dlg_btn_ok), true, null).show();
            }
        });
    }

    /**
     * Reuses one dialog instance and shows it only when it is not already showing, so repeated
     * suspended events do not stack dialogs.
     */
    private void showAccountSuspended() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (suspendedDialog == null)
                    suspendedDialog = new NotifyDialog2(ScrSplash.this, 4, getString(R.string.msg_account_suspended), getString(R.string.lbl_contact_support), R.drawable.ic_caution_alert, true,
                            ScrSplash.this, ScrSplash.this);
                if (!suspendedDialog.isShowing()) suspendedDialog.show();
            }
        });
    }

    /**
     * Uses the manager's message, or the default string when it is empty. The dialog cannot be
     * cancelled, so its action button is the only way forward.
     */
    private void showAppUpgradeDialog() {
        upgradeDialog = new AddNoteDialog(this);
        upgradeDialog.setContentView(R.layout.dlg_app_upgrade);

        String upgradeMessage = AppUpgradeManager.getUpgradeMessage();
        if (StringUtils.isNullOrEmpty(upgradeMessage)) upgradeMessage = getString(R.string.dlg_msg_app_upgrade_default);
        com.dordavia.sling.ui.utils.views.TextView upgradeDialogTextView = (com.dordavia.sling.ui.utils.views.TextView) upgradeDialog.findViewById(R.id.tvAppUpgradeMessage);
        upgradeDialogTextView.setText(upgradeMessage);

        View actionButton = upgradeDialog.findViewById(R.id.btnAppUpgradeAction);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upgradeDialog.dismiss();

                switch (view.getId()) {
                    case R.id.btnAppUpgradeAction:
                        String url = AppUpgradeManager.getDownloadUrl();

                        // With no download URL from the upgrade manager, it falls back to the
                        // app's Play Store URL. The screen finishes after opening the link.
                        if (StringUtils.isNullOrEmpty(url)) url = ServerEndpoints.ExternalUrls.SLING_APP_PLAY_STORE_URL.getUrl();
                        UiUtils.openUrl(ScrSplash.this, url);
                        finish();
                        break;
                }
            }
        });

        upgradeDialog.setCancelable(false);
        upgradeDialog.show();
    }

    /**
     * Handles taps from the form and from dialogs that were given this activity as their click
     * listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPositive:
                final int typePositive = (int) view.getTag();
                break;
            case R.id.ivCancel:
                if (suspendedDialog != null) suspendedDialog.dismiss();

                if (getIntent().getExtras() != null) {
                    // Replacing the extras with an empty bundle removes IS_BLOCKED, so the next
                    // onResume does not reopen the suspended dialog.
                    getIntent().replaceExtras(new Bundle());
                }

                userId = "";

                break;
            case R.id.btnAction:
                if (suspendedDialog != null) suspendedDialog.dismiss();
                String bodyText = getString(R.string.contact_support_mail_body);

                // When the suspended user's id is known, the support mail uses the body that
                // includes the id. Otherwise it uses the generic body.
                if (StringUtils.isNotBlank(userId))
                    bodyText = String.format(getString(R.string.payment_help_mail_body), userId);

                UiUtils.sendEmailIntent(new String[]{getString(R.string.dev_email_id)}, getString(R.string.suspended_account_mail_subject), bodyText);

                if (getIntent().getExtras() != null) getIntent().replaceExtras(new Bundle());

                userId = "";

                break;
            case R.id.btnNegative:
                final int typeNegative = (int) view.getTag();
                break;
            // On dismiss it reads whatever country LoginController now has selected, refreshes the
            // flag and code, and fetches the server configuration again. It then re-checks submit,
            // because country visibility affects whether the number is usable.
            case R.id.llCountryCode:
                CountryCodeDialog cd = new CountryCodeDialog(this);
                cd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Country selectedCountry = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex());

                        if (!countryDialogShown) {
                            setCountryViewsVisible(true);
                            countryDialogShown = true;
                        }

                        countryFlagView.setImageResource(selectedCountry.getFlagResId());
                        countryCodeView.setText(selectedCountry.getCallingCode());
                        CommunicationController.getInstance().fetchServerConfiguration();
                        updateSubmitState();
                    }
                });
                cd.show();
                break;
            case R.id.tvAlreadyReceivedOtp:
                // The shortcut works only when the field holds a number. navigateToLogin then
                // sends the stored last entered number, not the field text.
                if (!StringUtils.isNullOrEmpty(mobileNoEdit.getText().toString().trim())) {
                    navigateToLogin();
                }

                break;
            case R.id.btnGetOtp:
                validateAndSubmit();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first press shows the toast. A second press while it is still on screen cancels it
        // and exits. Once the toast has gone, the next press shows the same instance again.
        if (backToast == null || !backToast.getView().isShown()) {
            if (backToast == null)
                backToast = UiUtils.makeToast(getString(R.string.msg_press_back_again_to_exit), Toast.LENGTH_LONG);
            backToast.show();
        } else {
            backToast.cancel();
            backToast = null;
            super.onBackPressed();
        }
    }

    /**
     * Event 194 dismisses progress after 1000 ms and opens login 500 ms later, so 1.5 s in all.
     * Event 195 shows the send-failed error after 1000 ms. Event 122 sets the flag and code 1200
     * ms later for the country whose index getCountryIndex gives for data's string value. Event
     * 234 stores data as the user id and shows the suspended dialog.
     */
    @Override
    public int eventNotify(int eventId, Object data) {
        switch (eventId) {
            case 194:
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                navigateToLogin();
                            }
                        }, 500);
                    }
                }, 1000);
                return 1;
            case 195:
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_sending_verification_code_failed);
                    }
                }, 1000);
                return 1;
            case 122:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Country selectedCountry = LoginController.getInstance()
                                        .getCountries().get(LoginController.getInstance().getCountryIndex(String.valueOf(data)));
                                countryFlagView.setImageResource(selectedCountry.getFlagResId());
                                countryCodeView.setText(selectedCountry.getCallingCode());
                            }
                        }, 1200);
                    }
                });
                break;
            case 234:
                // Data must be a String here, or the cast throws. A null data keeps the current
                // userId.
                if (data != null) userId = (String) data;
                dismissDialog(progressDialog);
                showAccountSuspended();
                return 2;
        }

        return 3;
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {

    }

    /**
     * Draws each linked range in the primary colour with the regular Roboto typeface and no
     * underline. A tap opens the terms-of-service URL.
     */
    public class TermsLinkSpan extends ClickableSpan {
        Context context;
        Typeface typefaceNormal;

        TermsLinkSpan(Context context) {
            this.context = context;
            // The typeface is loaded once per span in the constructor, so updateDrawState does not
            // load it again on each draw.
            this.typefaceNormal = FontLoader.getTypeface(context.getAssets(), "fonts/Roboto-Regular.ttf");
        }

        @Override
        public void onClick(View v) {
            UiUtils.openLink(getString(R.string.utter_tos_url));
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(context.getResources().getColor(R.color.primary));
            ds.setAntiAlias(true);
            ds.setTypeface(typefaceNormal);
            ds.setUnderlineText(false);
        }
    }
}

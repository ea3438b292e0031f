/*
 * A dialog that tells the user which translation language chat uses and offers to keep it or
 * change it. The name is looked up in the supported-language JSON cached in settings. If that is
 * blank, it comes from a fetch result arriving as event 143 or 144 while the dialog is started.
 * Got it just closes the dialog; change language closes it and opens TranslationLanguageDialog
 * with the bot held busy. Both buttons mark the default language as set and log an analytics event
 * plus a storyline checkpoint tagged with the trend's id.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.core.logging.AppLogger;
import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.communication.WebServiceRequest;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.UserSettingsController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.TranslationConfigurationResponse;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.translate.Language;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.HashMap;

public class TranslationLanguageInfoDialog extends Dialog implements View.OnClickListener, EventListener {

    private final static String TAG = "DlgTranslationLanguageInfo";
    private ProgressBar loadingView;
    private TextView languageText;

    private Context context;
    /**
     * Topic whose id goes into each button's analytics bundle; it must be non-null before any
     * button is pressed.
     */
    private Trend trend;
    /**
     * Name of the current language, set only when a match is found; it decides whether back shows
     * a toast.
     */
    String selectedLanguageName;

    public TranslationLanguageInfoDialog(Context context, Trend trend) {

        super(context);
        this.context = context;
        this.trend = trend;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_translation_language_info);

        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.windowAnimations = R.style.DialogAnimation;

        initViews();
        // A touch outside cancels the dialog past onBackPressed; the bot goes on then too.
        setOnCancelListener(dialog -> BotController.getInstance().setBusy(false));
        // Cached configuration JSON; blank means a network fetch is needed.
        String translationConfigString = SettingsManager.getInstance().getString
                ("SUPPORTED_LANGUAGES", "");

        if (StringUtils.isNotBlank(translationConfigString)) {

            TranslationConfigurationResponse translationResponse = WebServiceRequest.fromJson
                    (TranslationConfigurationResponse
                            .class, translationConfigString);
            showLanguageName(translationResponse);
            AppLogger.log(Log.ERROR, TAG, "OnCreateView supported_languages not null or empty");

        } else {

            AppLogger.log(Log.ERROR, TAG, "OnCreateView supported_languages null or empty ");
            fetchLanguageConfig();
        }
    }

    /**
     * Scans every language and shows the one whose code equals the stored code, which is re-read
     * on each pass. If several match, the last wins. If none match, the text and
     * selectedLanguageName are left unchanged.
     */
    private void showLanguageName(TranslationConfigurationResponse supportedLanguages) {
        for (Language language : supportedLanguages.getLanguages()){
            if (language.getLanguage().equals(UserSettingsController.getInstance().getTranslationLanguageCode2())){
                selectedLanguageName = language.getName();
                languageText.setText(String.format(context.getString(R.string.lbl_translation_lang),language.getName()));
            }
        }
    }

    protected void initViews() {

        loadingView = (ProgressBar) findViewById(R.id.pbLoading);
        languageText = (TextView)findViewById(R.id.tvChatTranslationLanguage);
        findViewById(R.id.btnGotIt).setOnClickListener(this);
        findViewById(R.id.btnChangeLanguage).setOnClickListener(this);
    }

    @Override
    public int eventNotify(int what, final Object eventObject) {

        switch (what) {

            // translation configuration received
            case 143:
                Activity activity = (Activity) context;
                if (activity != null) {
                    // Applies the result on the activity's UI thread, whatever thread delivers the
                    // event.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The spinner is hidden and the text shown whether or not the result
                            // is usable, so after a null result the text view shows whatever it
                            // held before.
                            showContentState();
                            if (eventObject != null) {
                                AppLogger.log(Log.ERROR, TAG, "(SupportedLanguage) eventObject != null");
                                showLanguageName((TranslationConfigurationResponse) eventObject);
                            } else {
                                AppLogger.log(Log.ERROR, TAG, "(SupportedLanguage) eventObject != null else");
                                UiUtils.showResToast(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }

                break;

            // translation configuration request failed
            case 144:

                AppLogger.log(Log.ERROR, TAG, "CustomEvents.GET_TRANSLATION_CONFIG_FAILURE:");
                // Restores content through the spinner's view queue, on the UI thread.
                loadingView.post(() -> showContentState());
                UiUtils.showResToast(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
                break;
            default:
                AppLogger.log(Log.ERROR, TAG, "DEFAULT");
                break;
        }
        // Returns 2 for every event, handled or not.
        return 2;

    }


    public void fetchLanguageConfig() {

        // Hides the language text behind the spinner until event 143 or 144 restores it.
        showLoadingState();
        LoginController.getInstance().fetchTranslationConfig();

    }


    @Override
    public void onStart() {

        super.onStart();
        // Registered only between onStart and onStop, so it hears fetch results only while shown.
        registerEventBus();
    }

    @Override
    public void onStop() {

        super.onStop();
        unregisterEventBus();
    }

    public void registerEventBus() {

        // translation channel, priority 1000
        EventManager.getInstance().getChannel(8).register
                (this, 1000);
    }

    private void unregisterEventBus() {

        EventManager.getInstance().getChannel(8).unregister(this);
    }

    private void showLoadingState() {
        loadingView.setVisibility(View.VISIBLE);
        languageText.setVisibility(View.GONE);
    }

    private void showContentState() {
        loadingView.setVisibility(View.GONE);
        languageText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

        // These two run for every click before the switch, so change language has to set busy back
        // to true below.
        UserSettingsController.getInstance().setDefaultTranslationLanguageSet(true);
        BotController.getInstance().setBusy(false);

        switch (v.getId()) {
            case R.id.btnChangeLanguage:
                // Dismiss does not cancel, so the cancel listener's busy reset does not run here.
                dismiss();
                AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("BotChatConversation", "BTN_CLICKED", context.getString(R.string.anl_translation_dlg_change_language_clicked)).build());
                // The bot waits on the language dialog too, until it is closed.
                BotController.getInstance().setBusy(true);
                // The new dialog uses the same context and clears busy itself when closed by its
                // button, back or cancel.
                new TranslationLanguageDialog(context).show();
                logAndNavigate("translate_dlg_change_lang", FirebaseStorylineController.EVENT_TRANSLATION_CHANGE);
                break;
            case R.id.btnGotIt:
                AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder
                        ("BotChatConversation", "BTN_CLICKED",
                                context.getString(R.string
                                        .anl_translation_dlg_btn_got_it_clicked))
                        .build());
                dismiss();
                logAndNavigate("translate_dlg_got_it", FirebaseStorylineController.EVENT_TRANSLATION_GOT_IT);
                break;
        }

    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed cancels the dialog when cancelable, which also runs the cancel
        // listener.
        super.onBackPressed();
        UserSettingsController.getInstance().setDefaultTranslationLanguageSet(true);
        BotController.getInstance().setBusy(false);
        // Only shown when a matching language name was found earlier.
        if (StringUtils.isNotBlank(selectedLanguageName)){
            UiUtils.showToast(String.format(context.getString(R.string.msg_translation_language_default), selectedLanguageName), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Builds an analytics bundle with the language code, when not blank, and the trend id. It logs
     * the storyline checkpoint with no extra parameters, then logs the event under the given name.
     */
    private void logAndNavigate(String eventNmame, String StorylineName) {

        Bundle bundle = new Bundle();
        String translationLanguageCode = UserSettingsController.getInstance().getTranslationLanguageCode2();
        if (StringUtils.isNotBlank(translationLanguageCode)) {
            bundle.putString("translation_language_code", translationLanguageCode);
        }
        bundle.putInt("topic_id", trend.getTrendId());
        // Log storyline checkpoint
        FirebaseStorylineController.getInstance().logStoryline(StorylineName, (HashMap) null);
        AnalyticsHelper.logEvent(getContext(), eventNmame, bundle);
    }
}

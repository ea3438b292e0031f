/*
 * A dialog listing the translation languages the user can pick, with the current setting checked.
 * The list comes from JSON cached in settings under SUPPORTED_LANGUAGES. When that is empty, it
 * comes from a fetch whose result arrives as event 143 or 144 on a channel the dialog listens to
 * while shown. Row taps move the check mark, and the positive button saves the chosen language
 * code. Closing by the button, back or a cancel tells the bot controller it is no longer busy.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.framework.core.logging.AppLogger;
import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.dordavia.sling.communication.WebServiceRequest;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.UserSettingsController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.TranslationConfigurationResponse;
import com.dordavia.sling.model.translate.Language;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dialog to set translation language
 */
public class TranslationLanguageDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener, EventListener {

    private final static String TAG = "DlgTranslationLanguage";
    private SimpleAdapter listAdapter;
    protected ListView listView;
    private ProgressBar loadingView;
    /**
     * One row map per language, in the same order as languages, so a row position is also a
     * languages index.
     */
    private ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
    /**
     * Row map keys bound, in order, to the name text view and the check box in listViewIds.
     */
    private String[] keys = new String[]{"KEY_NAME", "KEY_STATE"};
    private int[] listViewIds = new int[]{R.id.tvItemName, R.id.cbSelectedItem};
    private ArrayList<Language> languages = new ArrayList<>();
    private Context context;

    /**
     * Tapped row position, or -1 until the first tap; -1 means the stored language code decides
     * the check.
     */
    private int selected = -1;

    /**
     * Read once when the dialog is constructed, so a code changed elsewhere while it is open is
     * not seen.
     */
    private String selectedLanguageCode = UserSettingsController.getInstance().getTranslationLanguageCode2();


    public TranslationLanguageDialog(Context context) {

        super(context);
        this.context = context;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dlg_translation_languages);

        WindowManager.LayoutParams attrs = getWindow().getAttributes();

        // Sets the window's enter and exit animation style.
        attrs.windowAnimations = R.style.DialogAnimation;

        initViews();
        // A touch outside cancels the dialog past onBackPressed; the bot goes on then too.
        setOnCancelListener(dialog -> BotController.getInstance().setBusy(false));

        // Cached configuration JSON; an empty default sends the dialog to the network fetch
        // instead.
        String translationConfigString = SettingsManager.getInstance().getString
                ("SUPPORTED_LANGUAGES", "");
        if (!StringUtils.isNullOrEmpty(translationConfigString)) {

            TranslationConfigurationResponse translationResponse = WebServiceRequest.fromJson
                    (TranslationConfigurationResponse
                            .class, translationConfigString);
            AppLogger.log(Log.ERROR, TAG, "OnCreateView supported_languages not null or empty");
            populateLanguages(translationResponse);
            listAdapter.notifyDataSetChanged();
        } else {

            AppLogger.log(Log.ERROR, TAG, "OnCreateView supported_languages null or empty ");
            fetchLanguageConfig();
        }

    }

    protected void initViews() {

        loadingView = (ProgressBar) findViewById(R.id.ivLoadingList);
        listView = (ListView) findViewById(R.id.lvItems);
        findViewById(R.id.btnPositive).setOnClickListener(this);
        listAdapter = new SimpleAdapter(getContext(), listItems, R.layout
                .dlg_single_choice_list_item, keys, listViewIds);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        // Before any tap, the checked row is the one matching the stored code. Example: stored
        // code at index 2, tap row 0: row 2 is unchecked, row 0 checked, and selected becomes 0. A
        // later tap on row 1 then unchecks row 0.
        int prevSelected = (selected == -1) ? findLanguageIndex(selectedLanguageCode) : selected;
        if (prevSelected != -1)
            listItems.get(prevSelected).put("KEY_STATE", Boolean.valueOf(false));
        selected = position;
        listItems.get(selected).put("KEY_STATE", Boolean.valueOf(true));
        listAdapter.notifyDataSetChanged();
    }


    private void showLoading() {

        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {

        loadingView.setVisibility(View.GONE);
    }

    @Override
    public int eventNotify(int what, final Object eventObject) {

        switch (what) {

            // translation configuration received
            case 143:
                // The result is applied on the activity's UI thread, whatever thread delivers the
                // event, since it touches views.
                Activity activity = (Activity) context;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            hideLoading();
                            if (eventObject != null) {
                                AppLogger.log(Log.ERROR, TAG, "(SupportedLanguage) eventObject != null");
                                populateLanguages((TranslationConfigurationResponse) eventObject);
                                listAdapter.notifyDataSetChanged();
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
                // Hides the spinner through the view's queue, which runs on the UI thread.
                loadingView.post(() -> hideLoading());
                UiUtils.showResToast(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
                break;
            default:
                AppLogger.log(Log.ERROR, TAG, "DEFAULT");
                break;

        }
        // Returns 2 for every event, handled or not.
        return 2;

    }

    private void populateLanguages(TranslationConfigurationResponse supportedLanguage) {

        if (supportedLanguage != null) {

            languages = supportedLanguage.getLanguages();

            // A null or empty list only shows an error toast and leaves the rows as they were.
            if (languages == null || languages.size() == 0) {

                UiUtils.showResToast(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);

            } else {

                // Rebuilt from scratch; each row is checked only when its code equals the stored
                // code.
                listItems.clear();
                for (Language language : languages) {

                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("KEY_NAME", language.getName());
                    data.put("KEY_STATE", (selectedLanguageCode.equals(language.getLanguage())) ? true : false);
                    listItems.add(data);
                }
            }
        } else {

            AppLogger.log(Log.ERROR, TAG, "createList supportedLanguage != null else ");
        }
    }


    /**
     * The spinner stays up until event 143 or 144 hides it.
     */
    public void fetchLanguageConfig() {

        showLoading();
        LoginController.getInstance().fetchTranslationConfig();

    }


    @Override
    public void onStart() {

        super.onStart();
        // Listens only between onStart and onStop, so events arriving while the dialog is not
        // shown are not delivered here.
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

    @Override
    public void onClick(View v) {

        // Runs for any clicked view before the switch: marks the default language as set and frees
        // the bot.
        UserSettingsController.getInstance().setDefaultTranslationLanguageSet(true);
        BotController.getInstance().setBusy(false);

        switch (v.getId()) {

            case R.id.btnPositive:

                // With no tap, the stored code's row is used, so confirming unchanged re-saves the
                // current language and still shows the confirmation toast.
                if (selected == -1)
                    selected = findLanguageIndex(selectedLanguageCode);

                // A value of -1 here means nothing was tapped and the stored code is absent from
                // the list; the dialog then closes without saving.
                if (selected != -1) {
                    UserSettingsController.getInstance().setTranslationLanguageCode(languages.get(selected).getLanguage());
                    UiUtils.showToast(String.format(context.getString(R.string.msg_translation_language_set), languages.get(selected).getName()), Toast.LENGTH_SHORT);
                }
                dismiss();
                break;
            default:
                break;

        }


    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed cancels the dialog when it is cancelable, which also runs the cancel
        // listener; the explicit steps below clear the busy flag regardless.
        super.onBackPressed();
        dismiss();
        UserSettingsController.getInstance().setDefaultTranslationLanguageSet(true);
        BotController.getInstance().setBusy(false);

        // The toast names the kept language only when the list is loaded and holds the stored
        // code.
        if (languages != null && languages.size() != 0 && findLanguageIndex(selectedLanguageCode) != -1) {
            UiUtils.showToast(String.format(context.getString(R.string.msg_translation_language_default), languages.get(findLanguageIndex(selectedLanguageCode)).getName()), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Linear search for the first language whose code equals the argument, or -1 if none. Example:
     * codes en, es, fr with argument es return 1.
     */
    private int findLanguageIndex(String languageCode) {

        for (int i = 0; i < languages.size(); i++) {

            if (languages.get(i).getLanguage().equals(languageCode)) {

                return i;
            }
        }
        return -1;
    }
}

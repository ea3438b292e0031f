/*
 * Lists translation languages as a single-choice list and saves the chosen code through
 * UserSettingsController. Languages come from the cached SUPPORTED_LANGUAGES JSON when it is
 * present. Otherwise onCreateView shows a spinner and asks LoginController to fetch them, and
 * event 143 on channel 8 delivers the result. populateLanguages rebuilds the parallel arrays
 * languageNames and languageCodes together with the adapter's items, so a row index is also the
 * index of its code, and selectedIndex marks the checked row.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.communication.WebServiceRequest;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.UserSettingsController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.TranslationConfigurationResponse;
import com.dordavia.sling.model.translate.Language;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TranslationLanguageFragment extends BaseFragment implements AdapterView.OnItemClickListener, EventListener {
  private View rootView;
  protected ListView languageList;
  /**
   * Row position of the checked language; it must be a valid index into items and languageCodes
   * whenever updateSelection or onItemClick uses it.
   */
  protected int selectedIndex = 0;
  protected String[] languageNames;
  protected String[] languageCodes;
  private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
  /**
   * SimpleAdapter binds each key to the view at the same position: KEY_NAME to the item text, and
   * KEY_STATE, a Boolean, to the checkbox.
   */
  private String[] listKeys = {"KEY_NAME", "KEY_STATE"};
  private int listViewIds[] = {R.id.tvItemName, R.id.cbSelectedItem};
  private ProgressBar loadingProgress;
  private SimpleAdapter adapter;

  private BaseActivity activity;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast assumes the host is a BaseActivity; the title is set as soon as the fragment is
    // attached.
    this.activity = (BaseActivity) activity;
    this.activity.setTitle(R.string.title_native_lang);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.frg_translation_language, container, false);
    initViews();

    String supportedLanguages = SettingsManager.getInstance().getString("SUPPORTED_LANGUAGES", "");

    // Cached path: parse the JSON, rebuild the lists and look up the saved code. Example: with
    // codes ["en","hi","ta"], a saved "ta" gives index 2. An unknown code gives -1, so a default
    // language is set and looked up again, and row 0 is used if that also misses.
    if (!StringUtils.isNullOrEmpty(supportedLanguages)) {
      TranslationConfigurationResponse translationConfigurationResponse;

      translationConfigurationResponse = WebServiceRequest.fromJson(TranslationConfigurationResponse.class, supportedLanguages);
      AppLogger.log(Log.ERROR, "FrgTranslationLanguage", "OnCreateView supported_languages not null or empty");

      populateLanguages(translationConfigurationResponse);
      selectedIndex = indexOfLanguage(UserSettingsController.getInstance().getTranslationLanguageCode2());
      if(selectedIndex == -1) {
        LoginController.getInstance().setDefaultTranslationLanguage();
        selectedIndex = indexOfLanguage(UserSettingsController.getInstance().getTranslationLanguageCode2());
        if (selectedIndex == -1) {
          selectedIndex = 0;
        }
      }

      // Checks selectedIndex directly; without cached data the selection is made later, in
      // eventNotify.
      updateSelection(false);
    } else {
      AppLogger.log(Log.ERROR, "FrgTranslationLanguage", "OnCreateView supported_languages null or empty ");
      loadLanguages();
    }

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    AnalyticsHelper.getInstance()
            .trackScreen(getActivity(), "FrgTranslationLanguage",
                    new AnalyticsEvent.AnalyticsEventBuilder()
                            .setScreenName(getString(R.string.anl_scr_translation_language)).build());
  }

  protected void initViews() {
    loadingProgress = rootView.findViewById(R.id.ivLoadingList);
    languageList = rootView.findViewById(R.id.lvItems);
    // The adapter holds the items list itself, so populateLanguages changes it in place and
    // notifyDataSetChanged redraws it.
    adapter = new SimpleAdapter(getContext(), items, R.layout.dlg_single_choice_list_item, listKeys, listViewIds);
    languageList.setAdapter(adapter);
    languageList.setOnItemClickListener(this);
  }

  /**
   * Rebuilds the rows from the cached JSON, which leaves every row unchecked, then checks
   * selectedIndex again; with no cache it only redraws the existing rows.
   */
  protected void refreshList() {
    String supportedLanguages = SettingsManager.getInstance().getString("SUPPORTED_LANGUAGES", "");
    if (!StringUtils.isNullOrEmpty(supportedLanguages)) {
      TranslationConfigurationResponse translationConfigurationResponse;

      translationConfigurationResponse = WebServiceRequest.fromJson(TranslationConfigurationResponse.class, supportedLanguages);
      AppLogger.log(Log.ERROR, "FrgTranslationLanguage", "supported_languages not null or empty");
      populateLanguages(translationConfigurationResponse);
      updateSelection(false);
    }
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Tapping the row that is already checked does nothing, so neither the save nor the analytics
    // event repeats. Example: with row 0 checked, tapping row 2 saves languageCodes[2] and moves
    // the check through refreshList.
    if (position != selectedIndex) {
      selectedIndex = position;

      String languageCode = languageCodes[selectedIndex];

      AppLogger.log(Log.ERROR, "FrgTranslationLanguage", "onClick: " + languageCode);

      UserSettingsController.getInstance().setTranslationLanguageCode(languageCode);
      refreshList();

      AnalyticsHelper.getInstance()
              .trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Settings",
                      "LST_ITEM_CLICKED",
                      String.format(getString(R.string.anl_translation_language_list_item_clicked), languageCode))
                      .setScreenName(getString(R.string.anl_dictionary_translate_language))
                      .build());
    }
  }

  void showLoading() {
    loadingProgress.setVisibility(View.VISIBLE);
  }

  void hideLoading() {
    loadingProgress.setVisibility(View.GONE);
  }

  @Override
  public int eventNotify(int event, final Object data) {
    switch (event) {
      // Event 143 carries the fetched configuration. The UI work is posted to the main thread and
      // skipped when the fragment has no activity, and a null payload only shows an error toast.
      case 143:
        final Activity activity = getActivity();
        if (activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              hideLoading();
              if (data != null) {
                populateLanguages((TranslationConfigurationResponse) data);
                // languageCodes is still null when nothing has ever been populated, for example
                // after an empty language list on first load; the default selection is skipped
                // then.
                if (languageCodes != null) {
                  updateSelection(true);
                }
              } else {
                UiUtils.showResToast(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
              }
            }
          });
        }
        break;
      // Event 144 and any other event show the error toast; every event returns 2.
      case 144:
        UiUtils.showResToast(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
        break;
      default:
        UiUtils.showResToast(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
        break;
    }
    return 2;
  }


  /**
   * A null configuration leaves everything unchanged, and an empty list shows a toast and also
   * keeps the previous rows; otherwise every row starts unchecked.
   */
  private void populateLanguages(TranslationConfigurationResponse configuration) {
    if (configuration != null) {
      ArrayList<Language> languages = configuration.getLanguages();
      if (languages == null || languages.size() == 0) {
        UiUtils.showResToast(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
      } else {
        items.clear();
        languageNames = new String[languages.size()];
        languageCodes = new String[languages.size()];

        for (int i = 0; i < languages.size(); i++) {
          languageNames[i] = languages.get(i).getName();
          languageCodes[i] = languages.get(i).getLanguage();
        }

        String[] langArray = languageNames;
        for (int i = 0; i < langArray.length; i++) {
          HashMap<String, Object> item = new HashMap<>();
          item.put("KEY_NAME", langArray[i]);
          item.put("KEY_STATE", false);
          items.add(item);
        }
      }
    }
  }

  /**
   * true picks the default language from settings; false checks the row at selectedIndex.
   */
  private void updateSelection(boolean isDefault) {
    if (isDefault) selectDefaultLanguage();
    else {
      items.get(selectedIndex).put("KEY_STATE", true);
    }
  }


  public void loadLanguages() {
    showLoading();

    LoginController.getInstance().fetchTranslationConfig();
  }

  @Override
  public void onStart() {
    super.onStart();
    // The listener is registered only between onStart and onStop, so event 143 is handled only
    // while the fragment is started.
    registerEventListener();
  }

  @Override
  public void onStop() {
    super.onStop();
    unregisterEventListener();
  }

  public void registerEventListener() {
    EventManager.getInstance().getChannel(8).register(this, 1000);
  }

  private void unregisterEventListener() {
    EventManager.getInstance().getChannel(8).unregister(this);
  }

  private void selectDefaultLanguage() {
    // The default comes from PRIMARY_TRANSLATE_TARGET_DEFAULT, with "hi" used when that setting is
    // missing or empty. Every matching code gets checked and selectedIndex ends on the last match;
    // refreshList then reloads the rows from the cache and checks that index again.
    String primaryLanguage = SettingsManager.getInstance().getString("PRIMARY_TRANSLATE_TARGET_DEFAULT", "hi");

    if (StringUtils.isNullOrEmpty(primaryLanguage)) {
      primaryLanguage = "hi";
    }

    for (int i = 0; i < languageCodes.length; i++) {
      if (languageCodes[i].equals(primaryLanguage)) {
        AppLogger.log(Log.ERROR, "FrgTranslationLanguage", "setDefaultLanguage : getIndexOfSelectedLanguage: " + i);

        selectedIndex = i;
        items.get(selectedIndex).put("KEY_STATE", true);
      }
    }
    refreshList();
  }

  /**
   * Returns the position of the code in languageCodes, or -1 when it is absent; List.indexOf
   * compares with equals.
   */
  private int indexOfLanguage(String languageCode2) {
    String[] languageCode2Values = languageCodes;
    List<String> languageCode2ArrayList = Arrays.asList(languageCode2Values);
    return languageCode2ArrayList.indexOf(languageCode2);
  }
  @Override
  public void onPause() {
    super.onPause();
    // Ends the screen tracking that onResume started under "FrgTranslationLanguage".
    AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgTranslationLanguage");
  }
}

/*
 * Settings screen that shows the signed-in user's name and photo, a chat-sound switch and a
 * privacy link, plus rows that open other fragments in the activity's flContainer. onCreateView
 * builds every view through setupViews, which fills the profile area from UserSession. onStart and
 * onStop pair the event-channel registration with hiding and restoring the toolbar shadow. While
 * registered, eventNotify reloads the name or the photo. Sign-out goes through a
 * ConfirmationDialog whose positive button calls back into onClick, so onClick serves both the
 * screen rows and the dialog. Screen analytics open in onResume and close in onPause.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.util.BitmapUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, EventListener {
  private View rootView;
  private CircleImageView profileImage;
  private TextView profileDetailText;

  private Button updateProfileButton;

  /**
   * Counts quick taps on the version label; resetTapCount, posted on handler, sets it back to zero
   * after a pause, so only a fast series of taps counts.
   */
  private int versionTapCount;
  private Handler handler = new Handler();
  private Runnable resetTapCount = new Runnable() {
    @Override
    public void run() {
      versionTapCount = 0;
    }
  };


  /**
   * Kept so that the positive-button branch of onClick can dismiss the dialog that
   * showSignOutDialog created.
   */
  private ConfirmationDialog signOutDialog;

  View profileHeader;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (UserSession.getInstance().getUserName() != null) {
      CommunicationController.getInstance().fetchUserProfile(UserSession.getInstance().getUserName());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.frg_settings, container, false);
    getActivity().setTitle(getString(R.string.settings));

    setupViews();

    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();

    // The listener is registered here and removed in onStop, so profile events reach this fragment
    // only while it is started.
    registerEventListener();

    // The toolbar shadow stays hidden while this screen is visible and onStop shows it again; both
    // steps do nothing when the activity or the view is missing.
    BaseActivity baseActivity = (BaseActivity) getActivity();
    if (baseActivity != null) {
      View shadowContainer = baseActivity.findViewById(R.id.vToolbarShadow);
      if (shadowContainer != null) {
        shadowContainer.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    AnalyticsHelper.getInstance()
            .trackScreen(getActivity(), "FrgSettings", new AnalyticsEvent.AnalyticsEventBuilder()
                    .setScreenName(getString(R.string.anl_scr_settings)).build());
  }

  @Override
  public void onStop() {
    super.onStop();

    unregisterEventListener();

    BaseActivity baseActivity = (BaseActivity) getActivity();
    if (baseActivity != null) {
      View shadowContainer = baseActivity.findViewById(R.id.vToolbarShadow);
      if (shadowContainer != null) {
        shadowContainer.setVisibility(View.VISIBLE);
      }
    }
  }

  private void setupViews() {
    profileDetailText = rootView.findViewById(R.id.tvProfDet1);
    profileHeader = rootView.findViewById(R.id.rlProfileHeader);
    profileImage = rootView.findViewById(R.id.ivProfile);

    // Below Lollipop the vector placeholder is built with VectorDrawableCompat, because the
    // platform cannot load vector drawables there; newer versions load the resource directly.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_settings_profile, null);
      profileImage.setBackground(drawable);
    } else {
      profileImage.setBackgroundResource(R.drawable.ic_settings_profile);
    }
    // updateProfileButton must be found before refreshProfile, which enables the button and sets
    // its text.
    updateProfileButton = rootView.findViewById(R.id.btnUpdateProfile);
    updateProfileButton.setOnClickListener(this);
    refreshProfile();
    loadProfileImage();
    // The native language, chat sounds, font-size divider and help rows are hidden, but the native
    // language row still gets a click listener.
    rootView.findViewById(R.id.rlNativeLanguage).setVisibility(View.GONE);

    rootView.findViewById(R.id.rlChatSounds).setVisibility(View.GONE);
    rootView.findViewById(R.id.vFontSizeDivider).setVisibility(View.GONE);
    rootView.findViewById(R.id.rlHelp).setVisibility(View.GONE);

    rootView.findViewById(R.id.rlNativeLanguage).setOnClickListener(this);
    // The listener is attached after setChecked, so applying the stored value does not run
    // onCheckedChanged or send the sound-switch analytics event.
    SwitchCompat switchCompat = rootView.findViewById(R.id.swSounds);
    SwitchCompat switchCompat1 = rootView.findViewById(R.id.swSounds);
    // The stored preference defaults to true, so a user who has never changed it sees the switch
    // on.
    switchCompat1.setChecked(SettingsManager.getInstance().getBoolean("SHOULD_PLAY_CHAT_SOUND", true));
    switchCompat.setOnCheckedChangeListener(this);

    TextView privacyTextView = rootView.findViewById(R.id.tvPrivacyPolicy);
    SpannableString spannableString = new SpannableString(privacyTextView.getText());
    PrivacyPolicySpan privacyPolicySpan = new PrivacyPolicySpan(getActivity());
    // The span covers the whole text, from index 0 to its length, so a tap anywhere on the label
    // follows the link; LinkMovementMethod routes touches to ClickableSpan.onClick.
    spannableString.setSpan(privacyPolicySpan, 0, spannableString.length(), 0);
    privacyTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
    privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

    // A non-empty VERIFIED_PARTNER_DATA_JSON setting leaves the sign-out row unclickable with no
    // listener, so sign-out cannot start from this screen.
    if (!StringUtils.isNullOrEmpty(SettingsManager.getInstance().getString("VERIFIED_PARTNER_DATA_JSON", ""))) {
      // VERIFIED PARTNER ACCOUNTS
      rootView.findViewById(R.id.rlSignOut).setClickable(false);
      rootView.findViewById(R.id.tvSignOut).setEnabled(false);
    } else {
      rootView.findViewById(R.id.rlSignOut).setClickable(true);
      rootView.findViewById(R.id.rlSignOut).setOnClickListener(this);
      rootView.findViewById(R.id.tvSignOut).setEnabled(true);
    }


    rootView.findViewById(R.id.rlFontSize).setOnClickListener(this);
    rootView.findViewById(R.id.rlAboutUs).setOnClickListener(this);
    rootView.findViewById(R.id.rlFaq).setOnClickListener(this);
    rootView.findViewById(R.id.rlReportIssue).setOnClickListener(this);
    rootView.findViewById(R.id.rlFacebookLike).setOnClickListener(this);
    TextView versionTextView = rootView.findViewById(R.id.tvVersion);
    versionTextView.setOnClickListener(this);

    try {
      PackageInfo pInfo = UtterApp.appContext.getPackageManager().getPackageInfo(UtterApp.appContext.getPackageName(), 0);
      // The version name fills the first format argument and the second gets an empty string; if
      // the package lookup fails, the label is hidden and the error is logged.
      versionTextView.setText(String.format(getString(R.string.title_version_value), pInfo.versionName, ""));
    } catch (PackageManager.NameNotFoundException e) {
      versionTextView.setVisibility(View.GONE);
      AppLogger.log(Log.ERROR, "FrgSettings", "version name not found : " + e.getMessage());
    }
  }

  /**
   * Shows the session user's display name and enables the button, or falls back to
   * showProfilePlaceholder when there is no user name or no stored user. The edit-profile label is
   * set only when LoginController reports the profile as complete; otherwise the button keeps the
   * text it already has.
   */
  private void refreshProfile() {
    if (UserSession.getInstance().getUserName() != null) {
      UtterUser selfUser = UserSession.getInstance().getUser(UserSession.getInstance().getUserName());
      if (selfUser != null) {
        profileDetailText.setText(selfUser.getFullNameForDisplay());
        updateProfileButton.setEnabled(true);
        boolean isProfileComplete = LoginController.getInstance().isUserProfileCompleted(selfUser);
        if (isProfileComplete) {
          updateProfileButton.setText(isProfileComplete ? R.string.btn_edit_profile : R.string.lbl_complete_your_profile);
        }
      } else {
        showProfilePlaceholder();
      }
    } else {
      showProfilePlaceholder();
    }
  }

  /**
   * Placeholder state: a dash for the name and a disabled button, so EditProfileFragment cannot be
   * opened without a session user.
   */
  private void showProfilePlaceholder() {
    profileDetailText.setText("-");
    updateProfileButton.setEnabled(false);
    updateProfileButton.setText(R.string.lbl_complete_your_profile);
  }

  /**
   * Decodes the user's stored photo scaled to a square of the nav-header width. With no user name
   * or no user the image is left as it is, and when decoding yields null a bitmap decoded from the
   * transparent color resource is set instead.
   */
  private void loadProfileImage() {
    if (UserSession.getInstance().getUserName() != null) {
      UtterUser selfUser = UserSession.getInstance().getUser(UserSession.getInstance().getUserName());
      if (selfUser == null) {
        return;
      }
      int imageWidth = (int) UtterApp.appContext.getResources().getDimension(R.dimen.profile_image_nav_header_width);
      Bitmap profileImageBitmap = BitmapUtils.decodeScaledBitmap(selfUser.getProfilePhotoPath(), imageWidth, imageWidth);
      profileImage.setImageBitmap(profileImageBitmap == null ? BitmapFactory.decodeResource(getResources(), android.R.color.transparent) : profileImageBitmap);
    }
  }

  /**
   * Subscribes on event channel 8 with 1000 as the second argument; unregisterEventListener uses
   * the same channel, so the two must change together.
   */
  private void registerEventListener() {
    EventManager.getInstance().getChannel(8).register(this, 1000);
  }

  private void unregisterEventListener() {
    EventManager.getInstance().getChannel(8).unregister(this);
  }

  @Override
  public void onClick(View v) {
    // One handler covers the rows, the version label, the profile button and the sign-out dialog's
    // positive button; each row either pushes a fragment into flContainer or calls a UiUtils
    // helper.
    switch (v.getId()) {
      case R.id.rlFontSize:
        ChatFontSizeFragment chatFontSizeFragment = new ChatFontSizeFragment();

        ((BaseActivity) getActivity()).addFragment(chatFontSizeFragment, R.id.flContainer);
        break;

      case R.id.rlNativeLanguage:
        AnalyticsHelper.getInstance().trackEvent(
                new AnalyticsEvent.AnalyticsEventBuilder("Settings",
                        "BTN_CLICKED",
                        getString(R.string.anl_dictionary_translate_language_btn_clicked))
                        .build()
        );


        TranslationLanguageFragment translationLanguageFragment = new TranslationLanguageFragment();

        ((BaseActivity) getActivity()).addFragment(translationLanguageFragment, R.id.flContainer);
        break;

      case R.id.rlAboutUs:
        WebContainerFragment aboutFragment = new WebContainerFragment();
        Bundle args = new Bundle();
        // About and FAQ both reuse WebContainerFragment, passing a bundled asset page and an
        // action-bar title through its arguments.
        args.putString("EXTRA_WEB_PAGE_URL", "file:///android_asset/about_utter.html");
        args.putString("EXTRA_AB_TITLE", getString(R.string.lbl_about_us));
        aboutFragment.setArguments(args);

        ((BaseActivity) getActivity()).addFragment(aboutFragment, R.id.flContainer);
        break;

      case R.id.rlFaq:
        Fragment faqFragment = new WebContainerFragment();
        Bundle faqBundle = new Bundle();
        faqBundle.putString("EXTRA_WEB_PAGE_URL", "file:///android_asset/sling_faq_students.html");
        faqBundle.putString("EXTRA_AB_TITLE", getString(R.string.lbl_faq));
        faqFragment.setArguments(faqBundle);
        ((BaseActivity) getActivity()).addFragment(faqFragment, R.id.flContainer);
        break;

      case R.id.rlHelp:
      // rlHelp shares this case, although setupViews hides that row.
      case R.id.rlReportIssue:
        // send an email to developer along with all logs
        String greeting = getString(R.string.send_logs_message);
        String[] emailIds = {getActivity().getString(R.string.dev_email_id), getActivity().getString(R.string.tutor_email_id)};
        String emailSubjectTemplate = getString(R.string.send_logs_mail_subject);
        // The mail goes to both addresses taken from resources, and its subject carries the
        // session user name.
        String emailSubject = String.format(emailSubjectTemplate, UserSession.getInstance().getUserName());

        UiUtils.sendEmailWithLogs(getActivity(), emailIds, emailSubject, greeting);
        break;

      case R.id.rlFacebookLike:
        UiUtils.openLink(getResources().getString(R.string.sling_facebook_url));
        break;

      case R.id.tvVersion:
        // Repeated taps on the version copy the user id to the clipboard
        if (versionTapCount <= 5) {
          ++versionTapCount;
          handler.removeCallbacks(resetTapCount);
          handler.postDelayed(resetTapCount, 2500L);
        } else {
          handler.removeCallbacks(resetTapCount);
          versionTapCount = 0;
          UiUtils.copyToClipboard(getActivity(), UserSession.getInstance().getUserName());
          UiUtils.showResToast(R.string.msg_copied, Toast.LENGTH_SHORT);
        }
        break;

      case R.id.rlSignOut:
        showSignOutDialog();
        break;


      case R.id.btnUpdateProfile:
        ((BaseActivity) getActivity()).addFragment(new EditProfileFragment(), R.id.flContainer);
        break;

      // The positive button's tag is read as an action constant; 100 matches the value given to
      // the ConfirmationDialog in showSignOutDialog, and any other value does nothing.
      case R.id.btnPositive:
        int actionConstant = (Integer) v.getTag();
        switch (actionConstant) {
          case 100:
            // Order: sign out, dismiss the dialog, finish the activity, launch the splash screen,
            // then send the analytics event.
            LoginController.getInstance().signOut();

            signOutDialog.dismiss();
            getActivity().finish();
            ScrSplash.launch(getContext(), null);
            AnalyticsHelper.getInstance().trackEvent(
                    new AnalyticsEvent.AnalyticsEventBuilder("Settings",
                            "BTN_CLICKED",
                            getString(R.string.anl_signout_btn_clicked)).build()
            );
            break;
        }
        break;
    }
  }

  private void showSignOutDialog() {
    String message = getString(R.string.dlg_msg_sign_out_confirmation);
    // A live chat session swaps in a stronger warning; the dialog is rebuilt on every call with
    // action 100 and this fragment as its click listener.
    if (ChatController.getInstance().isSessionActive()) {
      message = getString(R.string.dlg_msg_sign_out_chat_live_confirmation);
    }
    signOutDialog = new ConfirmationDialog(getActivity(), 100,
            message, null, null, true, this);
    signOutDialog.show();
  }

  @Override
  public int eventNotify(int event, Object object) {
    switch (event) {
      case 66:
        // Events may arrive off the UI thread, so view updates are posted to it. The refresh runs
        // only when isAdded() is true at that moment.
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // refreshes contents of the views
            AppLogger.log(Log.INFO, "FrgSettings", "eventNotify: REFRESH_USER_PROFILE");
            if (isAdded()) {
              refreshProfile();
            }
          }
        });
        break;

      case 103:
        // Requires object to be a String id; nothing is reloaded when the session has no self user.
        String id = (String) object;
        UtterUser selfUser = UserSession.getInstance().getUser(UserSession.getInstance().getUserName());
        // The photo reloads only when the event id matches the session user's id; the log line
        // below runs either way.
        if (selfUser != null && id.equals(selfUser.getId())) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              AppLogger.log(Log.INFO, "FrgSettings", "REFRESH_USER_PROFILE_PIC: id.equals(selfUser.getId()) = true ");
              loadProfileImage();
            }
          });
        }
        AppLogger.log(Log.INFO, "FrgSettings", "REFRESH_USER_PROFILE_PIC: id = " + id);
        return 2;
    }
    return 3;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    switch (buttonView.getId()) {
      case R.id.swSounds:
        AnalyticsEvent.AnalyticsEventBuilder analyticsEventBuilder;
        // Saves the new state under the same key that setupViews reads, then sends an analytics
        // event whose label contains "true" or "false".
        SettingsManager.getInstance().putBoolean("SHOULD_PLAY_CHAT_SOUND", isChecked);

        //Analytics
        String label = String.format(getString(R.string.anl_bot_sound_switch), String.valueOf(isChecked));

        analyticsEventBuilder =
                new AnalyticsEvent.AnalyticsEventBuilder("Settings",
                        "BTN_CLICKED",
                        label);
        AnalyticsHelper.getInstance().trackEvent(analyticsEventBuilder.build());

        break;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Closes the screen tracking that onResume opened under the same "FrgSettings" name.
    AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgSettings");
  }


  /**
   * It is an inner class so it can call the fragment's getString; the link opens only when the
   * clicked widget is tvPrivacyPolicy.
   */
  public class PrivacyPolicySpan extends ClickableSpan {

    Context context;

    PrivacyPolicySpan(Context activityContext) {
      context = activityContext;
    }

    @Override
    public void onClick(View widget) {
      switch (widget.getId()) {
        case R.id.tvPrivacyPolicy:
          UiUtils.openLink(getString(R.string.utter_tos_url));
          break;
      }
    }
  }
}

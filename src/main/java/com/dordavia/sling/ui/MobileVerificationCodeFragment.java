/*
 * Runs the step of phone sign-in where the user enters the one-time code sent to their number,
 * then drives the login that follows. The flag, calling code and number come from LoginController
 * and the fragment arguments. A code of four letters or digits is sent through
 * LoginController.loginWithOtp, and results come back as integer events on eventNotify from
 * channels 8, 3 and 15. A successful code (events 196 or 199) starts ConnectTask, which connects
 * to the server in the background, and later events (11 or 66) move on through goToNextScreen. A
 * 60-second countdown holds back the resend link. onResume replays the controller's saved login
 * type and OTP flag, so a recreated fragment can carry on from the last state.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.controller.UserSettingsController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.AppLoginConflict;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.ui.livechat.ScrLiveChats;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Also listens for clicks from its own views and from the dialogs it builds, since it passes
 * itself to them; dialog buttons are told apart by view id and then by the token stored in the
 * view's tag.
 */
public class MobileVerificationCodeFragment extends BaseFragment
		implements View.OnClickListener, EventListener {

	/**
	 * Used only as the log tag in the timer methods.
	 */
	private final String TAG = "FrgMobileVerificationVerificationCodeInput";
	/**
	 * Set in onAttach and cast to NavigationActivity and ScrLogin elsewhere, so the hosting
	 * activity has to be all of these types or a ClassCastException follows.
	 */
	private BaseActivity host;
	/**
	 * Null means no countdown is running; cancelOtpTimer only changes the UI when this is
	 * non-null, and it stays non-null after the timer finishes on its own.
	 */
	private CountDownTimer otpTimer;

	private View rootView;
	private Button nextButton;
	private LoadingDialog progressDialog;

	private TextView resendButton;

	private TextInputLayout verificationCodeLayout, mobileNoLayout;
	private EditText verificationCodeInput, mobileNoInput;

	/**
	 * Rewritten by updateNextButton (trimmed), isCodeValid and the Next click (untrimmed), so it
	 * holds whatever was read last.
	 */
	private String verificationCode;
	private String mobileNumber;
	/**
	 * Filled from event 234 data, put into the support email body, then reset to an empty string.
	 */
	private String paymentReference;

	private ConfirmationDialog alertDialog;
	/**
	 * Built on first need and reused, so repeated suspension events show one dialog.
	 */
	private NotifyDialog2 suspendedDialog;

	private TextView countryCodeText;
	private ImageView flagImage, editMobileButton;

	private TextView otpTimerText;

	/**
	 * Stops a second registration on the channels; onDestroyView clears it, and the Next click
	 * registers again if needed.
	 */
	private boolean listeningForEvents = false;

	/**
	 * Both are made in initViews, which runs on the main thread, so their delayed runnables run
	 * there; onDestroy clears them.
	 */
	private Handler mainHandler, errorHandler;

	/**
	 * Only means the trimmed input is non-empty; the four-character format is checked later by
	 * isCodeValid.
	 */
	private boolean codeInputValid;
	/**
	 * Set by event 198 and cleared by either button of the conflict dialog, so the negative button
	 * only acts while a conflict is pending.
	 */
	private AppLoginConflict loginConflict = null;
	/**
	 * Each edit of the code field calls updateNextButton, which keeps the Next button's enabled
	 * state and alpha in step with the text.
	 */
	private  TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			updateNextButton();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		host = (BaseActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout is inflated with no parent, so the root's layout params come from the layout
		// file alone.
		rootView = inflater.inflate(R.layout.frg_enter_verification_code, null);
		Bundle args = getArguments();
		setHasOptionsMenu(true);
		if (args != null) {
			// The number is kept without its calling code; the code is added in front of it each
			// time it is sent.
			mobileNumber = args.getString("mobileNumber");
		}
		((NavigationActivity)host).setTitle(R.string.title_get_started);
		host.invalidateOptionsMenu();
		initViews();
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listeners stay registered from onStart until onDestroyView rather than onStop, so events
		// that arrive while the fragment is stopped still reach it.
		registerEventListeners();

	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHelper.getInstance().trackScreen(getActivity(),
				"FrgMobileVerificationVerificationCodeInput", new AnalyticsEvent.AnalyticsEventBuilder()
						.setScreenName(getString(R.string.anl_scr_login_otp))
						.build());

		// If the controller has a login type of 0 or 1, the matching success event is replayed;
		// otherwise event 194 restarts the countdown only when an OTP is marked as sent. For
		// example, with login type -1 and otpSent true, only 194 fires.
		if(!handleCheckResult(LoginController.getInstance().getLoginType())){
			notifyNumberChanged(LoginController.getInstance().isOtpSent());
		}

	}
	/**
	 * Sends event 194 to this fragment only when force is true.
	 */
	public void notifyNumberChanged(boolean force){
		if(force){
			eventNotify(194, null);
		}
	}
	/**
	 * Returns true when a replayed event was sent, which tells onResume to skip the OTP-sent
	 * check.
	 */
	public boolean handleCheckResult(int loginType) {

		switch (loginType) {
			case 0:
				eventNotify(196, null);
				return true;
			case 1:
				eventNotify(199, null);
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgMobileVerificationVerificationCodeInput");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unregisterEventListeners();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resetting the controller flags stops a later fragment from replaying this session's
		// state in onResume.
		mainHandler = null;
		errorHandler = null;
		LoginController.getInstance().setOtpSent(false);
		LoginController.getInstance().setLoginType(-1);
		cancelOtpTimer();
	}

	private void registerEventListeners() {
		if (listeningForEvents) {
			return;
		}
		// Each channel gets the same priority of 1000.
		EventManager.getInstance().getChannel(8)
				.register(this, 1000);
		EventManager.getInstance().getChannel(3)
				.register(this, 1000);
		EventManager.getInstance().getChannel(15)
				.register(this, 1000);
		listeningForEvents = true;

	}

	private void unregisterEventListeners() {
		EventManager.getInstance().getChannel(8)
				.unregister(this);
		EventManager.getInstance().getChannel(3)
				.unregister(this);
		EventManager.getInstance().getChannel(15)
				.unregister(this);
		listeningForEvents = false;
	}

	private void initViews() {
		progressDialog = new LoadingDialog(rootView.getContext());
		// Not cancelable, so it stays up until an event handler or ConnectTask dismisses it.
		progressDialog.setCancelable(false);
		mainHandler = new Handler();
		nextButton = (Button) rootView.findViewById(R.id.btnNext);
		nextButton.setOnClickListener(this);

		flagImage = rootView.findViewById(R.id.ivCountryFlag);
		// Flag and calling code both come from the controller's country list at the selected
		// index, so that index must be within the list.
		flagImage.setImageResource(((Country) LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex())).getFlagResId());

		countryCodeText = rootView.findViewById(R.id.tvCountryCode);
		countryCodeText.setText(((Country) LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex())).getCallingCode());

		verificationCodeLayout = rootView.findViewById(R.id.tlVerificationCode);

		mobileNoLayout = rootView.findViewById(R.id.tlMobileNo);
		mobileNoInput = rootView.findViewById(R.id.etMobileNo);
		mobileNoInput.setText(mobileNumber);

		verificationCodeInput = (EditText) rootView.findViewById(R.id.etVerificationCode);

		// A code saved before this view existed is filled in and submitted at once; the watcher is
		// added first so the button state updates, and the saved value is cleared so it is used
		// only once.
		String codeReceived = SettingsManager.getInstance().getString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");
		verificationCodeInput.addTextChangedListener(textWatcher);
		if (!StringUtils.isNullOrEmpty(codeReceived)) {
			verificationCodeInput.setText(codeReceived);
			SettingsManager.getInstance().putString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");
			nextButton.performClick();
		}
		resendButton = (TextView) rootView.findViewById(R.id.tvResendVerificationCode);
		resendButton.setOnClickListener(this);
		// The keyboard's Done action submits only when the field is non-empty; otherwise returning
		// false lets the default action run.
		verificationCodeInput.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (codeInputValid) {
						onClick(nextButton);
						return true;
					}
				}
				return false;
			}
		});
		editMobileButton = (ImageView) rootView.findViewById(R.id.ivEditMobileNumber);
		editMobileButton.setOnClickListener(this);

		otpTimerText = rootView.findViewById(R.id.tvOTPTimer);
		errorHandler = new Handler();
		startOtpTimer();
	}

	private void showVerifyingProgress() {
		// Posted to the UI thread because it can be reached from event handling as well as from
		// clicks.
		host.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mobileNoLayout.setError(null);
				verificationCodeLayout.setError(null);
				hideKeyboard();
				progressDialog.setMessage(rootView.getContext().getString(
						R.string.str_progress_verifying_verification_code_msg));
				showDialog(progressDialog);
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnPositive: {
				// The tag holds the token given to the dialog: 912 comes from showConflictDialog.
				// On either token the positive button just dismisses and clears the conflict.
				int token = (int)view.getTag();
				switch (token) {
					case 912:
						alertDialog.dismiss();
						loginConflict = null;
						break;
					case 888:
						alertDialog.dismiss();
						loginConflict = null;
						break;
				}
				break;
			}
			// Sends a support email, using the payment body with the reference filled in when one
			// was received.
			case R.id.btnAction: {
				if(suspendedDialog!=null)
					suspendedDialog.dismiss();
				String defaultBody = getString(R.string.contact_support_mail_body);
				if(!StringUtils.isNullOrEmpty(paymentReference)){
					defaultBody = String.format(getString(R.string.payment_help_mail_body), paymentReference);
				}
				// send email for support
				UiUtils.sendEmailIntent(new String[]{getActivity().getString(R.string.support_email)},
						getString(R.string.suspended_account_mail_subject),
						defaultBody);
				paymentReference = "";
				break;
			}
			case R.id.btnNegative: {
				int token = (int)view.getTag();
				switch (token) {
					case 912:
						alertDialog.dismiss();
						if (loginConflict != null) {
							// For the conflict dialog, the second button opens an email to support
							// with an empty subject and body.
							UiUtils.sendEmailIntent(new String[]{getString(R.string.support_email)}, "", "");
							loginConflict = null;
						}
						break;
					case 888:
						alertDialog.dismiss();
						if (loginConflict != null) {
							// For token 888, opens the download URL carried by the conflict.
							UiUtils.openUrl(getActivity(), loginConflict.getAppDownloadURL());
							loginConflict = null;
						}
						break;
				}
				break;
			}
			case R.id.ivCancel:{
				if(suspendedDialog!=null)
					suspendedDialog.dismiss();
				paymentReference = "";
				break;
			}
			case R.id.btnNext: {
				// Example: "a1B2" passes and starts verification, while "12345" or " 123" fails
				// and shows an error on the code field.
				if (isCodeValid()) {
					if (!listeningForEvents) {
						registerEventListeners();
					}
					if (NetworkUtils.isNetworkAvailable()) {
						verificationCode = verificationCodeInput.getText().toString();
						showVerifyingProgress();
						// Both extra values come straight from LoginController and are passed on
						// to loginWithOtp unchanged.
						String deviceToken = LoginController.getInstance().getUnsetValue();
						String simSerialToken = LoginController.getInstance().getDefaultCountryIso();
						// The full number sent is the displayed calling code, with its first
						// character removed by stripFirstChar, followed by mobileNumber.
						String countryCode = UiUtils.stripFirstChar(countryCodeText.getText().toString());
						LoginController.getInstance().loginWithOtp(
								countryCode + mobileNumber,
								verificationCode, deviceToken, simSerialToken);
					} else {
						UiUtils.showToast(getString(R.string.msg_not_connected_to_internet),
								Toast.LENGTH_SHORT);
					}
				} else {
					verificationCodeLayout.setError(getString(R.string.err_invalid_verification_code));
				}
				break;
			}
			case R.id.ivEditMobileNumber: {
				// Editing the number closes this activity and starts ScrSplash again instead of
				// going back.
				getActivity().finish();
				ScrSplash.launch(getContext(), null);
				break;
			}
			case R.id.tvResendVerificationCode: {
				resendVerificationCode();
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Closes any open alert, shows the sending message and requests a new OTP; eventNotify handles
	 * the outcome, where 194 restarts the countdown and 195 shows an error after a delay.
	 */
	private void resendVerificationCode() {
		dismissDialog(alertDialog);
		host.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialog.setMessage(rootView.getContext().getString(
						R.string.str_progress_sending_verification_code_msg));
				showDialog(progressDialog);
			}
		});
		String countryCode = UiUtils.stripFirstChar(countryCodeText.getText().toString());
		LoginController.getInstance().sendOtp(getContext(), countryCode + mobileNumber.trim());
		AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
				"SignUp", "BTN_CLICKED",
				getString(R.string.anl_resend_verification_code_btn_click)).build());
	}

	private void updateNextButton() {
		// Trimmed here, so a field holding only spaces counts as empty and disables Next.
		verificationCode = verificationCodeInput.getText().toString().trim();
		if (StringUtils.isNullOrEmpty(verificationCode)) {
			codeInputValid = false;
			nextButton.setAlpha(0.5f);
			// The field's error is cleared 50 ms later on errorHandler rather than straight away.
			errorHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					verificationCodeLayout.setError(null);
				}
			}, 50);
		} else {
			codeInputValid = true;
			nextButton.setAlpha(1.0f);
		}
		nextButton.setEnabled(codeInputValid);
	}


	private boolean isCodeValid() {
		verificationCode = verificationCodeInput.getText().toString();
		// The text is not trimmed, so a leading or trailing space fails this check even though the
		// button is enabled.
		return verificationCode.matches("^[a-zA-Z0-9]{4}$");
	}


	// go ahead
    private void goToNextScreen() {
        Intent intent;
		// Needs a current user in the session; with a complete profile the user goes to live
		// chats, otherwise to settings with strict profile editing.
		if (UserSession.getInstance().getCurrentUser().isMandatoryProfileCompleted()) {
			intent = new Intent(getActivity(),
					ScrLiveChats.class);

		} else {
			intent = new Intent(getActivity(),
					ScrSettings.class);
			intent.putExtra("EXTRA_EDIT_PROFILE_STRICT", true);
		}
		startActivity(intent);
		// Finishing the activity means Back does not return to code entry.
		getActivity().finish();
	}


	/**
	 * Shows the conflict message with token 912, so its buttons come back through onClick as
	 * btnPositive or btnNegative with that tag.
	 */
	private void showConflictDialog() {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loginConflict != null) {
					alertDialog = new ConfirmationDialog(getActivity(), 912, loginConflict.getErrorMessage(), getString(R.string.dlg_btn_ok), getString(R.string.help_cap), false, MobileVerificationCodeFragment.this);
					alertDialog.show();
				}
			}
		});
	}

	@Override
	public int eventNotify(int eventType, Object data) {
		int eventAck = 2;
		switch (eventType) {
			case 28: {
				// An authentication failure clears the stored chat user name, login flag and user
				// directory before showing the error.
				SettingsManager.getInstance().putString("CHAT_SERVER_USER_NAME", "");
				SettingsManager.getInstance().putBoolean("USER_LOGGED_IN", false);
				SettingsManager.getInstance().putString("USERS_DIRECTORY", "");
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(progressDialog);
					}
				});
				e(R.string.str_err_xmpp_auth_failure);
				break;
			}
			case 66: {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(progressDialog);
						goToNextScreen();
					}
				});
				eventAck = 3;
				break;
			}
			case 94: {
				// Waits one second, then hides progress and marks the number field with the
				// already-exists error.
				mainHandler.postDelayed(new Runnable() {
					public void run() {
						dismissDialog(progressDialog);
						mobileNoLayout.setError(getString(R.string.error_mobile_no_already_exists_try_login));
					}
				}, 1000);
				eventAck = 1;
				break;
			}
			case 129: {
				AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
						"SignUp", "ACTION_AUTO_SMS_VERIFICATION",
						getString(R.string.anl_sms_verification_code_received)).build());
				// A code caught from SMS is taken from settings; the countdown stops, the code is
				// filled in and submitted, and the stored copy is cleared so it is not reused.
				String codeReceived = SettingsManager.getInstance().getString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");
				if (!StringUtils.isNullOrEmpty(codeReceived)) {
					cancelOtpTimer();
					verificationCodeInput.setText(codeReceived);
					SettingsManager.getInstance().putString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");
					nextButton.performClick();
				}
				eventAck = 3;
				break;
			}
			case 234:{
				if(data!=null){
					paymentReference = (String)data;
				}
				dismissDialog(progressDialog);
				showSuspendedDialog();
				break;
			}
			case 11: {
				// Completes the login with the number as entered, without the calling code.
				// Navigation only happens here when the profile is complete; otherwise this branch
				// leaves the progress dialog showing.
				LoginController.getInstance().completeLogin(mobileNumber);
				if (UserSession.getInstance().getCurrentUser() != null) {
					com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent()
							.putMethod(getString(R.string.otp))
							.putSuccess(true));
				}
				if (UserSession.getInstance().getCurrentUser() != null
						&& UserSession.getInstance().getCurrentUser().isMandatoryProfileCompleted()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissDialog(progressDialog);
							goToNextScreen();
						}
					});
				}
				break;
			}
			case 12: {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(progressDialog);
					}
				});
				e(R.string.str_err_client_disconnected);
				break;
			}
			case 13: {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(progressDialog);
					}
				});
				e(R.string.str_err_communication_error);
				break;
			}
			case 194: {
				// Records the number that the code was sent to, which event 196 later compares
				// with the last verified number.
				SettingsManager.getInstance().putString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", mobileNumber);
				dismissDialog(progressDialog);
				startOtpTimer();
				break;
			}
			case 195: {
				mainHandler.postDelayed(new Runnable() {
					public void run() {
						dismissDialog(progressDialog);
						e(R.string.error_sending_verification_code_failed);
					}
				}, 1000);
				break;
			}
			case 196: {
				// If the recorded number equals the last verified one (for example both
				// "5551234"), the recorded entry is cleared. The current number is then stored as
				// verified and the connection starts.
				String phone = SettingsManager.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");
				if (phone.equals(SettingsManager.getInstance().getString("LAST_VERIFIED_MOB_NO", ""))) {
					SettingsManager.getInstance().putString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");
				}
				SettingsManager.getInstance().putString("LAST_VERIFIED_MOB_NO", mobileNumber);
				new ConnectTask().execute();
				break;
			}
			case 197: {
				dismissDialog(progressDialog);
				if (data != null) {
					// Here the data is a string resource id to show.
					e((int) data);
				} else {
					e(R.string.error_occurred);
				}
				com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent()
						.putMethod(getString(R.string.otp))
						.putSuccess(false));
				break;
			}
			case 198: {
				dismissDialog(progressDialog);
				// The data must be an AppLoginConflict, since it is cast without a check.
				loginConflict = (AppLoginConflict) data;
				showConflictDialog();
				eventAck = 3;
				break;
			}
			case 199: {
				// Same as 196 but without comparing against the recorded number.
				SettingsManager.getInstance().putString("LAST_VERIFIED_MOB_NO", mobileNumber);
				new ConnectTask().execute();
				eventAck = 3;
				break;
			}
			case 200: {
				mainHandler.postDelayed(new Runnable() {
					public void run() {
						dismissDialog(progressDialog);
						e(R.string.error_something_went_wrong);
					}
				}, 1000);
				eventAck = 3;
				break;
			}
			default: {
				eventAck = 3;
				break;
			}
		}
		return eventAck;
	}
	private void showSuspendedDialog(){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(suspendedDialog==null){
					// Created once with token 999 and this fragment as both listeners; the
					// isShowing check keeps it from being shown twice.
					suspendedDialog = new NotifyDialog2(getActivity(), 999, getString(R.string.msg_account_suspended),
							getString(R.string.lbl_contact_support), R.drawable.ic_caution_alert, true, MobileVerificationCodeFragment.this, MobileVerificationCodeFragment.this);
				}
				if(!suspendedDialog.isShowing()){
					suspendedDialog.show();
				}
			}
		});
	}

	/**
	 * Shows an OK-only confirmation with token 0 and no click listener, posted to the UI thread.
	 */
	private void e(final int messageId) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new ConfirmationDialog(getActivity(), 0, getString(messageId), getString(R.string.dlg_btn_ok), true, null).show();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.help_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_help) {
			AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
					"SignUp", "BTN_CLICKED",
					getString(R.string.anl_contact_us_btn_clicked_options_menu)).build());
			HelpShiftHelper.getInstance().showSupportScreen(getActivity(), "Help from OTP sign up");
		}
		// Returns true for every item, so no menu selection is passed on to the activity.
		return true;
	}

	private void setLoginInProgress(boolean inProgress) {
		((ScrLogin) host).setBackNavigationEnabled(inProgress);
	}

	private void setResendEnabled(boolean enable) {
		resendButton.setEnabled(enable);
	}

    private void setTimerVisible(boolean visible) {
	    otpTimerText.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    /**
     * Used while the countdown runs: resend is disabled and the timer text is shown.
     */
    private void showResendUi() {
		setLoginInProgress(false);
		setResendEnabled(false);
		setTimerVisible(true);
	}

	/**
	 * Used when no countdown runs: resend is enabled and the timer text is hidden.
	 */
	private void showTimerUi() {
		setLoginInProgress(true);
		setResendEnabled(true);
		setTimerVisible(false);
	}

	private void startOtpTimer() {
		AppLogger.log(Log.DEBUG, TAG, "initOTPTimer(): in init recording timer");
		// Cancelling first means an older timer never keeps ticking, and its showTimerUi call is
		// replaced by showResendUi just after.
		cancelOtpTimer();
		// Sixty seconds in one-second steps, so about sixty onTick calls before onFinish.
		otpTimer = new OtpCountDownTimer(60000L, 1000);
		otpTimer.start();
		showResendUi();
		AppLogger.log(Log.DEBUG, TAG, "initOTPTimer(): recording timer started");
	}

	private void cancelOtpTimer() {
		AppLogger.log(Log.DEBUG, TAG, "cancelOTPTimer(): in cancel recording timer");
		if (otpTimer != null) {
			otpTimer.cancel();
			otpTimer = null;
			showTimerUi();
			AppLogger.log(Log.DEBUG, TAG, "cancelOTPTimer(): recording timer cancelled");
		}
	}

	/**
	 * Writes the remaining time to the timer text on each tick and restores the resend UI when it
	 * finishes.
	 */
	public class OtpCountDownTimer extends CountDownTimer {

		public OtpCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			String time = com.dordavia.sling.util.TimeFormatter.formatSecondsPart(0L);
			otpTimerText.setText(time);
			showTimerUi();
		}

		@Override
		public void onTick(long msUntilFinished) {
			// The cast to int is safe because the remaining time never goes above 60000 ms.
			String time = TimeFormatter.formatSecondsPart((int) msUntilFinished);
			otpTimerText.setText(time);
		}
	}

	/**
	 * Connects after a verified code: it shows progress on the main thread, does the network work
	 * in the background, and reports only failure itself, leaving success to later events.
	 */
	class ConnectTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progressDialog);
			// Clears the saved OTP state so onResume does not replay 196 or 199 and start this
			// task again.
			LoginController.getInstance().setOtpSent(false);
			LoginController.getInstance().setLoginType(-1);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			if (!NetworkUtils.isNetworkAvailable()) {
				return false;
			}
			String userId = SettingsManager.getInstance().getString("CHAT_SERVER_USER_NAME", "");
			// Uses the chat user name saved in settings; this method returns true whether or not
			// the connection works.
			CommunicationController.getInstance().connectToServer(userId);
			if (UtterApp.isDefaultUserType &&
					UserSettingsController.getInstance().getCatalogueDataTimestamp() != 0) {
				// Plans are fetched only for the default user type and when a catalogue timestamp
				// is already set.
				SubscriptionController.getInstance().fetchPlans(true);
			}
			CatalogueController.getInstance().updateCataloguesIfEnabled();

			return true;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			super.onPostExecute(status);
			// Only the no-network result is handled here; on success the progress dialog stays
			// until a later event dismisses it.
			if (!status) {
				dismissDialog(progressDialog);
				e(R.string.msg_not_connected_to_internet);
			}
		}

	}

}

/*
 * Shows and edits the signed-in user's profile: display name, full name, e-mail, phone number with
 * country, and profile photo. onCreate and populateForm read the current user from UserSession
 * into the form. Text watchers and focus listeners run the local validators as the user types.
 * saveProfile sends the edited details to LoginController, and the outcome comes back through
 * eventNotify while the fragment is registered on event channel 8 (from onStart to onStop). Photo
 * changes run through gallery, camera and preview activities, then an S3 upload or delete that
 * updates the UI and the local copy of the picture.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.framework.core.logging.AppLogger;
import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.EditProfileDetails;
import com.dordavia.sling.model.UpdateUserProfilePic;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.ui.livechat.ScrLiveChats;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.BitmapUtils;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.PermissionManager;
import com.dordavia.sling.util.S3Utils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.google.android.material.textfield.TextInputLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

public class EditProfileFragment extends BaseFragment implements View.OnClickListener, EventListener {


    /**
     * Activity this fragment is attached to; eventNotify casts it to ScrSettings, so the fragment
     * expects to be hosted there.
     */
    private BaseActivity host;
    /**
     * Overlay shown while a photo upload or removal is running; onClick will not open the picker
     * while it is visible.
     */
    private RelativeLayout profileLoadingLayout;
    private CircleImageView profileImage;

    private EditText mobileNoEdit;
    private EditText fullNameEdit;
    private EditText userNameEdit;
    private EditText emailEdit;
    private String email;
    private Button updateButton;

    /**
     * Set to true when a stored profile photo decodes. It decides whether the media picker offers
     * "remove photo".
     */
    private boolean hasProfilePhoto = false;

    private AddNoteDialog mediaPickerDialog;
    /**
     * Path of the photo being handled: the camera target, the resolved gallery file, or the path
     * returned by the preview screen. Upload completion and camera cancellation read it later.
     */
    private String imagePath;

    private ConfirmationDialog confirmDialog;
    private UtterUser user;
    private LinearLayout mobileNoContainer;

    private ImageView countryFlag;
    private TextView countryCode;
    private LinearLayout countryCodeContainer;
    /**
     * Last values read from the form; updateSubmitState, saveProfile and the focus listeners
     * overwrite them.
     */
    private String fullName, userName, mobileNo;

    /**
     * Read from the fragment arguments; when true, the activity's action bar is shown and the
     * photo is pushed down by the action bar height.
     */
    private boolean strictMode;

    private TextInputLayout mobileNoLayout, fullNameLayout, userNameLayout, emailLayout;

    private LoadingDialog progressDialog;

    /**
     * True only when both full name and user name are non-empty after trimming; it drives the
     * enabled state of the update button.
     */
    private boolean formValid;
    /**
     * String resources for the last failed rule, set only by the validators when they return
     * false, so read them only after a failure.
     */
    private int userNameErrorRes;
    private int fullNameErrorRes;


    private View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (BaseActivity) activity;
        host.setTitle(R.string.title_edit_profile);
    }

    @Override
    public void hideToolbarShadow() {
        super.hideToolbarShadow();

        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            View shadow = activity.findViewById(R.id.vToolbarShadow);
            if (shadow != null)
                shadow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Presumes a signed-in user; getProfilePhotoPath is called on it straight away.
        user = UserSession.getInstance().getCurrentUser();

        // Decodes a small 50x50 copy only to find out whether a stored photo exists; the bitmap
        // itself is not kept.
        Bitmap bitmap = BitmapUtils.decodeScaledBitmap(user.getProfilePhotoPath(), 50, 50);
        if (bitmap != null) {
            hasProfilePhoto = true;
        }

        Bundle args = getArguments();
        if (args != null) {
            strictMode = args.getBoolean("EXTRA_EDIT_PROFILE_STRICT", false);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent, so layout params from the container are not applied to the
        // root view.
        rootView = inflater.inflate(R.layout.frg_edit_profile, null);
        // initViews needs rootView set and runs before the view is returned.
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgEditProfile",
                new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_edit_profile)).build());
    }


    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgEditProfile");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for channel 8 events here, and onStop unregisters, so profile results are only
        // handled while the fragment is started.
        requestPermissions();
        UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance().getUserName());
        // Starts the country selection at the user's saved country, so the country dialog and
        // saveProfile use it until the user picks another.
        LoginController.getInstance().setSelectedCountryIndex(LoginController.getInstance().getCountryIndex(user.getCountryISOCode()));

        if (strictMode) {
            ((ScrSettings) getActivity()).getSupportActionBar().show();
        }
    }

    private void requestPermissions() {
        EventManager.getInstance().getChannel(8).register(this, 1000);
    }

    private void unregisterPermissionListener() {
        EventManager.getInstance().getChannel(8).unregister(this);
    }

    private void initViews() {

        profileLoadingLayout = rootView.findViewById(R.id.rlProfilePicLoading);

        profileImage = rootView.findViewById(R.id.ivProfile);

        profileImage.setOnClickListener(this);
        // Before Lollipop the vector background is loaded through VectorDrawableCompat; newer
        // versions set the resource directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            VectorDrawableCompat d = VectorDrawableCompat.create(getResources(), R.drawable.ic_settings_profile, null);
            profileImage.setBackground(d);
        } else {
            profileImage.setBackgroundResource(R.drawable.ic_settings_profile);
        }

        if (strictMode) {
            ((ScrSettings) getActivity()).getSupportActionBar().show();
            ((RelativeLayout.LayoutParams) profileImage.getLayoutParams()).setMargins(0, (int) getResources().getDimension(R.dimen.action_bar_height), 0, 0);
        }
        rootView.findViewById(R.id.btnUpdatePhoto).setOnClickListener(this);


        mobileNoContainer = rootView.findViewById(R.id.llMobileNo);
        countryFlag = rootView.findViewById(R.id.ivCountryFlag);
        countryCode = rootView.findViewById(R.id.tvCountryCode);
        countryCodeContainer = rootView.findViewById(R.id.llCountryCode);
        countryCodeContainer.setOnClickListener(this);

        mobileNoEdit = rootView.findViewById(R.id.etMobileNo);
        mobileNoEdit.addTextChangedListener(textWatcher);

        emailEdit = rootView.findViewById(R.id.etEmail);
        emailEdit.addTextChangedListener(textWatcher);

        userNameEdit = rootView.findViewById(R.id.etUserName);
        fullNameEdit = rootView.findViewById(R.id.etFullName);
        fullNameEdit.addTextChangedListener(textWatcher);
        ((com.dordavia.sling.ui.utils.views.EditText) fullNameEdit).focusChangeListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validates only when focus leaves the field. An empty name clears the error
                // instead of showing one; saveProfile checks it again on submit.
                if (!hasFocus) {
                    fullName = fullNameEdit.getText().toString();
                    if (fullName == null || fullName.isEmpty() || validateFullName(fullName)) {
                        fullNameLayout.setError(null);
                    } else {
                        fullNameLayout.setError(getString(fullNameErrorRes));
                    }
                }
            }
        };
        userNameEdit = rootView.findViewById(R.id.etUserName);
        userNameEdit.addTextChangedListener(textWatcher);
        ((com.dordavia.sling.ui.utils.views.EditText) userNameEdit).focusChangeListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    userName = userNameEdit.getText().toString();
                    // Empty user names are allowed here, matching saveProfile, which checks the
                    // user name only when it is not blank.
                    if (userName == null || userName.isEmpty() || validateUserName(userName)) {
                        userNameLayout.setError(null);
                    } else {
                        userNameLayout.setError(getString(userNameErrorRes));
                    }
                }
            }
        };

        mobileNoLayout = rootView.findViewById(R.id.tlMobileNo);
        fullNameLayout = rootView.findViewById(R.id.tlFullName);
        userNameLayout = rootView.findViewById(R.id.tlUserName);
        emailLayout = rootView.findViewById(R.id.tlEmail);

        updateButton = rootView.findViewById(R.id.btnUpdate);
        updateButton.setOnClickListener(this);

        progressDialog = new LoadingDialog(rootView.getContext());
        progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_update_profile_msg));
        progressDialog.setCancelable(false);

        // Runs last, after every view and the progress dialog exist, because it may show the
        // dialog or fill the fields.
        refreshProfileState();

    }

    private void refreshProfileState() {
        user = UserSession.getInstance().getCurrentUser();
        // With no contact number, the progress dialog is shown and the form is not filled; the
        // reload event 66 in eventNotify calls this method again.
        if (StringUtils.isNullOrEmpty(user.getContactNo())) {
            showDialog(progressDialog);
        } else {
            populateForm();
        }
    }

    private void populateForm() {
        if (user == null) {
            user = UserSession.getInstance().getCurrentUser();
        }

        // Locks the country code and mobile number controls; nothing else in this file enables
        // them again.
        setFormEnabled(false);

        // Looks up the country by the user's ISO code through LoginController's country index.
        Country country = LoginController.getInstance().getCountries().get(LoginController.getInstance().getCountryIndex(user.getCountryISOCode()));
        userName = user.getDisplayName();
        userNameEdit.setText(user.getDisplayName());

        String contactNo = user.getContactNo();
        if (StringUtils.isNullOrEmpty(contactNo)) {
            mobileNoContainer.setVisibility(View.GONE);
        } else {
            mobileNoContainer.setVisibility(View.VISIBLE);

            // The number is filled in for every country except "IN", where it is filled only when
            // the stored number has exactly 12 characters. The calling code prefix is cut off by
            // its stripped length. For example, if stripFirstChar turns "+91" into "91", the
            // length is 2 and "919876543210" becomes "9876543210".
            if (!(country.getISOCode().equals("IN") && contactNo.length() != 12)) {
                int callingCodeLength = UiUtils.stripFirstChar(country.getCallingCode()).length();
                mobileNoEdit.setText(contactNo.substring(callingCodeLength, user.getContactNo().length()));
            }
        }

        fullNameEdit.setText(user.getFullName());
        countryFlag.setImageResource(country.getFlagResId());
        countryCode.setText(country.getCallingCode());

        emailEdit.setText(user.getUserEmail());


        loadProfilePhoto();
    }

    private void loadProfilePhoto() {
        // The width dimension is used for both sides, so the photo is decoded into a square bound.
        int width = (int) UtterApp.appContext.getResources().getDimension(R.dimen.profile_image_nav_header_width);
        int height = (int) UtterApp.appContext.getResources().getDimension(R.dimen.profile_image_nav_header_width);
        Bitmap bitmap = BitmapUtils.decodeScaledBitmap(user.getProfilePhotoPath(), width, height);
        if (bitmap != null) {
            hasProfilePhoto = true;
        }

        if (bitmap == null) {
            // When nothing decodes, a bitmap from the transparent colour resource replaces the old
            // image.
            bitmap = BitmapFactory.decodeResource(getResources(), android.R.color.transparent);
        }

        profileImage.setImageBitmap(bitmap);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // No break here, so tapping the photo does the same as the update photo button.
            case R.id.ivProfile:

            case R.id.btnUpdatePhoto:
                if (PermissionManager.getInstance().hasStoragePermission(getActivity())) {
                    // The picker opens only when no upload or removal overlay is showing, which
                    // blocks a second photo action while one is running.
                    if (profileLoadingLayout.getVisibility() != View.VISIBLE) {
                        showMediaPicker();
                    }
                } else {
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).showStoragePermissionDialog(R.string.dlg_permissions_storage_rationale_edit_profile, R.string.dlg_permissions_storage_settings_edit_profile, false);
                    }
                }
                break;

            case R.id.btnFromGallery:
                // Request code 102 leads to the gallery branch of onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                this.startActivityForResult(Intent.createChooser(intent, getString(R.string.title_select_media)), 102);
                mediaPickerDialog.dismiss();
                break;

            case R.id.btnCaptureImage:
                intent = new Intent(getActivity(), ScrCameraPreview.class);
                // The camera screen writes to this temp path. onActivityResult reads it back for
                // request 103, and deletes it when the camera is cancelled.
                imagePath = StoragePaths.getNestedTempDir();
                intent.putExtra("EXTRA_IMAGE_PATH", imagePath);

                this.startActivityForResult(intent, 103);
                mediaPickerDialog.dismiss();
                break;

            case R.id.btnPositive:
                // The tag matches the id 105 that showConfirmDialog gives the confirmation dialog.
                // Any other tag is ignored.
                switch ((Integer) v.getTag()) {
                    // Remove-photo confirmation
                    case 105:
                        confirmDialog.dismiss();
                        removeProfilePhoto();
                        break;
                }
                break;

            case R.id.btnRemovePhoto:
                mediaPickerDialog.dismiss();
                showConfirmDialog(R.string.dlg_msg_remove_photo, true);
                // Runs right after showConfirmDialog posts its runnable. On the main thread that
                // runnable may not have run yet, so this can act on the dialog built earlier.
                confirmDialog.setCancelable(false);
                break;

            case R.id.btnUpdate:
                saveProfile();
                break;


            case R.id.llCountryCode:
                CountryCodeDialog countryDialog = new CountryCodeDialog(getActivity());
                // The country dialog stores its choice in LoginController, so the flag and code
                // are read back from the selected index when it closes.
                countryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Country country = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex());
                        countryFlag.setImageResource(country.getFlagResId());
                        countryCode.setText(country.getCallingCode());
                    }
                });
                countryDialog.show();
                break;
        }
    }


    /**
     * Shared by the mobile, e-mail, full name and user name fields; every edit re-evaluates the
     * update button.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitState();

        }
    };

    /**
     * Only checks that the fields are present, not the format rules. Full name and user name must
     * be non-empty after trimming; e-mail is read but not checked. For example, "  " as full name
     * leaves the button disabled at half opacity.
     */
    private void updateSubmitState() {

        fullName = fullNameEdit.getText().toString().trim();
        userName = userNameEdit.getText().toString().trim();
        email = emailEdit.getText().toString().trim();
        if (!StringUtils.isNullOrEmpty(fullName)
                && !StringUtils.isNullOrEmpty(userName)) {
            formValid = true;
            updateButton.setAlpha(1f);
        } else {
            formValid = false;
            updateButton.setAlpha(0.5f);
        }
        updateButton.setEnabled(formValid);
    }


    private boolean isValidUserNameChar(char c) {
        // Allows letters, digits, '.' and the character 0x7f; everything else, spaces included, is
        // rejected.
        return c == 0x7f || c == '.' || Character.isLetterOrDigit(c);
    }

    /**
     * Checks run in order and the first failure sets userNameErrorRes: at least 5 characters, at
     * most one period, allowed characters only, and no "utter" in any case. "a.b.cd" fails on
     * periods (first index 1 < last index 3); "ab.cd" passes; "Utter1" fails the last check.
     */
    private boolean validateUserName(String userName) {
        if (userName.length() < 5) {
            userNameErrorRes = R.string.error_invalid_username_length;
            return false;
        }

        int firstPeriod = userName.indexOf('.');
        int lastPeriod = userName.lastIndexOf('.');
        // More than one period means the first and last index differ; with zero or one period they
        // are equal.
        if (firstPeriod < lastPeriod) {
            userNameErrorRes = R.string.error_invalid_username_format_period;
            return false;
        }

        int len = userName.length();
        for (int i = 0; i < len; i++) {
            char c = userName.charAt(i);

            if (!isValidUserNameChar(c)) {
                userNameErrorRes = R.string.error_invalid_username_format_special_characters;
                return false;
            }
        }

        if (userName.toLowerCase().contains("utter")) {
            userNameErrorRes = R.string.error_invalid_username_cannot_contain_sling;
            return false;
        }

        return true;
    }

    /**
     * Runs all three checks before deciding, so every invalid field shows its error at once.
     * Nothing is sent if any check fails, and e-mail is passed through unchecked.
     */
    private void saveProfile() {

        fullName = fullNameEdit.getText().toString().trim();
        boolean isFullNameInvalid = false;
        // An empty full name passes validateFullName because the loop has nothing to reject; the
        // update button's state is what keeps empty names out.
        if (!validateFullName(fullName)) {
            isFullNameInvalid = true;
            fullNameLayout.setError(getString(fullNameErrorRes));
        }

        mobileNo = mobileNoEdit.getText().toString().trim();
        boolean mobileInvalid = false;
        if (!validateMobileNo(mobileNo)) {
            mobileInvalid = true;
            mobileNoLayout.setError(getString(R.string.error_invalid_mobile_no));
        }

        userName = userNameEdit.getText().toString().trim();
        boolean usernameInvalid = false;
        if (StringUtils.isNotBlank(userName)) {
            if (!validateUserName(userName)) {
                usernameInvalid = true;
                userNameLayout.setError(getString(userNameErrorRes));
            }
        }

        email = emailEdit.getText().toString().trim();
        if (!(isFullNameInvalid || mobileInvalid || usernameInvalid)) {
            // The progress dialog stays up until eventNotify dismisses it on a result event.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showDialog(progressDialog);
                }
            });
            Country country = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex());

            String contactNo;
            if (StringUtils.isNullOrEmpty(mobileNo)) {
                contactNo = null;
            } else {
                // Builds the full number from the calling code currently shown, stripped by
                // stripFirstChar, followed by the entered digits; an empty entry sends null
                // instead.
                contactNo = UiUtils.stripFirstChar(countryCode.getText().toString()) + mobileNo;
            }

            // The first field is the chat server user name stored in SettingsManager, defaulting
            // to an empty string when unset.
            EditProfileDetails details = new EditProfileDetails(SettingsManager.getInstance().getString("CHAT_SERVER_USER_NAME", ""), country.getISOCode(), contactNo, fullName, userName, email);
            LoginController.getInstance().editProfile(details);
        }

    }

    /**
     * Rejects the name at the first character that is not a letter, digit, space or 0x7f, and
     * returns true for an empty string.
     */
    public boolean validateFullName(String fullName) {
        int len = fullName.length();
        for (int i = 0; i < len; i++) {
            char c = fullName.charAt(i);
            if (!isValidFullNameChar(c)) {
                fullNameErrorRes = R.string.error_invalid_full_name_format;
                return false;
            }
        }
        return true;
    }

    private boolean validateMobileNo(String mobileNo) {
        // A blank number is valid, and so is any number when the selected country has no format.
        // Otherwise String.matches needs the whole number to match the country's regex.
        if (StringUtils.isNotBlank(mobileNo)) {
            Country country = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex());

            String regex = country.getMobileNumberFormat();

            if (StringUtils.isNullOrEmpty(regex))
                return true;

            return mobileNo.matches(regex);
        } else {
            return true;
        }
    }

    private boolean isValidFullNameChar(char c) {
        boolean isValid = c == ' ' || c == 0x7f || Character.isLetterOrDigit(c);
        return isValid;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with requestPermissions in onStart, so channel 8 events stop reaching the
        // fragment once it is no longer visible.
        unregisterPermissionListener();
    }

    @Override
    public void showToolbarShadow() {
        super.showToolbarShadow();

        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            View shadow = activity.findViewById(R.id.vToolbarShadow);
            if (shadow != null)
                shadow.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public int eventNotify(int eventId, Object eventArgs) {
        // Starts at 3, which is returned for event 66 and for any event not listed; handled events
        // return 1, or 2 for event 107.
        int r = 3;
        switch (eventId) {
            // Profile updated
            case 105:
                // Every branch posts its UI work to the main thread, since the event may arrive on
                // another thread.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        ScrSettings activity = (ScrSettings) host;
                        // How the screen closes depends on flags on the ScrSettings host: finish
                        // it, go to the live chats screen and finish, or pop back one fragment.
                        if (activity.editProfile) {
                            host.finish();
                        } else {
                            if (activity.editProfileStrict) {
                                Intent intent = new Intent(getActivity(), ScrLiveChats.class);
                                startActivity(intent);
                                getActivity().finish();
                            } else {
                                host.popBackStack();

                            }
                        }
                        UiUtils.showShortToast(getString(R.string.msg_profile_updated));
                    }
                });
                r = 1;
                break;

            // Profile update failed
            case 106:
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_profile_update_failed);
                    }
                });
                r = 1;
                break;


            // User does not exist
            case 107:
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_user_does_not_exist);
                    }
                });
                r = 2;
                break;

            // Reload the profile
            case 66:
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        refreshProfileState();
                    }
                });
                break;

            // Mobile number already in use
            case 94:
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Dismisses only if the dialog is showing, because this event can come
                        // when no save is in progress.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            AppLogger.log(Log.INFO, "FrgEditProfile", "Dismissing dialog");
                            dismissDialog(progressDialog);
                        }
                        mobileNoLayout.setError(getString(R.string.error_mobile_no_already_exists));
                    }
                });
                r = 1;
                break;

            // Mobile number accepted
            case 93:
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        AppLogger.log(Log.INFO, "FrgEditProfile", "Setting error null");
                        mobileNoLayout.setError(null);
                    }
                });
                r = 1;
                break;

            // User name already in use
            case 205:
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            AppLogger.log(Log.INFO, "FrgEditProfile", "Dismissing dialog");
                            dismissDialog(progressDialog);
                        }
                        userNameLayout.setError(getString(R.string.error_username_already_exists));
                    }
                });
                r = 1;
                break;
        }
        return r;
    }

    private void showErrorDialog(final int messageRes) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Id 0 and a null listener give a dialog with a single OK button whose clicks do
                // not reach onClick.
                new ConfirmationDialog(getActivity(), 0, getString(messageRes), getString(R.string.dlg_btn_ok), true, null).show();
            }
        });
    }

    /**
     * Enables or disables every country code and mobile number control together.
     */
    private void setFormEnabled(boolean enabled) {
        countryCodeContainer.setEnabled(enabled);
        countryCode.setEnabled(enabled);
        mobileNoEdit.setEnabled(enabled);
        mobileNoEdit.setFocusable(enabled);
        mobileNoLayout.setEnabled(enabled);
        mobileNoEdit.setEnabled(enabled);
    }

    private void showMediaPicker() {
        // A new dialog is built on each call, and its buttons are routed back to this fragment's
        // onClick.
        mediaPickerDialog = new AddNoteDialog(getActivity());
        mediaPickerDialog.setContentView(R.layout.dlg_media_picker);
        mediaPickerDialog.findViewById(R.id.btnFromGallery).setOnClickListener(this);
        mediaPickerDialog.findViewById(R.id.btnCaptureImage).setOnClickListener(this);
        mediaPickerDialog.setCanceledOnTouchOutside(true);
        View div = mediaPickerDialog.findViewById(R.id.vDiv);
        Button removePhoto = (Button) mediaPickerDialog.findViewById(R.id.btnRemovePhoto);
        // The remove option and its divider appear only when hasProfilePhoto is true; otherwise
        // its click listener is cleared too.
        if (hasProfilePhoto) {
            div.setVisibility(View.VISIBLE);
            removePhoto.setVisibility(View.VISIBLE);
            removePhoto.setOnClickListener(this);
        } else {
            div.setVisibility(View.GONE);
            removePhoto.setVisibility(View.GONE);
            removePhoto.setOnClickListener(null);
        }
        mediaPickerDialog.show();
    }

    private void showConfirmDialog(final int message, final boolean cancelable) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Passes 105 as the dialog id and this fragment as the listener, which is how the
                // btnPositive case recognises the remove-photo confirmation.
                confirmDialog = new ConfirmationDialog(getActivity(), 105, getString(message), getString(R.string.yes_cap), getString(R.string.no_cap), cancelable, EditProfileFragment.this);
                confirmDialog.show();
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are chained: gallery (102) and camera (103) both go to the preview screen, and
        // its result (104) starts the upload.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 102:
                    Uri file = data.getData();
                    // Turns the picked content Uri into a file path. An empty path or a missing
                    // file stops the flow with a toast and opens no preview.
                    String mediaPath = MediaUtils.getFilePath(getContext(), file);
                    imagePath = mediaPath;

                    if (StringUtils.isNullOrEmpty(imagePath)) {
                        UiUtils.showToastAt(getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT, Gravity.CENTER);
                        return;
                    }

                    File imageFile = new File(imagePath);
                    if (!imageFile.exists()) {
                        UiUtils.showToastAt(getString(R.string.msg_file_does_not_exist), Toast.LENGTH_SHORT, Gravity.CENTER);
                        return;
                    }
                    openImagePreview();
                    break;

                case 103:
                    // The camera already wrote to imagePath, set before launch, so the preview
                    // opens that same file.
                    openImagePreview();
                    break;

                case 104:
                    profileLoadingLayout.setVisibility(View.VISIBLE);

                    // The preview screen returns the final image path, which replaces imagePath
                    // and becomes the upload source.
                    mediaPath = data.getStringExtra("EXTRA_IMAGE_PATH");
                    this.imagePath = mediaPath;

                    // Cancels any pending profile picture retry so it does not compete with this
                    // new upload.
                    LoginController.getInstance().cancelProfilePicRetry();
                    ProfilePicUploadListener transferListener = new ProfilePicUploadListener();
                    // Uploads to the profile folder key with the user's id appended;
                    // ProfilePicUploadListener handles the outcome.
                    int transferId = S3FileTransferHelper.getInstance().uploadFile(mediaPath, S3FileTransferHelper.getInstance().getProfileFolder() + user.getId(), transferListener, null);
                    // A transfer id of -1 means the upload did not start, so the failure path runs
                    // at once to hide the overlay and reset the flag.
                    if (transferId == -1) {
                        transferListener.onStateChanged(-1, TransferState.FAILED);
                    }
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == 103) {
                // Deletes the temp camera file when the camera result is cancelled.
                File file = new File(imagePath);
                file.delete();
            }
        }
    }

    private void openImagePreview() {
        Intent intent = new Intent(getActivity(), ScrAddProfileImagePreview.class);
        intent.putExtra("mediaPath", imagePath);
        startActivityForResult(intent, 104);
    }


    private void removeProfilePhoto() {
        profileLoadingLayout.setVisibility(View.VISIBLE);
        // Captured before going to the background, because the runnable needs the activity for UI
        // posts and resources.
        final Activity activity = getActivity();
        LoginController.getInstance().cancelProfilePicRetry();


        BackgroundHandler handler = new BackgroundHandler();

        handler.post(new Runnable() {

            @Override
            public void run() {
                // The S3 delete runs on the background handler, and each UI change is posted back
                // to the main thread.
                boolean deleted = S3Utils.deleteFile(S3FileTransferHelper.getInstance().getProfileFolder() + user.getId());
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The overlay is hidden whether or not the delete succeeded.
                        profileLoadingLayout.setVisibility(View.GONE);
                    }
                });

                if (deleted) {
                    // On success the photo flag, displayed image, local cached file and temp dir
                    // entry are all cleared. The controller is then told the photo flag is 0.
                    hasProfilePhoto = false;

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            profileImage.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), android.R.color.transparent));
                            Toast.makeText(activity, R.string.msg_profile_pic_removed, Toast.LENGTH_LONG).show();

                        }
                    });

                    imagePath = null;

                    if (UserSession.getInstance().getUserName() != null) {
                        UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance().getUserName());
                        if (user.getProfilePhotoPath() != null) {
                            File file = new File(user.getProfilePhotoPath());
                            if (file.exists()) {
                                file.delete();
                            }

                            // Runs only when the user has a stored profile photo path, right after
                            // the local file is deleted.
                            ServiceInvoker.invokeService(8, 103, user.getId());
                        }
                    }

                    File file = new File(StoragePaths.getNestedTempDir());
                    if (file.exists()) {
                        file.delete();
                    }

                    LoginController.getInstance().updateProfilePic(new UpdateUserProfilePic(UserSession.getInstance().getUserName(), 0));

                } else {
                    // On failure the photo stays, so the remove option remains in the picker.
                    hasProfilePhoto = true;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.msg_profile_pic_remove_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }


    /**
     * Handles upload results for both a real transfer and the forced FAILED call made when
     * uploadFile returns -1.
     */
    private class ProfilePicUploadListener implements TransferListener {

        @Override
        public void onStateChanged(int id, TransferState state) {
            switch (state) {
                case COMPLETED:
                    try {
                        AppLogger.log(Log.INFO, "S3ProfilePictureUploadListener: Profile Picture Uploaded.");

                        // Records the upload in settings; the FAILED case and onError set this
                        // back to false.
                        SettingsManager.getInstance().putBoolean("PROFILE_PICTURE_UPLOADED", true);
                        profileLoadingLayout.setVisibility(View.GONE);
                        int width = (int) UtterApp.appContext.getResources().getDimension(R.dimen.profile_photo_width);
                        int height = (int) UtterApp.appContext.getResources().getDimension(R.dimen.profile_photo_width);
                        // Decodes the uploaded image from imagePath, before the file is moved
                        // below.
                        Bitmap bitmap = BitmapUtils.decodeScaledBitmap(imagePath, width, height);
                        if (bitmap != null) {
                            profileImage.setImageBitmap(bitmap);
                            hasProfilePhoto = true;
                        }
                        Toast.makeText(UtterApp.appContext, R.string.msg_profile_pic_updated, Toast.LENGTH_LONG).show();
                        // Move the uploaded picture from its temporary location to the profile directory.
                        UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance().getUserName());
                        try {
                            byte[] profilePhoto = FileUtils.readFileBytes(imagePath);
                            FileUtils.writeBytes(StoragePaths.getProfileDir() + File.separator + user.getId(), profilePhoto, false);
                            FileUtils.deleteFile(imagePath);
                        } catch (IOException e) {
                            AppLogger.log(Log.INFO, "S3ProfilePictureUploadListener: Moving from temp location to actual location failed.");
                        }

                        // Photo flag 1 tells the controller a picture now exists, the reverse of
                        // the 0 sent by removeProfilePhoto.
                        LoginController.getInstance().updateProfilePic(new UpdateUserProfilePic(UserSession.getInstance().getUserName(), 1));
                        ServiceInvoker.invokeService(8, 103, user.getId());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CANCELED:
                    AppLogger.log(Log.INFO, "S3ProfilePictureUploadListener: Profile Picture Upload Cancelled.");
                    break;

                case FAILED:
                    try {
                        AppLogger.log(Log.INFO, "S3ProfilePictureUploadListener: Profile Picture Upload Failed.");
                        Toast.makeText(UtterApp.appContext, R.string.msg_profile_pic_update_failed, Toast.LENGTH_LONG).show();

                        SettingsManager.getInstance().putBoolean("PROFILE_PICTURE_UPLOADED", false);
                        profileLoadingLayout.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

        }

        @Override
        public void onError(int id, Exception ex) {
            AppLogger.log(Log.DEBUG, "S3ProfilePictureUploadListener:onError");

            SettingsManager.getInstance().putBoolean("PROFILE_PICTURE_UPLOADED", false);
            // Unlike a FAILED state, an error schedules a retry through LoginController, and that
            // retry is cancelled before the next upload or removal.
            LoginController.getInstance().scheduleProfilePicRetry();
        }
    }


}

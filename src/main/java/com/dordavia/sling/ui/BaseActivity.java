/*
 * Base activity that other screens extend for shared fragment transactions, dialog and
 * soft-keyboard helpers, a pluggable Back handler, Facebook app-event activation and the runtime
 * permission flow for storage, camera and audio. The six MessageDialogs built in onCreate send
 * their button clicks back to this activity's onClick. onClick tells them apart by the Integer tag
 * on the button, then either asks for the permission again or opens app settings through
 * PermissionManager. Permission requests use codes 1 (storage), 2 (camera) and 3 (audio), and
 * onRequestPermissionsResult hands each to its handler. Each handler checks
 * shouldShowRequestPermissionRationale and a per-permission permanently-denied flag kept in the
 * PermissionManager singleton to choose the next dialog.
 */
package com.dordavia.sling.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.BotDownloadController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.PermissionManager;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Public so subclasses can show them; all six are created in onCreate, so they are null until
     * super.onCreate has run.
     */
    public MessageDialog cameraRationaleDialog;
    public MessageDialog storageRationaleDialog;
    public MessageDialog audioRationaleDialog;
    public MessageDialog cameraSettingsDialog;
    public MessageDialog audioSettingsDialog;
    public MessageDialog storageSettingsDialog;


    private String TAG = "BaseActivity";

    /**
     * Holds at most one interceptor; setBackPressInterceptor replaces any earlier one, and passing
     * null turns interception off.
     */
    private BackPressInterceptor backPressInterceptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate before using any dialog field or permission method,
        // since the dialogs are only built here.
        initPermissionDialogs();
    }

    /**
     * Each dialog gets an identifier; onClick matches it against the clicked button's tag, other
     * identifiers fall through.
     */
    private void initPermissionDialogs() {

        cameraRationaleDialog = new MessageDialog(this, 1114, getString(R.string.dlg_permissions_camera_rationale),
                getString(R.string.dlg_permissions_btn_positive), getString(R.string.dlg_permissions_btn_negative),
                false, this, true);

        cameraSettingsDialog = new MessageDialog(this, 1113, getString(R.string.dlg_permissions_camera_settings),
                getString(R.string.dlg_permissions_btn_positive), getString(R.string.dlg_permissions_btn_negative),
                false, this, true);

        audioRationaleDialog = new MessageDialog(this, 1115, getString(R.string.dlg_permissions_audio_record_rationale),
                getString(R.string.dlg_permissions_btn_positive), getString(R.string.dlg_permissions_btn_negative),
                false, this, false);

        audioSettingsDialog = new MessageDialog(this, 1116, getString(R.string.dlg_permissions_audio_record_settings),
                getString(R.string.dlg_permissions_btn_positive), getString(R.string.dlg_permissions_btn_negative),
                false, this, false);

        storageRationaleDialog = new MessageDialog(this, 1111, getString(R.string.dlg_permissions_storage_rationale),
                getString(R.string.dlg_permissions_btn_positive), getString(R.string.dlg_permissions_btn_negative),
                false, this, true);

        storageSettingsDialog = new MessageDialog(this, 1112, getString(R.string.dlg_permissions_storage_settings),
                getString(R.string.dlg_permissions_btn_positive), getString(R.string.dlg_permissions_btn_negative),
                false, this, true);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Activation depends on the facebook_enabled resource flag, and onPause checks the same
        // flag, so activate and deactivate calls stay paired.
        if (this.getResources().getBoolean(R.bool.facebook_enabled)) {
            com.facebook.appevents.AppEventsLogger.activateApp(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.getResources().getBoolean(R.bool.facebook_enabled)) {
            com.facebook.appevents.AppEventsLogger.deactivateApp(this);
        }
    }

    protected void replaceFragment(androidx.fragment.app.Fragment fragment, int container) {
        androidx.fragment.app.FragmentManager fm = this.getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so Back cannot
        // return to earlier fragments after this replace; the pop and the commit are both queued
        // and run asynchronously in that order.
        fm.popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        ft.replace(container, fragment);
        ft.commit();
    }


    /**
     * Adds on top of whatever the container already holds, with no back-stack entry, so Back does
     * not remove it.
     */
    protected void addFragment(androidx.fragment.app.Fragment fragment, int container) {
        androidx.fragment.app.FragmentManager fm = this.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        ft.add(container, fragment);
        ft.commit();
    }

    protected void replaceFragmentWithBackStack(androidx.fragment.app.Fragment fragment, int container) {
        androidx.fragment.app.FragmentManager fm = this.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        // Recording the transaction lets Back or a back-stack pop undo the replace and restore the
        // previous fragment.
        ft.addToBackStack(null);
        ft.replace(container, fragment);
        ft.commit();
    }

    /**
     * Clears the whole back stack asynchronously; with an empty stack it does nothing.
     */
    protected void popBackStack() {
        androidx.fragment.app.FragmentManager fm = this.getSupportFragmentManager();
        fm.popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Ignores a null dialog or one already showing, so repeated calls are harmless.
     */
    public void showDialog(Dialog dialog) {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Only a non-null dialog that is currently showing is dismissed, so calling it twice does
     * nothing the second time.
     */
    public void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public void hideKeyboard() {
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the main thread; the focused view is read when the runnable runs
        // 100 ms later, not at call time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                    IBinder token = view.getWindowToken();
                    // A view not attached to a window has no token, so nothing is hidden in that
                    // case.
                    if (token != null) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(token, 0);
                    }
                }
            }
        }, 100);
    }

    public void showKeyboard() {
        // Also deferred by 100 ms on the caller's looper; the keyboard is requested for whatever
        // view has focus at that moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(getCurrentFocus(), 0);
            }
        }, 100);
    }

    @Override
    public void onClick(View view) {
        // Only the two dialog buttons are handled; clicks from any other view id are ignored.
        int id = view.getId();
        switch (id) {
            case R.id.btnPositive:
                // The tag must be an Integer holding a dialog identifier, because casting Object
                // to int unboxes it; a null or non-Integer tag would throw here.
                int dialogIdentifier = (int) view.getTag();
                switch (dialogIdentifier) {
                    case 1111:
                        // Rationale dialogs (1111, 1114, 1115) ask the system again with the
                        // request code their result handler expects. Settings dialogs (1112, 1113,
                        // 1116) send the user to the app settings screen instead, and only the
                        // storage one logs an analytics event.
                        requestStoragePermission();
                        dismissDialog(storageRationaleDialog);
                        break;
                    case 1112:
                        dismissDialog(storageSettingsDialog);
                        PermissionManager.getInstance().openAppSettings(this);
                        AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Permissions",
                                "BTN_CLICKED", getString(R.string.anl_permissions_storage_opened_settings)).build());
                        break;
                    case 1113:
                        dismissDialog(cameraSettingsDialog);
                        PermissionManager.getInstance().openAppSettings(this);
                        break;
                    case 1114:
                        androidx.core.app.ActivityCompat.requestPermissions(this, PermissionManager.CAMERA_PERMISSIONS, 2);
                        dismissDialog(cameraRationaleDialog);
                        break;
                    case 1115:
                        androidx.core.app.ActivityCompat.requestPermissions(this, PermissionManager.AUDIO_PERMISSIONS, 3);
                        dismissDialog(audioRationaleDialog);
                        break;
                    case 1116:
                        dismissDialog(audioSettingsDialog);
                        PermissionManager.getInstance().openAppSettings(this);
                        break;
                }
                break;
            case R.id.btnNegative:
                // Negative buttons only close the matching dialog; no permission state changes.
                dialogIdentifier = (int) view.getTag();
                switch (dialogIdentifier) {
                    case 1111:
                        dismissDialog(storageRationaleDialog);
                        break;
                    case 1112:
                        dismissDialog(storageSettingsDialog);
                        break;
                    case 1113:
                        dismissDialog(cameraSettingsDialog);
                        break;
                    case 1114:
                        dismissDialog(cameraRationaleDialog);
                        break;
                    case 1115:
                        dismissDialog(audioRationaleDialog);
                        break;
                    case 1116:
                        dismissDialog(audioSettingsDialog);
                        break;
                }
                break;

        }
    }

    public interface BackPressInterceptor {
        boolean intercept();
    }

    public void setBackPressInterceptor(BackPressInterceptor backPressInterceptor) {
        this.backPressInterceptor = backPressInterceptor;
    }

    @Override
    public void onBackPressed() {
        // An interceptor that returns true consumes Back; false, or no interceptor, falls through
        // to the default handling.
        if ((backPressInterceptor != null) && backPressInterceptor.intercept()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes match the requestPermissions calls in this class; any other code is passed to
        // super for the framework's default dispatch.
        switch (requestCode) {
            case 1:
                handleStoragePermissionResult(grantResults);
                break;
            case 2:
                handleCameraPermissionResult(grantResults);
                break;
            case 3:
                handleAudioPermissionResult(grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Chooses one of three outcomes. If the system would show a rationale for read or write
     * storage, the rationale dialog appears; otherwise a set permanently-denied flag brings up the
     * settings dialog; otherwise the permission is requested directly. For example, on a first
     * request both rationale checks return false and the flag is unset, so the system prompt
     * opens. Passing -1 for rationaleId or settingsId keeps that dialog's current message.
     */
    public void showStoragePermissionDialog(int rationaleId, int settingsId, boolean cancelEnabled) {
        // Closing both first means at most one storage dialog is visible after this call.
        dismissDialog(storageRationaleDialog);
        dismissDialog(storageSettingsDialog);
        if (!cancelEnabled) {
            storageRationaleDialog.clearCancelListener();
            storageSettingsDialog.clearCancelListener();
        }
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                || androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (storageRationaleDialog != null && rationaleId != -1) {
                ((TextView) storageRationaleDialog.findViewById(R.id.tvMessage)).setText(rationaleId);
            }
            showDialog(storageRationaleDialog);
        } else {
            if (PermissionManager.getInstance().isStoragePermanentlyDenied()) {
                if (storageSettingsDialog != null && settingsId != -1) {
                    ((TextView) storageSettingsDialog.findViewById(R.id.tvMessage)).setText(settingsId);
                }
                showDialog(storageSettingsDialog);
            } else {
                requestStoragePermission();
            }
        }
    }

    public void showStoragePermissionRationale() {
        // Uses the default storage messages and passes cancelEnabled true, so the cancel listeners
        // are not cleared.
        showStoragePermissionDialog(R.string.dlg_permissions_storage_rationale, R.string.dlg_permissions_storage_settings, true);
    }

    public void requestStoragePermission() {
        androidx.core.app.ActivityCompat.requestPermissions(this, PermissionManager.STORAGE_PERMISSIONS, 1);
    }

    /**
     * Both dialogs are closed first, so a denial reopens at most one of them.
     */
    private void handleStoragePermissionResult(int[] grantResults) {
        dismissDialog(storageRationaleDialog);
        dismissDialog(storageSettingsDialog);
        // A grant clears the permanently-denied flag and asks BotDownloadController to start its
        // next download, passing null.
        if (PermissionManager.getInstance().isGranted(grantResults)) {
            PermissionManager.getInstance().setStoragePermanentlyDenied(false);
            BotDownloadController.getInstance().startNextDownload(null);
        } else {
            int eventMessage = R.string.anl_permissions_storage_denied_once;
            // Denied while a rationale is still allowed: the rationale dialog comes back and the
            // logged event is the denied-once string.
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    || androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showDialog(storageRationaleDialog);
            } else {
                // The flag is read before it is set. Trace: the user denies, rationale is false
                // and the flag is false, so the flag is set and no dialog shows. On the next
                // request and denial the flag is already true, so the settings dialog shows. Both
                // cases log the denied-permanently string.
                if (PermissionManager.getInstance().isStoragePermanentlyDenied()) {
                    showDialog(storageSettingsDialog);
                }
                PermissionManager.getInstance().setStoragePermanentlyDenied(true);
                eventMessage = R.string.anl_permissions_storage_denied_permanantly;
            }
            AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Permissions",
                    "BTN_CLICKED", getString(eventMessage)).build());
        }
    }

    public void requestCameraPermission() {
        // Same three-way choice as showStoragePermissionDialog for CAMERA, but it does not dismiss
        // open dialogs first or change their messages.
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            showDialog(cameraRationaleDialog);
        } else {
            if (PermissionManager.getInstance().isCameraPermanentlyDenied()) {
                showDialog(cameraSettingsDialog);
            } else {
                androidx.core.app.ActivityCompat.requestPermissions(this, PermissionManager.CAMERA_PERMISSIONS, 2);
            }
        }
    }

    public void handleCameraPermissionResult(int[] grantResults) {
        dismissDialog(cameraRationaleDialog);
        dismissDialog(cameraSettingsDialog);
        if (PermissionManager.getInstance().isGranted(grantResults)) {
            PermissionManager.getInstance().setCameraPermanentlyDenied(false);
        } else {
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showDialog(cameraRationaleDialog);
            } else {
                // Unlike storage and audio, a first denial with no rationale records the flag and
                // closes this activity with finish(); the settings dialog appears only when the
                // flag was already set.
                if (PermissionManager.getInstance().isCameraPermanentlyDenied()) {
                    showDialog(cameraSettingsDialog);
                } else {
                    PermissionManager.getInstance().setCameraPermanentlyDenied(true);
                    finish();
                }
            }
        }
    }

    /**
     * Same logic as the storage result for RECORD_AUDIO, minus analytics and any follow-up on
     * grant. As with storage, the first denial without a rationale only sets the flag, and a later
     * one shows the settings dialog.
     */
    public void handleAudioPermissionResult(int[] grantResults) {
        dismissDialog(audioRationaleDialog);
        dismissDialog(audioSettingsDialog);
        if (PermissionManager.getInstance().isGranted(grantResults)) {
            PermissionManager.getInstance().setAudioPermanentlyDenied(false);
        } else {
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                showDialog(audioRationaleDialog);
            } else {
                if (PermissionManager.getInstance().isAudioPermanentlyDenied()) {
                    showDialog(audioSettingsDialog);
                }
                PermissionManager.getInstance().setAudioPermanentlyDenied(true);
            }
        }
    }
}

package com.dordavia.sling.util;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.LogManager;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.LoadingDialog;
import com.dordavia.sling.ui.ScrSplash;
import com.framework.core.logging.AppLogger;
import com.github.aakira.expandablelayout.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Util class for View related operations
 *
 */
public class UiUtils {
    /**
     * Displays a toast message
     *
     * @param msg
     *            Message to display
     * @param duration
     *            Duration for which the message to be displayed
     */
    public static void showToast(String msg, int duration) {
        // Delegates with gravity -1, so the toast keeps the platform's default position.
        makeToastWithGravity(msg, duration, -1).show();
    }

    /**
     * Displays a toast message
     *
     * @param resId
     *            Message in String resource
     * @param duration
     *            Duration for which the message to be displayed
     */
    public static Toast showResToast(int resId, int duration) {
        // The shown toast is returned so the caller can cancel it early.
        final String res = UtterApp.appContext.getString(resId);
        Toast t = makeToastWithGravity(res, duration, -1);
        t.show();
        return t;
    }

    /**
     * Displays a toast message at the specified location
     *
     * @param msg
     *            Message to display
     * @param duration
     *            Duration for which the message to be displayed
     * @param gravity
     *            Gravity of the toast, or -1 for the default position
     */
    public static void showToastAt(String msg, int duration, int gravity) {
        makeToastWithGravity(msg, duration, gravity).show();
    }

    /**
     * Displays a toast message at the specified location
     *
     * @param resId
     *            String Resource ID
     * @param duration
     *            Duration for which the message to be displayed
     * @param gravity
     *            Gravity of the toast, or -1 for the default position
     */
    public static void showResToastAt(int resId, int duration, int gravity) {
        final String msg = UtterApp.appContext.getString(resId);
        makeToastWithGravity(msg, duration, gravity).show();
    }

    public static void showShortToast(String msg) {
        makeToast(msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns a toast for showing the message
     *
     * @param msg
     *            Message for the toast
     * @param duration
     *            Duration for which the message to be shown
     * @return {@link android.widget.Toast Toast} object
     */
    public static Toast makeToast(String msg, int duration) {
        return makeToastWithGravity(msg, duration, -1);
    }

    /**
     * Returns a toast for showing the message
     *
     * @param msg
     *            Message for the toast
     * @param duration
     *            Duration for which the message to be shown
     * @param gravity
     *            Gravity of the toast, or -1 for the default position
     * @return {@link android.widget.Toast Toast} object
     */
    public static Toast makeToastWithGravity(String msg, int duration, int gravity) {
        // Built on the application context, so it can be called without an Activity. The custom
        // layout is inflated with no parent because the toast takes it as its own view.
        final View lo = ((LayoutInflater) UtterApp.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_toast, null);
        final TextView tv = (TextView) lo.findViewById(R.id.toast_text);
        tv.setText(msg);

        Toast toast = new Toast(UtterApp.appContext);
        // -1 or any other negative value keeps the default position. Zero and above is applied as
        // gravity with no x or y offset.
        if (gravity > -1) {
            toast.setGravity(gravity, 0, 0);
        }
        toast.setView(lo);
        toast.setDuration(duration);
        return toast;
    }

    /**
     * Returns a alertDialog for showing progress
     *
     * @param ctx
     *            Context for showing progress dialog
     * @param message
     *            Message For Progress Dialog
     * @return {@link com.dordavia.sling.ui.LoadingDialog ProgressDialog}
     *         object
     */
    public static LoadingDialog showProgressDialog(Context ctx, String message) {
        // The dialog is returned without being shown. A null or empty message falls back to the
        // default loading text.
        LoadingDialog dialog = new LoadingDialog(ctx);
        String msg;
        if (StringUtils.isNullOrEmpty(message)) {
            msg = ctx.getString(R.string.str_progress_loading_msg);
        } else {
            msg = message;
        }
        dialog.setMessage(msg);
        // Back presses and outside touches cannot close it, so the caller must dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Display a widget in the application's screen
     *
     * @param layoutId
     *            The layout Id of the view
     * @param gravity
     *            Position at which the message to be displayed. One of
     *            {@link android.view.Gravity#CENTER Gravity.CENTER}
     *            {@link android.view.Gravity#TOP Gravity.TOP}
     *            {@link android.view.Gravity#BOTTOM Gravity.BOTTOM}
     * @param x
     *            The x position relative to the {@code gravit}
     * @param y
     *            The y position relative to the {@code gravit}
     * @param width
     *            The width of the view
     * @param height
     *            The height of the view
     * @param timeout
     *            Time in milliseconds to remove the widget from screen
     * @return The view reference
     */
    public static View showOverlay(int layoutId, int gravity, int x, int y,
            int width, int height, int timeout) {
        final Context context = UtterApp.appContext;
        final WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(layoutId, null);

        // A TYPE_PHONE window needs the draw-over-other-apps permission, and addView is rejected
        // without it. FLAG_NOT_FOCUSABLE leaves key input with the window below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width, height, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        params.x = x;
        params.y = y;
        params.windowAnimations = R.style.Animation_CustomPopUp;
        wm.addView(view, params);

        // A timeout of zero or less leaves the view up until removeOverlay is called.
        if (timeout > 0) {
            // new Handler() binds to the calling thread's looper, so this method must run on a
            // Looper thread such as the main one.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The view may already have been taken down through removeOverlay. A view that
                    // is no longer attached is skipped.
                    if (view.getWindowToken() != null)
                        wm.removeView(view);
                }
            }, timeout);
        }
        return view;
    }

    /**
     * Remove a overlay view from the screen
     *
     * @param view
     *            The view
     * @return True, if the view is found and removed, false otherwise
     */
    public static boolean removeOverlay(View view) {
        if (view == null)
            return false;
        WindowManager wm = (WindowManager) UtterApp.appContext
                .getSystemService(Context.WINDOW_SERVICE);
        // A non-null window token means the view is still attached to the window manager.
        boolean visible = view.getWindowToken() != null;
        if (visible) {
            wm.removeView(view);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the screen size
     *
     * @return The screen size as a Point(x,y)
     */
    public static Point getScreenSize() {
        WindowManager wm = (WindowManager) UtterApp.appContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        Point size = new Point();

        disp.getSize(size);

        // Any dimension reported as zero is replaced with a fixed fallback, so neither returned
        // value is ever zero.
        if (size.x == 0) {
            size.x = 612;
        }
        if (size.y == 0) {
            size.y = 816;
        }

        return size;
    }

    public static void vibrate2(long duration) {

        final Vibrator vibe = (Vibrator)UtterApp.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibe.vibrate(duration);

    }

    public static void playSoundAndVibrate(Context context, int resId) {

        MediaPlayer mp = MediaPlayer.create(context, resId);
        if (mp != null) {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }

        final Vibrator vibe = (Vibrator)UtterApp.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibe.vibrate(700);

    }


    /**
     * Plays the sound and releases the player when it completes, vibrating as well if asked to.
     */
    public static void playSound(Context context, int resId, boolean stopAfterCompleted) {

        // create() returns null when the resource cannot be prepared. Nothing plays and nothing
        // vibrates in that case.
        MediaPlayer mp = MediaPlayer.create(context, resId);
        if (mp == null) {
            return;
        }
        mp.start();
        // The player is released when playback ends, so the caller holds no reference to it.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.stop();
                player.reset();
                player.release();
            }
        });

        // The flag only adds a 700 ms vibration. The player is released on completion either way.
        if(stopAfterCompleted) {

            final Vibrator vibe = (Vibrator)UtterApp.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibe.vibrate(700);
        }

    }

    /**
     * Loads the sound on the ring stream, plays it in a loop once loaded and vibrates with a pattern.
     */
    public static SoundPool loadSoundPool(final Context context, final int resId) {
        SoundPool soundPool;
        // Up to five streams on the ring stream, so the ringer volume setting applies.
        soundPool = new SoundPool(5, AudioManager.STREAM_RING, 0);
        soundPool.load(context, resId, 1);
        // Loading is asynchronous, so playback starts only from this callback. A non-zero status
        // skips both the sound and the vibration.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status == 0) {
                    // A loop count of 20 plays the sample 21 times in all.
                    soundPool.play(sampleId, 0.99f, 0.99f, 1, 20, 1.0f);
                    // The first value is the initial delay, then on and off times alternate: 100
                    // ms on, 1000 off, 2000 on and so on. That is 16100 ms in total, and -1 means
                    // the pattern does not repeat.
                    long[] pattern = { 0, 100, 1000, 2000, 3000, 2000, 3000, 2000, 3000 };
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(pattern, -1);
                }
            }
        });

        // The caller owns the returned pool and must release it when done.
        return soundPool;
    }

    /**
     * Plays a sound at the music stream volume for half a second, then releases the pool.
     */
    public static void playBriefSound(final Context context, final int resId) {
        final SoundPool sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        final int soundId = sp.load(context, resId, 1);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final float volume = actualVolume;

        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status == 0) {
                    sp.play(soundId, volume, volume, 1, 0, 1f);
                    // Playback is cut 500 ms after it starts and the pool is released, so longer
                    // clips are truncated.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            sp.stop(soundId);
                            sp.release();
                        }
                    }, 500);
                }

            }
        });
    }

    /**
     * Checks for SIM card availability
     *
     * @return True if SIM Card is available, False otherwise
     */
    public static boolean hasSimCard() {
        TelephonyManager manager = (TelephonyManager) UtterApp.appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Any state other than ABSENT counts as present, including unknown and locked states.
        return manager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    /**
     * Checks the availability of Telephony services
     *
     * @return True, if the GSM/CDMA services are available, False otherwise
     */
    public static final boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) UtterApp.appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is reported by devices with no voice radio.
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Opens the specified URL in a viewer app
     *
     * @param activity
     *            The Context
     * @param url
     *            The URL string
     */
    public static void openUrl(Activity activity, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri
                .parse(url));
        // The first attempt uses the new-task and clear-on-reset flags. If no activity accepts it,
        // the plain intent is tried once more before falling back to a toast.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            i = new Intent(Intent.ACTION_VIEW).setData(Uri
                    .parse(url));
            try {
                activity.startActivity(i);

            } catch (ActivityNotFoundException e1) {


                UiUtils.showToastAt(UtterApp.appContext.getString(R.string.msg_alert_for_wrong_file_name_characters), Toast.LENGTH_SHORT, Gravity.CENTER);

            }

        }
    }

    /**
     * Returns the resource file path based on the current language chosen.
     *
     * @param name
     *            The file name to be read
     * @return The file path with respect to the language
     */
    public static final String resolveLocalizedPath(String name) {
        // For name "help.html" and language "fr", this returns "locale-fr/help.html" when that
        // asset exists, otherwise "help.html".
        Context context = UtterApp.appContext;
        Configuration conf = context.getResources().getConfiguration();

        String lang = conf.locale.getLanguage();
        String locLocation = "locale-" + lang;
        String path = new File(locLocation, name).getPath();

        try {
            // The stream is opened only to test that the asset exists, and is closed at once.
            InputStream is = context.getAssets().open(path);
            is.close();
        } catch (IOException e) {
            path = name;
        }
        return path;
    }

    public static LruCache<String, Bitmap> createBitmapCache(){
        // Use 1/8th of the maximum heap, in kilobytes, for this memory cache.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 8;

        // With a 256 MB heap limit: 262,144 KB / 8 = 32,768 KB of bitmaps.
        LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
                cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSizeKb(key, bitmap);
            }

            protected int bitmapSizeKb(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                int mBytes = bitmap.getRowBytes() * bitmap.getHeight();
                // Integer division. A 1000 x 1000 ARGB_8888 bitmap is 4,000,000 bytes, giving
                // 3,906 KB, and anything under 1 KB counts as 0.
                return mBytes / 1024;
            }
        };

        return mMemoryCache;
    }

    /**
     * Returns an appropriate icon resource ID for the chosen payment method
     *
     * @param paymentMethod payment method
     * @return The icon identifier
     */
    public static int getPaymentIcon(String paymentMethod) {
        int ret;

        // Matching ignores case, and paymentMethod must be non-null. Unknown methods fall back to
        // the coupon icon.
        if (paymentMethod.equalsIgnoreCase(PaymentController.PAYTM_METHOD)) {
            ret = R.drawable.payment_paytm_icon;
        }

        else if (paymentMethod.equalsIgnoreCase(PaymentController.COUPON_METHOD)) {
            ret = R.drawable.payment_coupon_icon;
        } else if (paymentMethod.equalsIgnoreCase(PaymentController.GOOGLE_PLAY_METHOD)) {
            ret = R.drawable.payment_googleplay_icon;
        } else if (paymentMethod.equalsIgnoreCase(PaymentController.FORTUMO_METHOD)
                || paymentMethod.equalsIgnoreCase(PaymentController.ROBI_METHOD)
                || paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_IMI_METHOD)
        || paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_KUWAIT_METHOD)) {
            ret = R.drawable.payment_fortumo_icon;
        } else if (paymentMethod.equalsIgnoreCase(PaymentController.RAZORPAY_METHOD)) {
            ret = R.drawable.drawer_ic_payments;
        } else {
            ret = R.drawable.payment_coupon_icon;
        }

        return ret;
    }

    public static String stripFirstChar(String str) {

        // str must be non-empty: "" throws StringIndexOutOfBoundsException, and "x" returns "".
        return str.substring(1, str.length());

    }

    public static void openLink(String url) {
        Context context = UtterApp.appContext;
        String subscribeUrl = url;
        Uri uri = Uri.parse(subscribeUrl);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is required to start an activity from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app can handle the URL, nothing happens and no message is shown.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void sendEmailIntent(String[] receipients, String subject, String text) {



        final Context context = UtterApp.appContext;

        // message/rfc822 narrows the choice to email apps. NEW_TASK is needed because this starts
        // from the application context.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receipients);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(emailIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            showResToast(R.string.err_email_client_not_installed, Toast.LENGTH_SHORT);
        }


    }

    /**
     * The animator is returned unstarted.
     */
    public static ObjectAnimator createRotationAnimator(final View target, final float from, final float to, int duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(duration);
        animator.setInterpolator(Utils.createInterpolator(8));
        return animator;
    }

    public static String formatFloat(float value) {

        // Values with a fraction keep the first three characters of their text, truncating rather
        // than rounding: 3.75 gives "3.7". Whole numbers, and any value whose integer part is 10
        // such as 10.5, print without decimals, so 10.5 gives "10".
        if (((value % 1) != 0)&& ((int)value!=10)) {
            String text = "";
            text = text + value;
            return text.substring(0, 3);
        } else {
            String text = "";
            text = text + ((int) value);
            return text;
        }
    }

    public static void openSplashScreen(Activity mContext) {

        Intent i = new Intent(mContext, ScrSplash.class);
        mContext.startActivity(i);
        // The calling activity finishes after starting the splash, so going back does not return
        // to it.
        mContext.finish();
    }

    public static void setTextOrHide(final String text, final TextView targetTextView) {
        // Null or empty text hides the view with GONE, so it takes no layout space.
        if (StringUtils.isNullOrEmpty(text)) {
            targetTextView.setVisibility(View.GONE);
        } else {
            targetTextView.setVisibility(View.VISIBLE);
            targetTextView.setText(text);
        }
    }

    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    public static void sendEmailWithLogs(Context context, String[] emailRecipients, String emailSubject, String emailBody) {
        UiUtils.sendEmailWithLogsAndFiles(context, emailRecipients, emailSubject, emailBody, null);
    }

    public static void sendEmailWithLogsAndFiles(Context context, String[] emailRecipients, String emailSubject, String emailBody, ArrayList<File> mAttachments) {
        // Flushing first puts buffered log entries on disk before files are picked by modification
        // time.
        LogManager.flushLogs();

        // attach the logs written since one day before
        Calendar backUpTo = Calendar.getInstance();
        // The window is the last 24 hours up to now, for both the log and the crash directories.
        backUpTo.add(Calendar.DAY_OF_YEAR, -1);


        File[] mLogsFiles = LogManager.getInstance().getFilesModifiedBetween(new File(StoragePaths.getLogsDir()), backUpTo.getTime(), new Date());
        File[] mCrashFiles = LogManager.getInstance().getFilesModifiedBetween(new File(StoragePaths.getCrashLogsDir()), backUpTo.getTime(), new Date());

        ArrayList<File> allFiles = new ArrayList<>();

        if(mAttachments!=null && !mAttachments.isEmpty()) {
            allFiles.addAll(mAttachments);
        }

        if(mLogsFiles.length>0) {
            allFiles.addAll(Arrays.asList(mLogsFiles));
        }

        if(mCrashFiles.length>0) {
            allFiles.addAll(Arrays.asList(mCrashFiles));
        }


        Intent Email = new Intent(Intent.ACTION_SEND_MULTIPLE);

        Email.setType("message/rfc822");
        Email.putExtra(Intent.EXTRA_EMAIL, emailRecipients);
        Email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        Email.putExtra(Intent.EXTRA_TEXT, emailBody);
        ArrayList<Uri> uris = new ArrayList<>();

        for (File mAttachment : allFiles) {
            try{
                // The authority must match the FileProvider declared in the manifest. A file
                // outside its configured paths throws, is logged and skipped, and the remaining
                // files are still attached.
                Uri uri = FileProvider.getUriForFile(context, "com.dordavia.sling.expert.fileprovider", mAttachment);
                uris.add(uri);
            }catch (Exception e) {
                AppLogger.log(Log.ERROR, "UiUtils", "launchEmailIntentWithLogs "+e.getMessage());
            }

        }

        Email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);



        // The chooser is shown even when only one email app is installed.
        context.startActivity(Intent.createChooser(Email, context.getString(R.string.msg_send_mail)));
    }

    public static boolean isAtLeastOneMore(int pos, int count) {
        // True when pos is below count: pos 4 with count 5 gives true, and pos 5 with count 5
        // gives false.
        return ((count - pos) >= 1);
    }

    public static void setVisibleOrGone(View myView, boolean show) {
        if(myView!=null) {
            myView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public static void setTextVisibility(TextView myView, boolean show, String text) {
        if(myView!=null) {
            myView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Blank text leaves the current text in place, and only the visibility changes.
            if(show && StringUtils.isNotBlank(text)) {
                myView.setText(text);
            }
        }
    }

    public static void setEnabledState(View myView, boolean enable) {
        if(myView!=null) {
            myView.setEnabled(enable);
        }
    }

    public static void shareApp(final Context context){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The shared text depends on whether the user is of the default type.
        int str = UtterApp.isDefaultUserType?R.string.nav_menu_share_content_learner : R.string.nav_menu_share_content_tutor;
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(str));
        shareIntent.setType("text/plain");
        // No new-task flag is set, so context should be an Activity.
        context.startActivity(shareIntent);
    }

    public static Snackbar createSnackbar(Context context, View v){
        // The text starts empty and the bar never times out. updateSnackbarStatus fills it in, and
        // the caller dismisses it.
        Snackbar snackbar = Snackbar.make(v, "", Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.snackbar_bg));
        FrameLayout layout = (FrameLayout) snackbar.getView();

        // get snackbar view
        View snackbarView = layout.getChildAt(0);

        // Relies on the content view being the first child of the Snackbar's FrameLayout. Its
        // height is set to the chat bottom bar height.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        params.height = (int) context.getResources().getDimension(R.dimen.chat_bottom_bar_height);

        snackbarView.setLayoutParams(params);

        return snackbar;
    }

    public static void updateSnackbarStatus(Context context, Snackbar snackbar, ConnectionState connectionState){
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);

        // Only CONNECTED and RECONNECTED count as connected. Every other state, including null,
        // shows the offline message.
        if (connectionState != ConnectionState.CONNECTED && connectionState != ConnectionState.RECONNECTED) {
            tv.setText(R.string.msg_not_connected_to_internet);
            tv.setTextColor(context.getResources().getColor(R.color.white));
            snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.snackbar_disconnected));
        } else {
            tv.setText(R.string.lbl_sys_status_connected);
            tv.setTextColor(context.getResources().getColor(R.color.white));
            snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.snackbar_connected));
        }

        // Clears any action button left from an earlier state.
        snackbar.setAction(null, null);
    }

    public static void copyToClipboard(Activity activity, String toClick) {
        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // When the clipboard service is null, nothing is copied.
        if(clipboard!=null)
        {
            ClipData clip = ClipData.newPlainText(activity.getString(com.dordavia.sling.expert.R.string.app_name), toClick);
            clipboard.setPrimaryClip(clip);
        }
    }


}

/*
 * Shows an incoming chat request as a full-width overlay at the top of the screen, wakes the
 * device, and reports how the request ended. show posts all of its view work to the main looper.
 * There it builds the overlay and fills in the caller's image and texts. It then schedules an
 * automatic dismiss after 20 seconds on a BackgroundHandler and acquires a wake lock that is not
 * reference counted. The overlay view and the wake lock are fields shared by show, the dismiss
 * runnable and onClick. Each of the three endings releases the lock, removes the overlay and calls
 * ServiceInvoker with its own code: 38 for btnOk, 39 for btnCancel and 40 for the timeout.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.BitmapUtils;
import com.dordavia.sling.util.UiUtils;
import com.framework.core.events.EventListener;

public class ChatRequestPopUp implements View.OnClickListener, EventListener {

    /**
     * Runs the automatic dismiss, and also lets a new request cancel a timeout that is still
     * pending from an earlier one.
     */
    private BackgroundHandler handler = new BackgroundHandler();
    /**
     * Created once, eagerly; the private constructor keeps it the only instance, so every request
     * reuses the same overlay and wake lock fields.
     */
    private static final ChatRequestPopUp ourInstance = new ChatRequestPopUp();

    /**
     * Overlay of the latest request; each show replaces it, so the timeout and the buttons only
     * ever act on the most recent overlay.
     */
    private View popupView;
    private PowerManager.WakeLock wakeLock;

    public static ChatRequestPopUp getInstance () {
        return ourInstance;
    }

    private ChatRequestPopUp () {
    }

    public void show (final String callerName, final String imageUrl, final String topicName) {
        // Posting to the main looper lets show be called from any thread, but the overlay and the
        // wake lock then appear asynchronously, after show has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run () {

                // Set up the layout
                Resources resources = UtterApp.appContext.getResources();
                // The height comes from a dimension resource, while the width fills the parent.
                int height = (int) resources.getDimension(R.dimen.custom_pop_up_large_height);
                popupView = UiUtils.showOverlay(R.layout.popup_chat_request, Gravity.TOP, 0, 0,
                        ViewGroup.LayoutParams.MATCH_PARENT, height, 0);

                // Display the caller's image in the chat request
                ImageView imageView = popupView.findViewById(R.id.ivIcon);
                int imageSize = (int) UtterApp.appContext.getResources().getDimension(R.dimen.profile_image_popup_chat_width);
                // The result may be null, for example when no image can be loaded from imageUrl;
                // that case falls back to the placeholder below.
                Bitmap bitmap = BitmapUtils.decodeScaledBitmap(imageUrl, imageSize, imageSize);

                if (bitmap == null) {
                    // No image could be loaded, use placeholder
                    bitmap = BitmapFactory.decodeResource(popupView.getResources(), R.drawable.chat_request_profile_pic);
                }

                imageView.setImageBitmap(bitmap);

                ((Button) popupView.findViewById(R.id.btnCancel)).setOnClickListener(ChatRequestPopUp.this);
                ((Button) popupView.findViewById(R.id.btnOk)).setOnClickListener(ChatRequestPopUp.this);

                // Set caller name
                TextView tvName = popupView.findViewById(R.id.tvLearnerName);

                // Set topic name
                TextView tvTopicName = popupView.findViewById(R.id.tvTopicName);

                Html.fromHtml(String.format(UtterApp.appContext.getString(R.string.msg_chat_req), callerName, topicName));
                tvName.setText(String.format(UtterApp.appContext.getString(R.string.msg_chat_req_callername), callerName));
                tvTopicName.setText (String.format(UtterApp.appContext.getString(R.string.msg_chat_req_topic), topicName));

                // hide popup after 20 seconds
                handler.removeCallbacks(dismissRunnable);
                // The earlier callback is removed first, so a second request shown 15 s after the
                // first stays up a full 20000 ms instead of being closed 5 s later by the old
                // timeout.
                handler.postDelayed(dismissRunnable, 20000);

                // Wake up the screen
                PowerManager powerManager = (PowerManager) UtterApp.appContext.getSystemService(Context.POWER_SERVICE);
                // FULL_WAKE_LOCK keeps the screen on, ACQUIRE_CAUSES_WAKEUP turns it on when the
                // lock is acquired, and ON_AFTER_RELEASE keeps it lit briefly after release.
                int wakeFlags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE;
                // A lock left from an earlier request is released before the field is overwritten;
                // otherwise it would stay held with nothing left to release it.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = powerManager.newWakeLock(wakeFlags, "CustomPopUpController");

                // Held without timeout until the popup is answered or dismissed
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();

            }
        });
    }

    /**
     * Runs on the BackgroundHandler after the timeout. It reports code 40 and releases the lock
     * only when removeOverlay returns true.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run () {
            if (UiUtils.removeOverlay(popupView)) {
                ServiceInvoker.invokeService(6, 40, null);
                wakeLock.release();
            }
        }
    };

    @Override
    public void onClick (View v) {
        // Both buttons report their own code to ServiceInvoker, release the wake lock and remove
        // the overlay; clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.btnCancel:
                ServiceInvoker.invokeService(6, 39, null);
                wakeLock.release();
                UiUtils.removeOverlay(popupView);
                break;
            case R.id.btnOk:
                ServiceInvoker.invokeService(6, 38, null);
                wakeLock.release();
                UiUtils.removeOverlay(popupView);
                break;
        }
    }

    @Override
    public int eventNotify (int eventId, Object data) {
        // Event notifications are accepted but ignored; the method always returns 0.
        return 0;
    }
}

/*
 * Shows the end-of-session report for one chat session, looked up by id, and has the user give a
 * star rating before leaving: back presses are intercepted with a toast, and Submit stays disabled
 * until the rating is at least one whole star. Submit sends the rating to ChatController, with a
 * close reason that depends on user type and cancellation, and finishes the activity. For the
 * default user type, a session of ten minutes or more also schedules a one-time plan fetch 40 s
 * after the view is created. Non-default users are set back to available when the fragment is
 * destroyed.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.model.SessionReport;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.BitmapUtils;
import com.dordavia.sling.util.PresenceStatus;
import com.dordavia.sling.util.SessionCloseReason;
import com.dordavia.sling.util.UiUtils;

public class ReportAndRatingFragment extends BaseFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener, BaseActivity.BackPressInterceptor {
    private static final String TAG = "FrgRating";

    /**
     * Key for sessionId in the saved state, written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    protected static final String SESSION_ID = "SESSION_ID";
    /**
     * Delay of 40 000 ms before keepAliveTask runs.
     */
    private int TIMEOUT_FIRST_ALIVE = 40 * 1000;

    private View rootView;
    private TextView trendingTopicView, wordsWrittenView, secondsSpokenView;
    private RatingBar ratingBar;
    private Button submitButton;
    private TextView reportTitleView, rateTitleView;
    /**
     * Static, so every instance shares it; onCreate resets it to 0 and onRatingChanged sets it.
     */
    private static int ratingValue;

    private BackgroundHandler handler = new BackgroundHandler();
    private boolean sessionCancelled;
    /**
     * Comes from the "session_id" argument and is -1 when that is missing; every session, report
     * and rating call here uses it.
     */
    private long sessionId;
    /**
     * Stays null unless the session ended remotely; then it holds the cancelled or ended message
     * for the report title.
     */
    private String endedMessage = null;

    private ScrRating host;
    private Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            SubscriptionController.getInstance().fetchPlansOnce();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ratingValue = 0;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The cancelled flag is read only for remotely ended sessions; otherwise
            // sessionCancelled stays false, so non-default users submit with COMPLETED.
            if (bundle.getBoolean("EXTRA_IS_SESSION_ENDED_REMOTELY", false)) {
                sessionCancelled = bundle.getBoolean("EXTRA_IS_SESSION_CANCELLED", false);
                if (sessionCancelled) {
                    endedMessage = getString(R.string.dlg_msg_chat_cancelled);
                } else {
                    endedMessage = getString(R.string.dlg_msg_chat_ended_remotely);
                }
            }
            sessionId = bundle.getLong("session_id", -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLogger.log(Log.INFO, TAG, "onSaveInstanceState: sessionId = " + sessionId);
        outState.putLong(SESSION_ID, sessionId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.log(Log.INFO, TAG, "onActivityCreated: savedInstanceState = " + (savedInstanceState == null ? "NULL" : "non NULL"));
        if (savedInstanceState != null) {
            // onActivityCreated runs after onCreateView, so the view was already built from the
            // argument value and the restored id serves only later calls; a missing key yields 0.
            sessionId = savedInstanceState.getLong(SESSION_ID);
            AppLogger.log(Log.INFO, TAG, "onActivityCreated: mSessionId = " + sessionId);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (ScrRating) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frg_report_and_rating, null);
        // If no session is stored for the id, nothing is bound: no interceptor, no listeners, and
        // the bare layout is returned with Submit unwired.
        Session chatSession = ChatConversationManager.getInstance().getSession(sessionId);
        if (chatSession != null) {
            host.setBackPressInterceptor(this);
            bindViews();

            host.hideToolbar();

            if(UtterApp.isDefaultUserType) {
                long sessionTime = chatSession.getSessionEndTime() - chatSession.getSessionStartTime();
                // sessions of at least ten minutes
                if (sessionTime >= 600000L) {
                    // Removing first leaves at most one pending run if the view is created again.
                    // Example: start 0 and end 720 000 ms give 720 000, which passes the check, so
                    // fetchPlansOnce runs 40 000 ms later.
                    handler.removeCallbacks(keepAliveTask);
                    handler.postDelayed(keepAliveTask, TIMEOUT_FIRST_ALIVE);
                }
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgRating",
                new AnalyticsEvent.AnalyticsEventBuilder()
                        .setScreenName(getString(R.string.anl_scr_rating))
                        .build());
    }

    private void bindViews() {
        trendingTopicView = (TextView) rootView.findViewById(R.id.tvTrendingTopic);
        // getSession is looked up again here; its only caller, onCreateView, has already found it
        // non-null.
        trendingTopicView.setText(ChatConversationManager.getInstance().getSession(sessionId).getTrendName());

        wordsWrittenView = (TextView) rootView.findViewById(R.id.tvWordsWrittenCount);
        secondsSpokenView = (TextView) rootView.findViewById(R.id.tvSecondsSpokenCount);
        ratingBar = (RatingBar) rootView.findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(this);
        submitButton = (Button) rootView.findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);
        submitButton.setAlpha(0.5f);
        submitButton.setEnabled(false);
        rateTitleView = (TextView)rootView.findViewById(R.id.tvRateTitle);
        reportTitleView = (TextView) rootView.findViewById(R.id.tvSessionReportTitle);

        ImageView profilePicView = (ImageView) rootView.findViewById(R.id.ivProfilePic);

        // getDimension returns pixels as a float, truncated by the cast, and the same size is used
        // for width and height.
        int picSize = (int)UtterApp.appContext.getResources().getDimension(R.dimen.session_report_photo_width);
        Bitmap scaledPic = BitmapUtils.decodeScaledBitmap(UserSession.getInstance().getUser(UserSession.getInstance().getUserName()).getProfilePhotoPath()
                , picSize, picSize);
        // Falls back to the bundled drawable when decodeScaledBitmap returns null.
        profilePicView.setImageBitmap(scaledPic == null ? BitmapFactory.decodeResource(getResources(), R.drawable.chats_profile) : scaledPic);

        loadReportCounts();

        // Shows the cancelled or ended-remotely message when one was computed; otherwise the layout text stays.
        if (endedMessage != null)
            reportTitleView.setText(endedMessage);
        if(UtterApp.isDefaultUserType)
            rateTitleView.setText(R.string.str_rate_your_tutor);
        else
            rateTitleView.setText(R.string.str_rate_your_learner);
    }

    private void loadReportCounts() {
        SessionReport report = ChatController.getInstance().getSessionReport(sessionId);
        // A null report leaves the layout's own count text in place.
        if(report != null) {
            wordsWrittenView.setText("" + report.getTotalWordsWritten());
            secondsSpokenView.setText("" + report.getTotalSecondsSpoken());
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // The cast drops the fraction: 0.5 becomes 0 and keeps Submit disabled, while 3.5 is
        // submitted as 3.
        ratingValue = (int) rating;
        if (ratingValue > 0) {
            submitButton.setAlpha(1.0f);
            submitButton.setEnabled(true);
        } else {
            submitButton.setAlpha(0.5f);
            submitButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmit:
                AnalyticsHelper.getInstance().trackEvent(
                        new AnalyticsEvent.AnalyticsEventBuilder("Rating", "BTN_CLICKED",
                                getString(R.string.anl_submit_btn_clicked))
                                .build());
                if (UtterApp.isDefaultUserType) {
                    ChatController.getInstance().submitRating(sessionId,ratingValue, null);
                } else {
                    // Non-default users send COMPLETED unless the session was cancelled, in which
                    // case the reason is null, as it always is for the default user type.
                    SessionCloseReason reason = null;
                    if(!sessionCancelled)
                        reason = SessionCloseReason.COMPLETED;
                    ChatController.getInstance().submitRating(sessionId,ratingValue, reason);
                }
                // The activity is finished right after submitRating returns, whatever the
                // submission's outcome.
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().endScreen(getActivity(), TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including the one after Submit finishes the activity.
        if (!UtterApp.isDefaultUserType) {
            CommunicationController.getInstance().updatePresenceStatus(PresenceStatus.AVAILABLE);
        }
    }

    @Override
    public boolean intercept() {
        UiUtils.showResToastAt(R.string.lbl_please_rate_and_submit, Toast.LENGTH_SHORT, Gravity.CENTER);
        return true;
    }
}

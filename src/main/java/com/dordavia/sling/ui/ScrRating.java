/*
 * Opens a rating screen for the chat session named by the session_id extra. onCreate sets the
 * window background and layout, wires the toolbar and header views, then resolves the session to
 * fill partnerName and trendName. The same extras bundle is handed unchanged to the
 * ReportAndRatingFragment, and finally the window is stretched to the display width.
 */
package com.dordavia.sling.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Session;

/**
 * Hosts a ReportAndRatingFragment for one chat session, drawn over a fully transparent window background
 * with the screen behind it dimmed.
 */
public class ScrRating extends BaseActivity implements ScreenElementClickListener {
    private TextView userNameView, topicNameView;
    private ImageView recipientPicView;
    private String partnerName;
    private String trendName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        setContentView(R.layout.scr_rating);
        // Must follow setContentView, since it looks up the toolbar and header views in that
        // layout.
        initPermissionDialogs();
        Bundle bundle = this.getIntent().getExtras();


        if (bundle != null) {
            // A missing extra yields -1; if no session comes back, both name fields stay null but
            // the fragment is still added.
            long sessionId = bundle.getLong("session_id", -1L);
            Session session = ChatConversationManager.getInstance().getSession(sessionId);
            if (session != null) {
                // The partner is the tutor when the app runs as the default user type, otherwise
                // the student; either name goes through the session's display-name lookup.
                if (UtterApp.isDefaultUserType)
                    partnerName = UserSession.getInstance().getDisplayName(session.getTutorName());
                else partnerName = UserSession.getInstance().getDisplayName(session.getStudentName());
                trendName = session.getTrendName();
            }
        }
        ReportAndRatingFragment fragment = new ReportAndRatingFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment, R.id.flContainer);
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();// 获取窗口管理器
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Sets the window width in pixels to the full display width, e.g. 1080 on a
        // 1080-pixel-wide screen; dimAmount 0.8 darkens what lies behind by 80 percent.
        lp.width = display.getWidth();
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onScreenElementClicked(View canvas) {


    }

    protected void initPermissionDialogs() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.chat_ab_back);
        }
        userNameView = (TextView) findViewById(R.id.tvUserName);
        topicNameView = (TextView) findViewById(R.id.tvTopicName);
        recipientPicView = findViewById(R.id.ivRecipientPic);
    }

    public void hideToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
            // FLAG_FORCE_NOT_FULLSCREEN is added only when an action bar was present to hide.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow acts as back; super is still called and its result returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}

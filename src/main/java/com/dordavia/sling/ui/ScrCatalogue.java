package com.dordavia.sling.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.UiUtils;

/**
 * The learner home: hosts CatalogueFragment. Its deep links (/home, /course, /bot) and the stored
 * branch link go through openDeepLink. Connection changes reach the fragment as event 101.
 */
public class ScrCatalogue extends ConnectionEventsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_see_all);
        setToolbarTitle(getString(R.string.app_name));
        if (!SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
            UiUtils.openSplashScreen(this);
            return;
        }
        replaceFragment(new CatalogueFragment(), R.id.flContainer);
        if (getIntent().getData() != null) openDeepLink(getIntent().getData());
    }

    /**
     * /home and /course show this screen itself. /bot opens the topic of the BotNotification in
     * "payload". Any other link is handed to the screen that takes it.
     */
    public void openDeepLink(Uri uri) {
        String path = uri.getPath();
        if ("/bot".equals(path)) {
            Intent intent = new Intent(this, ScrBotChatConversation.class);
            intent.putExtra("EXTRA_BOT_NOTIFICATION", uri.getQueryParameter("payload"));
            startActivity(intent);
        } else if (!"/home".equals(path) && !"/course".equals(path)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(getPackageName()));
            } catch (ActivityNotFoundException e) {
                UiUtils.showResToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
            }
        }
    }

    public void setItemEventListener(ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }
}

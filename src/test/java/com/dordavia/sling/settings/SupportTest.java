/*
 * Checks each entry into the support library's screens, and what each one prefills, across one
 * long session with sign-ins and a sign-out. The entries are Help on the code screen, the
 * campaigns inbox, a course topic's handoff, support push notifications, the top-up plan's payment
 * help, and the home's expert row. The run ends with the conversation form's validation. field
 * reads a TextView's text and error reads a TextInputLayout's error. The sent message is confirmed
 * from the last Helpshift log entry. The steps are cumulative, so each block starts where the
 * previous one left the back stack.
 */
package com.dordavia.sling.settings;

import android.app.Activity;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.service.UtterFirebaseMessagingService;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.campaigns.InboxActivity;
import com.helpshift.support.conversationform.ConversationActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SupportTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    /**
     * Casts to TextView, so the id must name a TextView or a subclass; an empty field reads as "".
     */
    private static String field(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns null rather than "null" when no error is set, so an unset error compares equal to
     * null.
     */
    private static String error(Activity screen, int id) {
        CharSequence error = ((TextInputLayout) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void eachHelpEntryOpensSupportWithItsOwnTextAndSignOutForgetsTheUser() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // Help on the code screen, before anyone has signed in
        Activity top = runner.run(List.of("wait 2000", "type etMobileNo 9000000008", "click btnGetOtp", "wait 3000",
                "menu menu_help", "wait 500"));
        assertTrue(top instanceof ConversationActivity);
        // Before anyone signs in, the description and user name both start empty.
        assertEquals("", field(top, R.id.hs__description));
        assertEquals("", field(top, R.id.hs__username));

        // the seed learner 9000000008 (Kiran Iyer) signs in: the learner home's campaigns inbox is empty
        top = runner.then(List.of("back", "type etVerificationCode $OTP", "click btnNext", "wait 4000",
                "open helpshift://app.example/home", "wait 3000", "menu menu_helpshift_inbox", "wait 500"));
        // AppRunner.text is given the decor view and the empty-inbox string, and a non-null result
        // is taken to mean that text is on screen.
        assertTrue(top instanceof InboxActivity);
        assertNotNull(AppRunner.text(top.getWindow().getDecorView(), top.getString(R.string.hs__inbox_empty)));

        // her course's tutor topic hands off to support with its own text and her name
        top = runner.then(List.of("back", "click \"See all\"", "wait 1000", "click \"Everyday conversations\"", "wait 3000",
                "click \"Talk about your day with a tutor\"", "wait 500"));
        // The prefill is the handoff format string filled with the tapped topic's title, so
        // tapping another topic changes the expected text.
        assertEquals(top.getString(R.string.msg_bot_handoff_prefill, "Talk about your day with a tutor"), field(top, R.id.hs__description));
        assertEquals("Kiran Iyer", field(top, R.id.hs__username));

        // a message from support arrives as a push; its notification opens the conversation
        Robolectric.buildService(UtterFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("support@gcm.googleapis.com").addData("origin", "helpshift").addData("alert", "We replied").build());
        // The push is delivered by calling onMessageReceived on a Robolectric-built service with
        // the origin set to helpshift. The notification step then opens what that push posted.
        top = runner.then(List.of("back", "notification", "wait 500"));
        assertTrue(top instanceof ConversationActivity);

        // the payment help of the top-up plan opens FAQ section 7
        top = runner.then(List.of("back", "click btnBuy", "wait 2000", "click btnTopUp", "wait 1000", "click ivHelp", "wait 500"));
        // The payment help prefills a fixed description and shows the hs__faq_section label filled
        // with "7".
        assertEquals("Need help with payment", field(top, R.id.hs__description));
        assertNotNull(AppRunner.text(top.getWindow().getDecorView(), top.getString(R.string.hs__faq_section, "7")));

        // signed out from the settings, Help on the code screen knows nobody
        top = runner.then(List.of("back", "back", "back", "back", "back", "back", "wait 1000", "drawer", "click navSettings", "wait 1000",
                "click rlSignOut", "click btnPositive", "wait 2000", "type etMobileNo 9000000005", "click btnGetOtp", "wait 3000",
                "menu menu_help", "wait 500"));
        // The six backs return to a screen with the drawer. After sign-out and a new number, Help
        // again shows an empty user name.
        assertTrue(top instanceof ConversationActivity);
        assertEquals("", field(top, R.id.hs__username));

        // Sara Ali (9000000005, group 7) signs in: a support push's conversation knows her before she opens support
        top = runner.then(List.of("back", "type etVerificationCode $OTP", "click btnNext", "wait 4000"));
        // No support screen has been opened since this sign-in, yet the conversation opened from
        // this push must already show the user's name.
        Robolectric.buildService(UtterFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("support@gcm.googleapis.com").addData("origin", "helpshift").addData("alert", "Hello").build());
        top = runner.then(List.of("notification", "wait 500"));
        assertEquals("Sara Ali", field(top, R.id.hs__username));

        // her home's "Talk to an expert" row opens support
        top = runner.then(List.of("back", "open helpshift://app.example/home", "wait 3000", "click \"OK\"", "scroll rvCatalogue", "wait 500",
                "click \"Talk to an expert\"", "wait 500"));
        assertTrue(top instanceof ConversationActivity);

        // she sends it: the form's checks name what is missing or wrong, and a good message starts the conversation
        top = runner.then(List.of("menu hs__start_new_conversation"));
        // Sending an empty form shows the conversation-detail error on the description.
        assertEquals(top.getString(R.string.hs__conversation_detail_error), error(top, R.id.hs__description_layout));
        top = runner.then(List.of("type hs__description Late", "type hs__email sara@", "menu hs__start_new_conversation"));
        // The short description and the partial email fail in the same attempt, so both layouts
        // show their errors at once.
        assertEquals(top.getString(R.string.hs__description_invalid_length_error), error(top, R.id.hs__description_layout));
        assertEquals(top.getString(R.string.hs__invalid_email_error), error(top, R.id.hs__email_layout));
        top = runner.then(List.of("type hs__description My payout is late", "type hs__email sara@example.com",
                "menu hs__start_new_conversation", "wait 500"));
        // A valid description and email leave the conversation form.
        assertFalse(top instanceof ConversationActivity);
        // The last log entry under the Helpshift tag must name the sender, the email and the text
        // in this exact format.
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Helpshift");
        assertEquals("New conversation from Sara Ali <sara@example.com>: My payout is late", sent.get(sent.size() - 1).msg);
    }
}

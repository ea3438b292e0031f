/*
 * Receives SMS broadcasts and hands each message with a non-empty body to an SmsMatcher. Until a
 * matcher is set, messages wait in a queue that setMatcher replays in arrival order. SmsMatcher
 * compares a message with the "mt" events of a PaymentSession. For each event whose keyword occurs
 * in the body, it adds the body to every action of that event as a "content" parameter, queues the
 * actions on the session's action queue and notifies the session lock. Matched events are removed
 * from the session, so each one fires once.
 */
package mp.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import mp.Analytics;
import mp.lib.DcbEvent;
import mp.lib.DebugLog;
import mp.lib.LogConfig;
import mp.lib.Logger;

public final class SmsReceiver extends BroadcastReceiver {
	private SmsMatcher matcher;
	private Queue<SmsMessage> pendingMessages;

	public SmsReceiver() {
		this.matcher = null;
		this.pendingMessages = new LinkedList<SmsMessage>();
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			new StringBuilder("SmsBroadcastReceiver.onReceive : invalid broadcast ").append(intent.getAction());
			Logger logger = LogConfig.logger;
			return;
		} else {
			try {
				for (Object rawMessage : (Object[]) intent.getExtras().get("pdus")) {
					SmsMessage message = SmsMessage.createFromPdu((byte[]) rawMessage);
					if (!TextUtils.isEmpty(message.getMessageBody())) {
						if (matcher != null) {
							matcher.match(message);
						} else {
							// Keep messages until a matcher is set
							this.pendingMessages.add(message);
							continue;
						}
					} else {
						continue;
					}
				}

			} catch (Exception e) {
				// An exception stops processing of the remaining PDUs in this broadcast.
				DebugLog.logException(e);
				return;
			}
		}
	}

	/**
	 * Setting null leaves later messages queued; a non-null matcher drains the whole queue first.
	 */
	public final void setMatcher(SmsMatcher matcher) {
		this.matcher = matcher;
		if (matcher != null) {
			while (!pendingMessages.isEmpty()) {
				matcher.match(this.pendingMessages.poll());
			}
		}

	}

	public static final class SmsMatcher {
		private PaymentSession session;

		SmsMatcher(PaymentSession session) {
			this.session = session;
		}

		/**
		 * Returns true if at least one event matched. Matched events are collected and removed
		 * after the loop rather than during it.
		 */
		public final boolean match(SmsMessage message) {
			List<DcbEvent> removeList = new ArrayList<DcbEvent>(session.events.size());
			boolean socketState = false;

			for (DcbEvent event : session.events) {
				// The event type is compared ignoring case, while the keyword must appear in the
				// body exactly as a substring.
				if (event.getType().equalsIgnoreCase("mt") && message.getMessageBody().contains(event.getKeyword())) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("name", event.getName());
					Analytics.logEvent("DCB event", params);

					for (int i = 0; i < event.getActionCount(); ++i) {
						event.getAction(i).addParameter(new Action.Parameter("content", message.getMessageBody(), true));
						session.actionQueue.enqueue(event.getAction(i));
						// The lock is notified once per queued action, so a thread waiting on it
						// can take the new action.
						synchronized (session.lock) {
							session.lock.notify();
						}
					}

					removeList.add(event);
					socketState = true;
				}
			}

			session.events.removeAll(removeList);
			return socketState;
		}
	}
}
